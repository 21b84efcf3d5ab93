/*
 * Tests MusicService's static playback state as screens and system events drive it. setUp clears
 * LocalBroadcastManager's singleton and the service's static player and mutes, which all outlive a
 * test in the same JVM, then binds a fresh service with Launch.host. Screens are built with
 * Robolectric and the main looper is idled, so the posted track loading and preparation finish
 * before checks read MusicService.musicPlayer and currentMusic. unplug() imitates removing
 * headphones by broadcasting ACTION_AUDIO_BECOMING_NOISY.
 */
package com.velratix.pocketbattles;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MusicService as the screens use it: a bound screen plays its track with the stored mute, and
 * unplugged headphones mute everything and open the screen's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screens read and write, so tests can plant or check the stored
	 * mute flags.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(BattleActivity.PREFS_NAME, Context.MODE_PRIVATE);
	private MusicService service;

	@Before
	public void setUp()
	{
		// The track loader runs in place; its result and the player's preparation post to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Receivers of earlier tests' screens stay in the library's singleton otherwise.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Static state from an earlier test is cleared before the new service binds.
		MusicService.stopMusic();
		MusicService.setMusicMuted(false);
		MusicService.setFXMuted(false);
		service = Launch.host();
	}

	@Test
	public void menuPlaysItsTrackAndBattleSwitchesTrack()
	{
		Robolectric.buildActivity(BattleActivity.class).setup();
		idle();
		// The menu's player is kept so that, after the switch, the test can show it was released
		// and not reused.
		MediaPlayer menuPlayer = MusicService.musicPlayer;
		assertEquals(MusicService.MUSIC.MENU, MusicService.currentMusic);
		assertTrue(menuPlayer.isPlaying());

		Robolectric.buildActivity(SinglePlayerActivity.class, battleIntent()).setup();
		idle();
		assertEquals(MusicService.MUSIC.BATTLE, MusicService.currentMusic);
		assertTrue(MusicService.musicPlayer.isPlaying());
		// ShadowMediaPlayer reaches END only after release(), so the menu track was released
		// rather than paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuPlayer).getState());
	}

	@Test
	public void storedMusicMuteSilencesTheTrack()
	{
		// commit() writes synchronously, so the flag is stored before the menu reads it on start.
		prefs.edit().putBoolean(BattleActivity.PREFS_MUSIC_MUTE, true).commit();

		Robolectric.buildActivity(BattleActivity.class).setup();
		idle();

		assertTrue(MusicService.getMusicMuted());
		// A muted track keeps playing at volume zero instead of pausing, and only the left channel
		// is checked.
		assertTrue(MusicService.musicPlayer.isPlaying());
		assertEquals(0f, shadowOf(MusicService.musicPlayer).getLeftVolume(), 0f);
	}

	@Test
	public void unpluggedHeadphonesMuteAndShowTheMenuSettings()
	{
		Robolectric.buildActivity(BattleActivity.class).setup();
		idle();

		unplug();

		assertTrue(MusicService.getMusicMuted() && MusicService.getFXMuted());
		// The unplug stores both mutes, so they still hold after a restart.
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_MUSIC_MUTE, false));
		assertTrue(prefs.getBoolean(BattleActivity.PREFS_FX_MUTE, false));
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		// The dialog's button texts already show the mutes the unplug set.
		assertEquals(app.getString(R.string.musicMutedTrue), ((TextView) settings.findViewById(R.id.buttonMusicMute)).getText().toString());
		assertEquals(app.getString(R.string.fxMutedTrue), ((TextView) settings.findViewById(R.id.buttonFXMute)).getText().toString());

		// A second unplug refreshes the open dialog rather than stacking another.
		unplug();
		// Only one dialog was ever shown, across both unplugs.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void unpluggedHeadphonesShowTheBattleSettings()
	{
		Robolectric.buildActivity(SinglePlayerActivity.class, battleIntent()).setup();
		idle();

		unplug();

		assertTrue(MusicService.getMusicMuted() && MusicService.getFXMuted());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonMusicMute));
	}

	@Test
	public void unpluggedHeadphonesWithNoScreenLowerTheVolumeInstead()
	{
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// No screen is built in this test, so nothing is bound to take the unplug as a mute.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);

		unplug();

		// With no screen, the music stream drops from 8 to 2 and neither mute is set.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(MusicService.getMusicMuted() || MusicService.getFXMuted());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aTransientFocusLossWithNoTrackYetEndsAtTheGain()
	{
		// Null stands for no track chosen yet.
		MusicService.currentMusic = null;

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(MusicService.hasFocus());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

		assertTrue(MusicService.hasFocus());
		// Regaining focus with no track must not create a player.
		assertNull(MusicService.musicPlayer);
	}

	@Test
	public void aDuckingLossAndGainWhileTheTrackLoadsLeaveItAtFullVolume()
	{
		List<Runnable> loading = new ArrayList<>();
		// Loader tasks are queued instead of run, so both focus changes arrive while the track is
		// still loading.
		ShadowPausedAsyncTask.overrideExecutor(loading::add);
		// The full volume is read before any ducking could lower it.
		float full = MusicService.VOLUME_MUSIC;
		service.ensure(MusicService.MUSIC.MENU);

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// The loader runs only after focus is back, and idle() then lets the posted preparation
		// start playback.
		loading.forEach(Runnable::run);
		idle();

		assertTrue(MusicService.musicPlayer.isPlaying());
		// The duck that arrived before the player existed must not leave the track at a lowered
		// volume.
		assertEquals(full, shadowOf(MusicService.musicPlayer).getLeftVolume(), 0f);
	}

	@Test
	public void musicMutedDuringABattleEffectStaysMutedWhenTheEffectEnds() throws InterruptedException
	{
		Robolectric.buildActivity(BattleActivity.class).setup();
		idle();
		// The effect is shortened to 100 ms, and the test waits 300 ms of real time, then idles so
		// whatever the effect's end posted runs.
		MusicService.SOUND_FX.BATTLE_VICTORY.setLength(100);
		service.playFX(MusicService.SOUND_FX.BATTLE_VICTORY);

		// The mute comes while the effect plays, so restoring the music after the effect must
		// respect it.
		MusicService.setMusicMuted(true);
		Thread.sleep(300);
		idle();

		assertEquals(0f, shadowOf(MusicService.musicPlayer).getLeftVolume(), 0f);
	}

	private Intent battleIntent()
	{
		BattleCharacterSQLHelper db = new BattleCharacterSQLHelper(app);
		// Seeds only an empty store, so a store already seeded by a screen is not filled twice.
		if (db.getCharactersCount() == 0)
		{
			db.addInitialCharacters(app);
		}
		// No instructions overlay over the battle.
		prefs.edit().putBoolean(BattleActivity.BATTLE_INSTRUCTIONS, false).commit();
		return new Intent(app, SinglePlayerActivity.class)
			.putExtra(BattleActivity.ID_OF_CHARACTER_CHOSEN, db.getAllPlayablePlayers().get(0).getId());
	}

	private void unplug()
	{
		// The broadcast goes through the application, and idle() delivers it to the registered
		// receivers.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
