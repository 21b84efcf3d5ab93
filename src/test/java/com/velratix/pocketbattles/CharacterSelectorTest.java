/*
 * Exercises CharacterSelectorActivity under Robolectric against the three initial characters
 * stored in setUp, whose order in players is the position every helper and assertion uses. open()
 * starts a fresh selector from an intent that carries the game mode. Each gesture or click is
 * followed by idle(), which advances the main looper by a second so scrolling and posted work
 * finish before the pager, list, database, files, preferences or result are checked. page() finds
 * a page by the name it shows rather than by child index, and restart() replays leaving and
 * returning through the same controller.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The character selector job: opened from the main menu with a game mode, it pages through the
 * playable characters, deletes them and returns the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class CharacterSelectorTest
{
	/**
	 * Fields set in setUp stay fixed for a test; controller, activity and pager are replaced by
	 * every open call, so later helpers act on the latest selector.
	 */
	private Application app;
	private BattleCharacterSQLHelper db;
	private ArrayList<BattlePlayer> players;
	private ActivityController<CharacterSelectorActivity> controller;
	private CharacterSelectorActivity activity;
	private VerticalViewPager pager;

	@Before
	public void setUp()
	{
		// Background tasks (sound loading, preference savers) run at once, so no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Sound effects are unmuted so the single-character test can see the locked-item sound
		// played.
		MusicService.setFXMuted(false);
		MusicService.setMusicMuted(false);
		Launch.host();
		app = RuntimeEnvironment.getApplication();
		db = new BattleCharacterSQLHelper(app);
		// players is read after the insert, so positions 0 to 2 follow the stored order.
		assertTrue(db.addInitialCharacters(app));
		players = db.getAllPlayablePlayers();
		// Instructions start off so their overlay does not sit over the pager; the instruction
		// tests turn them on before opening.
		setInstructions(false);
	}

	@Test
	public void swipeAndDoneReturnTheShownCharacterAndGameMode()
	{
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		ListView list = (ListView) activity.findViewById(R.id.characterList);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(players.get(i).getName(), list.getAdapter().getItem(i));
		}

		// After the swap, an upward drag from 80% to 20% of the height reaches ViewPager as a
		// leftward drag from 80% to 20% of the width, which moves to the next page.
		drag(0.8f, 0.2f);
		assertEquals(1, pager.getCurrentItem());
		// page(1) looks the page up by name, because ViewPager's children need not be in position
		// order.
		page(1).findViewById(R.id.buttonDone).performClick();

		assertTrue(activity.isFinishing());
		assertChosen(1, BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
	}

	@Test
	public void arrowsListRowsAndDownSwipeChangeTheShownCharacter()
	{
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		page(0).findViewById(R.id.scrollBottom).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		page(1).findViewById(R.id.scrollTop).performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());

		ListView list = (ListView) activity.findViewById(R.id.characterList);
		// The row's view, position and id are passed as a real tap would pass them; row 2 jumps
		// straight past page 1.
		list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
		idle();
		assertEquals(2, pager.getCurrentItem());

		// A downward drag from page 2 goes back one page.
		drag(0.2f, 0.8f);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void doubleTapOnTheImageSelectsThatCharacter()
	{
		open(BattleActivity.BATTLE_ACTIVITY_TWO_PLAYER);
		View image = page(0).findViewById(R.id.CharacterImage);
		long t = SystemClock.uptimeMillis();
		// Each tap lasts 50 ms and the second press comes 100 ms after the first release; the
		// events go straight to the image, not through the pager.
		for (long down : new long[] { t, t + 150 })
		{
			image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		}

		assertChosen(0, BattleActivity.BATTLE_ACTIVITY_TWO_PLAYER);
	}

	@Test
	public void deleteAsksFirstAndYesRemovesRowImageAndPage()
	{
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		BattlePlayer first = players.get(0);
		File image = new File(app.getFilesDir(), first.getImageLocation());
		assertTrue(image.exists());

		// Answering no keeps both the row and the file.
		answerDelete(0, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(db.getCharacter(first.getId()));
		assertTrue(image.exists());

		answerDelete(0, DialogInterface.BUTTON_POSITIVE);
		assertNull(db.getCharacter(first.getId()));
		assertFalse(image.exists());
		assertEquals(2, pager.getAdapter().getCount());
		ListView list = (ListView) activity.findViewById(R.id.characterList);
		assertEquals(2, list.getAdapter().getCount());
		// The remaining list starts with the former second character, so the list was rebuilt and
		// not just shortened.
		assertEquals(players.get(1).getName(), list.getAdapter().getItem(0));
		assertTrue(pageNames().contains(players.get(1).getName()));
		assertFalse(pageNames().contains(first.getName()));
	}

	@Test
	public void deletingTheCharacterOfATappedListRowRemovesItsRowAndPage()
	{
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		ListView list = (ListView) activity.findViewById(R.id.characterList);
		list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
		idle();

		answerDelete(2, DialogInterface.BUTTON_POSITIVE);
		assertNull(db.getCharacter(players.get(2).getId()));
		assertEquals(2, list.getAdapter().getCount());
		// The child count shows the ListView itself laid out two rows after the delete, beyond
		// what the adapter's count shows.
		assertEquals(2, list.getChildCount());
		assertFalse(pageNames().contains(players.get(2).getName()));
	}

	@Test
	public void anAnsweredDeleteQuestionDoesNotComeBackOnRestart()
	{
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		answerDelete(0, DialogInterface.BUTTON_NEGATIVE);
		// The question was already answered, so after the restart no fragment under that tag
		// should be back.
		restart();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("eraseCharacter"));
	}

	@Test
	public void theOnlyCharacterCanBeNeitherPagedNorDeleted()
	{
		// Only the first character is left stored before the selector opens.
		db.deleteCharacter(players.get(1).getId());
		db.deleteCharacter(players.get(2).getId());
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		// The pool is a private static field of MusicService, read by reflection so its shadow can
		// report which sounds played.
		SoundPool pool = ReflectionHelpers.getStaticField(MusicService.class, "mSoundPool");

		page(0).findViewById(R.id.scrollBottom).performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());
		// Paging down from the only page stays put and plays the locked sound instead.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.fx_menu_item_locked));

		page(0).findViewById(R.id.buttonDeleteCharacter).performClick();
		idle();
		assertEquals(app.getString(R.string.noDelete), ShadowToast.getTextOfLatestToast());
		// With one character, the delete button shows a toast and no question, and the row stays.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("eraseCharacter"));
		assertNotNull(db.getCharacter(players.get(0).getId()));
	}

	@Test
	public void instructionsShowWhileTheirPreferenceIsOnAndOkTurnsItOff()
	{
		setInstructions(true);
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		DialogFragment overlay = (DialogFragment) activity.getSupportFragmentManager()
			.findFragmentByTag(CharacterSelectorActivity.overlayTAG);
		assertNotNull(overlay);
		Dialog dialog = overlay.getDialog();
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The default of true means a false here can only come from the OK press writing it.
		assertFalse(prefs().getBoolean(BattleActivity.CHARACTER_SELECTION_INSTRUCTIONS, true));
		// The list pane closes and opens again on the UI thread; a frame's scroll step moves it.
		SlidingPaneLayout pane = (SlidingPaneLayout) activity.findViewById(R.id.masterSlidingPane);
		pane.computeScroll();
		assertTrue(pane.isOpen());

		// A new selector opened after OK finds the preference off and shows no overlay.
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(CharacterSelectorActivity.overlayTAG));
	}

	@Test
	public void acceptedInstructionsDoNotComeBackOnRestart()
	{
		setInstructions(true);
		open(BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CharacterSelectorActivity.overlayTAG))
			.getDialog().findViewById(R.id.buttonOK).performClick();
		idle();
		restart();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(CharacterSelectorActivity.overlayTAG));
	}

	@Test
	public void stoppingBeforeTheMusicServiceConnectsUnbindsIt()
	{
		// No idle runs between start and stop, so the service connection has not been reported
		// when stop comes; an empty list of bound connections shows that stop unbound it anyway.
		Robolectric.buildActivity(CharacterSelectorActivity.class, new Intent(app, CharacterSelectorActivity.class)
			.putExtra(BattleActivity.ID_OF_GAME_MODE, BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER)).create().start().stop();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	/** Starts the selector the way the main menu does. */
	private void open(int gameMode)
	{
		Intent intent = new Intent(app, CharacterSelectorActivity.class);
		intent.putExtra(BattleActivity.ID_OF_GAME_MODE, gameMode);
		// The window gains focus once shown, as on a phone.
		controller = Robolectric.buildActivity(CharacterSelectorActivity.class, intent).setup()
			.windowFocusChanged(true);
		activity = controller.get();
		idle();
		pager = (VerticalViewPager) activity.findViewById(R.id.characterSelectorPager);
	}

	/** The selector returned OK with the stored player at the given position and the game mode. */
	private void assertChosen(int position, int gameMode)
	{
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(players.get(position).getId(), result.getIntExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, -1));
		assertEquals(gameMode, result.getIntExtra(BattleActivity.ID_OF_GAME_MODE, -1));
	}

	/** Leaves the app and comes back to the selector, as Home and the launcher do. */
	private void restart()
	{
		// The calls follow the lifecycle of leaving to the home screen and coming back, and idle
		// then lets restored fragments show.
		controller.pause().stop().restart().start().resume();
		idle();
	}

	/** Presses delete on the given page and answers the question with the given button. */
	private void answerDelete(int position, int button)
	{
		page(position).findViewById(R.id.buttonDeleteCharacter).performClick();
		idle();
		// The question lives under the tag eraseCharacter, the same tag the restart and
		// single-character tests look for.
		DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("eraseCharacter");
		assertTrue(ask.getDialog().isShowing());
		((AlertDialog) ask.getDialog()).getButton(button).performClick();
		idle();
	}

	/** A vertical drag on the pager between two fractions of its height. */
	private void drag(float from, float to)
	{
		float x = pager.getWidth() / 2f;
		// With height 1000, a drag from 0.8 to 0.2 presses at y 800, moves through 680, 560, 440,
		// 320 and 200 every 20 ms, and lifts at 200 after 120 ms.
		float y0 = pager.getHeight() * from;
		float y1 = pager.getHeight() * to;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 5; i++)
		{
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y1, 0));
		idle();
	}

	/** The pager's page that shows the player at the given position of the stored list. */
	private View page(int position)
	{
		// ViewPager keeps only the shown page and its neighbours as children, so the position
		// asked for must be one of those; fail throws, so null is never returned.
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			if (players.get(position).getName().equals(name(pager.getChildAt(i))))
			{
				return pager.getChildAt(i);
			}
		}
		fail("no page shows " + players.get(position).getName());
		return null;
	}

	private ArrayList<String> pageNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			names.add(name(pager.getChildAt(i)));
		}
		return names;
	}

	private static String name(View page)
	{
		return ((TextView) page.findViewById(R.id.textName)).getText().toString();
	}

	private SharedPreferences prefs()
	{
		return app.getSharedPreferences(BattleActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void setInstructions(boolean show)
	{
		// commit writes synchronously, so the value is saved before the next open reads it.
		prefs().edit().putBoolean(BattleActivity.CHARACTER_SELECTION_INSTRUCTIONS, show).commit();
	}

	/** Runs what is due on the main thread, letting the pager's scrolling settle. */
	private static void idle()
	{
		// Advancing the clock by a second also runs delayed messages, such as scroll animation
		// frames, not only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
