/*
 * Shows one stored character as a page. newInstance packs the id and a first/last flag into the
 * arguments, and onCreate reads them back. onStart loads that character from the database and
 * fills in the name, the picture and the three stat bars. The page does no navigation itself: the
 * buttons, the scroll arrows, and flings or double taps on the picture all call the host activity
 * through CharacterSelectorFragmentListenerInterface, which onAttach requires the host to
 * implement.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratix.pocketbattles.CharacterSelectorActivity.SPECIAL_POSITION;

public class CharacterSelecterFragment extends Fragment
{
	CharacterSelectorFragmentListenerInterface mListener;

	private static final String TAG = "CharacterSelecterFragment";

	private final static String ID = "id";
	private final static String SPECIAL_POSITION_KEY = "special position";

	/**
	 * The range the defence progress formula in onStart maps a character's defence onto.
	 */
	static final int DEFENCE_BAR_MIN = 1;
	static final int DEFENCE_BAR_MAX = 100;
	/**
	 * Scales fractional attack and defence values to integer bar units.
	 */
	static final int MULTIPLIER = 100;

	private BattleCharacterSQLHelper db;
	private BattlePlayer currentPlayer;

	private Boolean first = false;
	private Boolean last = false;

	private int id;

	private ImageView image;
	private TextView text;
	private ProgressBar barHealth;
	private ProgressBar barDefense;
	private ProgressBar barAttack;

	private ImageView scrollTop;
	private ImageView scrollBottom;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails at attach time with a message naming the host if it lacks the callback
			// interface.
			mListener = (CharacterSelectorFragmentListenerInterface) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
				+ " must implement CharacterSelectorFragmentListenerInterface");
		}
	}

	static CharacterSelecterFragment newInstance(int id, SPECIAL_POSITION specialPosition)
	{
		CharacterSelecterFragment f = new CharacterSelecterFragment();

		// Supply id input as an argument.
		Bundle args = new Bundle();
		args.putInt("id", id);
		// Handle special first and last characters
		if (specialPosition == SPECIAL_POSITION.FIRST)
		{
			args.putInt(SPECIAL_POSITION_KEY, SPECIAL_POSITION.FIRST.getIntValue());
		}
		else if (specialPosition == SPECIAL_POSITION.LAST)
		{
			args.putInt(SPECIAL_POSITION_KEY, SPECIAL_POSITION.LAST.getIntValue());
		}
		else
		{
			args.putInt(SPECIAL_POSITION_KEY, SPECIAL_POSITION.NONE.getIntValue());
		}

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() == null)
		{
			Log.e(TAG, "ID Argument is null!");
			// With no arguments, id stays 0 and both flags stay false.
			onDestroy();
		}
		else
		{
			Bundle args = getArguments();
			id = args.getInt("id");
			// FIRST and LAST are exclusive; a NONE value leaves both flags false.
			if (args.getInt(SPECIAL_POSITION_KEY) == SPECIAL_POSITION.FIRST.getIntValue())
			{
				first = true;
			}
			else if (args.getInt(SPECIAL_POSITION_KEY) == SPECIAL_POSITION.LAST.getIntValue())
			{
				last = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		// The last two arguments ensure LayoutParams are inflated
		// properly.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
			R.layout.character_selector_page, container, false);
		image = (ImageView) rootView.findViewById(R.id.CharacterImage);
		text = (TextView) rootView.findViewById(R.id.textName);
		barHealth = (ProgressBar) rootView.findViewById(R.id.progressBarPlayerHealth);
		barAttack = (ProgressBar) rootView.findViewById(R.id.progressBarPlayerAttack);
		barDefense = (ProgressBar) rootView.findViewById(R.id.progressBarPlayerDefense);

		barHealth.setMax(BattlePlayer.getMaxHealth());
		// The attack bar spans the attack power range in hundredths; with powers from 1.0 to 2.0
		// its max is 100.
		Double attack = (BattlePlayer.getAttackMaxPower() - BattlePlayer.getAttackMinPower())
			* MULTIPLIER;
		barAttack.setMax(attack.intValue());
		barDefense.setMax(DEFENCE_BAR_MAX);

		Button deleteButton = (Button) rootView.findViewById(R.id.buttonDeleteCharacter);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				mListener.deleteCharacter(id);
			}
		});

		Button doneButton = (Button) rootView.findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				mListener.selectCharacter(id);
			}
		});

		barHealth.setVisibility(View.VISIBLE);
		barAttack.setVisibility(View.VISIBLE);
		barDefense.setVisibility(View.VISIBLE);

		scrollTop = (ImageView) rootView.findViewById(R.id.scrollTop);
		scrollBottom = (ImageView) rootView.findViewById(R.id.scrollBottom);

		scrollTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				mListener.changeCharacter(true);
			}
		});

		scrollBottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				mListener.changeCharacter(false);
			}
		});

		// The first page shows the "no" image on its top arrow, and the last page shows it on its
		// bottom arrow; neither arrow's click listener is removed.
		if (first)
		{
			scrollTop.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.top_no));
		}
		else if (last)
		{
			scrollBottom.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.bottom_no));
		}

		return rootView;
	}

	private GestureDetectorCompat playerImageDetector;

	@Override
	public void onStart()
	{
		super.onStart();

		// Open a database helper and load the character shown on this page
		db = new BattleCharacterSQLHelper(getActivity());
		Log.w(TAG, "id = " + id);
		currentPlayer = db.getCharacter(id);

		class GestureListenerPlayerImage extends GestureDetector.SimpleOnGestureListener
		{

			public static final String TAG = "GestureListenerPlayerImage";
			@Override
			public boolean onDown(MotionEvent event)
			{
				// don't return false here or else none of the other
				// gestures will work (!)
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{

				Log.d(TAG, "PlayerImage. velocityX: " + velocityX + " , velocityY:" + velocityY
					+ ".");

				// Only the horizontal direction of the fling decides the change
				if (Math.abs(velocityX) == velocityX)
				{
					mListener.changeCharacter(false);
				}
				else
				{
					mListener.changeCharacter(true);
				}

				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{

				mListener.selectCharacter(id);

				return true;
			}

		}

		playerImageDetector = new GestureDetectorCompat(getActivity(), new GestureListenerPlayerImage());
		image.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return playerImageDetector.onTouchEvent(event);
			}
		});

		text.setText(currentPlayer.getName());
		image.setImageBitmap(currentPlayer.getImage(getActivity()));

		barHealth.setProgress(currentPlayer.getInitialHealth());
		// With a minimum attack of 1.0, an attack of 1.25 becomes progress 25.
		Double attack = (currentPlayer.getAttack() - BattlePlayer.getAttackMinPower()) * MULTIPLIER;
		barAttack.setProgress(attack.intValue());

		// A linear map onto the defence bar. With a defence range of 1.0 to 2.0, the slope is 99
		// and the offset is (100 - 2) / (1 - 2) = -98. A defence of 1.0 then gives 1, 1.5 gives
		// 50.5, and 2.0 gives 100.
		Double barValue = ((DEFENCE_BAR_MAX - DEFENCE_BAR_MIN) / (BattlePlayer.getDefenseMaxPower() - BattlePlayer.getDefenseMinPower()) * currentPlayer.getDefense())
			+ ((BattlePlayer.getDefenseMinPower() * MULTIPLIER - (BattlePlayer.getDefenseMinPower() * BattlePlayer.getDefenseMaxPower()))
				/ (BattlePlayer.getDefenseMinPower() - BattlePlayer.getDefenseMaxPower()));
		// intValue truncates, so 50.5 shows as 50.
		barDefense.setProgress(barValue.intValue());
	}

	public BattlePlayer getPlayer()
	{
		return currentPlayer;
	}

	/**
	 * Implemented by the host activity. changeCharacter gets true from the top arrow and leftward
	 * flings, and false from the bottom arrow and rightward flings.
	 */
	public interface CharacterSelectorFragmentListenerInterface
	{
		public void selectCharacter(int id);

		public void changeCharacter(boolean reverse);

		public void deleteCharacter(int id);
	}

}
