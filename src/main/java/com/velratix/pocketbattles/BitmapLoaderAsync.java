package com.velratix.pocketbattles;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Asynchronous class loading the Bitmap files that are used by 
 * the SinglePlayerActivity class.
 *
 * Bitmaps are loaded asynchronously, because execution of that portion of code could take
 * a non-trivial amount of time.
 *
 */
public class BitmapLoaderAsync
extends AsyncTask<Enum, Void, Void> {
	
	/**
	 * Message tag for use in log.
	 */
	public static final String TAG = "BitmapLoaderAsync";
	
	/**
	 * Indicates whether the supplied enum type is ANIMATION_ATTACK rather than ANIMATION_HEAL.
	 */
	private boolean attack;
	
	/**
	 * Stores the activity's context for reference to resources.
	 */
	private Context context;

	/**
	 * Constructor.
	 * @param type		The type of enum for which this object was created 
	 * @param context	The enclosing activity's context
	 */
	public BitmapLoaderAsync(@SuppressWarnings("rawtypes")Class type, Context context) {
		// Any other class is only logged and leaves attack false, so doInBackground then casts its
		// parameter to ANIMATION_HEAL.
		if(type.equals(SinglePlayerActivity.ANIMATION_ATTACK.class)) {
			this.attack = true;
		}else if(type.equals(SinglePlayerActivity.ANIMATION_HEAL.class)){
			this.attack = false;
		}
		else {
			Log.e(BitmapLoaderAsync.TAG, "Unknown class!");
		}
		
		this.context = context;
	}
	
	/**
	 * FUNC: Defines work to perform on a thread other than main execution thread.
	 * @param params		The animation enum value whose bitmap is loaded, in the first element.
	 */
	@Override
	protected Void doInBackground(Enum... params) {
		// Only params[0] is used, so each execute call loads exactly one bitmap. It is decoded off
		// the main thread and stored in the shared static map, keyed by that enum value.
		if(attack){
			SinglePlayerActivity.animationMapAttack.put((SinglePlayerActivity.ANIMATION_ATTACK)params[0], BitmapFactory.decodeResource(this.context.getResources(), ((SinglePlayerActivity.ANIMATION_ATTACK)params[0]).getImage()));
		}
		else{
			SinglePlayerActivity.animationMapHeal.put((SinglePlayerActivity.ANIMATION_HEAL)params[0], BitmapFactory.decodeResource(this.context.getResources(), ((SinglePlayerActivity.ANIMATION_HEAL)params[0]).getImage()));
		}
		
		return null;
	}

}
