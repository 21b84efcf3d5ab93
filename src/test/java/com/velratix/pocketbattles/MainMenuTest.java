/*
 * Tests BattleActivity as the main menu. setUp makes AsyncTasks run synchronously and binds
 * MusicService through Launch.host, and each test then builds the menu with setup() and clicks its
 * views. An activity the menu starts is not really launched: it is read back from the shadow's
 * queue of startActivityForResult calls. The last test builds the selector from that queued intent
 * and hands its result back with receiveResult to reach the battle.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu: seeding the default characters, the buttons that start the selector and the
 * creator, and the selector's result starting a single-player battle.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	/**
	 * Robolectric gives every test a fresh application, so the characters database starts each
	 * test empty and the first-start seeding runs every time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// The app's AsyncTasks run in place, their results still post to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Launch.host();
	}

	@Test
	public void firstStartSeedsTheDefaultCharacters()
	{
		// Building the menu is enough to seed the store, and no button is pressed.
		Robolectric.buildActivity(BattleActivity.class).setup();

		ArrayList<String> names = new ArrayList<String>();
		for (BattlePlayer player : new BattleCharacterSQLHelper(app).getAllPlayablePlayers())
		{
			names.add(player.getName());
		}
		// The list comparison is order-sensitive, so the store must return the seeded characters
		// in this order.
		assertEquals(java.util.Arrays.asList("Bruno", "Kira", "Otto"), names);
	}

	@Test
	public void battleButtonsStartTheSelectorWithTheirGameMode()
	{
		BattleActivity menu = Robolectric.buildActivity(BattleActivity.class).setup().get();

		// Each click queues one started intent, and assertSelectorStarted removes the next, so
		// clicks and checks must alternate in this order.
		menu.findViewById(R.id.buttonSinglePlayer).performClick();
		assertSelectorStarted(menu, BattleActivity.BATTLE_ACTIVITY_SINGLE_PLAYER);
		menu.findViewById(R.id.buttonTwoPlayer).performClick();
		assertSelectorStarted(menu, BattleActivity.BATTLE_ACTIVITY_TWO_PLAYER);
	}

	@Test
	public void battleButtonsRefuseWhenNoCharacterIsLeft()
	{
		ActivityController<BattleActivity> controller = Robolectric.buildActivity(BattleActivity.class).setup();
		BattleCharacterSQLHelper db = new BattleCharacterSQLHelper(app);
		for (BattlePlayer player : db.getAllPlayablePlayers())
		{
			// Removes every playable character, which leaves the menu nothing to offer.
			db.deleteCharacter(player.getId());
		}
		// Taking the menu through stop, restart and resume makes it pass its resume path again
		// after the deletions.
		controller.pause().stop().restart().resume();

		controller.get().findViewById(R.id.buttonSinglePlayer).performClick();

		assertEquals(app.getString(R.string.noCharacters), ShadowToast.getTextOfLatestToast());
		// Null means the refused click started no activity.
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
	}

	@Test
	public void creatorButtonStartsTheCreator()
	{
		BattleActivity menu = Robolectric.buildActivity(BattleActivity.class).setup().get();

		menu.findViewById(R.id.buttonCharacterCreator).performClick();

		// getNextStartedActivityForResult removes the entry it returns, so a second call would see
		// the next start.
		IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(CharacterCreatorActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(BattleActivity.BATTLE_ACTIVITY_CHARACTOR_CREATOR, started.requestCode);
	}

	@Test
	public void chosenCharacterStartsTheSinglePlayerBattle()
	{
		BattleActivity menu = Robolectric.buildActivity(BattleActivity.class).setup().get();
		menu.findViewById(R.id.buttonSinglePlayer).performClick();
		IntentForResult toSelector = shadowOf(menu).getNextStartedActivityForResult();

		// The selector's own done button answers the menu.
		Activity selector = Robolectric.buildActivity(CharacterSelectorActivity.class, toSelector.intent).setup().get();
		// Done is pressed without choosing, so the selector answers with whatever it chose by
		// default.
		selector.findViewById(R.id.buttonDone).performClick();
		Intent result = shadowOf(selector).getResultIntent();
		// The request code is matched from the intent given here, so it must be the very intent
		// the menu started the selector with.
		shadowOf(menu).receiveResult(toSelector.intent, shadowOf(selector).getResultCode(), result);

		IntentForResult battle = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(SinglePlayerActivity.class.getName(), battle.intent.getComponent().getClassName());
		// The defaults -1 and -2 differ, so a missing extra on both sides cannot pass as equal.
		int chosen = battle.intent.getIntExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, -1);
		assertEquals(result.getIntExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, -2), chosen);
		// The id passed on must name a character that is really stored.
		assertNotNull(new BattleCharacterSQLHelper(app).getCharacter(chosen));
	}

	/**
	 * Checks the class, the game-mode extra and the request code of the next queued start.
	 */
	private static void assertSelectorStarted(Activity menu, int gameMode)
	{
		IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(CharacterSelectorActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(gameMode, started.intent.getIntExtra(BattleActivity.ID_OF_GAME_MODE, -1));
		assertEquals(BattleActivity.BATTLE_ACTIVITY_CHARACTOR_SELECTOR, started.requestCode);
	}
}
