package com.velratix.pocketbattles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

/**
 * This class just hold random functions that are useful for this application here
 */
public class UtilityFunctions {
	
	/**
	 * This method creates custom layout parameters for the CPU bar which is displayed during
	 * an opponents turn (it disappears once the turn is completed).
	 * 
	 * @param	b	the bitmap to create these layout parameters for
	 * @return	LayoutParams for the progress bar that represents the CPU uses when choosing a move
	 */
	public static LinearLayout.LayoutParams createCustomProgressBarLayout(Bitmap b) {
		
		// create a progress bar for the view; full bitmap width, a ninth of its height
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(b.getWidth(), b.getHeight() / 9);
		
		// set the params gravity, if you don't, the bar will be at the top
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		// Example: a 270x180 bitmap gives a bar 270 px wide and 20 px high. Integer division means
		// bitmaps under 9 px tall get a 0-height bar.
		return params;
	}
	
	/**
	 * This method hides the status bar and lays the activity out in full screen; on API 19+
	 * the sticky immersive mode is used as well.
	 * 
	 * @param activity the activity to put into full screen use
	 */
	@SuppressLint("NewApi")
	public static void fullScreen(Activity activity) {
		// Below API 16 no system UI flags are set, since these flags first exist in API 16.
		// IMMERSIVE_STICKY is only added from API 19.
		if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19) {
			activity.getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN));
		} else if(Build.VERSION.SDK_INT >= 19) {
			activity.getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN));
		}
	}
	
	/**
	 * This method hides the status bar and lays the dialog out in full screen; on API 19+
	 * the sticky immersive mode is used as well.
	 * 
	 * @param dialog the dialog to put into full screen use
	 */
	@SuppressLint("NewApi")
	public static void fullScreen(final Dialog dialog) {
		
		if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 19) {
			dialog.getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN));
		} else if(Build.VERSION.SDK_INT >= 19) {
			dialog.getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN));
		}
		// Applied on every API level, so even below 16 the dialog window drops the status bar.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);        
	}
	
	/**
	 * This is a utility method that gives you a backwards compatible way to set an alpha regardless of whether or not you're in a terrible phone with an old API.
	 * 
	 * @param view	the view you wish to set the alpha of
	 * @param alpha	the alpha you wish to set to view to
	 */
	@SuppressLint({ "NewApi", "NewApi" })
	public static void setAlpha(View view, float alpha) {
		
		// if we're running on a pre-HC version of Android, then we need a backwards compatible means for setting the alpha.
		if(Build.VERSION.SDK_INT < 11) {
			
            // setAlpha is not available on older versions of Android so an
            // animation is used as an alternate way of setting it.
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			
			// set the animation to be instant
			animation.setDuration(0);
			
			// keep the alpha after the animation ends
			animation.setFillAfter(true);
			
			// apply the alpha changes to the view
			view.startAnimation(animation);
		} else {
			// From API 11 the view's own alpha property is used. Older levels fall back to an
			// instant AlphaAnimation kept by setFillAfter.
			view.setAlpha(alpha);
		}
	}
	
	/**
	 * Returns whether value is in between (or equal to) lower or higher
	 * 
	 * @param lower lower bound
	 * @param higher upper bound
	 * @param value the number to check
	 * @return	if lower <= value <= higher
	 */
	public static boolean isBetween(int lower, int higher, int value) {
		// Both ends are inclusive: isBetween(1, 5, 5) is true. If lower > higher, the result is
		// always false.
		return lower <= value && value <= higher;
	}
	
	/**
	 * Searches for a sequence of bytes in a byte array using the Knuth-Morris-Pratt algorithm.
	 */
	public static class KMPMatch {
		
		/**
		 * finds the first occurrence of the pattern in the text
		 * 
		 * @param data		the array of bytes to search (haystack)
		 * @param pattern	the byte array to search for (needle)		
		 * @return	the index of the first occurrence if found or -1 otherwise 
		 */
		public static int indexOf(byte[] data, byte[] pattern) {
			
			// this will store the index of the found needle
			int index = -1;
		
			// this is the failure function of the needle/pattern
			int[] failure = computeFailure(pattern);
		
			// these are variables for keeping track to place int hte correct spot in the needle
			int j = 0;
		
			// if there is no data return -1
			if(data.length == 0) {
				
				// there is no data (no haystack)
				return index;
				
			}
		
			// search for needle in haystack
			for(int i = 0; i < data.length; i++) {
				
				// pattern must hold at least one byte, because pattern[j] is read for every data
				// byte. On a mismatch, j falls back to the longest matched prefix that is also a
				// suffix, so data is never rescanned.
				while(j > 0 && pattern[j] != data[i]) {
					
					// this is not the character for pattern[j]
					j = failure[j - 1];
					
				}
				
				if(pattern[j] == data[i]) {
					
					// yes the character matches pattern[j]
					j++;
					
				}
				
				// Example: data {1,2,3} and pattern {2,3} complete at i = 2, giving 2 - 2 + 1 = 1.
				// Only the first occurrence is reported.
				if(j == pattern.length) {
					
					// return the index of occurrence of this pattern in the data/haystack
					// i - pattern.length + 1 is the formula for finding the index of this
					// occurrence
					return i - pattern.length + 1;
					
				}
			}
		
			// -1 means the pattern never fully matched.
			return index;
	    }
	
		/**
		 * computes the failure function using a boot-strapping process, where the pattern is matched against itself.
		 */
		private static int[] computeFailure(byte[] pattern) {
			
			// failure[i] is the length of the longest proper prefix of pattern[0..i] that is also
			// its suffix. Example: {1,2,1,2,3} gives {0,0,1,2,0}. failure[0] always stays 0.
			int[] failure = new int[pattern.length];
		
			int j = 0;
			
			// build continuous array of indexes of needle
			for(int i = 1; i < pattern.length; i++) {
				
				while(j > 0 && pattern[j] != pattern[i]) {
					// Shrink to the next shorter border until the next byte can extend it or j
					// reaches 0.
					j = failure[j - 1];
				}
				
				if (pattern[j] == pattern[i]) {
					j++;
				}
				
				failure[i] = j;
			}
		
		return failure;
	    }
	}
}
