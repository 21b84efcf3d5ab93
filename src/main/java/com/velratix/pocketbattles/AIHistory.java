/*
 * Keeps the five most recent ACTION values, oldest at index 0, so callers can ask whether the
 * newest two or three moves repeat.
 */
package com.velratix.pocketbattles;

import android.util.Log;

import com.velratix.pocketbattles.SinglePlayerActivity.ACTION;

import java.util.ArrayList;
import java.util.List;

public class AIHistory {
	List<ACTION> history;
	private static final String TAG = "AIHistory";
	private final static int MEMORY = 5;
	
	public AIHistory(){
		history = new ArrayList<ACTION>(MEMORY);
	}
	
	public ACTION put(ACTION action){
				
		history.add(action);
		//if we have too many remove the oldest item
		if (history.size() > MEMORY){
			// Evicting only after the add keeps the size at most MEMORY; a sixth put drops the
			// first action and leaves five.
			history.remove(0);
		}
		return action; // returns the entry just added
	}
	
	public boolean lastTwoSame(){
		Log.d(TAG,"history (2same?): " + history.toString());
		if(history.size()<2){return false;}
		return (history.get(history.size()-1).equals(history.get(history.size()-2)));	
	}
	
	public boolean lastThreeSame(){
		boolean toReturn = false;
		Log.d(TAG,"history (3same?): " + history.toString());
		if(history.size()<3){return false;}
		if(history.get(history.size()-1).equals(history.get(history.size()-2))){
			if(history.get(history.size()-2).equals(history.get(history.size()-3))){
				toReturn = true;
				Log.d(TAG, "last 3 hit!");
			}
		}
		return toReturn;
	}
	
	public ACTION last(){
		// On an empty history size()-1 is -1 and get throws IndexOutOfBoundsException, so at least
		// one put must come first.
		return history.get(history.size()-1);
	}
}
