package com.velratix.pocketbattles;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks a yes/no dialog fragment hands back to its host, each given the dialog itself.
 */
public interface YesNoPopUpDialogFragmentListenerInterface {

	/** 
	 * This method holds what the developer specifies happens when either the custom positive or negative dialog buttons are pressed.
	 */
	public void onDialogPositiveClick(DialogFragment dialog);
 	public void onDialogNegativeClick(DialogFragment dialog);
 	/**
 	 * Separate from the two button callbacks; it reports that the dialog was dismissed.
 	 */
 	public void onDialogDismiss(DialogFragment dialog);
}
