/*
 * Tests the settings dialog, opened from BattleActivity's settings button and by pressing back in
 * SinglePlayerActivity. The helpers idle the main looper after opening and after each click, so
 * posted updates land before checks read the button texts, MusicService's static mute flags and
 * the stored preferences. setUp clears the static mutes, which outlive a test, and binds
 * MusicService through Launch.host.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings dialog, opened from the menu's settings button and from back in a battle: the mute
 * buttons, the instructions toggle and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same file the dialog saves to. The checks read each key with the opposite of the
	 * expected value as default, so a missing key fails.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(BattleActivity.PREFS_NAME, Context.MODE_PRIVATE);

	@Before
	public void setUp()
	{
		// The preference savers run in place, so their writes are done when a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static flags, so a mute left by an earlier test would turn the first toggle the wrong
		// way.
		MusicService.setMusicMuted(false);
		MusicService.setFXMuted(false);
		Launch.host();
	}

	@Test
	public void menuSettingsToggleAndStoreTheMutes()
	{
		Dialog settings = openFromMenu(Robolectric.buildActivity(BattleActivity.class).setup().get());

		// Each click flips its flag, updates the button text and stores the flag. The third click
		// returns music to off while the effects stay muted.
		click(settings, R.id.buttonMusicMute);
		assertTrue(MusicService.getMusicMuted());
		assertEquals(app.getString(R.string.musicMutedTrue), text(settings, R.id.buttonMusicMute));
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_MUSIC_MUTE, false));

		click(settings, R.id.buttonFXMute);
		assertTrue(MusicService.getFXMuted());
		assertEquals(app.getString(R.string.fxMutedTrue), text(settings, R.id.buttonFXMute));
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_FX_MUTE, false));

		click(settings, R.id.buttonMusicMute);
		assertFalse(MusicService.getMusicMuted());
		assertEquals(app.getString(R.string.musicMutedFalse), text(settings, R.id.buttonMusicMute));
		assertFalse(prefs.getBoolean(BattleActivity.PREFS_MUSIC_MUTE, true));
	}

	@Test
	public void instructionsButtonFlipsBothInstructionPreferences()
	{
		// The menu's first start stores both instructions as on.
		Dialog settings = openFromMenu(Robolectric.buildActivity(BattleActivity.class).setup().get());
		// The dialog shows ON before any click because the menu's first start stored both
		// instructions as on.
		assertEquals(app.getString(R.string.instructionsON), text(settings, R.id.buttonInstructions));

		// One button writes both the battle and the character-selection keys.
		click(settings, R.id.buttonInstructions);
		assertEquals(app.getString(R.string.instructionsOFF), text(settings, R.id.buttonInstructions));
		assertFalse(prefs.getBoolean(BattleActivity.BATTLE_INSTRUCTIONS, true));
		assertFalse(prefs.getBoolean(BattleActivity.CHARACTER_SELECTION_INSTRUCTIONS, true));

		click(settings, R.id.buttonInstructions);
		assertEquals(app.getString(R.string.instructionsON), text(settings, R.id.buttonInstructions));
		assertTrue(prefs.getBoolean(BattleActivity.BATTLE_INSTRUCTIONS, false));
		assertTrue(prefs.getBoolean(BattleActivity.CHARACTER_SELECTION_INSTRUCTIONS, false));
	}

	@Test
	public void instructionsToggledJustBeforeClosingAreStillStored()
	{
		// The savers run only after the dialog has been closed and its fragment detached.
		List<Runnable> pending = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		Dialog settings = openFromMenu(Robolectric.buildActivity(BattleActivity.class).setup().get());

		click(settings, R.id.buttonInstructions);
		// Return is pressed before any queued saver has run.
		click(settings, R.id.buttonReturn);
		// The savers run only now, after the close, and must still write both keys.
		pending.forEach(Runnable::run);

		assertFalse(prefs.getBoolean(BattleActivity.BATTLE_INSTRUCTIONS, true));
		assertFalse(prefs.getBoolean(BattleActivity.CHARACTER_SELECTION_INSTRUCTIONS, true));
	}

	@Test
	public void exitLeavesTheMenu()
	{
		BattleActivity menu = Robolectric.buildActivity(BattleActivity.class).setup().get();

		click(openFromMenu(menu), R.id.buttonExit);

		// isFinishing() becomes true once finish() has been called on the menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void backInBattleOpensSettingsThatMuteAndExit()
	{
		BattleCharacterSQLHelper db = new BattleCharacterSQLHelper(app);
		// Every test starts with an empty store, so the battle's character must be seeded here.
		db.addInitialCharacters(app);
		// No instructions overlay over the battle.
		prefs.edit().putBoolean(BattleActivity.BATTLE_INSTRUCTIONS, false).commit();
		Intent intent = new Intent(app, SinglePlayerActivity.class)
			.putExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, db.getAllPlayablePlayers().get(0).getId());
		SinglePlayerActivity battle = Robolectric.buildActivity(SinglePlayerActivity.class, intent).setup().get();

		// Back opens the settings rather than leaving, as the next check shows.
		battle.onBackPressed();
		Dialog settings = latestDialog();
		assertFalse(battle.isFinishing());

		click(settings, R.id.buttonMusicMute);
		click(settings, R.id.buttonFXMute);
		assertTrue(MusicService.getMusicMuted() && MusicService.getFXMuted());
		assertEquals(app.getString(R.string.musicMutedTrue), text(settings, R.id.buttonMusicMute));
		assertEquals(app.getString(R.string.fxMutedTrue), text(settings, R.id.buttonFXMute));
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_MUSIC_MUTE, false));
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_FX_MUTE, false));

		// Exit from the battle's dialog finishes the battle itself.
		click(settings, R.id.buttonExit);
		assertTrue(battle.isFinishing());
	}

	private static Dialog openFromMenu(Activity menu)
	{
		menu.findViewById(R.id.buttonSettings).performClick();
		return latestDialog();
	}

	private static Dialog latestDialog()
	{
		// Idles first so the dialog the click posted is shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Requiring the dialog to be showing rules out an earlier dialog that has since been
		// dismissed.
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(Dialog dialog, int id)
	{
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id)
	{
		// The cast holds for buttons, which are TextViews.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
