package com.velratix.pocketbattles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

/**
 * Main menu. It launches the character selector, creator and settings, binds to MusicService while
 * visible and plays menu sound effects.
 */
public class BattleActivity extends FragmentActivity implements View.OnClickListener, SettingsFragment.SettingsFragmentDialogListener
{	
	private static final String TAG = "BattleActivity";
	public static final String ID_OF_GAME_MODE = "single_player";
	public static final String ID_OF_CHARACTER_CHOSEN = "character_chosen";  
	public static final String PREFS_NAME = "BattleActivityPreferences";
	public static final String PREFS_MUSIC_MUTE = "BattleActivityPreferencesMusicMute";
	public static final String PREFS_FX_MUTE = "BattleActivityPreferencesFXMute";
	public static final String BATTLE_INSTRUCTIONS = "Battle Instructions";
	public static final String CHARACTER_SELECTION_INSTRUCTIONS = "Character Selection Instructions";
	
	/**
	 * Used as the fallback for missing intent extras and, from the single-player activity, as a
	 * result code meaning "pick a different character".
	 */
	public static final int BATTLE_ACTIVITY_DEFAULT_VALUE = 9999;
	/**
	 * Request codes for startActivityForResult; SINGLE_PLAYER and TWO_PLAYER also travel as
	 * ID_OF_GAME_MODE values.
	 */
	public static final int BATTLE_ACTIVITY_SINGLE_PLAYER = 1;
	public static final int BATTLE_ACTIVITY_TWO_PLAYER = 2;
	public static final int BATTLE_ACTIVITY_CHARACTOR_CREATOR = 3;
	public static final int BATTLE_ACTIVITY_CHARACTOR_SELECTOR = 4;
	public static final int BATTLE_ACTIVITY_BLUETOOTH_PAIRER = 5;
	
	private static final String settingsFragmentTAG = "BattleActivitySettings Fragment";

	
	private BattleCharacterSQLHelper db;
	/**
	 * True only when at least one character exists. It gates both battle modes and the animated
	 * battle thumbnails.
	 */
	private boolean charactersExist;
	private TextView btnTwoPlayer;
	private TextView btnSinglePlayer;
	private TextView btnCharacterCreator;
	private ImageView btnSettings;
	private ImageView singleImage;
	private ImageView creatorImage;
	private ImageView twoImage;
	
	private AnimationDrawable singleFrameAnimation;
	private AnimationDrawable creatorFrameAnimation;
	private AnimationDrawable twoFrameAnimation;
	
	
	MusicService music;
	private final static int REMOVE_ANIMATION = 0;
	boolean musicServiceIsBound = false;
    private ServiceConnection musicServiceConnection;
    BroadcastReceiver mMessageReceiver;
    
    
    
    //Gets run the first time the activity starts
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        UtilityFunctions.fullScreen(this);
        Log.d(TAG,"OnCreate() called.");
        setContentView(R.layout.main_menu);
        db = new BattleCharacterSQLHelper(this);
        btnSettings = (ImageView) findViewById(R.id.buttonSettings);
        btnCharacterCreator = (TextView) findViewById(R.id.buttonCharacterCreator);
        btnSinglePlayer = (TextView) findViewById(R.id.buttonSinglePlayer);
        btnTwoPlayer = (TextView) findViewById(R.id.buttonTwoPlayer);
       
        
        creatorImage = (ImageView) findViewById(R.id.imageCharacterCreator);
        singleImage = (ImageView) findViewById(R.id.imageSinglePlayer);
        twoImage = (ImageView) findViewById(R.id.imageTwoPlayer);  
        
        // Seeds the default characters on an empty database. On failure only a toast is shown, and
        // onStart then leaves charactersExist false.
        if (db.getCharactersCount() == 0)
        {
			boolean result = db.addInitialCharacters(this);
			// Not able to add default characters.
			if(!result) 
			{
				Log.e(TAG, "Unable to add default characters!");
				Toast.makeText(BattleActivity.this, R.string.noCharacters, Toast.LENGTH_LONG).show();
			}
         }
        
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) 
        {
        	// Device does not support Bluetooth
        	btnTwoPlayer.setEnabled(false);
        }
        
        // Listen for clicks on those buttons.
    	btnSettings.setOnClickListener(new View.OnClickListener() 
        {
 			public void onClick(View v)
 			{
 				if(musicServiceIsBound) music.playFX(MusicService.SOUND_FX.MENU_SELECT);
 				BattleActivity.this.show_settings();
 			}
 		});
    	
     
    	btnSinglePlayer.setOnClickListener(this);
    	btnTwoPlayer.setOnClickListener(this);
    	btnCharacterCreator.setOnClickListener(this);
    	singleImage.setOnClickListener(this);
    	creatorImage.setOnClickListener(this);
    	twoImage.setOnClickListener(this);
    	
    	
    }
    
    //Gets run each time the activity becomes visible
    @Override
	public void onStart() 
    {
    	super.onStart();
    	Log.d(TAG,"OnStart() called");
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// All values this file writes to these prefs are booleans.
    	HashMap<String, Boolean> map = (HashMap<String, Boolean>) prefs.getAll();
    	
    	// The editor is created only when a key is missing. The condition below must list every
    	// key handled after it, or e stays null and a put throws.
    	SharedPreferences.Editor e = null;
    	if(!map.containsKey(PREFS_MUSIC_MUTE) || !map.containsKey(PREFS_FX_MUTE) || !map.containsKey(CHARACTER_SELECTION_INSTRUCTIONS) || !map.containsKey(BATTLE_INSTRUCTIONS))
    	{
    		e = prefs.edit();
    	}
    	
    	// Store default values for missing preferences.
    	if(!map.containsKey(PREFS_MUSIC_MUTE))
    	{
    		e.putBoolean(PREFS_MUSIC_MUTE, false);
    		e.commit();
    	}
    	
    	if(!map.containsKey(PREFS_FX_MUTE))
    	{
    		e.putBoolean(PREFS_FX_MUTE, false);
    		e.commit();
    	}
    	
    	if(!map.containsKey(CHARACTER_SELECTION_INSTRUCTIONS))
    	{
    		e.putBoolean(CHARACTER_SELECTION_INSTRUCTIONS, true);
    		e.commit();
    	}
    	
    	
    	if(!map.containsKey(BATTLE_INSTRUCTIONS))
    	{
    		e.putBoolean(BATTLE_INSTRUCTIONS, true);
    		e.commit();
    	}
    	
    	// The final variable prefs must be declared so that the inner onServiceConnected
    	// class can see it below.
    	final SharedPreferences localPrefs = prefs;
    	
    	// Bind to the MusicService if we are not already bound.
    	if(!musicServiceIsBound)
    	{
	    	// Callback for the binding to the music service
	    	musicServiceConnection = new ServiceConnection()
	    	{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					Log.v(TAG,"Music Service bind established");
				    // We've bound to LocalService, cast the IBinder and get LocalService instance
				    MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
				    music = binder.getService();
				    // Run the music.
				    music.ensure(MusicService.MUSIC.MENU);
				    // Set only after music is assigned, so guarded callers never see a null
				    // service.
				    musicServiceIsBound = true;
                    
				    // Applies the saved mute states; the defaults written above ensure these keys
				    // normally exist.
				    if(localPrefs.contains(PREFS_MUSIC_MUTE))
                    	MusicService.setMusicMuted(localPrefs.getBoolean(PREFS_MUSIC_MUTE, false));
				    
				    if(localPrefs.contains(PREFS_FX_MUTE))
				    	MusicService.setFXMuted(localPrefs.getBoolean(PREFS_FX_MUTE, false));
				}
				
				@Override
				public void onServiceDisconnected(ComponentName arg0)
				{
					// Called only when the service is lost unexpectedly, not on unbindService, so
					// onStop clears the flag itself.
					musicServiceIsBound = false;				
				}
		    	
	    	};
	    		Intent intent = new Intent(this, MusicService.class);
	    		bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
	    		
	    		Log.v(TAG,"Music Service bind called called");
    	}
    	
    	/*
 		* Registering Broadcast Receiver
 		* to Start
		 */
		 
		 mMessageReceiver = new BroadcastReceiver(){
            private static final String TAG = "BABrodcastReceiver";
			// Define the code block to be executed when
            // an Intent is broadcasted to this app
            // This is an inner class, so it has access to the outer classes'(BattleActivity) fields and methods
            @Override
            public void onReceive(Context context, Intent intent) 
            {
            	Log.d(TAG, "Headphones unplugged mute broadcast received");
				// Saves both mutes as on. The settings buttons are then synced from MusicService's
				// own state, which this receiver does not change.
				if(musicServiceIsBound)
				{
					// Save that the music and FX are muted.
	            	new MusicPreferenceSaver().execute(true);
	            	new FXPreferenceSaver().execute(true);
	            	
	            	// Are we currently in settings?
	            	Fragment old_fragment = getSupportFragmentManager().findFragmentByTag(settingsFragmentTAG);
	                if(old_fragment != null)
	                {
	                    SettingsFragment settingsToToggle = (SettingsFragment) old_fragment;
	                    // Sync the settings mute buttons with the current mute states.
						settingsToToggle.setMusicMuteButton(MusicService.getMusicMuted());
						settingsToToggle.setFXMuteButton(MusicService.getFXMuted());
	                }
	                else
	                {
	                	// Show settings, which picks up the current mute states
	                	show_settings();
	                }
				}
            }
		 };
		 // This action string must match the one used by the sender of the local broadcast.
		 LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("headphonesUnplugged"));
		 
		 
		// Log the current display density.
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	Log.i(TAG, "Display Density: " + metrics.density + " (1 is medium, 1.5 is high, 2 xhigh)."); 
		 
		// Recomputed on every start, so characters created elsewhere enable the battle buttons
		// when the menu returns.
		if(db.getCharactersCount() == 0)
			charactersExist = false; // Prevent players from accessing single or 2 player actvities if no characters exist.
		else
			charactersExist = true;
		
    }
    
    //Switches the thumbnail art between animations and still images on focus changes
    @SuppressLint({ "InlinedApi", "NewApi" })
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	// Clears the still image and starts the frame animation here, since
    	// AnimationDrawable.start() needs the window to be attached.
    	if(hasFocus) {
        	
        	//Start the animations explicitly
    		creatorImage.setImageResource(android.R.color.transparent);
    		creatorImage.setBackgroundResource(R.drawable.animation_thumb_creator);
    		creatorFrameAnimation = (AnimationDrawable) creatorImage.getBackground();
    		creatorFrameAnimation.start();

    		// Battle thumbnails animate only when characters exist; otherwise they keep their
    		// still images.
    		if (charactersExist){
        		singleImage.setImageResource(android.R.color.transparent);
        		singleImage.setBackgroundResource(R.drawable.animation_thumb_single);
        		singleImage.requestLayout();
        		singleFrameAnimation = (AnimationDrawable) singleImage.getBackground();
        		singleFrameAnimation.start();
        		
        		twoImage.setImageResource(android.R.color.transparent);
        		twoImage.setBackgroundResource(R.drawable.animation_thumb_two);
        		twoFrameAnimation = (AnimationDrawable) twoImage.getBackground();
        		twoFrameAnimation.start();
        	}
        
        } else {
        	
        	// On focus loss each animation is stopped and released, and the first still frame is
        	// restored. The null checks cover animations never started, such as when charactersExist is
        	// false.
        	if (creatorFrameAnimation != null)
        	{
        		creatorFrameAnimation.stop();
        	}
    		creatorFrameAnimation = null;
    		creatorImage.setBackgroundResource(REMOVE_ANIMATION);
    		creatorImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_creator_0));
    		
    		if (singleFrameAnimation != null)
        	{
    			singleFrameAnimation.stop();
        	}
    		singleFrameAnimation = null;
    		singleImage.setBackgroundResource(REMOVE_ANIMATION);
    		singleImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_single_0));
    		
    		if (twoFrameAnimation != null)
        	{
    			twoFrameAnimation.stop();
        	}
    		twoFrameAnimation = null;
    		twoImage.setBackgroundResource(REMOVE_ANIMATION);
    		twoImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.thumb_two_0));
        	 
        }
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	// Unbind from service, also before it has connected.
    	if(musicServiceConnection != null)
    	{
    		Log.v(TAG, "Unbinding music service");
    		unbindService(musicServiceConnection);
    		musicServiceConnection = null;
    		musicServiceIsBound = false;
    	}
    	
    	// Null only if onStart has never run.
    	if(mMessageReceiver != null)
    	{
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    	}
    }
   
    @Override
	public void onDestroy()
    {
        super.onDestroy();
        // Close the database.
        if(db != null)
        {
        	db.close();
        }
    }
    
    /** The onActivityResult() method is called when the activity that is launched returns to the activity that launched it
     * The request code passed to startActivityForResult() identifies which activity returned back
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		// Characters may exist now after returning from the character creator.
		if (requestCode == BATTLE_ACTIVITY_CHARACTOR_CREATOR && resultCode == Activity.RESULT_OK)
		{
			// Only ever switches charactersExist on; a failed creation leaves it as it was.
			if (db.getCharactersCount() != 0) charactersExist = true;
		}if (requestCode == BATTLE_ACTIVITY_CHARACTOR_SELECTOR)
		{
			
	    	// A missing game mode defaults to 9999, which matches neither branch, so nothing is
	    	// launched. A missing character id is forwarded as 9999.
	    	if(resultCode == Activity.RESULT_OK && intent.getIntExtra(ID_OF_GAME_MODE, BATTLE_ACTIVITY_DEFAULT_VALUE) == BATTLE_ACTIVITY_SINGLE_PLAYER){
				Intent start_intent;
				start_intent = new Intent(this, SinglePlayerActivity.class);
				start_intent.putExtra(ID_OF_CHARACTER_CHOSEN, intent.getIntExtra(ID_OF_CHARACTER_CHOSEN, BATTLE_ACTIVITY_DEFAULT_VALUE));
				Log.i(TAG, "pushed ID_OF_CHARACTER_CHOSEN as " + intent.getIntExtra(ID_OF_CHARACTER_CHOSEN, BATTLE_ACTIVITY_DEFAULT_VALUE) + ".");
		    	startActivityForResult(start_intent, BATTLE_ACTIVITY_SINGLE_PLAYER);
	    	}else if(resultCode == Activity.RESULT_OK && intent.getIntExtra(ID_OF_GAME_MODE, BATTLE_ACTIVITY_DEFAULT_VALUE) == BATTLE_ACTIVITY_TWO_PLAYER){
	    		Intent start_intent;
				start_intent = new Intent(this, TwoPlayerActivity.class);
				start_intent.putExtra(ID_OF_CHARACTER_CHOSEN, intent.getIntExtra(ID_OF_CHARACTER_CHOSEN, BATTLE_ACTIVITY_DEFAULT_VALUE));
		    	startActivityForResult(start_intent, BATTLE_ACTIVITY_TWO_PLAYER);
	    	}
	    }
		else if (requestCode == BATTLE_ACTIVITY_SINGLE_PLAYER)
	    {	
	    	// Single-player results: OK means won, FIRST_USER means lost, 9999 means pick another
	    	// character. Any other code, such as a cancel, shows nothing.
	    	if(resultCode == Activity.RESULT_OK){
	    		Toast.makeText(BattleActivity.this, R.string.youWon, Toast.LENGTH_LONG).show();
	    	}else if(resultCode == Activity.RESULT_FIRST_USER){
	    		Toast.makeText(BattleActivity.this, R.string.tryAgain, Toast.LENGTH_SHORT).show();
	    	}else if(resultCode == BATTLE_ACTIVITY_DEFAULT_VALUE){
	    		Toast.makeText(BattleActivity.this, R.string.differentCharacter, Toast.LENGTH_SHORT).show();
	    	}
		}
	    else if (requestCode == BATTLE_ACTIVITY_TWO_PLAYER)
	    {
	    	if(resultCode == Activity.RESULT_OK){
	    		Toast.makeText(BattleActivity.this, R.string.againWithDifferentCharacter, Toast.LENGTH_SHORT).show();
	    	}else if(resultCode == Activity.RESULT_FIRST_USER){
	    		Toast.makeText(BattleActivity.this, R.string.tryAgain, Toast.LENGTH_SHORT).show();
	    	}
		}
	}
    
    @Override
	public void onClick(View v)
	{
    	// The click sound plays for every click before the target is resolved.
    	if(musicServiceIsBound)
    	{
    	    music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
    	}

    	// Single player launch
    	if (v.equals(findViewById(R.id.buttonSinglePlayer)) || v.equals(findViewById(R.id.imageSinglePlayer)))
		{
    		if(!charactersExist)
    		{
    			Toast.makeText(BattleActivity.this, R.string.noCharacters, Toast.LENGTH_SHORT).show();
    		}
    		else
    		{
	    		//Creates intent and starts the character selector activity
	    		Intent intent = new Intent(this, CharacterSelectorActivity.class);
	    		intent.putExtra(ID_OF_GAME_MODE, BATTLE_ACTIVITY_SINGLE_PLAYER);
	    		startActivityForResult(intent, BATTLE_ACTIVITY_CHARACTOR_SELECTOR);
			}
		}
    	// Character Creation launch
    	else if (v.equals(findViewById(R.id.buttonCharacterCreator)) || v.equals(findViewById(R.id.imageCharacterCreator)))
		{
			Intent intent = new Intent(this,CharacterCreatorActivity.class);
			startActivityForResult(intent,BATTLE_ACTIVITY_CHARACTOR_CREATOR);
		}
    	// Two player launch
    	else if (v.equals(findViewById(R.id.buttonTwoPlayer)) || v.equals(findViewById(R.id.imageTwoPlayer)))
		{
			if(!charactersExist)
			{
				Toast.makeText(BattleActivity.this, R.string.noCharacters, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Creates intent and starts the character selector activity
				Intent intent = new Intent(this,CharacterSelectorActivity.class);
				intent.putExtra(ID_OF_GAME_MODE, BATTLE_ACTIVITY_TWO_PLAYER);
				startActivityForResult(intent,BATTLE_ACTIVITY_CHARACTOR_SELECTOR);
			}
		}
    }
    
    /**
     * Passes the current mute and audio-focus states as MusicService.MUTED ints. While unbound all
     * three are UNKNOWN.
     */
    private void show_settings()
    {
    	SettingsFragment settingsDialog = new SettingsFragment();
    	
    	/* 
    	 * Set up the mute arguments so the settings fragment knows what the mute states have been set to already.
    	 * The actual physical button of the fragment will be latched onto the correct state when it's created.
    	 */
    	Bundle fragmentArguments = new Bundle();
    	if(musicServiceIsBound)
    	{
	    	if(MusicService.getFXMuted()) fragmentArguments.putInt("FX mute is", MusicService.MUTED.MUTED.getIntEquivalent());
	    	else fragmentArguments.putInt("FX mute is", MusicService.MUTED.UNMUTED.getIntEquivalent());
	    	
	    	if(MusicService.getMusicMuted()) fragmentArguments.putInt("Music mute is", MusicService.MUTED.MUTED.getIntEquivalent());
	    	else fragmentArguments.putInt("Music mute is", MusicService.MUTED.UNMUTED.getIntEquivalent());
	    	
	    	// Holding audio focus maps to UNMUTED, and losing it maps to MUTED.
	    	if(MusicService.hasFocus()) fragmentArguments.putInt("Focus is", MusicService.MUTED.UNMUTED.getIntEquivalent());
	    	else fragmentArguments.putInt("Focus is", MusicService.MUTED.MUTED.getIntEquivalent());
    	}
    	else
    	{
    		fragmentArguments.putInt("FX mute is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
    		fragmentArguments.putInt("Music mute is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
    		fragmentArguments.putInt("Focus is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
    	}
    	settingsDialog.setArguments(fragmentArguments);
    	settingsDialog.show(getSupportFragmentManager(), settingsFragmentTAG);
    }

	@Override
	public void settingsFragmentPositiveClick(DialogFragment dialog)
	{
		if(musicServiceIsBound) music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
		dialog.dismiss();
	}

	@Override
	public void settingsFragmentNegativeClick(DialogFragment dialog)
	{
		// The settings negative button closes the main menu itself.
		dialog.dismiss();
		finish();
	}

	@Override
	public void settingsFragmentFXMuteClick(DialogFragment dialog)
	{
		// Ignored while unbound, so nothing is toggled or saved before the service connects.
		if(musicServiceIsBound)
		{
			// Toggle FX mute.
			MusicService.setFXMuted(!MusicService.getFXMuted());
			music.playFX(MusicService.SOUND_FX.MENU_SELECT);
			
			// Update the settings mute button.
			Boolean mute_on = MusicService.getFXMuted();
			((SettingsFragment) dialog).setFXMuteButton(mute_on);
			
			// Save the FX mute state.
        	new FXPreferenceSaver().execute(mute_on);
		}
	}

	/**
	 * Writes the FX mute flag off the UI thread, since commit() blocks. execute() must be given
	 * one Boolean, because params[0] is read.
	 */
	class FXPreferenceSaver extends AsyncTask<Boolean, Void, Void>{
		
		@Override
		protected Void doInBackground(Boolean... params)
		{				
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        	SharedPreferences.Editor e = prefs.edit();
        	e.putBoolean(PREFS_FX_MUTE, params[0]);
        	e.commit();
        	return null;
		}
	}

	@Override
	public void settingsFragmentMusicMuteClick(DialogFragment dialog)
	{
		if(musicServiceIsBound)
		{
			// Toggle music mute.
			MusicService.setMusicMuted(!MusicService.getMusicMuted());
			music.playFX(MusicService.SOUND_FX.MENU_SELECT);
			
			// Update the settings mute button.
			Boolean mute_on = MusicService.getMusicMuted();
			((SettingsFragment) dialog).setMusicMuteButton(mute_on);
			
			// Save the music mute state.
        	new MusicPreferenceSaver().execute(mute_on);
		}
	}

	@Override
	public void settingsFragmentInstructionsClick() 
	{
		if(musicServiceIsBound)
		{
			music.playFX(MusicService.SOUND_FX.MENU_SELECT);
		}
	}
	
	/**
	 * Same as FXPreferenceSaver but for the music mute flag; execute() needs exactly one Boolean.
	 */
	class MusicPreferenceSaver extends AsyncTask<Boolean, Void, Void>{
		
		@Override
		protected Void doInBackground(Boolean... params)
		{				
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        	SharedPreferences.Editor e = prefs.edit();
        	e.putBoolean(PREFS_MUSIC_MUTE, params[0]);
        	e.commit();
        	return null;
		}
	}
}
