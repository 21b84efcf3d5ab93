/*
 * Opens an outbound Bluetooth RFCOMM connection to one chosen device on its own low-priority
 * thread. The constructor only creates the socket. run() blocks in connect(), and on success
 * manageConnectedSocket starts a ConnectedThread that reports to TwoPlayerActivity's handler,
 * records it in SingletonThreadReference as the non-server side, and posts MSG_CLOSE_CLIENT_THREAD
 * to the pairing handler. cancel() may be called from another thread to close the socket and end a
 * pending connect.
 */
package com.velratix.pocketbattles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * This class is run by clients of this device.  It creates the outbound Bluetooth socket connection, hands it to a new 
 * ConnectedThread and notifies the handler that the connection is established.  
 */
class ClientThread extends Thread {
    
	private final BluetoothSocket mmSocket;
	/**
	 * Handler of the pairing screen; it receives only MSG_CLOSE_CLIENT_THREAD, and only after a
	 * successful connect.
	 */
	Handler handler;
	protected BluetoothAdapter mBluetoothAdapter;
	
	private static final String TAG = "ClientThread";
	
	public ClientThread(BluetoothAdapter mBluetoothAdapter, BluetoothDevice device, Handler handler) {
		
		this.handler = handler;
		this.mBluetoothAdapter = mBluetoothAdapter;
		setPriority(Thread.MIN_PRIORITY);
		
		// Use a temporary object that is later assigned to mmSocket, because mmSocket is final
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket to connect with the given BluetoothDevice
        try {
            // the app's UUID string, also used by the host code
            tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BluetoothPairActivity.getUUID()));
        } catch (IOException e) { Log.d(TAG,"Caught IO exception on trying create the socket: " + e.getMessage()); }
        mmSocket = tmp;
	
	}
	
	public void run() {
        
        // no socket could be created (see the constructor), so there is nothing to connect, as after a failed connect
        if (mmSocket == null)
            return;
        
        try {
            
        	// Connect the device through the socket. This will block until it succeeds or throws an exception
			mmSocket.connect();
        	
        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            Log.e(TAG, "Bluetooth connectException caught. Message: " + connectException.getMessage()
            		+ ". Cause: " + connectException.getCause());
            
            try {
                // After a failed connect the thread ends without sending any message, so the
                // pairing handler never hears MSG_CLOSE_CLIENT_THREAD for this attempt.
                mmSocket.close();
            } catch (IOException closeException) {
            	Log.d(TAG,"bluetooth closeException caught in client");
            }
        
            return;
        
            }

        // Do work to manage the connection (in a separate thread)
        manageConnectedSocket(mmSocket);
      
    }
	
	/** Will close the socket, causing a pending connect to throw an exception and the thread to finish */
    public void cancel() {
        if (mmSocket == null)
            return;
        try {
            // A close from another thread makes a blocked connect() throw; run() then closes the
            // socket again and returns without starting a ConnectedThread.
            mmSocket.close();
        } catch (IOException e) { Log.d(TAG,"Caught IO exception on trying close the socket in (cancel()): " + e.getMessage());}
    }
    
    /* What to do when we actually connect to another player.
	 * This spawns a new thread to handle all data being streamed in
	 * and out, connected to the TwoPlayerActivity's handler.
	 * It also stores a reference that is visible to the rest of the program.
	 */
	private void manageConnectedSocket(BluetoothSocket socket) {
		
        Log.d(TAG,"Socket connected established to host, spawing new ConnectedThread");
        
		// The new thread reports to TwoPlayerActivity's static handler, not to this thread's
		// handler, so objects read from the peer go to the battle screen.
		ConnectedThread connectedThread = new ConnectedThread(socket, TwoPlayerActivity.mHandler); 
		connectedThread.start();
		
		//put this thread into the singleton reference so the 2PlayerActivity can retrieve it
		SingletonThreadReference.getInstance().setThread(connectedThread);
		// false marks this device as the client; HostThread sets true for the other side.
		SingletonThreadReference.getInstance().setServer(false);
		
        //notify the handler that the client is connected
		handler.sendMessage(Message.obtain(handler, BluetoothPairActivity.MSG_CLOSE_CLIENT_THREAD));
	}
}
