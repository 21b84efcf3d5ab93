package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Yes/No confirmation dialog whose clicks and dismissal are reported to the host activity, not
 * handled here.
 */
public class AreYouSureDialogFragment extends DialogFragment {

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	YesNoPopUpDialogFragmentListenerInterface mListener;
	
	// Override the Fragment.onAttach() method to instantiate the listener
	@Override
	public void onAttach(Activity activity) {
	    // The cast fails at attach time if the host lacks the listener interface, instead of on
	    // the first button press.
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the listener so we can send events to the host
	        mListener = (YesNoPopUpDialogFragmentListenerInterface) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement NoticeDialogListener");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Both buttons call mListener, which is only set in onAttach, so the fragment must be
	    // attached to its host before it is shown.
	    builder.setMessage(R.string.dialog_areyousure)
	           .setPositiveButton(R.string.dialog_areyousure_yes, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // Send the positive button event back to the host activity
	                   mListener.onDialogPositiveClick(AreYouSureDialogFragment.this);
	               }
	           })
	           .setNegativeButton(R.string.dialog_areyousure_no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // Send the negative button event back to the host activity
	                   mListener.onDialogNegativeClick(AreYouSureDialogFragment.this);
	               }
	           });
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

	/**
	 * An AlertDialog button press also dismisses the dialog, so the host gets the click callback
	 * followed by onDialogDismiss.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
	   super.onDismiss(dialog);
	   mListener.onDialogDismiss(this);
	}
}
