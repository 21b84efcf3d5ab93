/*
 * Waits on a low-priority thread for one incoming Bluetooth RFCOMM connection under the app's
 * shared UUID. The constructor opens the listening socket. run() blocks in accept() until a client
 * arrives, then manageConnectedSocket starts a ConnectedThread wired to TwoPlayerActivity's
 * handler, records it in SingletonThreadReference as the server side and posts
 * MSG_CLOSE_HOST_THREAD, after which the listening socket is closed. cancel() closes the listening
 * socket from another thread to end a pending accept.
 */
package com.velratix.pocketbattles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * The HostThread class is started when the user begins to host from the BluetoothPairActivity.  Rather than connecting out like the ClientThread
 * class does, it accepts a connection via a BluetoothServerSocket.  Once a client connects, manageConnectedSocket hands the socket
 * to a new ConnectedThread and notifies the handler, then the server socket is closed.
 *
 */

class HostThread extends Thread { 
	private final BluetoothServerSocket mmServerSocket;
	/**
	 * Handler of the pairing screen; it hears only MSG_CLOSE_HOST_THREAD, sent once a client has
	 * been accepted.
	 */
	Handler handler;
	protected BluetoothAdapter mBluetoothAdapter;
	
	private static final String TAG = "HostThread";
	
	public HostThread(BluetoothAdapter mBluetoothAdapter, Handler handler) {
		
		this.handler = handler;
		this.mBluetoothAdapter = mBluetoothAdapter;
		setPriority(Thread.MIN_PRIORITY);
		
		// Use a temporary object that is later assigned to mmServerSocket, because mmServerSocket is final
		BluetoothServerSocket tmp = null;
		        
		try {
		            
			// listen for clients using the app's shared UUID
		    tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("BattleActivity", UUID.fromString(BluetoothPairActivity.getUUID()));
		        
		    } catch (IOException e) {Log.d(TAG,"Caught IO exception on trying to open (ListenUsing...) the socket: " + e.getMessage()); }
		 mmServerSocket = tmp;
		}
		
		
	public void run() {
		
		BluetoothSocket socket = null;
		// the listening socket could not be opened (see the constructor), so nothing can be accepted, as after a failed accept
		if (mmServerSocket == null)
			return;
        // Keep listening until exception occurs or a socket is returned
		    while (true) {
		        try {
		            // Blocks until a client connects; a close from cancel() makes it throw, which
		            // ends the loop without starting any ConnectedThread.
		            socket = mmServerSocket.accept();
		        } catch (IOException e) { 
		        	Log.d(TAG,"Caught IO exception on trying to accept the socket: " + e.getMessage());
		        	break;
		        }
		        // If a connection was accepted
		        if (socket != null) {
		            // Do work to manage the connection (in a separate thread)
		            manageConnectedSocket(socket);
		            // Closed right after the hand-off, so only one client is ever accepted; the
		            // accepted socket stays open inside the ConnectedThread.
		            try {
						mmServerSocket.close();
					} catch (IOException e) {
						Log.d(TAG,"Host thread caught IO exception on trying to close the socket: " + e.getMessage());
					}
		            break;
		        }
		    }
		    
     }
	
    /** Will cancel the listening socket, if it exists, causing the thread to throw an exception and finish.  This must be done once we're connected to prevent the app from accepting subsequent connections*/
    public void cancel() {
        if (mmServerSocket == null)
            return;
        try {
            // Closing the listening socket leaves any socket already handed to a ConnectedThread
            // connected.
            mmServerSocket.close();
        } catch (IOException e) { Log.d(TAG,"Caught IO exception on trying to close the socket (in cancel() function): " + e.getMessage());}
    }
    
    /* What to do when we actually connect to another player.
	 * This spawns a new thread to handle all data being streamed in
	 * and out, connected to the TwoPlayerActivity's handler.
	 * It also stores a reference that is visible to the rest of the program.
	 */
	private void manageConnectedSocket(BluetoothSocket socket) {
	
		Log.d(TAG,"Host socket received client connection, spawning new ConnectedThread.");
		
		ConnectedThread connectedThread = new ConnectedThread(socket, TwoPlayerActivity.mHandler); 
		connectedThread.start();
		
		//put this thread into the singleton reference so the 2PlayerActivity can retrieve it
		SingletonThreadReference.getInstance().setThread(connectedThread);
		// true marks this device as the host; ClientThread sets false for the other side.
		SingletonThreadReference.getInstance().setServer(true);
		
		//notify the handler that the host is connected
		handler.sendMessage(Message.obtain(handler, BluetoothPairActivity.MSG_CLOSE_HOST_THREAD));
		
	}
}
