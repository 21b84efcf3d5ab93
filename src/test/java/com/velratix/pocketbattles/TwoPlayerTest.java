/*
 * Drives the app's two-player Bluetooth mode end to end under Robolectric, with the test acting as
 * the remote phone. pair() walks from BattleActivity through TwoPlayerActivity and
 * BluetoothPairActivity to a connected socket, then wraps its feeder and sink in object streams
 * kept in toApp and fromApp. weMove, theyMove and received exchange BattleInfo objects over those
 * streams. The fields battle, game, socket, mine and rival are set by each pair() call and read by
 * the helpers after it, so pair must run before any move helper, and a second call replaces them.
 * await and idleFor run the main looper so that what the app's background threads post is
 * delivered on the test thread.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.velratix.pocketbattles.TwoPlayerActivity.ACTION;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-player job: from BattleActivity's two-player result through the pairing on
 * BluetoothPairActivity to the battle on TwoPlayerActivity. Robolectric's Bluetooth shadows stand
 * in for the other phone: the test reads and writes the other end of the socket with object
 * streams, as the other phone's ConnectedThread would.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest
{
	/** The MD5 digest string of HIGH sorts above LOW's, so the phone with HIGH hosts. */
	private static final String HIGH = "AA:BB:CC:DD:EE:FF";
	private static final String LOW = "00:11:22:33:44:55";

	private BattleActivity battle;
	private Intent battleRequest;
	/**
	 * Set by pair; its fields opponentImage, player, opponent and the bars are read directly by
	 * the assertions.
	 */
	private TwoPlayerActivity game;
	/**
	 * The app's end of the connection: the accepted socket when hosting, the client thread's own
	 * socket when connecting.
	 */
	private BluetoothSocket socket;
	/**
	 * Writes into the socket's input feeder, so whatever is written here is what the app's reader
	 * receives.
	 */
	private ObjectOutputStream toApp;
	/**
	 * Reads the socket's output sink, where the app's writes land; received() reads through it.
	 */
	private ObjectInputStream fromApp;
	/** The other phone's character, and its copy of ours. */
	private BattlePlayer rival, mine;
	/**
	 * Grows by two per pair() call and is not cleared within a test, so a test that pairs twice
	 * has both pairs' streams closed at teardown.
	 */
	private final List<Closeable> streams = new ArrayList<>();

	@Before
	public void setUp()
	{
		Launch.host();
		// Every test starts with the default adapter enabled; only failedSocketsEndTheThreads
		// switches it off, before building its ClientThread.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() throws Exception
	{
		// Closing our ends lets the app's ConnectedThreads stop reading.
		for(Closeable stream: streams)
			stream.close();
	}

	@Test
	public void pairsAndPlaysAsHostAndAsClient() throws Exception
	{
		// The two calls swap the addresses, so the same script runs once as host, moving first,
		// and once as client, moving second.
		play(HIGH, LOW, true);
		play(LOW, HIGH, false);
	}

	/**
	 * Pairs with our address and theirs, then the server moves first: an attack each way and a
	 * heal, with a tap out of turn before each of the other side's moves. Both sides agree on the
	 * health after every move. Leaving through the settings dialog sends QUIT.
	 */
	private void play(String ours, String theirs, boolean weHost) throws Exception
	{
		pair(ours, theirs, weHost, new BattlePlayer("Rival", 100000, 0.7, 0.3, 1));
		assertEquals(mine.getName(), ((TextView) game.findViewById(R.id.playerName)).getText().toString());
		assertEquals("Rival", ((TextView) game.findViewById(R.id.opponentName)).getText().toString());
		// 8 is the side of the bitmap pair() gives the rival, so this shows the image crossed the
		// socket with the character.
		assertEquals(8, ((BitmapDrawable) game.opponentImage.getDrawable()).getBitmap().getWidth());
		assertSameHealth();

		// Moves alternate from the host: as host we attack, they attack, we heal; as client they
		// attack, we attack, they heal.
		boolean ourMove = weHost;
		for(ACTION move: new ACTION[] {ACTION.ATTACK, ACTION.ATTACK, ACTION.HEAL})
		{
			if(ourMove)
				weMove(move);
			else
			{
				// A single tap out of turn only draws the toast; if the app sent anything here,
				// the next received() would read that stray object and fail.
				tap(game.opponentImage);
				assertEquals(text(R.string.notYourTurn), ShadowToast.getTextOfLatestToast());
				// A heal carries the healed health rather than an amount, so it sends what
				// rival.twoPlayerHeal() reports, as weMove copies our heal's amount straight into
				// mine.
				theyMove(move == ACTION.ATTACK ? new BattleInfo(ACTION.ATTACK, 1000) : new BattleInfo(ACTION.HEAL, rival.twoPlayerHeal().getCurrentHealth()));
			}
			assertSameHealth();
			ourMove = !ourMove;
		}

		// Back opens the settings dialog, and idle lets the fragment transaction commit so
		// findFragmentByTag can see it.
		game.onBackPressed();
		idle();
		DialogFragment settings = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(TwoPlayerActivity.settingsFragmentTAG);
		settings.getDialog().findViewById(R.id.buttonExit).performClick();
		assertEquals(ACTION.QUIT, ((BattleInfo) received()).getAction());
		assertClosed();
	}

	/**
	 * A lost game, a rematch both sides want, a won game, and the other side's no: the app
	 * finishes with RESULT_OK, which BattleActivity answers.
	 */
	@Test
	public void finishedGamesAskForRematch() throws Exception
	{
		pair(LOW, HIGH, false, new BattlePlayer("Rival", 10000, 0.7, 1.3, 1));
		// As client we wait, so they move first; one attack of 1e7 ends the game at once with our
		// loss.
		theyMove(new BattleInfo(ACTION.ATTACK, 1e7));
		assertEquals(text(R.string.youLost), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.animation_lose, shadowOf(game.opponentImage.getBackground()).getCreatedFromResId());
		// The rematch dialog only appears once RESULT_TO_REMATCH has passed on the looper clock.
		idleFor(TwoPlayerActivity.RESULT_TO_REMATCH);
		DialogFragment rematch = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag(TwoPlayerActivity.rematchFragmentTAG);
		AlertDialog dialog = (AlertDialog) rematch.getDialog();
		assertEquals(text(R.string.dialog_rematch), shadowOf(dialog).getMessage().toString());
		// Our yes is sent at once, but the rematch waits for the other side's answer, hence the
		// waiting toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ACTION.REMATCH_YES, ((BattleInfo) received()).getAction());
		assertEquals(text(R.string.rematchWaiting), ShadowToast.getTextOfLatestToast());

		// The app's reader thread posts the answer to the main thread, so await keeps idling until
		// the rematch toast shows.
		toApp.writeObject(new BattleInfo(ACTION.REMATCH_YES, 0));
		await(() -> text(R.string.rematchOn).equals(ShadowToast.getTextOfLatestToast()));
		// Both characters are restored in the app, so the test's copies are restored the same way
		// before comparing.
		mine.restoreHealth();
		rival.restoreHealth();
		assertSameHealth();

		// The other side misses until our attacks have won.
		for(int round = 0; rival.isAlive(); round++)
		{
			assertTrue(round < 50);
			theyMove(new BattleInfo(ACTION.ATTACK, 0));
			weMove(ACTION.ATTACK);
		}
		assertEquals(text(R.string.youWon), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.animation_win, shadowOf(game.opponentImage.getBackground()).getCreatedFromResId());
		idleFor(TwoPlayerActivity.RESULT_TO_REMATCH);
		assertNotNull(game.getSupportFragmentManager().findFragmentByTag(TwoPlayerActivity.rematchFragmentTAG));

		// The other side's no finishes the game without any answer from us.
		toApp.writeObject(new BattleInfo(ACTION.REMATCH_NO, 0));
		await(() -> game.isFinishing());
		assertEquals(text(R.string.rematchDeclined), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		assertClosed();
		shadowOf(battle).receiveResult(battleRequest, Activity.RESULT_OK, null);
		assertEquals(text(R.string.againWithDifferentCharacter), ShadowToast.getTextOfLatestToast());
	}

	/** The other side's QUIT, and a connection that breaks under our move, each end the battle. */
	@Test
	public void quitAndBrokenConnectionEndTheBattle() throws Exception
	{
		pair(LOW, HIGH, false, new BattlePlayer("Rival", 100000, 0.7, 0.3, 1));
		toApp.writeObject(new BattleInfo(ACTION.QUIT, 0));
		await(() -> game.isFinishing());
		assertEquals(text(R.string.opponentQuit), ShadowToast.getTextOfLatestToast());
		assertClosed();

		pair(HIGH, LOW, true, new BattlePlayer("Rival", 100000, 0.7, 0.3, 1));
		// Closing our reading end makes the app's next write to the pipe fail; as host we move
		// first, and the two taps make that write an attack.
		fromApp.close();
		tap(game.opponentImage);
		tap(game.opponentImage);
		await(() -> game.isFinishing());
		assertEquals(text(R.string.technicalProblems), ShadowToast.getTextOfLatestToast());
		assertClosed();
	}

	/** The other phone going away while it is its move ends the battle, as a failed write does. */
	@Test
	public void lostConnectionWhileWaitingEndsTheBattle() throws Exception
	{
		pair(LOW, HIGH, false, new BattlePlayer("Rival", 100000, 0.7, 0.3, 1));
		// Closing the feeder gives the app's blocked read an end of stream while it waits on our
		// move.
		toApp.close();
		await(() -> game.isFinishing());
		assertEquals(text(R.string.technicalProblems), ShadowToast.getTextOfLatestToast());
		assertClosed();
	}

	/**
	 * A connection whose streams cannot open lets write return instead of waiting for ever, and
	 * sockets that could not be made end the pairing threads as a failed connect or accept does.
	 */
	@Test
	public void failedSocketsEndTheThreads() throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(HIGH);
		BluetoothSocket closed = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BluetoothPairActivity.getUUID()));
		// With the sink closed, the connection's streams cannot be set up over it.
		shadowOf(closed).getOutputStreamSink().close();
		ConnectedThread connection = new ConnectedThread(closed, new Handler(Looper.getMainLooper()));
		connection.start();
		Thread writer = new Thread(() -> connection.write(new BattleInfo(ACTION.QUIT, 0)));
		// Daemon, so a write that hung could not keep the test JVM alive once the assertion fails.
		writer.setDaemon(true);
		writer.start();
		// join returns after at most 2000 ms either way; isAlive then tells whether write
		// finished.
		writer.join(2000);
		assertFalse(writer.isAlive());

		HostThread host = new HostThread(adapter, null);
		// as a listen that failed leaves it
		ReflectionHelpers.setField(host, "mmServerSocket", null);
		// run is called on the test thread rather than started, so it must return by itself for
		// the test to go on, and cancel must then cope with the null server socket.
		host.run();
		host.cancel();
		shadowOf(adapter).setEnabled(false);
		ClientThread client = new ClientThread(adapter, device, null);
		client.run();
		client.cancel();
	}

	/**
	 * Leaving the pairing screen while it searches and coming back: the search still ends, so
	 * the spinner hides and searching is possible again.
	 */
	@Test
	public void searchEndsAfterLeavingAndReturning()
	{
		ActivityController<BluetoothPairActivity> controller = openPairing();
		BluetoothPairActivity pairing = controller.get();
		View search = pairing.findViewById(R.id.buttonSearchForDevices);
		// Starting a search disables the button until the search ends.
		search.performClick();
		assertFalse(search.isEnabled());
		controller.pause().stop();
		controller.restart().resume();
		// An enabled button afterwards shows the search-end handling still ran despite the stop
		// and restart.
		idleFor(13000);
		assertTrue(search.isEnabled());
		assertEquals(View.INVISIBLE, pairing.findViewById(R.id.searchingProgressBar).getVisibility());
	}

	/** A device name with brackets in it still lists the device under its name and address. */
	@Test
	public void namesWithBracketsKeepTheirAddress()
	{
		BluetoothPairActivity pairing = openPairing().get();
		// Both names hold brackets, one inside a smiley, so splitting a list entry at a bracket
		// would cut the name or lose the address.
		String[][] devices = {{"Bob (work)", HIGH}, {"Kim :)", LOW}};
		for(String[] found: devices)
		{
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(found[1]);
			shadowOf(device).setName(found[0]);
			pairing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			// Lets the receiver's work on the main looper finish before the next broadcast.
			idleFor(100);
		}
		ListView list = (ListView) pairing.findViewById(R.id.listView);
		// Rows are checked in broadcast order, so the list must keep devices in the order found.
		for(int i = 0; i < devices.length; i++)
		{
			assertEquals(devices[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.textName)).getText().toString());
			assertEquals(devices[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.textAddress)).getText().toString());
		}
	}

	/** The pairing screen on its own, with discoverability granted. */
	private static ActivityController<BluetoothPairActivity> openPairing()
	{
		ActivityController<BluetoothPairActivity> controller = Robolectric.buildActivity(BluetoothPairActivity.class).setup();
		BluetoothPairActivity pairing = controller.get();
		Intent discoverable = shadowOf(pairing).getNextStartedActivityForResult().intent;
		// For ACTION_REQUEST_DISCOVERABLE Android reports a grant by returning the duration as the
		// result code.
		shadowOf(pairing).receiveResult(discoverable, BluetoothPairActivity.DISCOVERABLE_DURATION, null);
		return controller;
	}

	/**
	 * BattleActivity's two-player result starts TwoPlayerActivity, whose pairing screen gets
	 * discoverable, lists the found device, and on battle hosts or connects as the address
	 * digests decide. Then the characters are exchanged and both are shown.
	 */
	private void pair(String ours, String theirs, boolean weHost, BattlePlayer other) throws Exception
	{
		// Set before anything starts, as our address decides which side hosts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(ours);
		battle = Robolectric.buildActivity(BattleActivity.class).setup().get();
		battle.findViewById(R.id.buttonTwoPlayer).performClick();
		// Taking the first playable character from the database gives a real id; its name is later
		// compared with the character the app sends.
		BattlePlayer chosen = new BattleCharacterSQLHelper(battle).getAllPlayablePlayers().get(0);
		// Answers the chooser BattleActivity started, as a two-player pick; BattleActivity then
		// starts TwoPlayerActivity, whose intent is read next.
		shadowOf(battle).receiveResult(shadowOf(battle).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra(BattleActivity.ID_OF_GAME_MODE, BattleActivity.BATTLE_ACTIVITY_TWO_PLAYER)
				.putExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, chosen.getId()));
		battleRequest = shadowOf(battle).getNextStartedActivityForResult().intent;
		// Building the game from the very intent BattleActivity started keeps battleRequest usable
		// for handing a result back later.
		game = Robolectric.buildActivity(TwoPlayerActivity.class, battleRequest).setup().get();

		// Kept to answer TwoPlayerActivity's request once pairing has finished.
		Intent pairRequest = shadowOf(game).getNextStartedActivityForResult().intent;
		ActivityController<BluetoothPairActivity> controller = Robolectric.buildActivity(BluetoothPairActivity.class, pairRequest).setup();
		BluetoothPairActivity pairing = controller.get();
		Intent discoverable = shadowOf(pairing).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		shadowOf(pairing).receiveResult(discoverable, BluetoothPairActivity.DISCOVERABLE_DURATION, null);

		BluetoothDevice device = ShadowBluetoothDevice.newInstance(theirs);
		shadowOf(device).setName("Other phone");
		// ACTION_FOUND is how a discovered device reaches the screen's receiver; the toast joins
		// the device name and the found text.
		pairing.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idleFor(100);
		assertEquals("Other phone" + text(R.string.wasFound), ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) pairing.findViewById(R.id.listView);
		// Choosing the row and then pressing select starts HostThread or ClientThread, never both,
		// as the null checks below show.
		list.performItemClick(list.getChildAt(0), 0, 0);
		pairing.findViewById(R.id.buttonSelectDevice).performClick();

		if(weHost)
		{
			assertNull(pairing.clientThread);
			// As host, the shadow server socket hands out a socket as if the other phone had
			// connected.
			socket = shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(pairing.hostThread, "mmServerSocket")).deviceConnected(device);
		}
		else
		{
			assertNull(pairing.hostThread);
			socket = ReflectionHelpers.getField(pairing.clientThread, "mmSocket");
		}
		// Pairing finishes only once the connection work has posted back to the main thread, hence
		// await rather than a single idle.
		await(() -> pairing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
		assertEquals(weHost, SingletonThreadReference.getInstance().isServer());
		controller.pause().stop().destroy();
		shadowOf(game).receiveResult(pairRequest, Activity.RESULT_OK, null);

		// ObjectInputStream's constructor blocks until the app's stream header arrives on the
		// sink; toApp is made first so our header is already waiting for the app's reader.
		streams.add(toApp = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder()));
		streams.add(fromApp = new ObjectInputStream(shadowOf(socket).getOutputStreamSink()));
		// The app sends our character first, so the first object read is its copy of ours.
		mine = (BattlePlayer) received();
		assertEquals(chosen.getName(), mine.getName());
		assertNotNull(mine.getHealImage(game));
		// One 8x8 bitmap serves for all three images.
		Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		other.setBitmap(face);
		other.setHurtBitmap(face);
		other.setHealBitmap(face);
		rival = other;
		toApp.writeObject(rival);
		// Moves are only sent after game.opponent is set, which shows the rival has been read.
		await(() -> game.opponent != null);
	}

	/** Two taps on the opponent's image attack, two on ours heal; the move is read as sent. */
	private void weMove(ACTION move) throws Exception
	{
		// Each tap idles past the double-tap timeout, so the two land as separate confirmed single
		// taps.
		View image = (move == ACTION.ATTACK ? game.opponentImage : game.playerImage);
		tap(image);
		tap(image);
		BattleInfo sent = (BattleInfo) received();
		assertEquals(move, sent.getAction());
		// The sent attack is applied to rival as its phone would; a heal carries our new health,
		// which is copied into mine.
		if(move == ACTION.ATTACK)
			rival.defend(sent.getAmount());
		else
			mine.setCurrentHealth((int) sent.getAmount());
		// Waits out the app's result delay so the next move finds the game ready.
		idleFor(TwoPlayerActivity.RESULT_TO_RESTORE);
	}

	/** The other side's move, applied to its copy of our character as its phone would. */
	private void theyMove(BattleInfo move) throws Exception
	{
		// Applied to mine before sending, so assertSameHealth can compare once the app has applied
		// the same attack.
		if(move.getAction() == ACTION.ATTACK)
			mine.defend(move.getAmount());
		toApp.writeObject(move);
		// The idle after this covers the opponent spinner and the result delay before the next
		// move.
		await(() -> game.frameAnimation != null);
		idleFor(TwoPlayerActivity.OPPONENT_SPINNER_TIME + TwoPlayerActivity.RESULT_TO_RESTORE);
	}

	private void assertSameHealth()
	{
		// Checks both the model and the bars, so a health change that skipped the UI would show.
		assertEquals(mine.getCurrentHealth(), game.player.getCurrentHealth());
		assertEquals(rival.getCurrentHealth(), game.opponent.getCurrentHealth());
		assertEquals(mine.getCurrentHealth(), game.playerBar.getProgress());
		assertEquals(rival.getCurrentHealth(), game.opponentBar.getProgress());
	}

	/**
	 * Finishing cancels the ConnectedThread and clears SingletonThreadReference. Only a client's
	 * socket was ever connected, so only there does the shadow show the cancel.
	 */
	private void assertClosed() throws Exception
	{
		assertTrue(game.isFinishing());
		// The reference is checked at once, while the socket may be closed from another thread,
		// hence await.
		assertNull(SingletonThreadReference.getInstance().getThread());
		await(() -> !socket.isConnected());
	}

	/** A tap, confirmed once the double-tap time has passed. */
	private void tap(View view)
	{
		long now = SystemClock.uptimeMillis();
		// Down and up share one time, so the gesture is a tap rather than a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling past the double-tap timeout lets the single-tap confirmation fire, and a later
		// tap starts a new gesture.
		idleFor(ViewConfiguration.getDoubleTapTimeout());
	}

	/** The next object the app wrote, once it has begun to arrive. */
	private Object received() throws Exception
	{
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() tells when the app has begun writing without blocking, so the main looper
		// keeps running while we wait.
		await(() -> sink.available() > 0);
		return fromApp.readObject();
	}

	/** Runs the main looper until what the other threads post has made the condition true. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// 500 tries with a 10 ms sleep each give the other threads about five seconds plus looper
		// time before the test fails.
		for(int i = 0; !condition.call(); i++)
		{
			assertTrue("Timed out", i < 500);
			Thread.sleep(10);
			idle();
		}
	}

	private static void idle()
	{
		// Runs only what is already due; delayed messages wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper for the time given and a little more: Robolectric moves its clock on
	 * for every frame drawn, so the app's delayed steps land slightly late.
	 */
	private static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 100));
	}

	private static String text(int id)
	{
		// Toasts are compared with resource strings by value, so the checks hold in whatever
		// language the test runs.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
