/*
 * Drives CharacterCreatorActivity under Robolectric by clicking its views, then reads the outcome
 * back from the activity's result, the database, the private files directory and the preview view.
 * Each test builds a fresh activity through start(). Every save() or click is followed by idling
 * the main looper, so posted work has run before any assertion. The slider helpers rely on SLIDERS
 * and PARTS sharing one order, so index i names both a slider and the drawable family it picks
 * from.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The character creator job: sliders and randomize build the preview, and saving a named face
 * writes its three PNG files, stores it through BattleCharacterSQLHelper and returns its row id.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterCreatorTest
{
	/**
	 * Index i here pairs with PARTS[i], and assertPartsFollowSliders uses that pairing to look up
	 * the drawable a slider points at.
	 */
	private static final int[] SLIDERS = { R.id.sliderFace, R.id.sliderHair, R.id.sliderEyes,
		R.id.sliderNose, R.id.sliderMouth };
	private static final String[] PARTS = { "face", "hair", "eyes", "nose", "mouth" };

	@Before
	public void setUp()
	{
		Launch.host();
	}

	@Test
	public void savingStoresTheCharacterWithItsImagesAndReturnsItsId()
	{
		CharacterCreatorActivity activity = start();
		// Records the player the creator builds, so the stored row can be compared with it.
		final BattlePlayer[] built = new BattlePlayer[1];
		// Replacing the activity's db field with this subclass captures the player on its way in;
		// calling super keeps the real insert, so the row can still be read back below.
		activity.db = new BattleCharacterSQLHelper(activity)
		{
			@Override
			public void addCharacter(BattlePlayer player)
			{
				built[0] = player;
				super.addCharacter(player);
			}
		};

		// Twenty characters is the longest name allowed.
		save(activity, "Annabelle Lee-Forbes");

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		int id = shadowOf(activity).getResultIntent()
			.getIntExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, -1);
		// The id comes from the result intent and a fresh helper reads the row, so the checks see
		// what was stored rather than the built object.
		BattlePlayer stored = new BattleCharacterSQLHelper(activity).getCharacter(id);
		assertNotNull(stored);
		assertEquals("Annabelle Lee-Forbes", stored.getName());
		assertEquals(built[0].getInitialHealth(), stored.getInitialHealth());
		// A delta of 0 demands exact equality between the stored and built values.
		assertEquals(built[0].getAttack(), stored.getAttack(), 0);
		assertEquals(built[0].getDefense(), stored.getDefense(), 0);
		assertEquals(built[0].getLuck(), stored.getLuck());
		assertTrue(stored.isPlayable());

		// Set equality means the three stored names are exactly the character_*.png files on disk,
		// with none left over.
		assertEquals(new HashSet<String>(Arrays.asList(stored.getImageLocation(),
			stored.getHurtImageLocation(), stored.getHealImageLocation())), images(activity));
		// Each file holds the preview of the chosen face in its own look.
		FaceFeatureSet face = activity.featureSet;
		// The face calls run in this order so each one changes the look before the preview is
		// compared with the matching stored file.
		face.faceHurt();
		assertTrue(activity.characterImage.getImage().sameAs(stored.getHurtImage(activity)));
		face.faceHealed();
		assertTrue(activity.characterImage.getImage().sameAs(stored.getHealImage(activity)));
		face.removeFaceHealed();
		assertTrue(activity.characterImage.getImage().sameAs(stored.getImage(activity)));
		// This shows the normal and hurt files differ, so the matches above cannot come from one
		// picture saved three times.
		assertFalse(stored.getImage(activity).sameAs(stored.getHurtImage(activity)));
	}

	@Test
	public void emptyOrTooLongNameIsRefusedAndNothingIsStored()
	{
		CharacterCreatorActivity activity = start();

		save(activity, "");
		assertEquals(activity.getString(R.string.enterName), ShadowToast.getTextOfLatestToast());

		// One letter over the twenty allowed, 21 characters in all.
		save(activity, "Annabelle Lee-Forbess");
		assertEquals(activity.getString(R.string.tooLong), ShadowToast.getTextOfLatestToast());

		// Neither refusal finishes the activity, adds a row or leaves an image file.
		assertFalse(activity.isFinishing());
		assertEquals(0, new BattleCharacterSQLHelper(activity).getCharactersCount());
		assertTrue(images(activity).isEmpty());
	}

	@Test
	public void doubleTapOnThePreviewSavesToo()
	{
		CharacterCreatorActivity activity = start();
		((EditText) activity.findViewById(R.id.textName)).setText("Ann");

		// Two taps 90 ms apart on the middle of the preview, through the window.
		int[] at = new int[2];
		activity.characterImage.getLocationInWindow(at);
		float x = at[0] + activity.characterImage.getWidth() / 2f;
		float y = at[1] + activity.characterImage.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
			MotionEvent.ACTION_UP };
		for (int k = 0; k < actions.length; k++)
		{
			// Event times are t + k/2*100 + k%2*10, which gives 0, 10, 100 and 110 ms, so each tap
			// lasts 10 ms and every event shares down time t; the decor view routes the events to
			// the preview as a real tap would.
			activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t,
				t + k / 2 * 100 + k % 2 * 10, actions[k], x, y, 0));
		}
		// Idling runs anything the taps posted, such as the save, before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, new BattleCharacterSQLHelper(activity).getCharactersCount());
	}

	@Test
	public void slidersAndRandomizeChangeThePreview()
	{
		CharacterCreatorActivity activity = start();

		// Moves every slider, each to its own value, so a slider that sets another's part shows;
		// each move redraws the preview.
		for (int i = 0; i < SLIDERS.length; i++)
		{
			SeekBar slider = (SeekBar) activity.findViewById(SLIDERS[i]);
			// Cleared before each move so the assertion sees only the redraw this move caused.
			shadowOf(activity.characterImage).clearWasInvalidated();
			// The new value always differs from the current one, because SeekBar reports only a
			// real change; slider i lands on i or i + 5, and no two sliders share those values.
			slider.setProgress(slider.getProgress() == i ? i + 5 : i);
			assertTrue(PARTS[i], shadowOf(activity.characterImage).wasInvalidated());
		}
		assertPartsFollowSliders(activity);

		// Every roll gives each slider one of its fourteen choices, 0 to 13; enough rolls reach both
		// ends of every slider.
		boolean[][] ends = new boolean[SLIDERS.length][2];
		// If the fourteen choices are equally likely, one given end is missed in 300 rolls with
		// chance (13/14)^300, about 2 in 10^10.
		for (int n = 0; n < 300; n++)
		{
			activity.findViewById(R.id.randomize).performClick();
			for (int i = 0; i < SLIDERS.length; i++)
			{
				int progress = ((SeekBar) activity.findViewById(SLIDERS[i])).getProgress();
				// The flags only ever turn on, so one hit anywhere in the 300 rolls is enough.
				ends[i][0] |= progress == 0;
				ends[i][1] |= progress == 13;
			}
		}
		for (int i = 0; i < SLIDERS.length; i++)
		{
			assertTrue(PARTS[i] + " 0", ends[i][0]);
			assertTrue(PARTS[i] + " 13", ends[i][1]);
		}
		assertPartsFollowSliders(activity);
	}

	private static CharacterCreatorActivity start()
	{
		CharacterCreatorActivity activity = Robolectric.buildActivity(CharacterCreatorActivity.class)
			.setup().get();
		// setup() takes the activity to resumed, and idling then runs work it posted while
		// starting.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void save(CharacterCreatorActivity activity, String name)
	{
		((EditText) activity.findViewById(R.id.textName)).setText(name);
		activity.findViewById(R.id.buttonDone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The character image files in app-private storage. */
	private static Set<String> images(Activity activity)
	{
		Set<String> names = new HashSet<String>();
		for (String name : activity.getFilesDir().list())
		{
			// Only files named like character images count, so other files in the directory do not
			// change the set.
			if (name.startsWith("character_") && name.endsWith(".png"))
			{
				names.add(name);
			}
		}
		return names;
	}

	/** Each part the preview draws is the drawable its slider points at. */
	private static void assertPartsFollowSliders(CharacterCreatorActivity activity)
	{
		// Reads the preview view's own feature set, so the check is on what the view draws.
		FaceFeatureSet drawn = activity.characterImage.featureSet;
		Bitmap[] parts = { drawn.getFace(), drawn.getHair(), drawn.getEyes(), drawn.getNose(),
			drawn.getMouth() };
		Resources res = activity.getResources();
		for (int i = 0; i < SLIDERS.length; i++)
		{
			int progress = ((SeekBar) activity.findViewById(SLIDERS[i])).getProgress();
			// Builds the drawable name from the part and a two-digit progress, so eyes at 7 gives
			// eyes07.
			int id = res.getIdentifier(String.format("%s%02d", PARTS[i], progress), "drawable",
				activity.getPackageName());
			// sameAs compares size, config and pixels; the message names the failing part and
			// value, such as hair3.
			assertTrue(PARTS[i] + progress, parts[i].sameAs(BitmapFactory.decodeResource(res, id)));
		}
	}
}
