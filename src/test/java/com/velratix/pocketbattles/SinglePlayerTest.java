/*
 * Tests SinglePlayerActivity through its screen and through fields and methods the tests reach
 * directly: player, computer, random, computerActing, gameOver and chooseComputerAction. setUp
 * binds MusicService, seeds the default characters and stores a test character whose id every
 * battle starts with. start() builds the battle with window focus and waits for the shared attack
 * and heal icon maps to fill. The battle's timers run on real threads, so waitFor polls a
 * condition while idling the main looper, and tap imitates one confirmed single tap. The last
 * tests call the static band lookups and BattlePlayer's combat methods directly.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratix.pocketbattles.MusicService.SOUND_FX;
import com.velratix.pocketbattles.SinglePlayerActivity.ACTION;
import com.velratix.pocketbattles.SinglePlayerActivity.ANIMATION_ATTACK;
import com.velratix.pocketbattles.SinglePlayerActivity.ANIMATION_HEAL;
import com.velratix.pocketbattles.SinglePlayerActivity.ROUND;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.velratix.pocketbattles.SinglePlayerActivity.ACTION.ATTACK;
import static com.velratix.pocketbattles.SinglePlayerActivity.ACTION.HEAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Single-player battle: five rounds against the computer, with the instructions overlay, taps on
 * the opponent, the computer's turn and the continue dialog; then the rules the battle rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerTest
{
	private Application app;
	/**
	 * Id of the stored test character, read back in setUp.
	 */
	private int character;

	@Before
	public void setUp()
	{
		Launch.host();
		app = RuntimeEnvironment.getApplication();
		// A stored character whose attack (0.7) cannot fell round I's opponent (38000) in one
		// blow, and whose defense (0.3) and health survive any blow of his.
		BattleCharacterSQLHelper db = new BattleCharacterSQLHelper(app);
		assertTrue(db.addInitialCharacters(app));
		// The test character borrows the first seeded character's images, so it can be drawn.
		BattlePlayer face = db.getAllPlayablePlayers().get(0);
		db.addCharacter(new BattlePlayer(0, "Tester", 50000, 0.7, 0.3, true, 1, face.getImageLocation(),
			face.getHurtImageLocation(), face.getHealImageLocation()));
		// The battle is started by id, so the id the store gave the new row is read back.
		character = db.getMostRecentAdditionID();
	}

	@Test
	public void battleAgainstTheComputer() throws Exception
	{
		SharedPreferences prefs = app.getSharedPreferences(BattleActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// The overlay is forced on for this test. The other battle tests leave the preference as
		// the store has it.
		prefs.edit().putBoolean(BattleActivity.BATTLE_INSTRUCTIONS, true).commit();
		SinglePlayerActivity battle = start(character).get();
		View opponent = battle.findViewById(R.id.Opponent);
		View player = battle.findViewById(R.id.Player);

		assertTrue(battle.getSupportFragmentManager().findFragmentByTag(SinglePlayerActivity.overlayTAG) instanceof OverlayFragment);
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		overlay.findViewById(R.id.buttonOK).performClick();
		// Pressing OK stores the preference as off, and the save is not immediate, so the test
		// polls for it.
		waitFor(() -> !prefs.getBoolean(BattleActivity.BATTLE_INSTRUCTIONS, true));
		assertFalse(overlay.isShowing());

		// Round I lost: no health left, and the computer's coin comes up attack.
		battle.player.setCurrentHealth(0);
		battle.random = new Random()
		{
			@Override
			public int nextInt(int bound)
			{
				return 1;
			}
		};
		// Each tap waits out the double-tap timeout, so these are two single taps and not a double
		// tap.
		tap(opponent);
		tap(opponent);
		// The loss is shown on timers, so the test polls until the continue dialog appears.
		waitFor(() -> continueDialog() != null);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.youLost)));
		click(continueDialog(), R.id.buttonYes);
		assertFalse(battle.isFinishing());
		assertEquals(38000, progress(battle, R.id.progressBarOpponent));
		assertEquals(50000, progress(battle, R.id.progressBarPlayer));

		// The replayed round: two taps attack, then the computer takes its turn.
		battle.random = new Random();
		tap(opponent);
		// The first tap starts an animated background on the opponent.
		assertTrue(opponent.getBackground() instanceof AnimationDrawable);
		tap(opponent);
		int hit = battle.computer.getCurrentHealth();
		// The opponent started the round full, so after the blow its health is at most 38000.
		assertTrue(hit <= 38000);
		waitFor(() -> player.getBackground() != null || opponent.getBackground() != null);
		// A background on the player's view means the computer attacked, and one on the opponent's
		// means it healed.
		boolean computerAttacks = player.getBackground() != null;
		assertEquals(hit, progress(battle, R.id.progressBarOpponent));
		tap(opponent);
		// A tap during the computer's turn is refused with a toast.
		assertEquals(app.getString(R.string.notYourTurn), ShadowToast.getTextOfLatestToast());
		waitFor(() -> !battle.computerActing);
		// An attack leaves the computer at hit and the player at most 50000. A heal leaves the
		// player at 50000 and the computer at least hit.
		assertTrue(computerAttacks ? battle.computer.getCurrentHealth() == hit && battle.player.getCurrentHealth() <= 50000
			: battle.player.getCurrentHealth() == 50000 && battle.computer.getCurrentHealth() >= hit);
		// Once the turn ends, both bars show the final healths.
		assertEquals(battle.player.getCurrentHealth(), progress(battle, R.id.progressBarPlayer));
		assertEquals(battle.computer.getCurrentHealth(), progress(battle, R.id.progressBarOpponent));
	}

	@Test
	public void winningEveryRoundBringsTheNextOpponentThenWinsTheBattle() throws Exception
	{
		SinglePlayerActivity battle = start(character).get();
		View opponent = battle.findViewById(R.id.Opponent);
		// With the computer at zero, two taps win round I, and the next opponent comes in at full
		// health.
		battle.computer.setCurrentHealth(0);
		tap(opponent);
		tap(opponent);
		waitFor(() -> "Flynt".equals(opponentName(battle)));
		assertEquals(55000, progress(battle, R.id.progressBarOpponent));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.roundTwo)));

		// The opponents and their full healths for rounds III to V.
		String[] names = { "Aluminuman", "Agnes", "???" };
		int[] healths = { 70000, 85000, 92000 };
		for (int i = 0; i < names.length; i++)
		{
			// The player is dropped to 1, so the check at the end of the loop shows that winning a
			// round refills them to 50000.
			battle.player.setCurrentHealth(1);
			// For i = 0, ROUND.TWO is won, which brings round III's opponent, Aluminuman, at
			// 70000.
			battle.gameOver(ROUND.values()[i + 1], ACTION.ROUND_WON);
			assertEquals(names[i], opponentName(battle));
			assertEquals(healths[i], progress(battle, R.id.progressBarOpponent));
			assertEquals(50000, battle.player.getCurrentHealth());
		}
		// Winning round V finishes the battle with RESULT_OK.
		battle.gameOver(ROUND.FIVE, ACTION.ROUND_WON);
		assertTrue(battle.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(battle).getResultCode());
	}

	@Test
	public void refusingTheContinueOrLettingItRunOutEndsTheBattleLost() throws Exception
	{
		SinglePlayerActivity refused = start(character).get();
		// Refusing the continue ends the battle lost.
		click(lose(refused, ROUND.ONE), R.id.buttonNo);
		assertLost(refused);

		SinglePlayerActivity waited = start(character).get();
		TextView countdown = lose(waited, ROUND.ONE).findViewById(R.id.countdown);
		// After 5 simulated seconds the countdown shows less than 10 and the battle still runs.
		// After 6 more, 11 in all, the battle has ended lost.
		shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(Integer.parseInt(countdown.getText().toString()) < 10);
		assertFalse(waited.isFinishing());
		shadowOf(getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		assertLost(waited);
	}

	@Test
	public void aRecreatedBattleKeepsItsRoundHealthAndUsedContinue() throws Exception
	{
		ActivityController<SinglePlayerActivity> controller = start(character);
		SinglePlayerActivity battle = controller.get();
		click(lose(battle, ROUND.ONE), R.id.buttonYes);
		battle.gameOver(ROUND.ONE, ACTION.ROUND_WON);
		// Healths that differ from the full values, so the recreation is shown to restore them and
		// not reset them.
		battle.computer.setCurrentHealth(30000);
		battle.player.setCurrentHealth(20000);

		// recreate() destroys and rebuilds the activity through its saved instance state.
		SinglePlayerActivity recreated = controller.recreate().get();
		assertEquals("Flynt", opponentName(recreated));
		assertEquals(30000, progress(recreated, R.id.progressBarOpponent));
		assertEquals(20000, progress(recreated, R.id.progressBarPlayer));
		// A second loss after the continue was used offers no dialog and ends the battle lost.
		assertNull(lose(recreated, ROUND.TWO));
		assertLost(recreated);
	}

	@Test
	public void aBattleRecreatedMidTurnOrDuringTheContinueGoesOn() throws Exception
	{
		ActivityController<SinglePlayerActivity> controller = start(character);
		tap(controller.get().findViewById(R.id.Opponent));
		tap(controller.get().findViewById(R.id.Opponent));
		// The old battle's computer turn was due 2500 ms after the blow; the new battle waits for the player.
		SinglePlayerActivity recreated = controller.recreate().get();
		// Three seconds of real time pass the old battle's 2500 ms delay.
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(recreated.computerActing);
		tap(recreated.findViewById(R.id.Opponent));
		assertTrue(recreated.findViewById(R.id.Opponent).getBackground() instanceof AnimationDrawable);

		lose(recreated, ROUND.ONE);
		SinglePlayerActivity again = controller.recreate().get();
		// The recreated battle shows the continue dialog again once the main looper has idled.
		idle();
		click(continueDialog(), R.id.buttonYes);
		assertFalse(again.isFinishing());
		// Continuing dismisses the dialog.
		assertNull(continueDialog());
	}

	@Test
	public void leavingDuringTheLossKeepsTheContinueAndItsCountdownForTheReturn() throws Exception
	{
		ActivityController<SinglePlayerActivity> controller = start(character);
		SinglePlayerActivity battle = controller.get();
		// The loss sequence's delayed gameOver comes after the user has left the app.
		controller.pause().stop();
		battle.gameOver(ROUND.ONE, ACTION.ROUND_LOST);
		idle();
		controller.restart().resume();
		idle();
		// The continue dialog is shown on return.
		TextView countdown = continueDialog().findViewById(R.id.countdown);
		shadowOf(getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		controller.pause().stop();
		// Twenty seconds away do not run the countdown out.
		shadowOf(getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		assertFalse(battle.isFinishing());
		controller.restart().resume();
		idle();
		int left = Integer.parseInt(countdown.getText().toString());
		// Three seconds were counted before leaving, so fewer than 9 remain but the count has not
		// ended.
		assertTrue(left > 0 && left < 9);
		shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Each simulated second lowers the count by one.
		assertEquals(left - 1, Integer.parseInt(countdown.getText().toString()));
		// The remaining seconds end the battle lost.
		shadowOf(getMainLooper()).idleFor(left, TimeUnit.SECONDS);
		assertLost(battle);
	}

	@Test
	public void withoutACharacterTheBattleAsksForAnother()
	{
		SinglePlayerActivity battle = Robolectric.buildActivity(SinglePlayerActivity.class,
			new Intent(app, SinglePlayerActivity.class)).setup().get();
		assertTrue(battle.isFinishing());
		// This result code differs from the RESULT_FIRST_USER of a lost battle.
		assertEquals(BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE, shadowOf(battle).getResultCode());
		assertEquals(app.getString(R.string.cannotLoadCharacter), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void computerChoosesItsMoveByRound() throws Exception
	{
		SinglePlayerActivity battle = start(character).get();
		EnumSet<ACTION> tosses = EnumSet.noneOf(ACTION.class);
		// Sixty-four round-I draws are expected to produce both moves.
		for (int i = 0; i < 64; i++)
		{
			tosses.add(battle.chooseComputerAction(ROUND.ONE));
		}
		assertEquals(EnumSet.of(ATTACK, HEAL), tosses);

		// Rounds II and III share one history: two (II) or three (III) equal moves force the other.
		assertDecisions(battle, ROUND.TWO, new int[] { 15000, 20000, 20000, 14999, 14999 }, ATTACK, ATTACK, HEAL, HEAL, ATTACK);
		assertDecisions(battle, ROUND.THREE, new int[] { 10000, 10000, 10000, 10000 }, HEAL, HEAL, HEAL, ATTACK);
		// In round IV, a computer at 24999 heals and one at 25000 attacks.
		assertDecisions(battle, ROUND.FOUR, new int[] { 24999, 25000 }, HEAL, ATTACK);
		// Round V also weighs the player's health: {computer, player}.
		int[][] healths = { { 12999, 1 }, { 13000, 19999 }, { 14999, 20000 }, { 15000, 1 }, { 22999, 1 }, { 23000, 1 } };
		ACTION[] boss = { HEAL, ATTACK, HEAL, HEAL, HEAL, ATTACK };
		for (int i = 0; i < boss.length; i++)
		{
			// The player's health is set before each decision because assertDecisions sets only
			// the computer's.
			battle.player.setCurrentHealth(healths[i][1]);
			assertDecisions(battle, ROUND.FIVE, new int[] { healths[i][0] }, boss[i]);
		}
	}

	@Test
	public void everyBlowAndHealShowsItsBand() throws Exception
	{
		start(character).get();
		// Each entry reads "amount animation sound", with amounts at both edges of a band: 7000 is
		// still WATER, and 7001 is FIRE.
		String[] blows = { "1 WHIFFLE ATTACK_WHIFFLE", "2 WATER ATTACK_WATER", "7000 WATER ATTACK_WATER", "7001 FIRE ATTACK_FIRE",
			"15000 FIRE ATTACK_FIRE", "15001 METEOR ATTACK_METEOR", "21000 METEOR ATTACK_METEOR", "21001 SUN ATTACK_SUN",
			"28000 SUN ATTACK_SUN", "28001 LASER ATTACK_LASER", "39000 LASER ATTACK_LASER", "39001 LIGHTENING ATTACK_LIGHTNING" };
		for (String blow : blows)
		{
			String[] band = blow.split(" ");
			TurnPair pair = SinglePlayerActivity.getFinalAttackPairing(Integer.parseInt(band[0]));
			// The first argument is the failure message. assertSame requires the very bitmap held
			// in the shared map, not an equal copy.
			assertSame(blow, SinglePlayerActivity.animationMapAttack.get(ANIMATION_ATTACK.valueOf(band[1])), pair.getBitmap());
			assertEquals(blow, SOUND_FX.valueOf(band[2]), pair.getSoundFX());
		}
		String[] heals = { "200 LOLLIPOP HEAL_LOLLIPOP", "201 APPLE HEAL_APPLE", "8000 APPLE HEAL_APPLE", "8001 CHOCOMILK HEAL_CHOCO_MILK",
			"18000 CHOCOMILK HEAL_CHOCO_MILK", "18001 PIZZA HEAL_PIZZA", "28000 PIZZA HEAL_PIZZA", "28001 DRUMSTICK HEAL_DRUMSTICK",
			"40000 DRUMSTICK HEAL_DRUMSTICK", "40001 CAKE HEAL_CAKE" };
		for (String heal : heals)
		{
			String[] band = heal.split(" ");
			TurnPair pair = SinglePlayerActivity.getFinalHealPairing(Integer.parseInt(band[0]));
			assertSame(heal, SinglePlayerActivity.animationMapHeal.get(ANIMATION_HEAL.valueOf(band[1])), pair.getBitmap());
			assertEquals(heal, SOUND_FX.valueOf(band[2]), pair.getSoundFX());
		}
	}

	@Test
	public void blowsAndHealsFollowTheStats()
	{
		BattlePlayer tough = new BattlePlayer(0, "Tough", 60000, 1.0, 0.5, false, 1, null, null, null);
		// 24001 against defense 0.5 gives 12000.5, truncated to 12000 taken, which leaves 60000 -
		// 12000 = 48000.
		AttackTurnResult taken = tough.defend(24001.0);
		assertEquals(12000, taken.getDefendDamageTaken());
		assertEquals(48000, taken.getDefendCurrentHealthAfterDamage());
		// 100000 against defense 0.5 removes 50000 from 48000, and the health goes to -2000 with
		// no clamp at zero.
		tough.defend(100000.0);
		assertEquals(-2000, tough.getCurrentHealth());
		assertFalse(tough.isAlive());

		BattlePlayer attacker = new BattlePlayer(0, "Attacker", 50000, 1.5, 1.0, false, 1, null, null, null);
		// 200 random trials, each on a fresh full-health target.
		for (int i = 0; i < 200; i++)
		{
			BattlePlayer target = new BattlePlayer(0, "Target", 100000, 1.0, 0.5, false, 1, null, null, null);
			AttackTurnResult blow = attacker.singlePlayerAttack(target);
			// Damage generated lies in [0, 60000), 40000 scaled by the attacker's 1.5.
			assertTrue(blow.getAttackDamageGenerated() >= 0 && blow.getAttackDamageGenerated() < 40000 * 1.5);
			// The target's defense of 0.5 halves the damage, truncated to int.
			assertEquals((int) (0.5 * blow.getAttackDamageGenerated()), blow.getAttackDamageSustained());
			assertEquals(100000 - blow.getAttackDamageSustained(), target.getCurrentHealth());

			int before = target.getCurrentHealth();
			HealTurnResult heal = target.singlePlayerHeal();
			assertTrue(heal.getAmmountHealed() >= 0 && heal.getAmmountHealed() < 50000);
			// A heal cannot lift health above the maximum of 100000.
			assertEquals(Math.min(100000, before + heal.getAmmountHealed()), target.getCurrentHealth());
			assertEquals(target.getCurrentHealth(), heal.getCurrentHealth());
		}
	}

	/** Starts the battle as BattleActivity does, gives it window focus and lets the icons load. */
	private ActivityController<SinglePlayerActivity> start(int id) throws InterruptedException
	{
		// The character goes in the same extra that BattleActivity sets.
		Intent intent = new Intent(app, SinglePlayerActivity.class).putExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, id);
		ActivityController<SinglePlayerActivity> battle = Robolectric.buildActivity(SinglePlayerActivity.class, intent).setup()
			.windowFocusChanged(true);
		// The icon maps are static and shared across battles, so a later start can find them
		// already full.
		waitFor(() -> SinglePlayerActivity.animationMapAttack.size() == ANIMATION_ATTACK.values().length
			&& SinglePlayerActivity.animationMapHeal.size() == ANIMATION_HEAL.values().length);
		return battle;
	}

	/**
	 * Pairs computerHealth[i] with expected[i], so the health array must be at least as long as
	 * expected.
	 */
	private static void assertDecisions(SinglePlayerActivity battle, ROUND round, int[] computerHealth, ACTION... expected)
	{
		for (int i = 0; i < expected.length; i++)
		{
			battle.computer.setCurrentHealth(computerHealth[i]);
			assertEquals(round + " move " + i, expected[i], battle.chooseComputerAction(round));
		}
	}

	/** Loses the round and returns the continue dialog it offers, or null. */
	private static Dialog lose(SinglePlayerActivity battle, ROUND round)
	{
		// Calls gameOver directly, skipping the taps and timers of a real loss.
		battle.gameOver(round, ACTION.ROUND_LOST);
		idle();
		return continueDialog();
	}

	private static void click(Dialog dialog, int button)
	{
		dialog.findViewById(button).performClick();
		idle();
	}

	private static int progress(Activity battle, int bar)
	{
		// The bar's progress is compared with health values throughout.
		return ((ProgressBar) battle.findViewById(bar)).getProgress();
	}

	private static String opponentName(Activity battle)
	{
		return ((TextView) battle.findViewById(R.id.opponentName)).getText().toString();
	}

	private static void assertLost(SinglePlayerActivity battle)
	{
		assertTrue(battle.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(battle).getResultCode());
	}

	/** The continue dialog (continue_popup) on screen, or null. */
	private static Dialog continueDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and the continue dialog is recognised by its
		// countdown view.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.countdown) != null ? dialog : null;
	}

	/** A tap as the gesture detector confirms it: down, up, then the double-tap timeout. */
	private static void tap(View view)
	{
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp at point (1, 1) with no modifier keys.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Advancing the simulated clock past the timeout lets the detector confirm a single tap
		// rather than wait for a second one.
		shadowOf(getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout(), TimeUnit.MILLISECONDS);
	}

	private static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	/** The battle's timers and the icon loaders run on real threads: waits for them, idling the main looper. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// A 20-second limit in real time.
		long end = System.currentTimeMillis() + 20000;
		idle();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep lets the battle's own threads run between checks.
			Thread.sleep(20);
			idle();
		}
	}
}
