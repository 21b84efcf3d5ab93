package com.velratix.pocketbattles;

import android.graphics.Bitmap;

/**
 * <h1>Stores a bitmap of a character and the sound fx that goes with it</h1>
 * This is a utility class that pairs a bitmap of a character with the sound fx associated with
 * the move depicted in that bitmap.
 */
public class TurnPair {
	
	/** This is the bitmap attached to this TurnPair */
	private Bitmap bitmap;
	
	/** These are the sound fx attached to this TurnPair */
	private MusicService.SOUND_FX soundFX;
	
	/**
	 * This is the constructor for this class.
	 * 
	 * @param bitmap	this is the bitmap attached to this TurnPair
	 * @param soundFX	this is the sound fx attached to this TurnPair
	 */
	public TurnPair(Bitmap bitmap, MusicService.SOUND_FX soundFX) {
		// Both values are stored as given. Neither is checked for null, and both fields are only
		// set here.
		this.bitmap = bitmap;
		this.soundFX = soundFX;
	}
	
	/**
	 * This method returns the bitmap attached to this TurnPair object
	 * @return	Bitmap
	 */
	public Bitmap getBitmap() {
		
		// Returns the stored Bitmap reference itself, so changes to it are seen by every holder.
		return this.bitmap;
		
	}
	/**
	 * This method returns the sound fx attached to this TurnPair object
	 * @return	SOUND_FX
	 */
	public MusicService.SOUND_FX getSoundFX() {
		
		return this.soundFX;
		
	}
}
