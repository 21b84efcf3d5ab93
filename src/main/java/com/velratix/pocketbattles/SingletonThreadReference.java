package com.velratix.pocketbattles;

/**
 * The goal of this Singleton class is simply to hold a reference to a ConnectedThread object.
 * 
 * @see ConnectedThread
 * 
 */
public final class SingletonThreadReference {
	
	/** 
	 * This object will hold a reference to a ConnectedThread object in memory
	 */
	private ConnectedThread thread;
	
	/**
	 * This boolean is used in determing whether to use this device or the other device as the
	 * host in character selection.
	 */
	private boolean server;
	
	/**
	 * This class holds the Singleton instance, INSTANCE
	 */
	private static class SingletonHolder {
		/**
		 * Holder idiom: INSTANCE is built the first time getInstance runs. JVM class
		 * initialisation makes that creation happen exactly once.
		 */
		public static final SingletonThreadReference INSTANCE = new SingletonThreadReference();
	}
	
	/**
	 * We don't want any classes instantiating this class, so this constructor
	 * is private
	 */
	private SingletonThreadReference() {
	
	}
	
	/**
	 * This method returns the cached instance of our SingletonThreadReference class
	 */
	public static SingletonThreadReference getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Are there currently any stored ConnectedThread references?
	 * 
	 * @return	If the reference to thread isn't null returns true
	 */
	protected boolean hasThread() {
		// True only after setThread was given a non-null reference.
		return thread != null;
	}
	
	/**
	 * This method returns the ConnectedThread associated with this
	 * SingletonThreadReference instance.
	 * 
	 * @return	thread; the cached ConnectedThread
	 */
	protected ConnectedThread getThread() {
		return thread;
	}
	
	/**
	 * Stores the given ConnectedThread reference.
	 * 
	 * @param	thread	the ConnectedThread to be stored
	 */
	protected void setThread(ConnectedThread thread) {
		// Passing null clears the reference, so hasThread returns false again. No synchronisation
		// guards these fields.
		this.thread = thread;
	}
	
	/**
	 * This function tells the calling class whether this device has been set
	 * to act as the server.
	 * 
	 * @return	true if this device is supposed to act as the server
	 */
	protected boolean isServer() {
		return this.server;
	}
	
	/**
	 * Tells whether this device should be acting as a server
	 * @param server tells whether this device should be acting as a server
	 */
	public void setServer(boolean server) {
		// Until this is called, isServer returns false.
		this.server = server;
	}
	
}
