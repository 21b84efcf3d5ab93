/*
 * Runs one Bluetooth battle from start to finish. onCreate loads our character from the database
 * and starts the pairing. onActivityResult then sends our character, and mHandler delivers the
 * other phone's character and later its moves; setup starts a game only once both have happened,
 * in either order. Taps make our moves through tapped, moveInit and moveFinish, while moveArrived
 * replays the other side's moves. Both kinds end in attackLands or healLands, which use the timer
 * handler to show the result and then hand back the turn or go to game over and the rematch
 * question. Every exit passes through finish, which drops pending timer steps and closes the
 * connection behind any writes still queued.
 */
package com.velratix.pocketbattles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratix.pocketbattles.MusicService.SOUND_FX;
import com.velratix.pocketbattles.SinglePlayerActivity.SIDE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two player battle between two phones. Each phone runs this activity with its own character; the
 * characters and then the moves travel as BattlePlayer and BattleInfo objects through the
 * ConnectedThread that the pairing leaves in SingletonThreadReference. Both phones keep a copy of
 * both characters and apply every move to their copies, so both agree on the health.
 */
public class TwoPlayerActivity extends FragmentActivity implements SettingsFragment.SettingsFragmentDialogListener,
		YesNoPopUpDialogFragmentListenerInterface
{
	
	/**
	 * Used as a TAG for logging from this Activity.
	 */
	public static final String TAG = "Two Player";
	
	/**
	 * Tag of the settings dialog.
	 */
	public static final String settingsFragmentTAG = "Two PlayerSettings Fragment";
	
	/**
	 * Tag of the rematch question.
	 */
	public static final String rematchFragmentTAG = "Two PlayerRematch Fragment";
	
	/**
	 * Message what values that ConnectedThread sends to mHandler: an object read from the other
	 * phone (in obj), or a broken connection.
	 */
	protected static final int MESSAGE_READ = 1;
	/**
	 * Handled by finishing the activity at once, with a toast.
	 */
	protected static final int MESSAGE_CONNECTION_LOST = -1;
	
	/**
	 * Value used to determine whether a player is dead.
	 */
	protected static final int DEAD = 0;
	
	/**
	 * Passed to setBackgroundResource. Resource id 0 removes the background, which takes the
	 * spinner frames off the view.
	 */
	protected static final int REMOVE_ANIMATION = 0;
	
	/*
	 * Timeline of a move, in ms. The result picture of our own move shows at the second tap; the
	 * other side's move first spins on its target for OPPONENT_SPINNER_TIME. From the result
	 * picture on both follow the same steps: the hurt or heal face, then the normal face, the
	 * health bar and the turn. A game over shows the win or lose animation in place of the normal
	 * face and asks for a rematch after RESULT_TO_REMATCH.
	 * The receiving phone hands the turn over OPPONENT_SPINNER_TIME + RESULT_TO_RESTORE after the
	 * move arrives, which is later than the moving phone ends its own animation, so a move never
	 * arrives while the previous one is still shown.
	 */
	protected static final long OPPONENT_SPINNER_TIME = 1000;
	/**
	 * Measured from the result picture: the hurt or heal face replaces it after RESULT_TO_FACE,
	 * and the normal face, bar and turn follow at RESULT_TO_RESTORE. For a received attack
	 * arriving at 0, the picture shows at 1000, the hurt face at 2000 and the turn returns at
	 * 2500.
	 */
	protected static final long RESULT_TO_FACE = 1000;
	protected static final long RESULT_TO_RESTORE = 1500;
	/**
	 * After a game-ending blow, the win or lose animation starts at RESULT_TO_RESTORE and the
	 * rematch question comes at RESULT_TO_REMATCH.
	 */
	protected static final long RESULT_TO_REMATCH = 5000;
	
	/**
	 * Handler on the main looper that the pairing threads give to the ConnectedThread. It is made
	 * in onCreate before the pairing starts. ConnectedThread posts MESSAGE_READ with the object
	 * read from the other phone, or MESSAGE_CONNECTION_LOST.
	 */
	public static Handler mHandler;
	
	/**
	 * The moves that travel in a BattleInfo. ATTACK carries the damage generated, HEAL the health
	 * the heal leaves; the others carry nothing.
	 */
	public enum ACTION
	{
		ATTACK,
		HEAL,
		/**
		 * QUIT makes the receiver leave at once, whatever state its game is in.
		 */
		QUIT,
		REMATCH_YES,
		REMATCH_NO
		;
	}
	
	/**
	 * Our character and our copy of the other phone's character. opponent stays null until it
	 * arrives through mHandler.
	 */
	protected BattlePlayer player, opponent;
	
	/**
	 * The two character pictures. Each also serves as the spinner's target, with the animation
	 * drawn as its background.
	 */
	protected ImageView playerImage, opponentImage;
	protected ProgressBar playerBar, opponentBar;
	/**
	 * Containers whose backgrounds highlight tells apart, marking whose turn it is.
	 */
	private View playerLayout, opponentLayout;
	
	/**
	 * Fed by the touch listeners set in onCreate; each one sends its taps to tapped with its own
	 * move.
	 */
	protected GestureDetectorCompat playerImageDetector, opponentImageDetector;
	
	/**
	 * The spinner or win/lose animation that is running, kept so onPause and onResume can stop
	 * and restart it.
	 */
	protected AnimationDrawable frameAnimation;
	
	/**
	 * Which spinner the player started, or null when none runs. The second tap finishes it only
	 * on the same image.
	 */
	protected ACTION currentAction;
	
	/**
	 * The connection to the other phone, taken from SingletonThreadReference once the pairing
	 * returns RESULT_OK.
	 */
	private ConnectedThread connection;
	
	/**
	 * Writes to the connection one at a time, in order, off the UI thread: ConnectedThread.write
	 * waits for its stream and blocks while the other side reads.
	 */
	private ExecutorService sender;
	
	/**
	 * Set once closeConnection has run.
	 */
	private boolean connectionClosed = false;
	
	/**
	 * Runs the delayed steps of every move on the main looper. Finishing removes what is left.
	 */
	private Handler timer;
	
	/**
	 * True once the pairing returned RESULT_OK and our character was written.
	 */
	private boolean paired = false;
	
	/**
	 * True from the first setup(), once both characters are known.
	 */
	private boolean gameRunning = false;
	
	/**
	 * True from the blow that ends a game until a rematch starts. Taps are ignored meanwhile.
	 */
	private boolean gameOver = false;
	
	/**
	 * Whether this phone may move now. The server moves first in every game; a move hands the
	 * turn over at once, and it comes back when the other side's move has been shown.
	 */
	private boolean myTurn = false;
	
	/**
	 * Who won the last game; decides the result code when no rematch follows.
	 */
	private boolean wonLastGame = false;
	
	/**
	 * The rematch answers. A new game starts when both are yes.
	 */
	private boolean localRematch = false;
	/**
	 * Both are cleared in setup, so answers from an earlier game do not carry into the next one.
	 */
	private boolean opponentRematch = false;
	
	/**
	 * Dialogs may only be shown between onStart and onSaveInstanceState. A rematch question that
	 * comes outside that window waits in rematchQuestionPending for the next onStart.
	 */
	private boolean canShowDialogs = false;
	/**
	 * Set by askRematch when a dialog may not be shown now, and consumed in onStart.
	 */
	private boolean rematchQuestionPending = false;
	
	/**
	 * Not-your-turn toasts, cancelled together when the turn comes back so they do not queue up.
	 */
	private ArrayList<Toast> waitYourTurnToastList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The pairing threads read mHandler when they connect, so it must exist before
		// BluetoothPairActivity starts.
		mHandler = new TwoPlayerMessageHandler(this);
		// Every delayed step runs on the main thread, so views and game state are only touched
		// from there.
		timer = new Handler(Looper.getMainLooper());
		// One thread means writes go out in the order they were queued, and closeConnection can
		// queue the cancel after them.
		sender = Executors.newSingleThreadExecutor();
		waitYourTurnToastList = new ArrayList<Toast>();
		
		setContentView(R.layout.battle_two);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		
		playerBar = (ProgressBar) findViewById(R.id.progressBarPlayer);
		opponentBar = (ProgressBar) findViewById(R.id.progressBarOpponent);
		
		playerImage = (ImageView) findViewById(R.id.Player);
		opponentImage = (ImageView) findViewById(R.id.Opponent);
		
		playerLayout = findViewById(R.id.unnecessaryPlayer);
		opponentLayout = findViewById(R.id.unnecessaryOpponent);
		
		// Taps on our own image heal, taps on the opponent's image attack.
		playerImageDetector = new GestureDetectorCompat(this, new MoveGestureListener(ACTION.HEAL));
		opponentImageDetector = new GestureDetectorCompat(this, new MoveGestureListener(ACTION.ATTACK));
		
		// The detector's result is returned, and because onDown returns true the view keeps
		// receiving the rest of each gesture.
		playerImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return playerImageDetector.onTouchEvent(event);
			}
		});
		
		opponentImage.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return opponentImageDetector.onTouchEvent(event);
			}
		});
		
		// The result pictures come from SinglePlayerActivity's shared maps.
		for(SinglePlayerActivity.ANIMATION_ATTACK anim: SinglePlayerActivity.ANIMATION_ATTACK.values())
			new BitmapLoaderAsync(SinglePlayerActivity.ANIMATION_ATTACK.class, this).execute(anim);
		
		for(SinglePlayerActivity.ANIMATION_HEAL anim: SinglePlayerActivity.ANIMATION_HEAL.values())
			new BitmapLoaderAsync(SinglePlayerActivity.ANIMATION_HEAL.class, this).execute(anim);
		
		// When the extra is missing, the default value skips the lookup and player stays null.
		int character = getIntent().getIntExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE);
		if(character != BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE)
		{
			BattleCharacterSQLHelper db = new BattleCharacterSQLHelper(this);
			player = db.getCharacter(character);
			// getCharacter has already closed its own database; this closes the helper itself.
			db.close();
		}
		
		// Null either because the extra was missing or because no row has that id.
		if(player == null)
		{
			Log.e(TAG, "Unable to load character " + character + ".");
			Toast.makeText(this, R.string.cannotLoadCharacter, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			// Returning here keeps the pairing from starting for a battle that already ended.
			return;
		}
		
		// All three images travel with the character, and BattlePlayer.writeObject needs each of
		// them, so they are loaded now.
		ensureImages(player);
		// Done before the pairing, so the copy sent in onActivityResult carries restored health.
		player.restoreHealth();
		
		Intent intent = new Intent(this, BluetoothPairActivity.class);
		// The connection arrives in onActivityResult, through SingletonThreadReference.
		startActivityForResult(intent, BattleActivity.BATTLE_ACTIVITY_BLUETOOTH_PAIRER);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		canShowDialogs = true;
		
		// musicServiceIsBound becomes true only in onServiceConnected, so sounds requested before
		// the connection arrives are skipped.
		if(!musicServiceIsBound)
		{
			// A new connection object is made for each bind, because onStop drops the previous
			// one.
			musicServiceConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{
					Log.d(TAG, "Music Service connection established");
					MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
					music = binder.getService();
					// Starts or keeps the battle music once the service is reached.
					music.ensure(MusicService.MUSIC.BATTLE);
					musicServiceIsBound = true;
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					musicServiceIsBound = false;
				}
			};
			
			Intent intent = new Intent(this, MusicService.class);
			Log.d(TAG, "Music Service connection requested");
			// Binding is asynchronous; nothing plays until onServiceConnected sets the flag.
			bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// A new receiver is created and registered on every onStart and unregistered in onStop.
		mMessageReceiver = new BroadcastReceiver()
		{
			private static final String TAG = "TwoPlayerLocalBrodcastReceiver";
			
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(TAG, "Headphones unplugged mute broadcast received");
				if(musicServiceIsBound)
				{
					// Unplugging headphones stores both mute preferences as true. If the settings
					// dialog is open, its buttons are refreshed from MusicService; otherwise
					// onBackPressed() brings the dialog up.
					new PreferenceSaver(BattleActivity.PREFS_MUSIC_MUTE).execute(true);
					new PreferenceSaver(BattleActivity.PREFS_FX_MUTE).execute(true);
					
					// The settings dialog may or may not be open when headphones are unplugged.
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(settingsFragmentTAG);
					if(fragment != null)
					{
						SettingsFragment settingsFragment = (SettingsFragment) fragment;
						settingsFragment.setMusicMuteButton(MusicService.getMusicMuted());
						settingsFragment.setFXMuteButton(MusicService.getFXMuted());
					}
					else
					{
						onBackPressed();
					}
				}
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(MusicService.INTENT_HEADPHONES_UNPLUGGED));
		
		// A rematch question that came while dialogs could not be shown is asked now.
		if(rematchQuestionPending)
		{
			rematchQuestionPending = false;
			askRematch();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Past this point a dialog transaction would fail, so askRematch defers instead.
		canShowDialogs = false;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Full screen is applied again each time the window regains focus.
		if(hasFocus)
			UtilityFunctions.fullScreen(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		canShowDialogs = false;
		// Played before the unbind below clears musicServiceIsBound.
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.SPINNER_STOP);
		if(musicServiceConnection != null)
		{
			Log.v(TAG, "Music Service connection unbound");
			unbindService(musicServiceConnection);
			// Cleared here because an explicit unbind does not call onServiceDisconnected.
			musicServiceIsBound = false;
			musicServiceConnection = null;
		}
		
		// Pairs with the registration in every onStart, so one receiver is registered at most at
		// any time.
		if(mMessageReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// The running spinner or win/lose animation is paused and restarted in onResume, since
		// frameAnimation keeps it.
		if(frameAnimation != null)
			frameAnimation.stop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(frameAnimation != null)
			frameAnimation.start();
	}
	
	/**
	 * Every way out ends here: the pending steps are dropped and the connection is closed after
	 * anything still queued for the other phone, such as QUIT, has been written.
	 */
	@Override
	public void finish()
	{
		if(timer != null)
			timer.removeCallbacksAndMessages(null);
		// Called before super.finish so the QUIT or rematch answer just queued still goes out
		// ahead of the cancel.
		closeConnection();
		super.finish();
		// Reverses the slide transition used in onCreate.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	@Override
	protected void onDestroy()
	{
		// Pending delayed steps would touch views of a destroyed activity, so they are dropped.
		super.onDestroy();
		if(timer != null)
			timer.removeCallbacksAndMessages(null);
		// Also covers a destroy without finish().
		closeConnection();
	}
	
	/**
	 * The pairing result. Anything but RESULT_OK ends the battle with RESULT_CANCELED. Otherwise
	 * the ConnectedThread waits in SingletonThreadReference, and our character is written to it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A result that arrives once the battle is ending is ignored.
		if(requestCode != BattleActivity.BATTLE_ACTIVITY_BLUETOOTH_PAIRER || isFinishing())
			return;
		
		if(resultCode != RESULT_OK)
		{
			Log.i(TAG, "Pairing ended without a connection (result " + resultCode + ").");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		connection = SingletonThreadReference.getInstance().getThread();
		if(connection == null)
		{
			Log.e(TAG, "Pairing returned RESULT_OK but no ConnectedThread is stored.");
			Toast.makeText(this, R.string.technicalProblems, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		Log.i(TAG, "Paired as " + (SingletonThreadReference.getInstance().isServer() ? "server" : "client") + ", sending our character.");
		// Set before send, so startIfReady can begin the game if the opponent's character came
		// first.
		paired = true;
		send(player);
		// The other side's character may already have arrived.
		startIfReady();
	}
	
	/**
	 * Handles what ConnectedThread posts to mHandler.
	 */
	private void handleConnectionMessage(Message msg)
	{
		// Objects the ConnectedThread posted before or during closing are dropped here.
		if(isFinishing() || connectionClosed)
		{
			Log.d(TAG, "Ignoring message " + msg.what + " after finishing.");
			return;
		}
		
		switch(msg.what)
		{
			case MESSAGE_READ:
				// The first object from the other phone is its character; everything after it is a
				// BattleInfo.
				if(msg.obj instanceof BattlePlayer)
					opponentArrived((BattlePlayer) msg.obj);
				else if(msg.obj instanceof BattleInfo)
					moveArrived((BattleInfo) msg.obj);
				else
					Log.e(TAG, "Unknown object received: " + msg.obj + ".");
				break;
			case MESSAGE_CONNECTION_LOST:
				Log.e(TAG, "The connection to the other phone broke.");
				Toast.makeText(this, R.string.technicalProblems, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				Log.e(TAG, "Unknown message type " + msg.what + " ignored.");
				break;
		}
	}
	
	/**
	 * Keeps the other phone's character and starts the game if the pairing has also returned.
	 */
	private void opponentArrived(BattlePlayer other)
	{
		// Only the first character counts; a second one would replace the copy the moves are
		// applied to.
		if(opponent != null)
		{
			Log.w(TAG, "A second opponent character arrived and was ignored.");
			return;
		}
		Log.i(TAG, "Opponent " + other.getName() + " arrived with health " + other.getCurrentHealth() + ".");
		opponent = other;
		// Fills in any picture that did not arrive, so the opponent can be shown.
		ensureImages(opponent);
		startIfReady();
	}
	
	private void moveArrived(BattleInfo info)
	{
		Log.d(TAG, "Move received: " + info);
		if(info.getAction() == null)
		{
			Log.e(TAG, "A move without an action arrived.");
			return;
		}
		
		switch(info.getAction())
		{
			case ATTACK:
				// Moves that come before the game starts or after it ends are dropped, and the
				// turn is unchanged.
				if(!gameRunning || gameOver)
					Log.e(TAG, "Attack received while no game runs; ignored.");
				else
					opponentAttack(info.getAmount());
				break;
			case HEAL:
				if(!gameRunning || gameOver)
					Log.e(TAG, "Heal received while no game runs; ignored.");
				else
					opponentHeal((int) info.getAmount());
				break;
			case QUIT:
				Toast.makeText(this, R.string.opponentQuit, Toast.LENGTH_LONG).show();
				finish();
				break;
			case REMATCH_YES:
				// Whichever answer comes second starts the game, here or in onDialogPositiveClick.
				opponentRematch = true;
				if(localRematch)
					startNewGame();
				break;
			case REMATCH_NO:
				Toast.makeText(this, R.string.rematchDeclined, Toast.LENGTH_LONG).show();
				// The other side leaves, so this side ends too with the result of the last game.
				finishWithGameResult();
				break;
			default:
				Log.e(TAG, "Unknown move " + info.getAction() + " ignored.");
				break;
		}
	}
	
	/**
	 * Queues an object for the other phone. Writes keep their order.
	 */
	private void send(final Object o)
	{
		// Captured now, so a queued write still has its thread after closeConnection clears
		// connection.
		final ConnectedThread thread = connection;
		// After closeConnection shuts the executor down, later sends are only logged.
		if(thread == null || sender == null || sender.isShutdown())
		{
			Log.w(TAG, "Not connected, so " + o + " was not sent.");
			return;
		}
		
		sender.execute(new Runnable()
		{
			@Override
			public void run()
			{
				thread.write(o);
			}
		});
	}
	
	/**
	 * Cancels the ConnectedThread once the queued writes are out, and clears
	 * SingletonThreadReference. Runs once.
	 */
	private void closeConnection()
	{
		if(connectionClosed)
			return;
		connectionClosed = true;
		
		// connection is still null if the battle ends before onActivityResult takes the thread, so
		// the one stored in SingletonThreadReference is cancelled instead.
		final ConnectedThread thread = (connection != null ? connection : SingletonThreadReference.getInstance().getThread());
		connection = null;
		SingletonThreadReference.getInstance().setThread(null);
		
		if(thread != null)
		{
			if(sender != null && !sender.isShutdown())
			{
				// Queued behind every write, so a QUIT sent just before finish reaches the other
				// phone before the connection closes.
				sender.execute(new Runnable()
				{
					@Override
					public void run()
					{
						thread.cancel();
					}
				});
			}
			else
				thread.cancel();
		}
		
		// Already queued tasks still run after shutdown().
		if(sender != null)
			sender.shutdown();
	}
	
	/**
	 * Starts the first game once the pairing returned and the other character arrived.
	 */
	private void startIfReady()
	{
		// gameRunning stays true after the first game, so a late call cannot restart a game;
		// rematches go through startNewGame.
		if(paired && opponent != null && !gameRunning)
		{
			// Bar layouts are sized from each character's picture, once per battle.
			playerBar.setLayoutParams(UtilityFunctions.createCustomProgressBarLayout(player.getImage(this)));
			opponentBar.setLayoutParams(UtilityFunctions.createCustomProgressBarLayout(opponent.getImage(this)));
			setup();
		}
	}
	
	/**
	 * Shows both characters with their names and health, and gives the first move to the server.
	 */
	protected void setup()
	{
		// Resets the state of the previous game, which makes setup usable for rematches too.
		gameRunning = true;
		gameOver = false;
		currentAction = null;
		localRematch = false;
		opponentRematch = false;
		
		TextView playerName = (TextView) findViewById(R.id.playerName);
		playerName.setText(player.getName());
		TextView opponentName = (TextView) findViewById(R.id.opponentName);
		opponentName.setText(opponent.getName());
		
		// Removes any spinner or win/lose frames left on either image.
		playerImage.setBackgroundResource(REMOVE_ANIMATION);
		opponentImage.setBackgroundResource(REMOVE_ANIMATION);
		playerImage.setImageBitmap(player.getImage(this));
		opponentImage.setImageBitmap(opponent.getImage(this));
		
		// Both bars share the maximum from BattlePlayer.getMaxHealth(), whatever each side
		// starts with.
		playerBar.setMax(BattlePlayer.getMaxHealth());
		playerBar.setProgress(player.getCurrentHealth());
		opponentBar.setMax(BattlePlayer.getMaxHealth());
		opponentBar.setProgress(opponent.getCurrentHealth());
		
		// Only one phone is the server, so the two phones always get opposite values and exactly
		// one moves first, in every game.
		myTurn = SingletonThreadReference.getInstance().isServer();
		Log.i(TAG, "Game started. " + (myTurn ? "We move first." : "The opponent moves first."));
		highlight(myTurn ? SIDE.LEFT : SIDE.RIGHT);
	}
	
	/**
	 * Detects taps on one of the two images. A double tap counts as one tap.
	 */
	private class MoveGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * The move the taps on this image make.
		 */
		private final ACTION action;
		
		MoveGestureListener(ACTION action)
		{
			this.action = action;
		}
		
		/**
		 * onDown must return true, or the view receives none of the remaining events.
		 */
		@Override
		public boolean onDown(MotionEvent event)
		{
			// Without true here the detector never reports the tap.
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Fires only after the double-tap timeout has passed, so a second quick tap goes to
			// onDoubleTap instead.
			return tapped(action);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return tapped(action);
		}
	}
	
	/**
	 * The first tap starts the spinner of the move, and the next tap on the same image finishes
	 * the move. Returns false only for a tap on the other image while a spinner runs.
	 */
	private boolean tapped(ACTION action)
	{
		Log.d(TAG, "Tap for " + action + ": myTurn= " + myTurn + ", currentAction= " + currentAction + ".");
		boolean toReturn = true;
		
		// gameOver covers the time between the final blow and a rematch, while gameRunning is
		// still true.
		if(!gameRunning || gameOver)
			Log.d(TAG, "Ignoring a tap while no game runs");
		else if(!myTurn)
		{
			Toast t = Toast.makeText(this, R.string.notYourTurn, Toast.LENGTH_SHORT);
			t.show();
			// Kept so moveOver can cancel every toast still showing when the turn comes back.
			waitYourTurnToastList.add(t);
		}
		else if(currentAction == null)
			moveInit(action);
		else if(currentAction == action)
			moveFinish(action);
		else
			toReturn = false;
		return toReturn;
	}
	
	protected void moveInit(ACTION action)
	{
		currentAction = action;
		// An attack spins on the opponent's picture, a heal on our own.
		if(action == ACTION.ATTACK)
			startFrameAnimation(opponentImage, R.drawable.animation_attack);
		else
			startFrameAnimation(playerImage, R.drawable.animation_heal);
		
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.SPINNER);
	}
	
	/**
	 * Makes our move, applies it to our copies, sends it and hands the turn over at once.
	 */
	protected void moveFinish(ACTION action)
	{
		// Cleared before any sending, so taps during the animation get the not-your-turn toast.
		currentAction = null;
		myTurn = false;
		
		if(action == ACTION.ATTACK)
		{
			double damage = player.twoPlayerAttack();
			// The other side applies the same damage to its own player with the same defense, so
			// both copies lose the same health.
			int damageTaken = opponent.defend(damage).getDefendDamageTaken();
			// The raw damage is sent, not damageTaken; the other phone runs defend on its own copy
			// of our opponent.
			send(new BattleInfo(ACTION.ATTACK, damage));
			Log.i(TAG, "We attacked for " + damageTaken + ". Opponent health: " + opponent.getCurrentHealth() + ".");
			attackLands(true, damageTaken);
		}
		else
		{
			int before = player.getCurrentHealth();
			int health = player.twoPlayerHeal().getCurrentHealth();
			// The new health is sent rather than the gain. For a heal from 40 to 55 the other side
			// receives 55 and works out the gain of 15 from its own copy.
			send(new BattleInfo(ACTION.HEAL, health));
			Log.i(TAG, "We healed to " + health + ".");
			// The healed amount is taken from the health change, as on the other side, so both
			// screens show the same picture.
			healLands(false, health - before);
		}
	}
	
	/**
	 * The other side attacked: our player takes the damage now, the spinner runs on our image,
	 * and the result follows.
	 */
	private void opponentAttack(double damage)
	{
		// Health changes at once while the picture waits, so game state is already correct during
		// the spinner.
		final int damageTaken = player.defend(damage).getDefendDamageTaken();
		Log.i(TAG, "Opponent attacked for " + damageTaken + ". Our health: " + player.getCurrentHealth() + ".");
		// Setting gameOver here also blocks any move that arrives before attackLands runs.
		if(!player.isAlive())
			gameOver = true;
		
		startFrameAnimation(playerImage, R.drawable.animation_attack);
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.SPINNER);
		
		// attackLands runs after OPPONENT_SPINNER_TIME, so the other side's move spins as long as
		// a typical tap pause.
		timer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				attackLands(false, damageTaken);
			}
		}, OPPONENT_SPINNER_TIME);
	}
	
	/**
	 * The other side healed: our copy takes the health it sent, and the spinner runs on its image.
	 */
	private void opponentHeal(int health)
	{
		int before = opponent.getCurrentHealth();
		// The health returned by setCurrentHealth is used to work out the gain; for 30 before and
		// 45 sent, ammount is 15.
		final int ammount = opponent.setCurrentHealth(health) - before;
		Log.i(TAG, "Opponent healed to " + opponent.getCurrentHealth() + ".");
		
		startFrameAnimation(opponentImage, R.drawable.animation_heal);
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.SPINNER);
		
		// The heal spins on the opponent's picture, then healLands(true, ...) shows it there.
		timer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				healLands(true, ammount);
			}
		}, OPPONENT_SPINNER_TIME);
	}
	
	/**
	 * Shows an attack whose damage is already applied: the result picture and sound now, the hurt
	 * face (the heal face for a whiffle), then the normal face with the health bar and the turn,
	 * or the game over when the defender died.
	 * @param weAttacked True when our player attacked the opponent.
	 * @param damageTaken The damage the defender took; it picks the result picture.
	 */
	private void attackLands(final boolean weAttacked, int damageTaken)
	{
		final ImageView target = (weAttacked ? opponentImage : playerImage);
		final BattlePlayer defender = (weAttacked ? opponent : player);
		final ProgressBar bar = (weAttacked ? opponentBar : playerBar);
		
		// The TurnPair for this amount of damage gives both the result picture and its sound.
		TurnPair pair = SinglePlayerActivity.getFinalAttackPairing(damageTaken);
		// A whiffle shows the defender's heal face, any other attack its hurt face.
		showResult(target, pair, pair.getSoundFX() == SOUND_FX.ATTACK_WHIFFLE ? defender.getHealImage(this) : defender.getHurtImage(this));
		
		if(defender.isAlive())
		{
			timer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					target.setImageBitmap(defender.getImage(TwoPlayerActivity.this));
					bar.setProgress(defender.getCurrentHealth());
					// After our attack the opponent's side is highlighted; after theirs, the turn
					// comes back to us.
					moveOver(!weAttacked);
				}
			}, RESULT_TO_RESTORE);
		}
		else
		{
			// Already true on the receiving side from opponentAttack; here it is also set on the
			// attacking side.
			gameOver = true;
			// Decides the result code if no rematch follows.
			wonLastGame = weAttacked;
			Log.i(TAG, (weAttacked ? "We won." : "We lost.") + " Our health: " + player.getCurrentHealth() + ". Opponent health: " + opponent.getCurrentHealth() + ".");
			
			timer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The bar is set straight to DEAD rather than read from the defender.
					bar.setProgress(DEAD);
					showGameOver(weAttacked);
				}
			}, RESULT_TO_RESTORE);
			
			timer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Stops the win or lose animation on the opponent's image before the question
					// appears.
					stopFrameAnimation(opponentImage);
					// The opponent is left on its hurt face after our win and its heal face after
					// our loss while the rematch question is asked.
					opponentImage.setImageBitmap(weAttacked ? opponent.getHurtImage(TwoPlayerActivity.this) : opponent.getHealImage(TwoPlayerActivity.this));
					askRematch();
				}
			}, RESULT_TO_REMATCH);
		}
	}
	
	/**
	 * Shows a heal whose health is already applied: the result picture and sound now, the heal
	 * face (the normal face for a lollipop), then the normal face with the health bar and the
	 * turn.
	 * @param opponentHealed True when the other side healed.
	 * @param ammount The health gained; it picks the result picture.
	 */
	private void healLands(final boolean opponentHealed, int ammount)
	{
		final ImageView target = (opponentHealed ? opponentImage : playerImage);
		final BattlePlayer healer = (opponentHealed ? opponent : player);
		final ProgressBar bar = (opponentHealed ? opponentBar : playerBar);
		
		// A negative difference is picked as 0.
		TurnPair pair = SinglePlayerActivity.getFinalHealPairing(Math.max(0, ammount));
		// A lollipop keeps the normal face; any other heal shows the heal face.
		showResult(target, pair, pair.getSoundFX() == SOUND_FX.HEAL_LOLLIPOP ? healer.getImage(this) : healer.getHealImage(this));
		
		timer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				target.setImageBitmap(healer.getImage(TwoPlayerActivity.this));
				bar.setProgress(healer.getCurrentHealth());
				// Same turn rule as in attackLands: the turn returns only after the other side's
				// heal.
				moveOver(opponentHealed);
			}
		}, RESULT_TO_RESTORE);
	}
	
	/**
	 * Shows a move's result picture with its sound now, and the given face RESULT_TO_FACE later.
	 */
	private void showResult(final ImageView target, TurnPair pair, final Bitmap face)
	{
		// Stops whichever spinner runs, since only one is tracked in frameAnimation.
		stopFrameAnimation(target);
		if(musicServiceIsBound)
		{
			music.playFX(SOUND_FX.SPINNER_STOP);
			music.playFX(pair.getSoundFX());
		}
		target.setImageBitmap(pair.getBitmap());
		// The face shows at RESULT_TO_FACE, before the RESULT_TO_RESTORE step puts the normal face
		// back.
		timer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				target.setImageBitmap(face);
			}
		}, RESULT_TO_FACE);
	}
	
	/**
	 * Ends the animation of a move. After the other side's move the turn comes back to us.
	 */
	private void moveOver(boolean opponentMoved)
	{
		if(opponentMoved)
		{
			myTurn = true;
			// Toasts from taps made while the other side moved go away together.
			for(Toast t: waitYourTurnToastList)
				t.cancel();
			waitYourTurnToastList.clear();
			highlight(SIDE.LEFT);
		}
		else
			highlight(SIDE.RIGHT);
	}
	
	/**
	 * The win or lose animation with its sound and toast, shown on the opponent's image.
	 */
	private void showGameOver(boolean won)
	{
		if(won)
		{
			// Our side shows the heal face while the win animation plays over the opponent.
			playerImage.setImageBitmap(player.getHealImage(this));
			if(musicServiceIsBound)
				music.playFX(SOUND_FX.BATTLE_VICTORY);
			startFrameAnimation(opponentImage, R.drawable.animation_win);
			Toast.makeText(this, R.string.youWon, Toast.LENGTH_SHORT).show();
		}
		else
		{
			startFrameAnimation(opponentImage, R.drawable.animation_lose);
			if(musicServiceIsBound)
				music.playFX(SOUND_FX.BATTLE_LOSS);
			Toast.makeText(this, R.string.youLost, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks dialog_rematch. Outside the window in which dialogs may be shown the question waits for
	 * the next onStart.
	 */
	private void askRematch()
	{
		// Keeps a late RESULT_TO_REMATCH step from showing a question while the battle is ending.
		if(isFinishing())
			return;
		if(!canShowDialogs)
		{
			rematchQuestionPending = true;
			return;
		}
		// Keeps the question from showing twice, for instance after a pending question was asked
		// again in onStart.
		if(getSupportFragmentManager().findFragmentByTag(rematchFragmentTAG) == null)
			new RematchDialogFragment().show(getSupportFragmentManager(), rematchFragmentTAG);
	}
	
	/**
	 * Yes to a rematch: it is sent, and the new game starts once the other side said yes too.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_SELECT);
		localRematch = true;
		// Sent even if the other side already said yes, because it is waiting for this answer.
		send(new BattleInfo(ACTION.REMATCH_YES, 0));
		if(opponentRematch)
			startNewGame();
		else
			Toast.makeText(this, R.string.rematchWaiting, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * No to a rematch: it is sent and the battle ends.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_NEXT_AND_BACK);
		// Queued before finish, which closes the connection only after it is written.
		send(new BattleInfo(ACTION.REMATCH_NO, 0));
		finishWithGameResult();
	}
	
	/**
	 * The rematch question cannot be cancelled, so only its buttons dismiss it.
	 */
	@Override
	public void onDialogDismiss(DialogFragment dialog)
	{
		Log.d(TAG, "Rematch question dismissed");
	}
	
	/**
	 * Both sides said yes: a new game at full health.
	 */
	private void startNewGame()
	{
		Log.i(TAG, "Rematch on");
		// Drops steps of the old game, such as a late rematch question, that would otherwise run
		// during the new one.
		timer.removeCallbacksAndMessages(null);
		if(frameAnimation != null)
		{
			frameAnimation.stop();
			frameAnimation = null;
		}
		player.restoreHealth();
		opponent.restoreHealth();
		Toast.makeText(this, R.string.rematchOn, Toast.LENGTH_SHORT).show();
		// setup resets both rematch flags, so the next game needs two new answers.
		setup();
	}
	
	/**
	 * Ends the battle after a declined rematch: RESULT_OK when we won the last game,
	 * RESULT_FIRST_USER when we lost it.
	 */
	private void finishWithGameResult()
	{
		// RESULT_FIRST_USER marks a loss apart from RESULT_CANCELED, which the early exits use.
		setResult(wonLastGame ? RESULT_OK : RESULT_FIRST_USER);
		finish();
	}
	
	/**
	 * Clears the image and runs a frame animation as its background.
	 */
	private void startFrameAnimation(ImageView view, int animation)
	{
		// A transparent image lets the background animation show through.
		view.setImageResource(android.R.color.transparent);
		view.setBackgroundResource(animation);
		Drawable background = view.getBackground();
		if(background instanceof AnimationDrawable)
		{
			// Replaces the previous animation in frameAnimation, so only the latest one is stopped
			// on pause.
			frameAnimation = (AnimationDrawable) background;
			frameAnimation.start();
		}
		else
			Log.e(TAG, "Resource " + animation + " is not a frame animation.");
	}
	
	/**
	 * Stops the running frame animation and takes its frames off the view.
	 */
	private void stopFrameAnimation(ImageView view)
	{
		if(frameAnimation != null)
		{
			frameAnimation.stop();
			frameAnimation = null;
		}
		view.setBackgroundResource(REMOVE_ANIMATION);
	}
	
	/**
	 * Fills any image a character lacks with the placeholder picture, so it can be shown and
	 * written to the other phone.
	 */
	private void ensureImages(BattlePlayer character)
	{
		// At most one placeholder is decoded, and it is shared by every picture that is missing.
		Bitmap placeholder = null;
		if(character.getImage(this) == null)
		{
			placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.photonotyetloaded);
			character.setBitmap(placeholder);
		}
		if(character.getHurtImage(this) == null)
		{
			if(placeholder == null)
				placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.photonotyetloaded);
			character.setHurtBitmap(placeholder);
		}
		if(character.getHealImage(this) == null)
		{
			if(placeholder == null)
				placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.photonotyetloaded);
			character.setHealBitmap(placeholder);
		}
	}
	
	/**
	 * Highlights the side on the screen that is eligible to make a move.
	 * @param currentlyEligable Either left (us) or right (the opponent).
	 */
	@SuppressLint("NewApi")
	private void highlight(SIDE currentlyEligable)
	{
		Resources res = getResources();
		// Exactly one side gets the highlight drawable and the other the unhighlight one.
		Drawable playerBackground = res.getDrawable(currentlyEligable == SIDE.LEFT ? R.drawable.highlight : R.drawable.unhighlight);
		Drawable opponentBackground = res.getDrawable(currentlyEligable == SIDE.LEFT ? R.drawable.unhighlight : R.drawable.highlight);
		
		// setBackground exists from API 16; older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			playerLayout.setBackground(playerBackground);
			opponentLayout.setBackground(opponentBackground);
		}
		else
		{
			playerLayout.setBackgroundDrawable(playerBackground);
			opponentLayout.setBackgroundDrawable(opponentBackground);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back opens the settings dialog instead of leaving. Leaving happens through
		// settingsFragmentNegativeClick.
		SettingsFragment settingsFragment = new SettingsFragment();
		Bundle bundle = new Bundle();
		
		if(musicServiceIsBound)
		{
			// The mute states come from MusicService statics and are passed as MUTED enum values.
			bundle.putInt(SettingsFragment.FX_MUTE_STATUS, (MusicService.getFXMuted() ? MusicService.MUTED.MUTED : MusicService.MUTED.UNMUTED).getIntEquivalent());
			bundle.putInt(SettingsFragment.MUSIC_MUTE_STATUS, (MusicService.getMusicMuted() ? MusicService.MUTED.MUTED : MusicService.MUTED.UNMUTED).getIntEquivalent());
			// Focus uses the opposite mapping: having focus is passed as UNMUTED.
			bundle.putInt(SettingsFragment.FOCUS_STATUS, (MusicService.hasFocus() ? MusicService.MUTED.UNMUTED : MusicService.MUTED.MUTED).getIntEquivalent());
		}
		else
		{
			// Without the service, all three states are reported as UNKNOWN.
			bundle.putInt(SettingsFragment.FX_MUTE_STATUS, MusicService.MUTED.UNKNOWN.getIntEquivalent());
			bundle.putInt(SettingsFragment.MUSIC_MUTE_STATUS, MusicService.MUTED.UNKNOWN.getIntEquivalent());
			bundle.putInt(SettingsFragment.FOCUS_STATUS, MusicService.MUTED.UNKNOWN.getIntEquivalent());
		}
		
		settingsFragment.setArguments(bundle);
		// Shown with settingsFragmentTAG, so the headphone receiver can find the open dialog.
		settingsFragment.show(getSupportFragmentManager(), settingsFragmentTAG);
	}
	
	@Override
	public void settingsFragmentPositiveClick(DialogFragment dialog)
	{
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_NEXT_AND_BACK);
		// Only closes the dialog; the battle goes on.
		dialog.dismiss();
	}
	
	/**
	 * Exit: the other side is told with a QUIT move, then the battle ends.
	 */
	@Override
	public void settingsFragmentNegativeClick(DialogFragment dialog)
	{
		dialog.dismiss();
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_NEXT_AND_BACK);
		// Queued before finish, so the other phone learns we left before the connection closes.
		send(new BattleInfo(ACTION.QUIT, 0));
		finish();
	}
	
	@Override
	public void settingsFragmentMusicMuteClick(DialogFragment dialog)
	{
		// With the service unbound the button does nothing, so the shown state and MusicService
		// cannot disagree.
		if(musicServiceIsBound)
		{
			// The mute state lives in MusicService statics. The new value is persisted off the UI
			// thread.
			MusicService.setMusicMuted(!MusicService.getMusicMuted());
			music.playFX(SOUND_FX.MENU_SELECT);
			Boolean mute = MusicService.getMusicMuted();
			((SettingsFragment) dialog).setMusicMuteButton(mute);
			
			// Saves the new value, so it still holds when the app starts again.
			new PreferenceSaver(BattleActivity.PREFS_MUSIC_MUTE).execute(mute);
		}
	}
	
	@Override
	public void settingsFragmentFXMuteClick(DialogFragment dialog)
	{
		if(musicServiceIsBound)
		{
			MusicService.setFXMuted(!MusicService.getFXMuted());
			music.playFX(SOUND_FX.MENU_SELECT);
			Boolean mute = MusicService.getFXMuted();
			((SettingsFragment) dialog).setFXMuteButton(mute);
			
			// Same pattern as the music button, using the FX key.
			new PreferenceSaver(BattleActivity.PREFS_FX_MUTE).execute(mute);
		}
	}
	
	@Override
	public void settingsFragmentInstructionsClick()
	{
		if(musicServiceIsBound)
			music.playFX(SOUND_FX.MENU_SELECT);
	}
	
	/**
	 * Writes one mute flag with commit() on a background thread, into the BattleActivity
	 * preferences file.
	 */
	class PreferenceSaver extends AsyncTask<Boolean, Void, Void>
	{
		/**
		 * BattleActivity.PREFS_MUSIC_MUTE or BattleActivity.PREFS_FX_MUTE.
		 */
		private final String key;
		
		PreferenceSaver(String key)
		{
			this.key = key;
		}
		
		@Override
		protected Void doInBackground(Boolean... params)
		{
			SharedPreferences prefs = getSharedPreferences(BattleActivity.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean(key, params[0]);
			// commit blocks until the write is done, which is why it runs in doInBackground.
			editor.commit();
			return null;
		}
	}
	
	/**
	 * Passes ConnectedThread's messages to the activity on the main looper. The weak reference
	 * lets a finished activity be collected while the static mHandler still points here.
	 */
	private static class TwoPlayerMessageHandler extends Handler
	{
		private final WeakReference<TwoPlayerActivity> mActivityReference;
		
		TwoPlayerMessageHandler(TwoPlayerActivity activity)
		{
			// Bound to the main looper, so messages are handled on the UI thread whichever thread
			// posts them.
			super(Looper.getMainLooper());
			mActivityReference = new WeakReference<TwoPlayerActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			// Null once the activity has been collected, and then the message is only logged.
			TwoPlayerActivity activity = mActivityReference.get();
			if(activity == null)
				Log.e(TAG, "Message " + msg.what + " arrived after the activity was gone.");
			else
				activity.handleConnectionMessage(msg);
		}
	}
	
	/**
	 * The rematch question, dialog_rematch with dialog_yes and dialog_no. The answers go to the
	 * host through YesNoPopUpDialogFragmentListenerInterface. It cannot be cancelled, so one of
	 * the buttons answers it.
	 */
	public static class RematchDialogFragment extends DialogFragment
	{
		YesNoPopUpDialogFragmentListenerInterface mListener;
		
		/**
		 * A public no-argument constructor lets the system recreate the fragment.
		 */
		public RematchDialogFragment()
		{
			
		}
		
		@Override
		public void onAttach(Activity activity)
		{
			super.onAttach(activity);
			try
			{
				// The host activity receives both answers; any host that does not implement the
				// interface fails here.
				mListener = (YesNoPopUpDialogFragmentListenerInterface) activity;
			}
			catch(ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement YesNoPopUpDialogFragmentListenerInterface");
			}
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Back and outside touches do not close it, so only the two buttons end it.
			setCancelable(false);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.dialog_rematch)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							mListener.onDialogPositiveClick(RematchDialogFragment.this);
						}
					})
					.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							mListener.onDialogNegativeClick(RematchDialogFragment.this);
						}
					});
			return builder.create();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// super removes the fragment once its dialog is gone.
			super.onDismiss(dialog);
			// mListener is null if the fragment was never attached.
			if(mListener != null)
				mListener.onDialogDismiss(this);
		}
	}
	
	/**
	 * Used only while musicServiceIsBound is true; every use outside onServiceConnected checks
	 * that flag first.
	 */
	MusicService music;
	private ServiceConnection musicServiceConnection;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected or onStop.
	 */
	boolean musicServiceIsBound = false;
	/**
	 * Replaced on every onStart and unregistered on every onStop.
	 */
	BroadcastReceiver mMessageReceiver;
}
