/*
 * Asks yes or no on continuing, with a countdown that chooses no by itself when it runs out. The
 * host activity must implement ContinueFragmentDialogListener: onAttach casts it, the two buttons
 * and the timer call its positive or negative method, and onDetach calls its dismiss method. The
 * timer is built in onStart from the number shown in the countdown text and cancelled in onStop,
 * so it only runs while the dialog is started.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class ContinueFragment extends DialogFragment implements View.OnClickListener{
	
	private static final String TAG = "ContinueFragment";
	
	public static final int DEFAULT_VALUE = 564737465;
	
	/**
	 * Set in onAttach; every button, timer and detach callback goes through it.
	 */
	ContinueFragmentDialogListener mListener;
	
	private CountDownTimer countDownTimer;
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	
	public interface ContinueFragmentDialogListener {
        public void continueFragmentPositiveClick();
        public void continueFragmentNegativeClick();
        public void continueFragmentOnDismiss();
	}
	
	/* Override the Fragment.onAttach() method to instantiate the
	ContinueFragmentDialogListener*/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//Verify that the host activity implements the call back interface
			try {
				//Instantiate the listener so we can send events to the host
				mListener = (ContinueFragmentDialogListener)activity;
			} catch (ClassCastException e) {
					//The activity doesn't implement the interface, throw exception
					throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
			}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// Done here because the title feature has to be requested before the dialog receives its
		// content view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog; 
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		
		//this layout defaults to the predetermined size, don't need to adjust for device
		View v = inflater.inflate(R.layout.continue_popup, container, false);
		
		//hook up our two buttons
		v.findViewById(R.id.buttonYes).setOnClickListener(this);
		v.findViewById(R.id.buttonNo).setOnClickListener(this);

		return v;
	}
	
	@Override
	public void onClick(View v){
		
		//get reference to container for events
		View rootView = getView();
	
		//tell the host which button was pushed
		if (v.equals(rootView.findViewById(R.id.buttonYes))) {
			mListener.continueFragmentPositiveClick();
		}
		
		else if (v.equals(rootView.findViewById(R.id.buttonNo))) {
			mListener.continueFragmentNegativeClick();
		}
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		//countdown text shown in the dialog; a restart goes on from the seconds it shows
		final TextView continueText = (TextView) getView().findViewById(R.id.countdown);
		
						
		// The length comes from the number in the countdown text, so that text must parse as an
		// integer; text 10 gives a 10000 ms timer ticking every 1000 ms.
		countDownTimer = new CountDownTimer(Integer.parseInt(continueText.getText().toString()) * 1000, 1000) {
		
    		public void onTick(long millisUntilFinished) {
	    		// Each tick subtracts one from the shown text instead of using
	    		// millisUntilFinished, so the text itself holds the remaining seconds.
	    		continueText.setText("" + (Integer.parseInt(continueText.getText().toString())-1));
	    		}
    	
    		public void onFinish() {
    			// Running out is handled exactly as pressing No, so the host gets the same call
    			// either way.
    			mListener.continueFragmentNegativeClick();
    			}
    	}.start();
		
	}
	
	// stopped when the dialog goes away or the activity stops, restarted by onStart
	@Override
	public void onStop() {
		super.onStop();
		countDownTimer.cancel();
	}

	// make sure the host is notified when we are detached
	@Override
	public void onDetach() {
		super.onDetach();
		// Fires on every detach, whichever button was pressed before.
		mListener.continueFragmentOnDismiss();
	}

}
