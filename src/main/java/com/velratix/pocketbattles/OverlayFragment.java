/*
 * Shows a borderless, transparent, full-screen dialog built from the layout id given to
 * newInstance, with one OK button. The id travels in the fragment arguments, which the framework
 * keeps when the fragment is re-created; onCreateDialog reads it, sets the layout and wires the
 * button. On OK, the host's class name decides which "don't show again" preference is saved in the
 * background, then the host's onAccept runs and the dialog is dismissed. The host activity must
 * implement OverlayFragmentListener, which onAttach checks.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

/*
 * OverlayFragment shows a full screen overlay with the layout given at creation.  One activity can use multiple instances
 * of OverlayFragments with different layout ID's
 */
public class OverlayFragment extends DialogFragment {
	
	/**
	 * The host activity, set in onAttach and used when OK is pressed.
	 */
	private OverlayFragmentListener mListener;
	
	//bundle key for the layout id
	private static final String layoutID = "id";

	//debug tag
	private static final String TAG = OverlayFragment.class.getCanonicalName();
	
	/*
	 * Create a new instance of OverlayFragment.
	 * @param layout that is the layout the Dialog window inflates to
	 * @return the fragment with the layout id already in its arguments
	 */
	public static OverlayFragment newInstance(int layout) {
		
		OverlayFragment f = new OverlayFragment();

        // add the layout ID to our bundle
       	Bundle args = new Bundle();
       	// Kept in the arguments rather than a field; onCreateDialog reads it back under the same
       	// key.
       	args.putInt(OverlayFragment.layoutID, layout); 
       	f.setArguments(args);

        return f;
    }
	
	//interface for calling back to the parent Activity
	public interface OverlayFragmentListener {
		//called once the ok button is clicked
		public void onAccept();
	}
	
	/**
	 * Override the Fragment.onAttach() method to instantiate the OverlayFragmentListener so we can call back to the host
	 */
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		//Verify that the host activity implements the call back interface
		try {
			//Instantiate the listener so we can send events to the host
			mListener = (OverlayFragmentListener) activity;
		
		} catch (ClassCastException e) {
			//The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement Listener");
	
		}
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
    	final Dialog dialog = new Dialog(getActivity());
    	
    	if (getArguments() == null) {
    		Log.e(TAG,"layoutID argument is null!");
    		onDestroy();
    	}

    	//retrieve the layout id given at instantiation
    	final int layoutIDInteger = getArguments().getInt(OverlayFragment.layoutID);
    	
        //turn off the title bar
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setShowsDialog(false);
    	
    	//fullscreen mode for dialog
    	UtilityFunctions.fullScreen(dialog);
    	
    	//make the overlay background transparent and fill the screen
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	// Filling the screen in both directions over a transparent background lets the layout
    	// cover everything while the screen behind shows through its empty areas.
    	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	
    	//set the content view to the given id
    	dialog.setContentView(layoutIDInteger);
    	
    	//handle the ok button
    	Button ok = (Button) dialog.findViewById(R.id.buttonOK);
    	// Every layout given to newInstance must contain a Button with id buttonOK.
    	ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The host is identified by simple class name; for any host other than the two
				// checked, nothing is saved and only onAccept runs.
				String current = mListener.getClass().getSimpleName();
				
				if (current.equals(CharacterSelectorActivity.class.getSimpleName())) {
					//don't show the character selection instructions again
	        	    new CharacterSelectorPreferenceSaver().execute(false);
				}
				
				else if (current.equals(SinglePlayerActivity.class.getSimpleName())) {
					//don't show the battle instructions again
	        	    new BattlePreferenceSaver().execute(false);
				}
				
				//notify the host that the overlay was accepted
				mListener.onAccept();
				dismiss();
			}	
        	});
    	
    	return dialog;
    	
    }

    //saves whether the character selection instructions should be shown
	class CharacterSelectorPreferenceSaver extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {

			// Writes params[0] into the BattleActivityPreferences file; the OK button always
			// passes false.
			SharedPreferences prefs =  getActivity().getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = prefs.edit();
		    e.putBoolean("Character Selection Instructions", params[0]);
			// commit blocks until the value is written, which doInBackground keeps off the UI
			// thread.
			e.commit();
			return null;
		}
		
	}
	
    //saves whether the battle instructions should be shown
	class BattlePreferenceSaver extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {

			SharedPreferences prefs =  getActivity().getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = prefs.edit();
		    // Same preferences file as the character selection saver; only the key differs.
		    e.putBoolean("Battle Instructions", params[0]);
			e.commit();
			return null;
		}
		
	}

}
