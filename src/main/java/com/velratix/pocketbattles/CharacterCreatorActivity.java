/*
 * Builds a new character's face from five sliders and saves it as a playable character. Each
 * slider's progress sets one feature index in a FaceFeatureSet. The CharacterCreatorImageView
 * holds that same object and redraws from it when invalidated. A double tap on the image, or the
 * view-bound saveCharacter, writes three PNGs (normal, hurt, healed), adds a BattlePlayer row, and
 * returns its id to the caller. A music service is bound and a headphone-unplug receiver is
 * registered from onStart, and both are released in onStop.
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
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

public class CharacterCreatorActivity extends FragmentActivity implements SeekBar.OnSeekBarChangeListener
{
	protected static final String TAG = "CharacterCreatorActivity";

	private final static int MAX_CHARACTER_NAME_LENGTH = 20;

	public final static String settingsFragmentTAG = "CharacterCreatorActivitySettings Fragment";

	protected CharacterCreatorImageView characterImage;
	/**
	 * The image view holds this same instance, so the setters below change what it draws on its
	 * next onDraw.
	 */
	protected FaceFeatureSet featureSet;
	protected EditText editText;

	protected BattleCharacterSQLHelper db;

	/**
	 * True from onCreate until the first onStart has randomized the sliders, so a restart after
	 * onStop keeps the user's slider positions.
	 */
	private Boolean firstTime;

	Random r;

	MusicService music;

	private ServiceConnection musicServiceConnection;

	/**
	 * Becomes true only when the connection reports in; music is null before that, so each playFX
	 * call checks this flag first.
	 */
	boolean musicServiceIsBound = false;

	@Override
	protected void onStart()
	{
		super.onStart();

		// onStop nulls the connection and clears this flag, so every onStart after a stop binds
		// again with a fresh connection.
		if (!musicServiceIsBound)
		{

			musicServiceConnection = new ServiceConnection()
			{

				@Override
				public void onServiceConnected(ComponentName className, IBinder service)
				{

					// Cast the IBinder and get the MusicService instance
					MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
					music = binder.getService();

					music.ensure(MusicService.MUSIC.CHARACTER_CREATION);
					musicServiceIsBound = true;
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0)
				{
					musicServiceIsBound = false;
				}
			};

			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
		}

		r = new Random();

		// Each slider runs from 0 to the feature's max value inclusive, the same range
		// randomizeSliders draws from.
		SeekBar faceSeek = (SeekBar) findViewById(R.id.sliderFace);
		int max = FaceFeatureSet.getMaxFaceNumber();
		faceSeek.setMax(max);
		faceSeek.setOnSeekBarChangeListener(this);

		SeekBar hairSeek = (SeekBar) findViewById(R.id.sliderHair);
		max = FaceFeatureSet.getMaxHairsNumber();
		hairSeek.setMax(max);
		hairSeek.setOnSeekBarChangeListener(this);

		SeekBar eyesSeek = (SeekBar) findViewById(R.id.sliderEyes);
		max = FaceFeatureSet.getMaxEyesNumber();
		eyesSeek.setMax(max);
		eyesSeek.setOnSeekBarChangeListener(this);

		SeekBar noseSeek = (SeekBar) findViewById(R.id.sliderNose);
		max = FaceFeatureSet.getMaxNosesNumber();
		noseSeek.setMax(max);
		noseSeek.setOnSeekBarChangeListener(this);

		SeekBar mouthSeek = (SeekBar) findViewById(R.id.sliderMouth);
		max = FaceFeatureSet.getMaxMouthsNumber();
		mouthSeek.setMax(max);
		mouthSeek.setOnSeekBarChangeListener(this);

		if (firstTime)
		{
			randomizeSliders();
			firstTime = false;
		}
		class GestureListener extends GestureDetector.SimpleOnGestureListener
		{
			public static final String TAG = "GestureListener";

			@Override
			public boolean onDown(MotionEvent event)
			{
				// don't return false here or else none of the other
				// gestures will work (!)
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				Log.d(TAG, "PlayerImage doubletap");

				saveCharacter();

				return true;
			}

		}

		final GestureDetectorCompat touchDetector = new GestureDetectorCompat(this,
			new GestureListener());
		characterImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return touchDetector.onTouchEvent(event);
			}
		});

		Button randomizeButton = (Button) findViewById(R.id.randomize);
		randomizeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				randomizeSliders();

			}
		});

		// Create a local broadcast message receiver for headphone unplug events
		mMessageReceiver = new BroadcastReceiver() {

			private static final String TAG = "CharacterCreatorBrodcastReceiver";

			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(TAG, "Headphones unplugged mute broadcast received");
				// Only stores mute flags for later reads; both writes run on AsyncTask threads
				// because commit writes to disk synchronously.
				new MusicPreferenceSaver().execute(true);
				new FXPreferenceSaver().execute(true);
			}
		};
		// Registered on every onStart and unregistered in onStop, so unplug events are heard only
		// between those two calls.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			new IntentFilter("headphonesUnplugged"));
	}

	BroadcastReceiver mMessageReceiver;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must exist before setContentView: inflating the layout constructs
		// CharacterCreatorImageView, whose setup calls getFeatureSet on this activity.
		featureSet = new FaceFeatureSet(this);

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

		setContentView(R.layout.character_creator);

		characterImage = (CharacterCreatorImageView) findViewById(R.id.CharacterImage);

		editText = (EditText) findViewById(R.id.textName);

		// Kept open for the activity's lifetime and closed in onDestroy.
		db = new BattleCharacterSQLHelper(this);

		firstTime = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// fromUser is not checked, so changes made by randomizeSliders also play the select sound
		// and update the face.
		if (musicServiceIsBound)
		{
			music.playFX(MusicService.SOUND_FX.MENU_SELECT);
		}
		// The slider is identified by comparing it with each view looked up by id; a slider
		// matching none of them still reaches the redraw below.
		if (seekBar.equals(findViewById(R.id.sliderFace)))
		{
			featureSet.setFace(progress);
		}
		else if (seekBar.equals(findViewById(R.id.sliderHair)))
		{
			featureSet.setHair(progress);
		}
		else if (seekBar.equals(findViewById(R.id.sliderEyes)))
		{
			featureSet.setEyes(progress);
		}
		else if (seekBar.equals(findViewById(R.id.sliderNose)))
		{
			featureSet.setNose(progress);
		}
		else if (seekBar.equals(findViewById(R.id.sliderMouth)))
		{
			featureSet.setMouth(progress);
		}

		// Schedules the image view's onDraw, which redraws from the updated feature set.
		characterImage.invalidate();
	}

	private void randomizeSliders()
	{
		SeekBar faceSeek = (SeekBar) findViewById(R.id.sliderFace);
		int max = FaceFeatureSet.getMaxFaceNumber();
		// nextInt(max + 1) yields 0 to max, so max 4 gives one of 0, 1, 2, 3 or 4. A changed value
		// is reported through onProgressChanged, which applies it to the feature set.
		faceSeek.setProgress(r.nextInt(max + 1));

		SeekBar hairSeek = (SeekBar) findViewById(R.id.sliderHair);
		max = FaceFeatureSet.getMaxHairsNumber();
		hairSeek.setProgress(r.nextInt(max + 1));

		SeekBar eyesSeek = (SeekBar) findViewById(R.id.sliderEyes);
		max = FaceFeatureSet.getMaxEyesNumber();
		eyesSeek.setProgress(r.nextInt(max + 1));

		SeekBar noseSeek = (SeekBar) findViewById(R.id.sliderNose);
		max = FaceFeatureSet.getMaxNosesNumber();
		noseSeek.setProgress(r.nextInt(max + 1));

		SeekBar mouthSeek = (SeekBar) findViewById(R.id.sliderMouth);
		max = FaceFeatureSet.getMaxMouthsNumber();
		mouthSeek.setProgress(r.nextInt(max + 1));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Also unbinds a connection that has not connected yet
		if (musicServiceConnection != null)
		{
			unbindService(musicServiceConnection);
			musicServiceConnection = null;
			musicServiceIsBound = false;
		}

		if (mMessageReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (db != null)
		{
			db.close();
		}
	}

	@Override
	public void finish()
	{
		firstTime = true;
		super.finish();
		// Runs after super.finish so the exit uses the reverse slide of the entry animation set in
		// onCreate.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	public void onBackPressed()
	{
		if (musicServiceIsBound)
		{
			music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
		}
		super.onBackPressed();
	}

	public FaceFeatureSet getFeatureSet()
	{
		return featureSet;
	}

	protected String saveImage()
	{
		// A random UUID gives each PNG a distinct name in the app's private files directory; the
		// bare name, not a path, is returned.
		String filename = "character_" + UUID.randomUUID().toString() + ".png";
		FileOutputStream file = null;
		try
		{
			file = openFileOutput(filename, Context.MODE_PRIVATE);
			// The bitmap is the view's drawing cache, returned by getImage.
			characterImage.getImage().compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure to open or write returns null, which saveCharacter reports as lack of
			// space; the finally block still closes a stream that was opened.
			return null;
		}
		finally
		{
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Unable to close file");
					e.printStackTrace();
				}
			}
		}
		return filename;
	}

	protected String saveHurtImage()
	{
		// The hurt state is set only around the save and removed right after, so the record gets a
		// hurt variant while the face being edited stays normal.
		featureSet.faceHurt();
		characterImage.invalidate();
		String s = saveImage();
		featureSet.removeFaceHurt();
		return s;
	}

	protected String saveHealImage()
	{
		// Same pattern as saveHurtImage, using the healed state.
		featureSet.faceHealed();
		characterImage.invalidate();
		String s = saveImage();
		featureSet.removeFaceHealed();
		return s;
	}

	public void saveCharacter(View v)
	{
		saveCharacter();
	}

	public void saveCharacter()
	{
		// The stored name is trimmed at addCharacter, so a name of spaces alone counts as empty.
		// The length check counts surrounding spaces.
		if (editText.getText().toString().trim().equals(""))
		{
			Toast.makeText(this, R.string.enterName, Toast.LENGTH_SHORT).show();
			return;
		}

		if (editText.getText().toString().length() > MAX_CHARACTER_NAME_LENGTH)
		{
			Toast.makeText(this, R.string.tooLong, Toast.LENGTH_SHORT).show();
			return;
		}

		// Saved in this order: the normal face, then the hurt face, then the healed face.
		String location = saveImage();
		String locationHurt = saveHurtImage();
		String locationHeal = saveHealImage();

		// Only the main image's result decides whether a record is added; the hurt and heal
		// locations go into it as returned.
		if (location == null)
		{
			Toast.makeText(this, R.string.noSpace, Toast.LENGTH_LONG).show();
		}
		else
		{
			db.addCharacter(new BattlePlayer(editText.getText().toString().trim(), location,
				locationHurt, locationHeal));

			if (musicServiceIsBound)
			{
				music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
			}
			Intent intent = new Intent();
			// The new row's id goes back to the caller under character_chosen, with RESULT_OK.
			intent.putExtra("character_chosen", db.getMostRecentAdditionID());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Writes its first argument as the FX mute flag in BattleActivityPreferences; the unplug
	 * receiver runs it with true.
	 */
	class FXPreferenceSaver extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		protected Void doInBackground(Boolean... params)
		{
			SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences",
				MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("BattleActivityPreferencesFXMute", params[0]);
			e.commit();
			return null;
		}
	}

	/**
	 * Writes its first argument as the music mute flag in the same preferences file.
	 */
	class MusicPreferenceSaver extends AsyncTask<Boolean, Void, Void>
	{
		@Override
		protected Void doInBackground(Boolean... params)
		{
			SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences",
				MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("BattleActivityPreferencesMusicMute", params[0]);
			e.commit();
			return null;
		}
	}
}
