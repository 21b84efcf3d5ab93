/*
 * Carries Java-serialized objects both ways over an already connected Bluetooth socket. The
 * constructor takes the raw socket streams; run() wraps them in object streams and then loops on
 * readObject, passing each non-null object to the handler as MESSAGE_READ. write() is called from
 * other threads and waits until run() has made the output stream. Setup, read and write failures
 * are all reported as MESSAGE_CONNECTION_LOST, and cancel() closes the socket, which makes the
 * blocked read fail and ends the loop.
 */
package com.velratix.pocketbattles;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

/**
 * The ConnectedThread class manages the connection between the two players.  This class will be 
 * initialized in the HostThread after its created with its socket or in the 
 * ClientThread after its created with its socket.  Each thread itself takes care of flushing/sending
 */
public class ConnectedThread extends Thread {

	private InputStream input;
	private OutputStream output;
	private ObjectInputStream mmInStream;
	//volatile: run() sets it on this thread, write() reads it on the caller's
	private volatile ObjectOutputStream mmOutStream;
	private final BluetoothSocket mmSocket;
	/**
	 * Receives every object read and every connection-lost notice; both connecting threads pass
	 * TwoPlayerActivity.mHandler.
	 */
	private final Handler mHandler;
	
	//debug tag
	public static final String TAG = "ConnectedThread";
	
	public ConnectedThread(BluetoothSocket socket, Handler mHandler) {
		Log.d(TAG, "ConnectedThread initialized.");
		mmSocket = socket;
		this.mHandler = mHandler;
		
		try {
			
			//keep the raw streams so they can be wrapped in the run method
			input = socket.getInputStream();
			output = socket.getOutputStream();
			
        } 
		
		catch (StreamCorruptedException sce) {
        	Log.e(TAG, "StreamCorruptedException when opening streams");
        	mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
        	sce.printStackTrace();
        }
        
		catch (IOException e) {
        	Log.e(TAG, "IOException when opening streams");
        	// This failure is reported from the constructor, on the thread that creates this
        	// object, before start() is called.
        	mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
        	e.printStackTrace();
        }
	}
	
	
	public void run() {
		
		//the object streams are created here on the connection thread
		try {
			//the output stream must be created and flushed first, because the input stream blocks until it reads the other side's header
			mmOutStream = new ObjectOutputStream(output);
			mmOutStream.flush();
			// Blocks until the other device's stream header arrives; since both sides flush their
			// header first, neither waits on the other forever.
			mmInStream = new ObjectInputStream(input);
        } 
    
		catch (IOException e) {
        	Log.e(TAG, "IOException when opening streams in run()");
        	mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
        	e.printStackTrace();
        	return;
        }
        
		while (true) {
		   	try {
		   		//read the objects from the stream being sent from the other device and send them to to the TwoPlayerActivity to respond to them
		   		Object o = mmInStream.readObject();
		   		// A null read is not forwarded, so a peer writing null sends nothing to the
		   		// handler.
		   		if (o!=null) {
		   			Log.d(TAG, "Received these contents from wire and sending to 2 player: " + o);
		   			// The object travels in Message.obj and is handled on the handler's own
		   			// thread, not on this one.
		   			mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_READ, o).sendToTarget();
		   		}
		   	}
		   	catch (IOException e) {
		   		//the loop ends when reading fails, e.g. when the connection is closed; the handler is told the connection is lost
		   		Log.e(TAG, "Error retrieving inputstream contents (connection might have just been closed). Exception is " + e.toString() + " .");
		   		mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
		   		break;
		   	}
		    
		    catch (ClassNotFoundException cnfe) {
		   		// An object whose class cannot be loaded on this side also ends the loop and is
		   		// reported as a lost connection.
		   		mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
		   		cnfe.printStackTrace();
		   		break;
		   	}
		   		    
		}
	}
	
	//this will be called from the TwoPlayerActivity to send data objects back to the other device
	public void write(Object o) {
		//wait until run() has created the output stream, or has ended without it
		while (mmOutStream == null && isAlive()) {
			
			Log.w(TAG, "mmOutStream is null, we can't write until the mmOutStream.flush() call in run() is complete, so sleeping briefly.");
			
			try {
				// Polls every 30 ms; an interrupt is only logged and the wait goes on.
				sleep(30);
			} catch (InterruptedException ie) {
				Log.e(TAG, "Sleeping Connectthread interrupted.");
				ie.printStackTrace();
			}
		}
		//run() could not open the streams and has already reported the failure to the handler
		if (mmOutStream == null)
			return;

		Log.d(TAG, "Writing object to stream now.");
		
		//write the object to the bluetooth stream
		try {
			mmOutStream.writeObject(o);
		} 
		catch (IOException ioe) {
        	Log.e(TAG, "Error writting to ouputstream");
        	// A failed write reports a lost connection but does not stop run(); its loop ends on
        	// its own when reading fails.
        	mHandler.obtainMessage(TwoPlayerActivity.MESSAGE_CONNECTION_LOST).sendToTarget();
        	ioe.printStackTrace();
		}
		
	}
		
	public void cancel() {
		
		//close the socket and end the thread because we have finished the battle or are backing out
		try {
			// Closing the socket makes the blocked readObject in run() throw, so the loop sends
			// MESSAGE_CONNECTION_LOST and ends.
			mmSocket.close();
		} 
		catch (IOException io) {
			Log.e(TAG, "Error closing socket");
		}
	}
}
