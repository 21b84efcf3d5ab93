/*
 * Runs a five-round battle between the user's chosen character and a series of computer opponents.
 * Tapping the player image starts and then finishes a heal, and tapping the opponent image does
 * the same for an attack. humanActionFinish resolves the move through BattlePlayer and picks an
 * image and sound from the amount. It then schedules delayed UI steps on a
 * ScheduledThreadPoolExecutor, each posted back through runOnUiThread, and starts computerAction
 * 2500 ms later. The flags playerActing, computerActing and roundOver, the running frameAnimation
 * and the buffer fields are shared by these steps and decide which taps count. gameOver either
 * rebuilds the next round through setup or offers a single continue dialog; music comes from a
 * bound MusicService, and the back key opens a settings dialog.
 */
package com.velratix.pocketbattles;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratix.pocketbattles.MusicService.SOUND_FX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Main Single Player battle activity.
 */
public class SinglePlayerActivity extends FragmentActivity implements  ContinueFragment.ContinueFragmentDialogListener,
        SettingsFragment.SettingsFragmentDialogListener, OverlayFragment.OverlayFragmentListener{
	
	/**
     * Used as a TAG for logging from this Activity.
     */
	public static final String TAG = "Single Player";
	
	/**
     * TAG for the continue fragment.
     */
	private static final String continueFragmentTAG = "Single PlayerContinue Fragment";
	
	/**
     * Tag of the overlay fragment.
     */
	public static final String overlayTAG = "Single PlayerOverlay Fragment";
	
	/**
     * Tag of the settings dialog.
     */
	public static final String settingsFragmentTAG = "Single PlayerSettings Fragment";
	
	
	/**
	 * Static map from each attack animation constant to its bitmap, shared by every instance of
	 * this activity and sized to the number of constants. getFinalAttackPairing and
	 * loadNewComputerImage read it, and onCreate starts one BitmapLoaderAsync per constant with
	 * this enum class.
	 */
	protected static HashMap<ANIMATION_ATTACK, Bitmap> animationMapAttack = new HashMap<>(ANIMATION_ATTACK.getNumberOfAnimations());
	
	/**
	 * Heal counterpart of animationMapAttack, read by getFinalHealPairing and by the lollipop
	 * checks when a heal ends.
	 */
	protected static HashMap<ANIMATION_HEAL, Bitmap> animationMapHeal = new HashMap<>(ANIMATION_HEAL.getNumberOfAnimations());
	
	/**
	 * Holds the bundle state of the current round.
	 */
	protected static final String BUNDLE_CUR_ROUD = "currentRound";
	
	/**
	 * Holds the bundle state of the computers Health.
	 */
	protected static final String BUNDLE_COMPUTER_HEALTH = "computerHealth";
	
	/**
	 * Holds the bundle state of the players Health.
	 */
	protected static final String BUNDLE_PLAYER_HEALTH = "playerHealth";
	
	/**
     * Holds the bundle state of whether the player is chosen to continue(whether they have already).
     */
    protected static final String BUNDLE_CONTINUED = "continued?";
	
	/**
	 * The number of threads to use for the timer Executor Service. Used to handle timers for animations/pause etc.
	 */
	protected static final int TIMER_THREADS = 9;
	
	/**
	 * Value used to determine whether a player is dead.
	 */
	protected static final int DEAD = 0;
	
	
	/*
	 * Turn flags, each holds whether that side's move is under way.
	 */
	protected boolean playerActing = false;
    /**
     * playerActing is true from the player's first tap until the 1500 ms restore.
     * computerActing is true from the end of the player's move until the computer's turn
     * finishes, and taps are refused while it is set.
     */
    protected boolean computerActing = false;
    
    
	
	
	/**
	 * Random object.
	 */
	protected Random random;
	
	/**
	 * The human player and the computer opponent.
	 */
	protected BattlePlayer player, computer;
	
	/**
	 * Keeps track of the games current round.
	 */
	protected ROUND currentRound = ROUND.ONE;
	
	/**
	 * Provides access to the database.
	 */
	protected BattleCharacterSQLHelper db;
	
	
	/**
	 * Tap targets of the two sides. During a move the image is cleared to transparent so that an
	 * AnimationDrawable set as the background shows through, and later steps put the resting
	 * bitmap back.
	 */
	protected ImageView computerImage, playerImage;
	/**
	 * Health bars; setup sets both maxima and the current values, and the turn steps refresh them
	 * when a turn ends.
	 */
	protected ProgressBar playerBar, computerBar;
	/**
	 * Resting images restored at the end of every turn. In round five loadNewComputerImage
	 * replaces computerBitmap, so the restore step shows whichever boss image was loaded last.
	 */
	protected Bitmap playerBitmap, computerBitmap;
	
	/**
	 * Each detector is fed every touch event of its ImageView by the touch listeners set in
	 * onCreate.
	 */
	protected GestureDetectorCompat playerImageDetector, computerImageDetector;
	

    /**
     * True once the user has accepted a continue. gameOver then finishes the activity on the next
     * loss instead of offering the dialog again, and the value survives recreation through the
     * saved bundle.
     */
    private boolean continued;
	
	/**
	 * Passed to setBackgroundResource; resource id 0 removes the view's background, which takes
	 * the finished frame animation off the image.
	 */
	protected static final int REMOVE_ANIMATION = 0;
	
	/**
	 * The AnimationDrawable that is playing now. onPause stops it, onResume restarts it, and the
	 * turn steps stop it and set it to null once its image is replaced.
	 */
	protected AnimationDrawable frameAnimation;
	
	/**
	 * Which image started the player's move. A second tap only finishes the move when it lands on
	 * the same image: a heal needs the player image and an attack needs the opponent image.
	 */
	protected ACTION currentAction;
	
	/**
	 * Backgrounds of these two layouts show whose turn it is; highlight() swaps them.
	 */
	private LinearLayout playerLayout, opponentLayout;

	/**
	 * Buffer of fields used to perform the final animations on the ImageView's after AI turn/player turn.
	 */
	protected Bitmap bufferBitmap;
	/**
	 * Sound paired with bufferBitmap, played by the 2500 ms reveal step of the computer's turn.
	 */
	private SOUND_FX bufferSound;
	
	/**
	 * Contains and handles all the timers for this Activity.
	 */
	private ScheduledThreadPoolExecutor timer;
	
	/**
	 * The continue dialog currently shown. continueRequested records the button pressed, so that
	 * continueFragmentOnDismiss can act on it after the dialog closes.
	 */
	private ContinueFragment continueFragment;
	private boolean continueRequested;
	
	/**
	 * Every "not your turn" toast shown while the computer is acting, kept so that they can all be
	 * cancelled when that turn ends.
	 */
	private ArrayList<Toast> waitYourturnToastList;
	
	/**
	 * If the round is over then button clicks are ignored until reaching the next round.
	 */
	private boolean roundOver;
	
	/**
	 * The history object to store the turns taken. Used by the AI.
	 */
	private AIHistory history = new AIHistory();
	
	/**
	 * When true the instructional overlay is shown.
	 */
	private boolean doOverlay = false;
	/**
	 * Lets onStart run setup only the first time this instance starts; later starts, for example
	 * after returning from another app, keep the battle as it was.
	 */
	private boolean firstTime = true;
	
	/**
	 * LEFT is the player's side and RIGHT the opponent's, as highlight() applies them.
	 */
	public enum SIDE{
		LEFT,
		RIGHT
		;
	}

    /**
     * Wires the views, routes each image's touches to its gesture detector, creates the timer
     * executor and starts background loading of every attack and heal bitmap. setup() is not
     * called here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A continue dialog restored with a recreated activity is the one its buttons dismiss.
        continueFragment = (ContinueFragment) getSupportFragmentManager().findFragmentByTag(continueFragmentTAG);
        random = new Random();
        db = new BattleCharacterSQLHelper(this);
        setContentView(R.layout.battle_single);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        
        playerBar = (ProgressBar) findViewById(R.id.progressBarPlayer);
        computerBar = (ProgressBar) findViewById(R.id.progressBarOpponent);
        
        computerImage = (ImageView) findViewById(R.id.Opponent);
        playerImage = (ImageView) findViewById(R.id.Player);
        
        playerLayout = (LinearLayout) findViewById(R.id.unnecessaryPlayer);
        opponentLayout = (LinearLayout) findViewById(R.id.unnecessaryOpponent);
        
        // Drives the heal move from taps on the player's own image: the first tap starts the heal
        // animation and the second tap resolves it.
        class GestureListenerPlayerImage extends GestureDetector.SimpleOnGestureListener{
            
        	public static final String TAG = "GestureListener";

			@Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e){
            	Log.d(TAG, "PlayerImage doubletap");
            	return process(e);
            }
            
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e){
            	Log.d(TAG, "PlayerImage singletap");
            	return process(e);
            }
            
            /**
             * Checks run in priority order: a finished round ignores the tap, the computer's turn
             * shows a toast, an idle player starts a heal, and an active heal is finished. The
             * last case returns false: for example, after starting an attack on the opponent, a
             * tap on the player image is refused until the attack is finished.
             */
            public boolean process(MotionEvent e){
            	boolean toReturn= true;
            	
            	Log.d(TAG, "PlayerImage: playerActing= " + playerActing + " and computerActing= " + computerActing + " & currentAction= " + currentAction + ".");
            	
            	if(roundOver)
            		Log.d(TAG, "Ignoring a button press due to round ending");
            	else if(computerActing){
            		// The toast is stored so that the end of the computer's turn can cancel it and
            		// any others still queued.
            		Toast t = Toast.makeText(SinglePlayerActivity.this, R.string.notYourTurn, Toast.LENGTH_SHORT);
            		t.show();
            		waitYourturnToastList.add(t);
            	}
            	
            	else if(!playerActing)
            		humanActionInit(ACTION.HEAL);
            	else if(playerActing && currentAction == ACTION.HEAL)
            		humanActionFinish(currentAction);
            	
            	else
            		toReturn= false;
            	return toReturn;
            }
        }
        playerImageDetector = new GestureDetectorCompat(this, new GestureListenerPlayerImage());
        
        // Mirror of the player-image listener for the opponent's image, where taps start and
        // finish an attack.
        class GestureListenerComputerImage extends GestureDetector.SimpleOnGestureListener{
        	
        	public static final String TAG = "GestureListener";
        	
        	@Override
            public boolean onDown(MotionEvent event) {
                return true;
            }
            
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e){
            	Log.d(TAG, "PlayerImage doubletap");
            	return process(e);
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent e){
            	Log.d(TAG, "PlayerImage doubletap");
            	return process(e);
            }
            
            /**
             * Same order of checks as the player-image listener, but it starts and finishes
             * ATTACK; a tap here while a heal is active returns false.
             */
            public boolean process(MotionEvent e){
            	boolean toReturn= true;
            	
            	Log.d(TAG, "ComputerImage: playerActing= " + playerActing + " and computerActing= " + computerActing + " & currentAction= " + currentAction + ".");
            	
            	if(roundOver)
            		Log.d(TAG, "Ignoring a button press due to round ending");
            	else if(computerActing){
            		Toast t = Toast.makeText(SinglePlayerActivity.this, R.string.notYourTurn, Toast.LENGTH_SHORT);
            		t.show();
            		waitYourturnToastList.add(t);
            	}
            	
            	else if(!playerActing)
            		humanActionInit(ACTION.ATTACK);	
            	else if(playerActing && currentAction == ACTION.ATTACK)
            		humanActionFinish(currentAction);
            
            	else
            		toReturn= false;
            	return toReturn;
            }
        }
        computerImageDetector= new GestureDetectorCompat(this, new GestureListenerComputerImage());

        
        // Every touch event goes to the detector, and its return value decides whether this view
        // keeps receiving the gesture.
        playerImage.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		return playerImageDetector.onTouchEvent(event);
        	}});
        
        computerImage.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		return computerImageDetector.onTouchEvent(event);
        	}});

        
        // Delayed turn steps run on these pool threads and only post Runnables back to the UI
        // thread, so all view changes and flag updates happen on the main thread.
        timer = new ScheduledThreadPoolExecutor(TIMER_THREADS);
        
        // One background loader per constant, each given the enum class and this activity.
        for(ANIMATION_ATTACK anim: ANIMATION_ATTACK.values())
        	new BitmapLoaderAsync(ANIMATION_ATTACK.class, this).execute(anim);
        
        for(ANIMATION_HEAL anim: ANIMATION_HEAL.values())
        	new BitmapLoaderAsync(ANIMATION_HEAL.class, this).execute(anim);
        
        // Created at the end of onCreate; touches can only arrive after onCreate returns, so the
        // tap listeners never see it missing.
        waitYourturnToastList = new ArrayList<Toast>();
    }
    
    /**
     * Binds the music service if it is not bound, reads whether the instruction overlay is wanted,
     * builds the first round on the first start only, and registers the headphone receiver that
     * onStop unregisters.
     */
    @Override
    protected void onStart(){
    	super.onStart();

    	// musicServiceIsBound becomes true only in onServiceConnected and is reset in onStop, so
    	// every start after a stop binds again.
    	if(!musicServiceIsBound){
        	musicServiceConnection = new ServiceConnection() {
        		@Override
        		public void onServiceConnected(ComponentName className, IBinder service) {
        			Log.d(TAG,"Music Service connection established");
        			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
        			music = binder.getService();
        			// On connection the battle track is requested from the service before any
        			// sound effect can play.
        			music.ensure(MusicService.MUSIC.BATTLE);
        			musicServiceIsBound = true;
        		}

        		@Override
        		public void onServiceDisconnected(ComponentName className) {
        			musicServiceIsBound = false;
        		}
        	};
        	
        	Intent intent = new Intent(this, MusicService.class);
        	Log.d(TAG,"Music Service connection requested");
    		bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	//Checks if the instructional overlay should be shown.
        SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
        // When the key is absent doOverlay keeps its current value, which starts as false.
        if(prefs.contains("Battle Instructions")){
        	doOverlay = prefs.getBoolean("Battle Instructions", false);
        }
        
        if(firstTime){
        	firstTime = false;
        	continued = false;
            setup();
        }
    	
    	// On the local "headphonesUnplugged" broadcast, true is saved for both the music and FX
    	// mute preferences. An open settings dialog then has its buttons refreshed from
    	// MusicService's flags; otherwise onBackPressed opens that dialog. Nothing happens while
    	// the service is unbound.
    	mMessageReceiver = new BroadcastReceiver(){
    		private static final String TAG = "SinglePlayerLocalBrodcastReceiver";
    		
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "Headphones unplugged mute broadcast received");
				if(musicServiceIsBound){
					new MusicPreferenceSaver().execute(true);
					new FXPreferenceSaver().execute(true);
					
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(settingsFragmentTAG);
					if(fragment != null){
						SettingsFragment settingsFragment = (SettingsFragment) fragment;
						settingsFragment.setMusicMuteButton(MusicService.getMusicMuted());
						settingsFragment.setFXMuteButton(MusicService.getFXMuted());
					}
					else{
						onBackPressed();
					}
				}
			}};

		// A new receiver is created and registered on every start, and onStop unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("headphonesUnplugged"));
    }
    
    /**
     * Saves the round number, both health values and the continue flag so that a recreated
     * activity can rebuild the battle through onRestoreInstanceState.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_CUR_ROUD, currentRound.getIntValue());
		outState.putInt(BUNDLE_COMPUTER_HEALTH, computer.getCurrentHealth());
		outState.putInt(BUNDLE_PLAYER_HEALTH, player.getCurrentHealth());
        outState.putBoolean(BUNDLE_CONTINUED, continued);
	}

    /**
     * This runs after onStart, so a recreated activity has already run setup() for round one,
     * which also loaded the player from the database. A saved round then reruns setup() for that
     * round before the healths are applied. For example, saved round 3 with opponent health 40000
     * gives a fresh round-three opponent whose health is then set to 40000.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Round values start at 1, so 0 means the key was not saved. For the healths the same test
		// also treats a saved health of exactly 0 as absent.
		final int DEFAULT_VALUE = 0;
		
		if(savedInstanceState.getInt(BUNDLE_CUR_ROUD, DEFAULT_VALUE) != DEFAULT_VALUE){
			int curRound = savedInstanceState.getInt(BUNDLE_CUR_ROUD);
			// Maps the stored int back to its ROUND constant; a value matching none leaves
			// currentRound unchanged.
			for(ROUND round: ROUND.values()){
				if(round.getIntValue() == curRound)
					currentRound = round;
			}
			setup();
		}
		
		if(savedInstanceState.getInt(BUNDLE_COMPUTER_HEALTH, DEFAULT_VALUE) != DEFAULT_VALUE){
			computer.setCurrentHealth(savedInstanceState.getInt(BUNDLE_COMPUTER_HEALTH));
			computerBar.setProgress(computer.getCurrentHealth());
		}
		else
			Log.d(TAG, "Computer health was NOT restored through bundlestate.");

		if(savedInstanceState.getInt(BUNDLE_PLAYER_HEALTH, DEFAULT_VALUE) != DEFAULT_VALUE){
			player.setCurrentHealth(savedInstanceState.getInt(BUNDLE_PLAYER_HEALTH));
			playerBar.setProgress(player.getCurrentHealth());
		}
		else
			Log.d(TAG, "Player health was NOT restored through bundlestate.");

        // containsKey is used here because false is a valid saved value and cannot mark a missing
        // key.
        if(savedInstanceState.containsKey(BUNDLE_CONTINUED))
            continued = savedInstanceState.getBoolean(BUNDLE_CONTINUED);
        else
            Log.d(TAG, "Boolean continued was NOT restored through bundlestate.");

	}
    
   /**
    * Each time the window gains focus the screen is made full screen again, and the overlay is
    * shown only if doOverlay is set and no overlay with this tag is already showing.
    */
   @Override
    public void onWindowFocusChanged(boolean hasFocus){
    	if(hasFocus){
    		UtilityFunctions.fullScreen(this);
    		
    		if(doOverlay){
    			//Show the instructional overlay
    			OverlayFragment prev = (OverlayFragment) getSupportFragmentManager().findFragmentByTag(overlayTAG);
                if (prev == null){
                	OverlayFragment overlay;
                	// Devices older than Honeycomb get a separate overlay layout.
                	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            			overlay = OverlayFragment.newInstance(R.layout.battle_single_overlay_bugs);
                	else
            			overlay = OverlayFragment.newInstance(R.layout.battle_single_overlay);
                	
                    overlay.show(getSupportFragmentManager(), overlayTAG);
                }
    		}
    	}
    }
   
   /**
    * Stops the instructional overlay from being shown again.
    */
   @Override
   public void onAccept() {
	   // Clears the flag for this run only; the stored preference read in onStart is not changed
	   // here.
	   doOverlay = false;
   }
    
   /**
    * Plays the spinner-stop sound while still bound, then unbinds and unregisters. Clearing
    * musicServiceIsBound and the connection lets the next onStart bind again.
    */
   @Override
   protected void onStop(){
	   super.onStop();
	   if(musicServiceIsBound)
		   music.playFX(SOUND_FX.SPINNER_STOP);
	   if(musicServiceConnection != null){
		   Log.v(TAG,"Music Service connection unbound");
		   unbindService(musicServiceConnection);
		   musicServiceIsBound = false;
		   musicServiceConnection = null;
	   }
	   
	   if(mMessageReceiver != null)
		   LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
   }
   
   /**
    * Stops the running frame animation while the activity is paused; onResume restarts it, so an
    * interrupted move resumes its animation.
    */
   @Override
    protected void onPause() {
        super.onPause();
        if(frameAnimation != null)
        	frameAnimation.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(frameAnimation != null)
        	frameAnimation.start();
    }
    
	/**
	 * Applies the reverse of the slide transition used in onCreate when the activity closes.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	/**
	 * Closes the database helper opened in onCreate.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(db != null)
			db.close();
		// shutdownNow() refuses new tasks and drops the delayed ones still queued, so no turn step
		// runs on this destroyed activity.
		if(timer != null)
			timer.shutdownNow();
	}
	
	/**
	 * The back key does not leave the battle. It opens the settings dialog, passing the mute and
	 * audio-focus states as MUTED int codes, or UNKNOWN when the service is unbound. Leaving
	 * happens only through settingsFragmentNegativeClick.
	 */
	@Override
	public void onBackPressed() {
		SettingsFragment settingsFragment = new SettingsFragment();
		Bundle bundle = new Bundle();
		
		if(musicServiceIsBound){
			if(MusicService.getFXMuted()){
				bundle.putInt("FX mute is" , MusicService.MUTED.MUTED.getIntEquivalent());
			}
			else{
				bundle.putInt("FX mute is" , MusicService.MUTED.UNMUTED.getIntEquivalent());
			}
			if(MusicService.getMusicMuted()){
				bundle.putInt("Music mute is" , MusicService.MUTED.MUTED.getIntEquivalent());
			}
			else{
				bundle.putInt("Music mute is" , MusicService.MUTED.UNMUTED.getIntEquivalent());
			}
			// Audio focus is encoded with the MUTED codes inverted: having focus is sent as
			// UNMUTED.
			if(MusicService.hasFocus()){
				bundle.putInt("Focus is" , MusicService.MUTED.UNMUTED.getIntEquivalent());
			}
			else{
				bundle.putInt("Focus is" , MusicService.MUTED.MUTED.getIntEquivalent());
			}
		}
		else{
			bundle.putInt("FX mute is" , MusicService.MUTED.UNKNOWN.getIntEquivalent());
			bundle.putInt("Music mute is" , MusicService.MUTED.UNKNOWN.getIntEquivalent());
			bundle.putInt("Focus is" , MusicService.MUTED.UNKNOWN.getIntEquivalent());
		}
		
		settingsFragment.setArguments(bundle);
		settingsFragment.show(getSupportFragmentManager(), settingsFragmentTAG);
	}
	
	/**
	 * Closes the settings dialog and returns to the battle.
	 */
	@Override
	public void settingsFragmentPositiveClick(DialogFragment dialog) {
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_NEXT_AND_BACK);
		dialog.dismiss();
	}
	
	/**
	 * Closes the dialog and then performs the real back action, which leaves the activity.
	 */
	@Override
	public void settingsFragmentNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_NEXT_AND_BACK);
		super.onBackPressed();
	}

	/**
	 * Flips the static music-mute flag, reads the new value back to update the dialog button, and
	 * stores it in the background. Nothing changes while the service is unbound.
	 */
	@Override
	public void settingsFragmentMusicMuteClick(DialogFragment dialog) {
		if(musicServiceIsBound){
			MusicService.setMusicMuted(!MusicService.getMusicMuted());	
			music.playFX(SOUND_FX.MENU_SELECT);
			Boolean mute = MusicService.getMusicMuted();
			((SettingsFragment) dialog).setMusicMuteButton(mute);
			
			new MusicPreferenceSaver().execute(mute);
		}
	}
	
	/**
	 * Same steps as the music toggle, applied to the sound-effects flag and preference.
	 */
	@Override
	public void settingsFragmentFXMuteClick(DialogFragment dialog) {
		if(musicServiceIsBound){
			MusicService.setFXMuted(!MusicService.getFXMuted());
			music.playFX(SOUND_FX.MENU_SELECT);
			Boolean mute = MusicService.getFXMuted();
			((SettingsFragment) dialog).setFXMuteButton(mute);
			
			new FXPreferenceSaver().execute(mute);
		}
	}
	
	@Override
	public void settingsFragmentInstructionsClick() {
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_SELECT);
	}
	
	/**
	 * commit() writes synchronously, so the write runs off the UI thread. It uses the same
	 * preferences file that onStart reads for the overlay setting.
	 */
	class MusicPreferenceSaver extends AsyncTask<Boolean, Void, Void>{
		@Override
		protected Void doInBackground(Boolean... params) {
			SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("BattleActivityPreferencesMusicMute", params[0]);
			editor.commit();
			return null;
		}
	}
	
	/**
	 * Background writer for the FX mute preference, in the same preferences file as the music
	 * flag.
	 */
	class FXPreferenceSaver extends AsyncTask<Boolean, Void, Void>{
		@Override
		protected Void doInBackground(Boolean... params) {
			SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putBoolean("BattleActivityPreferencesFXMute", params[0]);
			editor.commit();
			return null;
		}
	}
	
	/**
	 * Prepares the components of the Activity for output to the user screen.
	 * @see #onStart() Used to call this function.
	 */
	protected void setup() {
		// Clears all turn flags first, so the new round, or the same round after a continue,
		// accepts taps from the start. Then it builds the opponent for currentRound, resets the
		// player's health and gives the first move to the player.
		playerActing = false;
        computerActing = false;
        roundOver = false;
        Resources res = getResources();
        
        // Only round one loads the player from the database. Later rounds reuse the same player
        // object and only restore its health at the end of setup.
        if(currentRound == ROUND.ONE){
        	Log.d(TAG, "Round I started");
        	
        	int character = getIntent().getIntExtra("character_chosen", BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE);
    		
    		// Without a character id in the intent the activity reports the default value as its
    		// result, closes, and returns before the player is used.
    		if(character == BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE){
    			Log.e(TAG, "");
    			Toast.makeText(this, R.string.cannotLoadCharacter, Toast.LENGTH_SHORT).show();
				setResult(BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE);
    			finish();
    			return;
    		}

    		player = db.getCharacter(character);
    		
    		TextView playerName = (TextView) findViewById(R.id.playerName);
    		playerName.setText(player.getName());
    		
    		playerBitmap = player.getImage(this);
    		if(playerBitmap != null)
    			playerImage.setImageBitmap(playerBitmap);
    		else{
    			playerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.photonotyetloaded);
    		}

    		// The bar's layout is computed from the player's bitmap. The opponent bar is laid out
    		// only in round one and keeps that layout in later rounds.
    		playerBar.setLayoutParams(UtilityFunctions.createCustomProgressBarLayout(playerBitmap));
        	
        	// Each round builds a new opponent object with its own name, numbers and three images:
        	// normal, hurt and heal.
        	computer = new BattlePlayer(0, "Leon", 38000, 0.7, 1.3, false, 1, null, null, null);
            computerBitmap = BitmapFactory.decodeResource(res, R.drawable.ogre);
            computer.setBitmap(computerBitmap);
            computer.setHurtBitmap(BitmapFactory.decodeResource(res, R.drawable.ogre_hurt));
            computer.setHealBitmap(BitmapFactory.decodeResource(res, R.drawable.ogre_heal));
            
            TextView computerName = (TextView) findViewById(R.id.opponentName);
            computerName.setText(computer.getName());
            
            computerBar.setLayoutParams(UtilityFunctions.createCustomProgressBarLayout(computerBitmap));
        	
        }
        else if(currentRound == ROUND.TWO){
        	Log.d(TAG, "Round II started");
        	
        	computer = new BattlePlayer(0, "Flynt", 55000, 0.9, 0.6, false, 1, null, null, null);
            computerBitmap = BitmapFactory.decodeResource(res, R.drawable.knight);
            computer.setBitmap(computerBitmap);
            computer.setHurtBitmap(BitmapFactory.decodeResource(res, R.drawable.knight_hurt));
            computer.setHealBitmap(BitmapFactory.decodeResource(res, R.drawable.knight_heal));
            
            TextView computerName = (TextView) findViewById(R.id.opponentName);
            computerName.setText(computer.getName());
            
            Toast.makeText(this, R.string.roundTwo, Toast.LENGTH_SHORT).show();
        }
        else if(currentRound == ROUND.THREE){
        	Log.d(TAG, "Round III started");
        	
        	computer = new BattlePlayer(0, "Aluminuman", 70000, 1.3, 1.0, false, 1, null, null, null);
            computerBitmap = BitmapFactory.decodeResource(res, R.drawable.robot);
            computer.setBitmap(computerBitmap);
            computer.setHurtBitmap(BitmapFactory.decodeResource(res, R.drawable.robot_hurt));
            computer.setHealBitmap(BitmapFactory.decodeResource(res, R.drawable.robot_heal));
           
            TextView computerName = (TextView) findViewById(R.id.opponentName);
            computerName.setText(computer.getName());
            
            Toast.makeText(this, R.string.roundThree, Toast.LENGTH_SHORT).show();
        }
        else if(currentRound == ROUND.FOUR){
        	Log.d(TAG, "Round IV started");
        	
            computer = new BattlePlayer(0, "Agnes", 85000, 1.1, 0.8, false, 1, null, null, null);
            computerBitmap = BitmapFactory.decodeResource(res, R.drawable.girl);
            computer.setBitmap(computerBitmap);
            computer.setHurtBitmap(BitmapFactory.decodeResource(res, R.drawable.girl_hurt));
            computer.setHealBitmap(BitmapFactory.decodeResource(res, R.drawable.girl_heal));
           
            TextView computerName = (TextView) findViewById(R.id.opponentName);
            computerName.setText(computer.getName());
            
            Toast.makeText(this, R.string.roundFour, Toast.LENGTH_SHORT).show();
        }
        else if(currentRound == ROUND.FIVE){
        	Log.d(TAG, "Round V started");
        	
            // The boss starts with the same image for all three states; loadNewComputerImage(null)
            // then loads the start image and sets computerBitmap to it.
            computer = new BattlePlayer(0, "???", 92000, 1.4, 0.5, false, 1, null, null, null);
            computerBitmap = BitmapFactory.decodeResource(res, R.drawable.boss_start);
            computer.setBitmap(computerBitmap);
            computer.setHurtBitmap(BitmapFactory.decodeResource(res, R.drawable.boss_start));
            computer.setHealBitmap(BitmapFactory.decodeResource(res, R.drawable.boss_start));
            loadNewComputerImage(null);
            
            TextView computerName = (TextView) findViewById(R.id.opponentName);
            computerName.setText(computer.getName());
            
            Toast.makeText(this, R.string.roundFive, Toast.LENGTH_SHORT).show();
        }
        // The player is restored at the start of each round and after a continue, while the
        // opponent is always freshly built.
        player.restoreHealth();
        playerImage.setImageBitmap(playerBitmap);
        computerImage.setImageBitmap(computerBitmap);
        
        // Both bars share the maximum from BattlePlayer.getMaxHealth(), whatever each side
        // starts with.
        playerBar.setMax(BattlePlayer.getMaxHealth());
        playerBar.setProgress(player.getCurrentHealth());
        computerBar.setMax(BattlePlayer.getMaxHealth());
        computerBar.setProgress(computer.getCurrentHealth());
        
        // The player always moves first in a round.
        highlight(SIDE.LEFT);
	}

	/**
	 * First tap of a move: it sets playerActing, records the action and plays a looping frame
	 * animation on the target, the opponent's image for an attack and the player's image for a
	 * heal. No damage or healing is computed until the second tap.
	 */
	protected void humanActionInit(ACTION actionType){
		Log.i(TAG, "Action started. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
		playerActing = true;
		
    	if(actionType == ACTION.ATTACK){
    		currentAction = ACTION.ATTACK;
    		// Clearing the image lets the background animation show through the ImageView.
    		computerImage.setImageResource(android.R.color.transparent);
    		computerImage.setBackgroundResource(R.drawable.animation_attack);
    		frameAnimation = (AnimationDrawable) computerImage.getBackground();
    		frameAnimation.start();
    	}
    	else if(actionType == ACTION.HEAL){
    		currentAction = ACTION.HEAL;
    		playerImage.setImageResource(android.R.color.transparent);
    		playerImage.setBackgroundResource(R.drawable.animation_heal);
    		frameAnimation = (AnimationDrawable) playerImage.getBackground();
    		frameAnimation.start();
    	}
    	
    	if(musicServiceIsBound)
    		music.playFX(SOUND_FX.SPINNER);
    }
    
    /**
     * Second tap: resolves the move and shows its result image and sound at once. The attack path
     * then schedules the target's hurt image at 1000 ms and the resting image, bar update and turn
     * handover at 1500 ms; the heal path follows the same 1000 and 1500 ms steps on the player's
     * image. If the opponent is still alive, the computer's turn starts at 2500 ms.
     */
    protected void humanActionFinish(ACTION actionType){
    	if(musicServiceIsBound)
    		music.playFX(SOUND_FX.SPINNER_STOP);
    	TurnPair pair;
    	
    	if(actionType == ACTION.ATTACK){
    		// The attack is applied to the opponent here, so its health already holds the new
    		// value when the delayed bar update reads it.
    		int damageRecieved = player.singlePlayerAttack(computer).getAttackDamageSustained();
    		
    		// The damage picks the pair; for example, 12000 damage falls in the 7001–15000 band
    		// and gives the fire image and sound.
    		pair = getFinalAttackPairing(damageRecieved);
    		if(musicServiceIsBound)
        		music.playFX(pair.getSoundFX());
    		Bitmap image= pair.getBitmap();
    		computerImage.setImageBitmap(image);
    		if(frameAnimation != null){
    			frameAnimation.stop();
    			frameAnimation = null;
    		}
    		else
    			Log.e(TAG, "frameAnimation is unexpectedly null.");
    		
    		computerImage.setBackgroundResource(REMOVE_ANIMATION);
    		Bitmap hurtImage;
    		// A whiffle, that is 0–1 damage, shows the opponent's heal image instead of its hurt
    		// image.
    		if(image.equals(animationMapAttack.get(ANIMATION_ATTACK.WHIFFLE)))
    			hurtImage = computer.getHealImage(this);
    		else
    			hurtImage = computer.getHurtImage(this);
    			
    		// hurtImage is read before this swap, so in round five the 1000 ms step still shows
    		// the earlier boss image, and the 1500 ms restore shows the new one matching this
    		// attack.
    		if(currentRound == ROUND.FIVE)
    			loadNewComputerImage(image);
    		
    		final Bitmap bitmap = hurtImage;
    		// After 1000 ms the result image gives way to the opponent's reaction image.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						computerImage.setImageBitmap(bitmap);
    						if(currentRound == ROUND.FIVE){
    							// In round five the reaction also plays the shrink animation.
    							Animation shake=AnimationUtils.loadAnimation(SinglePlayerActivity.this, R.anim.shrink);
    							computerImage.startAnimation(shake);
    						}
    					}});
    			}
        	}, 1000, TimeUnit.MILLISECONDS);
    		
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						// If the computer died, the bar drops to DEAD and the images are left
    						// for the victory sequence. playerActing stays set, and roundOver
    						// blocks taps anyway.
    						if(computer.isAlive()){
    							computerImage.setImageBitmap(computerBitmap);
    							playerActing = false;
    							computerBar.setProgress(computer.getCurrentHealth());
    							highlight(SIDE.RIGHT);
    						}
    						else
    							computerBar.setProgress(DEAD);
    					}});
    			}
        	}, 1500, TimeUnit.MILLISECONDS);
    		
    		if(!computer.isAlive()){
    			roundOver = true;
    			// At 1500 ms the player is shown with the heal image, or in round five with a
    			// crown layered on top, and the win animation plays on the opponent's image.
    			timer.schedule(new Runnable(){

        			@Override
        			public void run() {
        				runOnUiThread(new Runnable(){
        					@Override
        					public void run() {
        						if(currentRound != ROUND.FIVE){
        							playerImage.setImageBitmap(player.getHealImage(SinglePlayerActivity.this));
        						}
        						else{
        							Resources res = getResources();
        							
        							// Layer 0 is drawn first, so the crown sits over the player's
        							// heal image.
        							Drawable[] layers = new Drawable[2];
        							layers[0] = new BitmapDrawable(res, player.getHealImage(SinglePlayerActivity.this));
        							layers[1] = new BitmapDrawable(res, BitmapFactory.decodeResource(res, R.drawable.crown));

        							LayerDrawable layerDrawable = new LayerDrawable(layers);
        							playerImage.setImageResource(android.R.color.transparent);
        							playerImage.setImageDrawable(layerDrawable);
        						}
        						
        						if(musicServiceIsBound)
        			        		music.playFX(SOUND_FX.BATTLE_VICTORY);
        						computerImage.setImageResource(android.R.color.transparent);
        			    		computerImage.setBackgroundResource(R.drawable.animation_win);
        			    		frameAnimation = (AnimationDrawable) computerImage.getBackground();
        			    		frameAnimation.start();
        			    		// The last round shows no round-won toast; gameOver finishes the
        			    		// activity instead.
        			    		if(currentRound != ROUND.FIVE)
        			    			Toast.makeText(SinglePlayerActivity.this, R.string.youWonTheRound, Toast.LENGTH_SHORT).show();
        					}});
        			}
            	}, 1500, TimeUnit.MILLISECONDS);
    			
    			// At 5000 ms the win animation stops and gameOver advances, which rebuilds the
    			// screen through setup().
    			timer.schedule(new Runnable(){

        			@Override
        			public void run() {
        				runOnUiThread(new Runnable(){
        					@Override
        					public void run() {
        						if(frameAnimation != null){
        							frameAnimation.stop();
        							frameAnimation = null;
        						}
        						if(currentRound != ROUND.FIVE){
        							computerImage.setImageBitmap(computer.getHurtImage(SinglePlayerActivity.this));
        							computerImage.setBackgroundResource(REMOVE_ANIMATION);
        						}
        						gameOver(currentRound, ACTION.ROUND_WON);
        					}});
        			}
            	}, 5000, TimeUnit.MILLISECONDS);
    		}
    	}
    	else if(actionType == ACTION.HEAL){
    		// The heal is applied immediately; the amount picks the pair, for example 250 healed
    		// gives the apple.
    		int ammount = player.singlePlayerHeal().getAmmountHealed();
    		
    		pair = getFinalHealPairing(ammount);
    		if(musicServiceIsBound)
        		music.playFX(pair.getSoundFX());
    		Bitmap image= pair.getBitmap();
    		playerImage.setImageBitmap(image);
    		
    		// This is the heal animation started on the player's image by humanActionInit.
    		frameAnimation.stop();
			frameAnimation = null;
    		playerImage.setBackgroundResource(REMOVE_ANIMATION);
    		
    		Bitmap healImage;
    		// A lollipop, 0–200 healed, shows the plain image instead of the heal pose.
    		if(image.equals(animationMapHeal.get(ANIMATION_HEAL.LOLLIPOP)))
    			healImage = player.getImage(this);
    		else
    			healImage = player.getHealImage(this);
    			
    		final Bitmap bitmap = healImage;
    		// After 1000 ms the player's reaction image replaces the result image.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						playerImage.setImageBitmap(bitmap);
    					}});
    			}
        	}, 1000, TimeUnit.MILLISECONDS);
    		
    		// At 1500 ms the resting image returns, the bar shows the new health and playerActing
    		// is cleared. computerActing, set below, keeps taps blocked until the computer
    		// finishes.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						playerImage.setImageBitmap(playerBitmap);
    						
    						playerBar.setProgress(player.getCurrentHealth());
    						playerActing = false;
    						highlight(SIDE.RIGHT);
    					}});
    			}
        	}, 1500, TimeUnit.MILLISECONDS);
    	}
    	
    	// computerActing is set now rather than at 2500 ms, so taps in the gap between the two
    	// turns get the "not your turn" toast.
    	if(!roundOver){
    		computerActing = true;
    		
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						computerAction();
    					}});
    			}
        	}, 2500, TimeUnit.MILLISECONDS);
    	}
    }
    
    /**
     * Runs the computer's turn on the UI thread. The chosen action is applied at once and animated
     * on its target. An attack reveals its result at 2500 ms, shows the reaction at 3500 and hands
     * back at 4000; a heal uses 2500, 3000 and 3500. A fatal attack adds the loss sequence at 4000
     * and 7500 ms.
     */
    private void computerAction(){
    	ACTION opponentAction= ACTION.ERROR;

    	opponentAction= chooseComputerAction(currentRound);

    	// For ERROR only a log entry is written and no step is scheduled.
    	if(opponentAction == ACTION.ERROR)
    		Log.e(TAG, "AI bug: opponentAction is equal to the error value (no computer turn).");
    	
    	else if(opponentAction == ACTION.ATTACK){
    		// Damage is applied to the player before the animation starts, so isAlive() below
    		// already reflects this attack.
    		int damageRecieved = computer.singlePlayerAttack(player).getAttackDamageSustained();
    		
    		playerImage.setImageResource(android.R.color.transparent);
    		playerImage.setBackgroundResource(R.drawable.animation_attack);
    		frameAnimation = (AnimationDrawable) playerImage.getBackground();
    		frameAnimation.start();
    		
    		if(musicServiceIsBound)
        		music.playFX(SOUND_FX.SPINNER);
    		TurnPair pair = getFinalAttackPairing(damageRecieved);
    		// Held in fields for the delayed runnable. Each computer turn overwrites them, and
    		// turns do not overlap because the player cannot act until computerActing is
    		// cleared.
    		bufferBitmap = pair.getBitmap();
    		bufferSound = pair.getSoundFX();
    		
    		Bitmap hurtImage;
    		// A whiffle, 0–1 damage, shows the player's heal image instead of the hurt image.
    		if(bufferBitmap.equals(animationMapAttack.get(ANIMATION_ATTACK.WHIFFLE)))
    			hurtImage = player.getHealImage(this);
    		else
    			hurtImage = player.getHurtImage(this);
    		
    		// At 2500 ms the spinner stops, the result sound plays and the result image replaces
    		// the animation.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						if(musicServiceIsBound)
    			        		music.playFX(SOUND_FX.SPINNER_STOP);
    						if(musicServiceIsBound)
    			        		music.playFX(bufferSound);
    			    		playerImage.setImageBitmap(bufferBitmap);
    			    		frameAnimation.stop();
    			    		frameAnimation = null;
    			    		playerImage.setBackgroundResource(REMOVE_ANIMATION);
    					}});
    			}
        	}, 2500, TimeUnit.MILLISECONDS);
    		
    		final Bitmap bitmap = hurtImage;
    		// At 3500 ms the player's reaction image is shown.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						playerImage.setImageBitmap(bitmap);
    					}});
    			}
        	}, 3500, TimeUnit.MILLISECONDS);
    		
    		// At 4000 ms a surviving player gets the resting image, the updated bar and the turn
    		// back. A dead player only has the bar dropped to DEAD. Waiting toasts are cancelled
    		// in both cases.
    		timer.schedule(new Runnable(){

    			@Override
    			public void run() {
    				runOnUiThread(new Runnable(){
    					@Override
    					public void run() {
    						if(player.isAlive()){
    							playerImage.setImageBitmap(playerBitmap);
    							playerBar.setProgress(player.getCurrentHealth());
    							computerActing = false;
    							highlight(SIDE.LEFT);
    						}
    						else
    							playerBar.setProgress(DEAD);
    						
    						for(Toast t: waitYourturnToastList)
    							t.cancel();
    						waitYourturnToastList.clear();
    					}});
    			}
        	}, 4000, TimeUnit.MILLISECONDS);
    		
    		// Loss path: lose animation and toast at 4000 ms, gameOver() at 7500 ms.
    		// computerActing stays set until then, so taps keep getting the not-your-turn
    		// toast.
    		if(!player.isAlive()){
    			timer.schedule(new Runnable(){

        			@Override
        			public void run() {
        				runOnUiThread(new Runnable(){
        					@Override
        					public void run() {
        						// The lose animation plays on the opponent's image.
        						computerImage.setImageResource(android.R.color.transparent);
        			    		computerImage.setBackgroundResource(R.drawable.animation_lose);
        			    		frameAnimation = (AnimationDrawable) computerImage.getBackground();
        			    		frameAnimation.start();
        			    		
        			    		if(musicServiceIsBound)
        			        		music.playFX(SOUND_FX.BATTLE_LOSS);
        			    		Toast.makeText(SinglePlayerActivity.this, R.string.youLost, Toast.LENGTH_SHORT).show();
        					}});
        			}
            	}, 4000, TimeUnit.MILLISECONDS);
    			
    			timer.schedule(new Runnable(){

        			@Override
        			public void run() {
        				runOnUiThread(new Runnable(){
        					@Override
        					public void run() {
        						if(frameAnimation != null){
        							frameAnimation.stop();
        							frameAnimation = null;
        						}
        						computerImage.setBackgroundResource(REMOVE_ANIMATION);
        						
        						// The opponent is left in its heal pose.
        						computerImage.setImageBitmap(computer.getHealImage(SinglePlayerActivity.this));
        						
        						// Cleared before gameOver, so a continue starts with taps
        						// accepted; setup() clears it as well.
        						computerActing = false;
        				    	gameOver(currentRound, ACTION.ROUND_LOST);
        					}});
        			}
            	}, 7500, TimeUnit.MILLISECONDS);
    		}
    	}
    	else if(opponentAction == ACTION.HEAL){
			// The heal is applied at once; its amount picks the result image and sound.
			int ammount = computer.singlePlayerHeal().getAmmountHealed();
			
			computerImage.setImageResource(android.R.color.transparent);
			computerImage.setBackgroundResource(R.drawable.animation_heal);
			frameAnimation = (AnimationDrawable) computerImage.getBackground();
			frameAnimation.start();
			
			if(musicServiceIsBound)
        		music.playFX(SOUND_FX.SPINNER);
			TurnPair pair = getFinalHealPairing(ammount);
			bufferBitmap = pair.getBitmap();
		    bufferSound = pair.getSoundFX();
			
			Bitmap healImage;
			// A lollipop, 0–200 healed, keeps the opponent's plain image. Any larger heal in round
			// five first resets the boss to its start image, so the heal pose and the later
			// restore both show that image.
			if(bufferBitmap.equals(animationMapHeal.get(ANIMATION_HEAL.LOLLIPOP)))
				healImage = computer.getImage(this);
			else{
				if(currentRound == ROUND.FIVE)
					loadNewComputerImage(null);
				healImage = computer.getHealImage(this);
			}
			
			// At 2500 ms the spinner stops and the heal's result image and sound replace the
			// animation.
			timer.schedule(new Runnable(){
				
				@Override
				public void run() {
				runOnUiThread(new Runnable(){
				@Override
					public void run() {
						if(musicServiceIsBound)
			        		music.playFX(SOUND_FX.SPINNER_STOP);
						if(musicServiceIsBound)
			        		music.playFX(bufferSound);
						computerImage.setImageBitmap(bufferBitmap);
						frameAnimation.stop();
						frameAnimation = null;
			    		computerImage.setBackgroundResource(REMOVE_ANIMATION);
				}});
				}
			}, 2500, TimeUnit.MILLISECONDS);
			
			final Bitmap bitmap = healImage;
			// At 3000 ms the opponent's reaction image is shown.
			timer.schedule(new Runnable(){
				
				@Override
				public void run() {
				runOnUiThread(new Runnable(){
				@Override
					public void run() {
						computerImage.setImageBitmap(bitmap);
				}});
				}
			}, 3000, TimeUnit.MILLISECONDS);
			
			// At 3500 ms the opponent's resting image and bar are shown, the turn returns to the
			// player and waiting toasts are cancelled.
			timer.schedule(new Runnable(){
				
				@Override
				public void run() {
				runOnUiThread(new Runnable(){
				@Override
					public void run() {
						computerImage.setImageBitmap(computerBitmap);
						computerBar.setProgress(computer.getCurrentHealth());
						
						computerActing = false;
						
						for(Toast t: waitYourturnToastList)
							t.cancel();
						waitYourturnToastList.clear();
						
						highlight(SIDE.LEFT);
				}});
				}
			}, 3500, TimeUnit.MILLISECONDS);
    	}
    }
    
    
    /**
     * Gets the correct boss image based on the formal parameter and sets it as
     * the computer's normal, hurt and heal bitmap.
     * @param attackImage Will be used to determine which image to use for the computer.
     */
    private void loadNewComputerImage(Bitmap attackImage) {
    	// Round five only: the boss image follows the attack image just shown. The match works
    	// because the pairing's bitmap is taken from animationMapAttack. Null, or an image that
    	// matches none, gives the start image.
    	Resources res = getResources();
    	int image;
    	
    	if(attackImage == null)
    		image = R.drawable.boss_start;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.WHIFFLE)))
    		image = R.drawable.boss_whiffle;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.WATER)))
    		image = R.drawable.boss_water;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.FIRE)))
    		image = R.drawable.boss_fire;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.METEOR)))
    		image = R.drawable.boss_meteor;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.SUN)))
    		image = R.drawable.boss_sun;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.LASER)))
    		image = R.drawable.boss_laser;
    	else if(attackImage.equals(animationMapAttack.get(ANIMATION_ATTACK.LIGHTENING)))
    		image = R.drawable.boss_lightning;
    	
    	else
    		image = R.drawable.boss_start;
    	
    	// One decoded bitmap is used for all three states, so the boss looks the same when hurt or
    	// healing.
    	computerBitmap = BitmapFactory.decodeResource(res, image);
        computer.setBitmap(computerBitmap);
        computer.setHurtBitmap(computerBitmap);
        computer.setHealBitmap(computerBitmap);
	}

	/**
	 * Determines the AI's next move based on the formal parameter round.
	 * @param round The current round which determines the AI level.
	 * @return The action the computer takes.
	 */
	protected ACTION chooseComputerAction(ROUND round){
		// Each round has its own rule. Round one picks heal or attack at random with equal odds.
		// Rounds two and three switch action after two or three identical moves in the history;
		// otherwise they heal below 15000 health and attack at or above it. Round four heals below
		// 25000. Only rounds two and three take their result from history.put.
		ACTION toReturn= ACTION.ERROR;
		switch(round){
        	case ONE:
        		toReturn= (random.nextInt(2) == 0 ? ACTION.HEAL:ACTION.ATTACK);
        		break;
        	case TWO:
        		toReturn= (history.lastTwoSame() ? (history.last() == ACTION.ATTACK ? history.put(ACTION.HEAL):history.put(ACTION.ATTACK)
        				):(computer.getCurrentHealth() < 15000 ? history.put(ACTION.HEAL):history.put(ACTION.ATTACK)));
        		break;
        	case THREE:
        		toReturn= (history.lastThreeSame() ? (history.last() == ACTION.ATTACK ? history.put(ACTION.HEAL):history.put(ACTION.ATTACK)
        				):(computer.getCurrentHealth() < 15000 ? history.put(ACTION.HEAL):history.put(ACTION.ATTACK)));
        		break;
        		
        	case FOUR:
        		toReturn= (computer.getCurrentHealth() < 25000 ? ACTION.HEAL:ACTION.ATTACK);
        		break;
        	case FIVE:
        		// Round five heals below 13000. It attacks when its own health is 13000–14999 and
        		// the player's is below 20000. Otherwise it heals below 23000. For example,
        		// opponent 14000 and player 25000 gives HEAL, while opponent 14000 and player
        		// 18000 gives ATTACK.
        		if(computer.getCurrentHealth() < 13000)
        			toReturn= ACTION.HEAL;
        		else if(computer.getCurrentHealth() < 15000 && player.getCurrentHealth() <20000){
        			Log.i(TAG, "Bold attack by the computer");
        			toReturn= ACTION.ATTACK;
        		}
        		else
        			toReturn= (computer.getCurrentHealth() < 23000 ? ACTION.HEAL:ACTION.ATTACK);
        		break;
        	// Every ROUND constant has a case, so this branch only keeps the ERROR value.
        	default:
        		break;
        }
		
		return toReturn;
	}
	
	/**<p>Handles the end of a round. Winning a round starts the next one; winning round V finishes the activity with RESULT_OK.</p>
	 * <p>If you lose then you are offered one continue; after that the activity finishes.</p>
	 * @param round The current round in which the game is upon.
	 * @param wonOrlost States whether you have lost the round or you won the round.
	 */
	protected void gameOver(ROUND round, ACTION wonOrlost){
		// The first loss shows the continue dialog, and the choice is handled in
		// continueFragmentOnDismiss. A loss after a continue finishes at once. Winning rounds one
		// to four moves to the next round and rebuilds through setup(); winning round five
		// finishes.
		if(wonOrlost == ACTION.ROUND_LOST){
			Log.i(TAG, "You lost round " + currentRound + ". Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			
			
			if(!continued){
				continueFragment = new ContinueFragment();
				// The loss sequence may end after the user has left the app; the dialog then shows
				// when the activity starts again.
				getSupportFragmentManager().beginTransaction().add(continueFragment, continueFragmentTAG).commitAllowingStateLoss();
			}
			else{
				// RESULT_FIRST_USER is the result for a lost game, both here and when a continue
				// is declined.
				setResult(RESULT_FIRST_USER);
				finish();
			}
		}
		else if(round == ROUND.ONE && wonOrlost == ACTION.ROUND_WON){
			Log.i(TAG, "You won round I. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			currentRound = ROUND.TWO;
			setup();
		}
		else if(round == ROUND.TWO && wonOrlost == ACTION.ROUND_WON){
			Log.i(TAG, "You won round II. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			currentRound = ROUND.THREE;
			setup();
		}
		else if(round == ROUND.THREE && wonOrlost == ACTION.ROUND_WON){
			Log.i(TAG, "You won round III. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			currentRound = ROUND.FOUR;
			setup();
		}
		else if(round == ROUND.FOUR && wonOrlost == ACTION.ROUND_WON){
			Log.i(TAG, "You won round IV. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			currentRound = ROUND.FIVE;
			setup();
		}
		else if(round == ROUND.FIVE && wonOrlost == ACTION.ROUND_WON){
			Log.i(TAG, "You won round V. Your health: " + player.getCurrentHealth() + ". Comp health: " + computer.getCurrentHealth() + ".");
			// RESULT_OK is set only for winning the final round.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * If the user chooses to continue it sets continue requested to true and dismisses the dialog.
	 */
	@Override
	public void continueFragmentPositiveClick() {
		// Set before dismissing, because continueFragmentOnDismiss reads this flag to decide what
		// happens.
		continueRequested = true;
		continueFragment.dismiss();
	}

	/**
	 * If the user chooses not to continue it sets continue requested to false and dismisses the dialog.
	 */
	@Override
	public void continueFragmentNegativeClick() {
		continueRequested = false;
		// continueFragment can be null here, so the dismiss call is guarded.
		if(continueFragment != null)
			continueFragment.dismiss();
	}

	/**
	 * If continue was requested it calls setup() and the round starts over. Else the activity finishes.
	 */
	@Override
	public void continueFragmentOnDismiss() {
		// On a continue the flag is recorded so that the next loss ends the game, and the same
		// round restarts: a fresh opponent and a fully healed player.
		if(continueRequested){
			continued = true;
			if(musicServiceIsBound)
				music.playFX(SOUND_FX.BATTLE_CONTINUE);
			setup();
		}
		else{
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}
	
	/**
	 * Highlights the side on the screen that is eligible to make a move.
	 * @param currentlyEligable Either left or right.
	 */
	@SuppressLint("NewApi")
	private void highlight(SIDE currentlyEligable){
		// JELLY_BEAN and newer use setBackground; older devices use setBackgroundDrawable, which
		// is why NewApi is suppressed. The eligible side's layout gets the highlight drawable and
		// the other side gets the unhighlight one.
		Resources res= getResources();
		
		if(currentlyEligable == SIDE.LEFT){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				playerLayout.setBackground(res.getDrawable(R.drawable.highlight));
        		opponentLayout.setBackground(res.getDrawable(R.drawable.unhighlight));
        	}
			else{
				playerLayout.setBackgroundDrawable(res.getDrawable(R.drawable.highlight));
				opponentLayout.setBackgroundDrawable(res.getDrawable(R.drawable.unhighlight));
			}
		}
        else{
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        		playerLayout.setBackground(res.getDrawable(R.drawable.unhighlight));
        		opponentLayout.setBackground(res.getDrawable(R.drawable.highlight));
        	}
			else{
				playerLayout.setBackgroundDrawable(res.getDrawable(R.drawable.unhighlight));
				opponentLayout.setBackgroundDrawable(res.getDrawable(R.drawable.highlight));
			}
        }
	}
	
	/**
	 * Maps damage to an image and sound by band: 0–1 whiffle, up to 7000 water, 15000 fire, 21000
	 * meteor, 28000 sun, 39000 laser. Any value outside these bands gets lightning. The bitmap is
	 * whatever animationMapAttack holds for that key.
	 */
	protected static TurnPair getFinalAttackPairing(int damageRecieved){
		if(UtilityFunctions.isBetween(0, 1, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.WHIFFLE), SOUND_FX.ATTACK_WHIFFLE);
		else if(UtilityFunctions.isBetween(2, 7000, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.WATER), SOUND_FX.ATTACK_WATER);
		else if(UtilityFunctions.isBetween(7001, 15000, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.FIRE), SOUND_FX.ATTACK_FIRE);
		else if(UtilityFunctions.isBetween(15001, 21000, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.METEOR), SOUND_FX.ATTACK_METEOR);
		else if(UtilityFunctions.isBetween(21001, 28000, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.SUN), SOUND_FX.ATTACK_SUN);
		else if(UtilityFunctions.isBetween(28001, 39000, damageRecieved))
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.LASER), SOUND_FX.ATTACK_LASER);
		else
			return new TurnPair(animationMapAttack.get(ANIMATION_ATTACK.LIGHTENING), SOUND_FX.ATTACK_LIGHTNING);
	}
	
	/**
	 * Heal bands: 0–200 lollipop, up to 8000 apple, 18000 chocolate milk, 28000 pizza, 40000
	 * drumstick. Any value outside these bands gets cake. The bitmap comes from animationMapHeal.
	 */
	protected static TurnPair getFinalHealPairing(int ammount){
		if(UtilityFunctions.isBetween(0, 200, ammount))
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.LOLLIPOP), SOUND_FX.HEAL_LOLLIPOP);
		else if(UtilityFunctions.isBetween(201, 8000, ammount))
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.APPLE), SOUND_FX.HEAL_APPLE);
		else if(UtilityFunctions.isBetween(8001, 18000, ammount))
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.CHOCOMILK), SOUND_FX.HEAL_CHOCO_MILK);
		else if(UtilityFunctions.isBetween(18001, 28000, ammount))
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.PIZZA), SOUND_FX.HEAL_PIZZA);
		else if(UtilityFunctions.isBetween(28001, 40000, ammount))
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.DRUMSTICK), SOUND_FX.HEAL_DRUMSTICK);
		else
			return new TurnPair(animationMapHeal.get(ANIMATION_HEAL.CAKE), SOUND_FX.HEAL_CAKE);
	}
	
	public enum ROUND{
		//Values must proceed in numerical order one that starts with one.
		ONE(1),
		TWO(2),
		THREE(3),
		FOUR(4),
		FIVE(5);
		
		/**
		 * The number saved in the bundle and matched again by onRestoreInstanceState.
		 */
		private int value;
		
		ROUND(int value) {
	        this.value = value;
	    }

	    public int getIntValue() {
	        return this.value;
	    }
	}
	
	public enum ACTION{
		/**
		 * ERROR means no choice was made, and ROUND_WON and ROUND_LOST are only passed to
		 * gameOver. intToENUM returns null for an int that matches no code.
		 */
		ATTACK(10), HEAL(11), ERROR(-1), ROUND_WON(20), ROUND_LOST(21);
		private int value;
		
		ACTION(int value) {
	        this.value = value;
	    }

	    public int getIntValue() {
	        return this.value;
	    }
	    
	    public static ACTION intToENUM(int i){
	    	for(ACTION action: ACTION.values()){
	    		if(i == action.getIntValue())
	    			return action;
	    	}
	    	return null;
	    }
	}
	
	public enum ANIMATION_ATTACK{
		/**
		 * Each constant supplies its own getImage() body, returning the drawable id that is loaded
		 * for it.
		 */
		WHIFFLE(){public int getImage(){return R.drawable.whiffle;}},
		WATER(){public int getImage(){return R.drawable.wave;}},
		FIRE(){public int getImage(){return R.drawable.fire;}},
		METEOR(){public int getImage(){return R.drawable.meteor;}},
		SUN(){public int getImage(){return R.drawable.sun;}},
		LASER(){public int getImage(){return R.drawable.laser;}},
		LIGHTENING(){public int getImage(){return R.drawable.lightning;}},
		;
		
		
		/**
		 * Used to size animationMapAttack when the class is loaded.
		 */
		public static int getNumberOfAnimations() {
	        return ANIMATION_ATTACK.values().length;
	    }
		/**
		 * Gets a resource Id that can then be used to load a {@link Bitmap}.
		 */
		public abstract int getImage();
	}
	
	public enum ANIMATION_HEAL{
		/**
		 * Constants in the order of getFinalHealPairing's bands, each returning its drawable id.
		 */
		LOLLIPOP(){public int getImage(){return R.drawable.lollipop;}},
		APPLE(){public int getImage(){return R.drawable.apple;}},
		CHOCOMILK(){public int getImage(){return R.drawable.drink;}},
		PIZZA(){public int getImage(){return R.drawable.pizza;}},
		DRUMSTICK(){public int getImage(){return R.drawable.drumstick;}},
		CAKE(){public int getImage(){return R.drawable.cake;}},
		;
		
		/**
		 * Used to size animationMapHeal when the class is loaded.
		 */
		public static int getNumberOfAnimations() {
	        return ANIMATION_HEAL.values().length;
	    }
		/**
		 * Gets a resource Id that can then be used to load a {@link Bitmap}.
		 */
		public abstract int getImage();
	}
	
	/**
	 * Set in onServiceConnected. Every call on it in this activity is guarded by
	 * musicServiceIsBound.
	 */
	MusicService music;
	/**
	 * Non-null from the bind request in onStart until onStop unbinds and clears it.
	 */
	private ServiceConnection musicServiceConnection;
	/**
	 * True only between onServiceConnected and onStop or a disconnect, so sounds requested before
	 * the connection completes are skipped.
	 */
	boolean musicServiceIsBound = false;
	/**
	 * Replaced on every onStart and unregistered in onStop.
	 */
	BroadcastReceiver mMessageReceiver;
}
