/*
 * Implementers get the opened AssetFileDescriptor along with the MUSIC value it was loaded for, so
 * one listener can serve loads of several tracks.
 */
package com.velratix.pocketbattles;

import android.content.res.AssetFileDescriptor;

/**
 * 
 * MusicServiceAsyncLoadListenerInterface receives the result of loading a music track asynchronously:
 * the file descriptor of the track together with the track it belongs to.
 *
 */

public interface MusicServiceAsyncLoadListenerInterface{
	public void returnFD(AssetFileDescriptor musicFileDescriptor, MusicService.MUSIC track);
}
