package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Settings dialog that does no game work itself: each button press is forwarded to the host
 * activity through SettingsFragmentDialogListener. Only the instructions toggle also updates its
 * own button and the stored preferences.
 */
public class SettingsFragment extends DialogFragment implements View.OnClickListener{
	
	/**
	 * This interface must be implemented by activities that contain this fragment to allow an
	 * interaction in this fragment to be communicated to the activity and potentially other fragments
	 * contained in that activity.
	 */
	public interface SettingsFragmentDialogListener{
		public void settingsFragmentPositiveClick(DialogFragment dialog);
		public void settingsFragmentNegativeClick(DialogFragment dialog);
		public void settingsFragmentMusicMuteClick(DialogFragment dialog);
		public void settingsFragmentFXMuteClick(DialogFragment dialog);
		/**
		 * Unlike the other callbacks, this one is not given the dialog.
		 */
		public void settingsFragmentInstructionsClick();
	}
	
	/**
	 * Set in onAttach. onClick dereferences it without a check, so clicks assume the fragment is
	 * attached.
	 */
	SettingsFragmentDialogListener mListener;
	
	/**
	 * These are the names of the keys that indicate what information is in their respective
	 * bundles (contained within a Bundle object).
	 */
	public static final String MUSIC_MUTE_STATUS = "Music mute is";
	/**
	 * These keys are read with getInt in onStart. The values are compared against
	 * MusicService.MUTED int equivalents, and that includes the focus status.
	 */
	public static final String FX_MUTE_STATUS = "FX mute is";
	public static final String FOCUS_STATUS = "Focus is";
	
	/**
	 * This is the default value the getInt() method will return if the key value doesn't exist
	 * within whatever Bundle object was passed in as a parameter of the getInt call.
	 */
	public static final int DEFAULT_VALUE = 564737465;

	/**
	 * This is used for logging. The TAG variable
	 * is passed to logging methods and logs are
	 * tagged with this to help sort through logs
	 * during debugging.
	 */
	private static final String TAG = "SettingsFragment";
	
	/**
	 * The parameter 0 indicates no drawable should
	 * be added.
	 */
	private static final int NO_DRAWABLE = 0;
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them. Any
	 * state must come in through the arguments Bundle instead.
	 */
	public SettingsFragment() {
		
	}
	
	/**
	 * Called when a fragment is first attached to its activity. onCreate(Bundle) will be called after this.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the activity that hosts this fragment implements our custom listener
		try {
			mListener = (SettingsFragmentDialogListener) activity;
		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw an exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
	
	/**
	 * This overridden method removes the title bar from the dialog.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The title feature is removed here, before onCreateView's layout becomes the dialog's
		// content. requestWindowFeature must be called before content is set.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// take out the window title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
	
	/**
	 * Inflates the settings layout and registers this fragment as the click listener
	 * of its buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the buttons view
		View v = inflater.inflate(R.layout.settings, container, false);
		
		// set onClickListeners
		v.findViewById(R.id.buttonMusicMute).setOnClickListener(this);
		v.findViewById(R.id.buttonFXMute).setOnClickListener(this);
		v.findViewById(R.id.buttonReturn).setOnClickListener(this);
		v.findViewById(R.id.buttonExit).setOnClickListener(this);
		v.findViewById(R.id.buttonInstructions).setOnClickListener(this);
		
		return v;
	}
	
	/**
	 * This method, onClick, defines what happens when an onClickListener is activated.
	 */
	@Override public void onClick(View v) {		
		
		View view = getView();
		
		// Buttons are told apart by comparing the clicked view with views looked up in the current
		// layout, not by comparing ids.
		if(v.equals(view.findViewById(R.id.buttonReturn))) {
			
			// Invoke a call-back method to ask the parent activity to do something
			mListener.settingsFragmentPositiveClick(this);
			
		} else if(v.equals(view.findViewById(R.id.buttonExit))) {
			
			// Invoke a call-back method to ask the parent activity to do something
			mListener.settingsFragmentNegativeClick(this);
			
		} else if(v.equals(view.findViewById(R.id.buttonMusicMute))) {
			
			// Invoke a call-back method to ask the parent activity to do something
			mListener.settingsFragmentMusicMuteClick(this);
			
		} else if(v.equals(view.findViewById(R.id.buttonFXMute))) {
			
			// Invoke a call-back method to ask the parent activity to do something
			mListener.settingsFragmentFXMuteClick(this);
			
		} else if(v.equals(view.findViewById(R.id.buttonInstructions))) {
			
			// Invoke a call-back method to ask the parent activity to do something
			mListener.settingsFragmentInstructionsClick();
			
			// store this button as a Button so we can change its text/drawable accordingly
			Button b = ((Button) view.findViewById(R.id.buttonInstructions));
			
			// The listener has already been told about the click before the text flips. The button
			// text is the only toggle state: text equal to instructionsOFF means turn ON, and
			// anything else means turn OFF.
			if(b == null) {
				
				// make a log entry
				Log.d(TAG, "Unable to find Instructions button!");
				
			} else if(b.getText().toString().equals(getString(R.string.instructionsOFF))) {
				
				// make a log entry
				Log.d(TAG, "Instructions turned ON");
				
				// make the switchIcon/draw
				b.setText(getString(R.string.instructionsON));
				// Both preference keys always receive the same value. Each write runs on its own
				// AsyncTask, so neither write is finished when this method returns.
				b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.help_on, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
				
				// save our preferences to file in the background
				new CharacterSelectorPreferenceSaver().execute(true);
				new BattlePreferenceSaver().execute(true);
				
			} else {
				
				// make a log entry
				Log.d(TAG, "Instructions turned OFF");
				
				// make the switchIcon/draw
				b.setText(getString(R.string.instructionsOFF));
				b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.help_off, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
				
				// save our preferences to file in the background
				new CharacterSelectorPreferenceSaver().execute(false);
				new BattlePreferenceSaver().execute(false);
				
			}
		}
	}
	
	/**
	 * Sets the mute buttons, the focus message and the instructions button from the
	 * arguments and the stored preferences.
	 */
	@Override
	public void onStart() {
		// For all three statuses, a missing bundle, a missing key, UNKNOWN or UNMUTED all count as
		// "not muted" or "in focus". Any other stored int counts as muted or out of focus.
		super.onStart();
		
		// cache the bundle
		Bundle bundle = getArguments();
		
		// check if the music was muted prior so we can set the mute button accordingly
		if(bundle != null &&
				(bundle.getInt(MUSIC_MUTE_STATUS, DEFAULT_VALUE) != DEFAULT_VALUE &&
				bundle.getInt(MUSIC_MUTE_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNKNOWN.getIntEquivalent() &&
				bundle.getInt(MUSIC_MUTE_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNMUTED.getIntEquivalent())) {
			
			// Example: MUSIC_MUTE_STATUS equal to UNMUTED's int takes the else branch. So does no
			// key at all, because getInt then returns DEFAULT_VALUE.
			this.setMusicMuteButton(true);
			
		} else {
			
			this.setMusicMuteButton(false);
			
		}
		
		// check if the FX was muted prior so we can set the mute button accordingly
		if(bundle != null &&
				(bundle.getInt(FX_MUTE_STATUS, DEFAULT_VALUE) != DEFAULT_VALUE &&
				bundle.getInt(FX_MUTE_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNKNOWN.getIntEquivalent() &&
				bundle.getInt(FX_MUTE_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNMUTED.getIntEquivalent())) {

			this.setFXMuteButton(true);
			
		} else {
			
			this.setFXMuteButton(false);
			
		}
		
		// get a reference to the text view that displays the focus message
		TextView noFocusText = (TextView) this.getView().findViewById(R.id.settingsFocusMessage);
		
		// if we're out of focus then show the out of focus text, if we don't know
		// then we're only ever used to using full focus so don't show anything			
		if(bundle != null &&
				(bundle.getInt(FOCUS_STATUS, DEFAULT_VALUE) != DEFAULT_VALUE &&
				bundle.getInt(FOCUS_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNKNOWN.getIntEquivalent() &&
				bundle.getInt(FOCUS_STATUS, DEFAULT_VALUE) != MusicService.MUTED.UNMUTED.getIntEquivalent())) {
			
			// show the focus message
			noFocusText.setVisibility(View.VISIBLE);
			
		} else {
			
			// hide this text because it has no relevance here
			noFocusText.setVisibility(View.INVISIBLE);
			
		}
		
		// check/set the instructions preferences
		Button instructions = ((Button) this.getView().findViewById(R.id.buttonInstructions));

		// get our preferences
		SharedPreferences prefs = this.getActivity().getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
		
		// Preferences are only consulted once the character selection key exists. The button is
		// switched ON if either key is true. onStart never sets it OFF, so otherwise the layout's
		// default text and drawable remain.
		if(prefs.contains("Character Selection Instructions")) {
			
			if(prefs.getBoolean("Character Selection Instructions", false) || prefs.getBoolean("Battle Instructions", false)) {
				
				// set the picture and text accordingly
				instructions.setText(R.string.instructionsON);
				instructions.setCompoundDrawablesWithIntrinsicBounds(R.drawable.help_on, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
				
			}
			
		}
	}
	
	/**
	 * This method sets the music mute button according to the given mute status.
	 * The button's text and drawable show whether music is muted or not.
	 *  
	 * @param muted		is music muted?
	 */
	public void setMusicMuteButton(boolean muted) {
		
		// set a mute button 
		Button button = (Button) this.getView().findViewById(R.id.buttonMusicMute);
		
		if(muted) {
			
			// set a drawable to tell the user that now music is muted
			button.setText(this.getString(R.string.musicMutedTrue));
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.music_muted, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
		} else {
			
			// set a drawable to tell the user that music is not muted
			button.setText(this.getString(R.string.musicMutedFalse));
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.music_unmuted, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
		}
	}
	
	/**
	 * This method sets the FX mute button according to the given mute status. The button's
	 * text and drawable show whether sound fx are muted or not.
	 *  
	 * @param muted		are sound fx muted?
	 */
	public void setFXMuteButton(boolean muted) {
		
		// set a mute button 
		Button button = (Button) this.getView().findViewById(R.id.buttonFXMute);
		
		if(muted) {
			
			// set a drawable to tell the user that now sound fx are muted
			button.setText(this.getString(R.string.fxMutedTrue));
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fx_muted, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
		} else {
			
			// set a drawable to tell the user that sound fx are not muted
			button.setText(this.getString(R.string.fxMutedFalse));
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fx_unmuted, NO_DRAWABLE, NO_DRAWABLE, NO_DRAWABLE);
		}
	}
	
	/**
	 * Saves the battle instructions preference in the background.
	 */
	class BattlePreferenceSaver extends AsyncTask<Boolean, Void, Void>
	{
		/** Taken on the UI thread, as the fragment may be detached before the task runs. */
		private final Context context = getActivity().getApplicationContext();
		
	    /**
	     * Stores the given value in the preferences off the UI thread
	     */
		@Override
	    protected Void doInBackground(Boolean... params)
	    {
			// set up the SharedPreferences and get the Editor (allows us to modify values)
			SharedPreferences prefs = context.getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
			// commit() writes synchronously, which is why it runs in doInBackground rather than on
			// the UI thread.
			SharedPreferences.Editor e = prefs.edit();
			
			// store the Boolean value
			e.putBoolean("Battle Instructions", params[0]);
			
			// save the changes
			e.commit();
			
	        // Void tasks have no result, so null is the only value to return.
	        return null;
	    }
	}
	
	/**
	 * Saves the character selection instructions preference in the background.
	 */
	class CharacterSelectorPreferenceSaver extends AsyncTask<Boolean, Void, Void>
	{
		/** Taken on the UI thread, as the fragment may be detached before the task runs. */
		private final Context context = getActivity().getApplicationContext();
		
	    /**
	     * Stores the given value in the preferences off the UI thread
	     */
		@Override
	    protected Void doInBackground(Boolean... params)
	    {
			// set up the SharedPreferences and get the Editor (allows us to modify values)
			SharedPreferences prefs = context.getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			
			// store the Boolean value that indicates whether character selection instructions are shown
			e.putBoolean("Character Selection Instructions", params[0]);
			
			// save the changes
			e.commit();
			
	        return null;
	    }
	}
}
