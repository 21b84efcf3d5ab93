/*
 * Plays looping background music through a single MediaPlayer and short sound effects through a
 * SoundPool, and keeps both in step with audio focus, the mute settings and headphone unplugging.
 * onCreate requests focus and registers the unplugged receiver. It also starts background tasks
 * that load every effect into the pool and measure each effect's duration on one shared
 * MediaPlayer. Callers request a track with ensure() or start(): a background task opens the raw
 * resource, returnFD() receives the descriptor on the main thread, builds the player and prepares
 * it asynchronously, and onPrepared starts it unless focus is transiently lost. playFX() plays
 * effects, loops or stops the spinner, and lowers the music during battle-result effects until a
 * timer restores it. Most state is static, so the volumes, the mute and focus flags and the player
 * are shared by every instance and outlive a service that is recreated within the same process.
 */
package com.velratix.pocketbattles;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// The music/audio service - designed mainly for music, but can be used also as a general audio manager
// Handles loading of sound files, audio focus gains/losses and headphone unplugged events
public class MusicService extends Service implements MusicServiceAsyncLoadListenerInterface, AudioManager.OnAudioFocusChangeListener {

    // Music tracks
    public enum MUSIC {
        MENU {
            int getRes() {
                return R.raw.music_menu;
            }
        }, BATTLE {
            int getRes() {
                return R.raw.music_battle;
            }
        }, CHARACTER_CREATION {
            int getRes() {
                return R.raw.music_character_creation;
            }
        };

        /**
         * Raw resource id of the track; start() opens it as an asset file descriptor in the
         * background and returnFD() feeds it to the MediaPlayer.
         */
        abstract int getRes();
    }

    /**
     * Three-state mute value whose getIntEquivalent() maps MUTED to 1, UNMUTED to 0 and UNKNOWN to
     * -1.
     */
    public enum MUTED {
        MUTED(1), UNMUTED(0), UNKNOWN(-1);

        private int value;

        private MUTED(int value) {
            this.value = value;
        }

        public int getIntEquivalent() {
            return value;
        }
    }

    // Sound effects
    public enum SOUND_FX {

        MENU_NEXT_AND_BACK {
            // Each constant keeps its own length, starting at -1; the length loader in
            // initializeSoundFX overwrites it once the effect's duration has been measured.
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_next_and_back;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, MENU_SELECT {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_select;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, MENU_ITEM_LOCKED {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_item_locked;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, MENU_DELETE_CHARACTER {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_delete_character;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, MENU_START_BATTLE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_start_battle;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, SPINNER {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_spinner;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, SPINNER_STOP {
            private int length = -1;

            // playFX does not play this constant's sound; it treats SPINNER_STOP as the signal to
            // stop the looping SPINNER stream. The pool still loads the shared resource a second
            // time under this key.
            @Override
            int getRes() {
                return R.raw.fx_spinner; // Shared sound...
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_CHOCO_MILK {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_choco_milk;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_APPLE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_apple;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_CAKE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_cake;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_DRUMSTICK {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_drumstick;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_PIZZA {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_pizza;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, HEAL_LOLLIPOP {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_heal_lollipop;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_LASER {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_laser;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_SUN {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_sun;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_WATER {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_water;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_FIRE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_fire;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_WHIFFLE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_wiffle;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_METEOR {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_meteor;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, ATTACK_LIGHTNING {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_attack_lightning;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, BATTLE_VICTORY {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_battle_victory;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, BATTLE_LOSS {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_battle_loss;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, BATTLE_CONTINUE {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_battle_continue;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        }, MENU_INTERACTION {
            private int length = -1;

            @Override
            int getRes() {
                return R.raw.fx_menu_interaction;
            }

            @Override
            int getLength() {
                return length;
            }

            @Override
            void setLength(int len) {
                this.length = len;
            }
        };

        /**
         * Used to size the sound id map so that it can hold one entry per effect.
         */
        public static int getNumberOfSoundEffects() {
            return MusicService.SOUND_FX.values().length;
        }

        /**
         * The length loader releases its shared MediaPlayer when it reaches this constant, so it
         * has to stay the last constant declared, matching the submission order of the serial
         * executor.
         */
        public static SOUND_FX getLast() {
            return MENU_INTERACTION;
        }

        /**
         * Raw resource id, used both for the SoundPool load and for the duration measurement.
         */
        abstract int getRes();

        // Duration in milliseconds, or -1 until it has been measured
        abstract int getLength();

        /**
         * Called from the background length loader after the effect has been prepared and
         * measured.
         */
        abstract void setLength(int len);
    }

    /**
     * Action of the local broadcast sent to the app's activities when the headphones are
     * unplugged.
     */
    public static final String INTENT_HEADPHONES_UNPLUGGED = "headphonesUnplugged";

    protected final static String TAG = "MusicService";

    // Music service parameters
    protected final static float DUCKING_FRACTION = 0.25f; // Volume multiplier applied while ducked
    /**
     * Multiplier for the looping spinner, applied on top of the FX volume; at VOLUME_FX 1.0 the
     * spinner plays at 0.18, and while ducked at 0.25 it plays at 0.045.
     */
    private final static float VOLUME_SPINNER = 0.18f;
    /**
     * Passed to SoundPool.play as the loop count for endless looping, and also stored in
     * loopingSound to mean that no spinner stream is active.
     */
    private final static int LOOP_FOREVER = -1;
    private final static int NO_LOOP = 0;
    private final static int NORMAL_PRIORITY = 1;
    private final static float NORMAL_SPEED = 1.0f;
    /**
     * Maximum number of SoundPool streams that can play at the same time.
     */
    private final static int LIMIT_ON_CONCURRENT_SOUNDS = 6;
    private final static int MAX_FX_LENGTH = 5000; // Default ducking time in milliseconds, in case the length of the FX track hasn't been determined yet

    /**
     * The volume restore timer runs on a single thread.
     */
    protected final static int SINGLE_THREAD = 1;

    /**
     * Current music volume, ducking included. Both levels are multiplied by DUCKING_FRACTION while
     * ducked and by 4 again on focus gain, for example 0.50 to 0.125 and back to 0.50.
     */
    protected static float VOLUME_MUSIC = .50f;
    protected static float VOLUME_FX = 1.00f;

    /**
     * The last requested track. It stays set after stopMusic so that a later focus gain can
     * restart it, and returnFD compares against it to discard stale loads.
     */
    protected static MUSIC currentMusic;

    /**
     * Created in returnFD and released in stopMusic. It is null before the first track is loaded
     * and after a stop.
     */
    protected static MediaPlayer musicPlayer; // The one and only current mediaplayer that gets played...
    private static AudioManager audioManager; // Android's OS AudioManager services
    protected static LocalBroadcastManager localBroadcastManager; // This is used to notify all activities that the headphones are unplugged so that they may pause/handle accordingly
    /**
     * Volatile because the background loaders read it while onCreate and onDestroy replace or
     * clear it on the main thread.
     */
    private static volatile SoundPool mSoundPool;
    /**
     * Filled by the background loaders with the ids returned by SoundPool.load; a missing key
     * means that effect's load has not run yet.
     */
    private HashMap<SOUND_FX, Integer> mSoundPoolMap; // Sound pool ids by sound effect
    protected static boolean soundEnabled; // Whether audio focus is currently held
    /**
     * Muted music keeps playing at volume 0 rather than stopping, and the same holds for muted
     * effects.
     */
    private static boolean musicMute = false;
    private static boolean soundFXMute = false;
    private static boolean ducked = false; // Set while audio focus is lost with ducking allowed
    private static boolean paused = false; // Set while audio focus is lost transiently
    /**
     * Set by start() before the descriptor is opened and cleared in onPrepared or stopMusic.
     */
    protected static boolean isMusicPreparing = false;
    /**
     * Set in onPrepared and cleared only by stopMusic, so it stays true while the player is paused
     * for a transient focus loss.
     */
    protected static boolean isMusicPlaying = false;
    private static int loopingSound = LOOP_FOREVER; // Stream id of the looping spinner sound, or -1 when none is playing
    private static final int NUMBER_OF_SOUND_EFFECTS = SOUND_FX.getNumberOfSoundEffects();
    /**
     * Set while the music is lowered for a battle effect, so that overlapping effects do not save
     * the already lowered volume as previousVolume.
     */
    private static boolean isFXDucked = false;
    private static float previousVolume; // Music volume before FX ducking, restored afterwards
    /**
     * Runs the delayed volume restores; it is created in onCreate and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor timer;
    /**
     * Restores still pending from earlier battle effects; a new battle effect cancels them so that
     * only the newest restore runs.
     */
    private ArrayList<ScheduledFuture<?>> timerList = new ArrayList<ScheduledFuture<?>>();
    /**
     * Per instance, unlike most state; checked by returnFD and onPrepared so that a load finishing
     * after onDestroy does not start playback.
     */
    private boolean isMusicServiceDestroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients in the same process receive the LocalBinder and reach this instance
        // through getService().
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service so that a bound activity can call its methods directly.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() { // Initialize the service
        super.onCreate();
        Log.d(TAG, "Music service created");
        isMusicServiceDestroyed = false;

        // Get the audiomanager...
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // soundEnabled gates playFX, ensure and start, so without focus nothing is played until an
        // AUDIOFOCUS_GAIN callback arrives.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Could not gain focus
            Log.e(TAG, "Couldn't get audiomanager focus!");
            soundEnabled = false;
        } else {
            Log.v(TAG, "Got audiomanager focus.");
            soundEnabled = true;
        }

        // Register receivers...
        unpluggedBroadcastReceiver = new HeadphonesUnpluggedBroadcastReceiver();
        // ACTION_AUDIO_BECOMING_NOISY is broadcast by the system when audio output is about to
        // switch from headphones to the speaker.
        registerReceiver(unpluggedBroadcastReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Here try to get a reference/object to use for sending local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // Without a broadcast manager, the unplugged receiver falls back to lowering the system
        // media volume.
        if (localBroadcastManager == null) {
            Log.e(TAG, "Unable to get broadcastmanager! We will cut the volume in half instead of muting when headphones are unplugged.");
        }
        initializeSoundFX();
        timer = new ScheduledThreadPoolExecutor(SINGLE_THREAD);
        // paused is static and survives a destroyed service, so a fresh instance clears it;
        // otherwise playFX and start would refuse to play until a focus gain.
        if (paused) {
            Log.d(TAG, "Music player last quit while in transient focus loss state");
            paused = false; // We may just be resuming from a focus loss state
        }
    }

    @SuppressWarnings("deprecation")
    private void initializeSoundFX() {
        Log.d(TAG, "createSoundPool() started.");
        // The pool is static and may still exist from a previous instance, so it is released
        // before a new one is created.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        // Uses the deprecated constructor: at most LIMIT_ON_CONCURRENT_SOUNDS streams on the music
        // stream type, with 0 as the sample rate quality value.
        mSoundPool = new SoundPool(LIMIT_ON_CONCURRENT_SOUNDS, AudioManager.STREAM_MUSIC, 0);
        if (mSoundPool == null) {
            Log.e(TAG, "Error creating soundpool (null return value from initialization call). No sound effects can be played!");
        }
        mSoundPoolMap = new HashMap<SOUND_FX, Integer>(NUMBER_OF_SOUND_EFFECTS);

        // Shared player used only to measure the length of each sound effect
        final MediaPlayer player = new MediaPlayer();

        // Each effect gets two background tasks: one loads it into the pool and one measures its
        // duration for the FX ducking timer.
        for (final SOUND_FX fx : SOUND_FX.values()) {
            class SoundPoolLoader extends AsyncTask<SOUND_FX, Void, Void> {
                @Override
                protected Void doInBackground(SOUND_FX... va_sound_effects) {
                    // The loader runs asynchronously. onDestroy nulls both fields, and then the
                    // loader skips the load. Both are read once, so they can't turn null between
                    // the check and the use.
                    final HashMap<SOUND_FX, Integer> map = mSoundPoolMap;
                    final SoundPool pool = mSoundPool;
                    if (map != null && pool != null) { // Skip loading if the service has already been destroyed
                        // SoundPool.load returns the sound id at once while decoding continues, so
                        // a play made before the decode finishes can fail; playFX logs such
                        // failures.
                        map.put(va_sound_effects[0], pool.load(getApplicationContext(), va_sound_effects[0].getRes(), 1));
                    }
                    return null;
                }
            }
            // Tasks started with execute() are queued on AsyncTask's default serial executor, so
            // the effects load one after another.
            new SoundPoolLoader().execute(fx);

            class SoundPoolLengthLoader extends AsyncTask<SOUND_FX, Void, Void> {
                @Override
                protected Void doInBackground(SOUND_FX... va_sound_effects) {
                    AssetFileDescriptor assetFileDescriptor = null;

                    try {
                        assetFileDescriptor = getApplicationContext().getResources().openRawResourceFd(va_sound_effects[0].getRes());
                        player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                        player.prepare();
                    } catch (Resources.NotFoundException e) {
                        Log.e(TAG, "IllegalArgumentException on Sound FX file load/descriptor close");
                        player.release();
                        return null;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        Log.e(TAG, "IllegalArgumentException on Sound FX file load/descriptor close");
                        player.release();
                        return null;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        player.release();
                        Log.e(TAG, "IllegalStateException on Sound FX file load/descriptor close");
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        player.release();
                        Log.e(TAG, "IO Exception on Sound FX file load/descriptor close");
                        return null;
                    } finally {
                        if (assetFileDescriptor != null) {
                            try {
                                assetFileDescriptor.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e(TAG, "IO Exception on Sound FX file afd closing");
                                return null;
                            }
                        }
                    }
                    // Duration in milliseconds of the prepared file; reset() then returns the
                    // player to its idle state so that the next effect can set a new data source.
                    final int length = player.getDuration();
                    player.reset();
                    // After the last effect is measured the shared player is no longer needed. The
                    // catch blocks also release it when a load fails.
                    if (va_sound_effects[0].equals(MusicService.SOUND_FX.getLast())) {
                        player.release();
                    }
                    va_sound_effects[0].setLength(length);
                    Log.v(TAG, "SoundPoolLengthLoader sound effect " + va_sound_effects[0].toString().toLowerCase(Locale.US) + " length is :" + length + ".");
                    return null;
                }
            }
            // The explicit serial executor runs the length tasks one at a time in enum order,
            // which keeps the single shared player from being used by two tasks at once.
            new SoundPoolLengthLoader().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, fx);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Music service being destroyed.");
        // Set first, so that a descriptor or prepare callback still in flight sees it and does not
        // create or start a player.
        isMusicServiceDestroyed = true;
        stopMusic();
        // Pending volume restores still run, then the timer's thread ends.
        timer.shutdown();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        // The loaders check this map and the pool, so nulling both makes any load still queued
        // skip its work.
        mSoundPoolMap = null;
        if (audioManager != null) {
            // Gives up audio focus so that other apps are no longer affected by this service's
            // request.
            audioManager.abandonAudioFocus(this);
        }
        if (unpluggedBroadcastReceiver != null) {
            unregisterReceiver(unpluggedBroadcastReceiver);
        }
    }

    // Individual sound effect playing service
    protected void playFX(final SOUND_FX which) {

        // Effects are skipped without focus or during a transient focus loss. A muted effect is
        // still played at volume 0, so battle effects still lower the music.
        if (soundEnabled && !paused) {

            if (mSoundPool != null && mSoundPoolMap != null) {
                float streamVolume = VOLUME_FX;
                if (soundFXMute) {
                    streamVolume = 0f;
                }
                int result;
                // SPINNER and SPINNER_STOP control one looping stream; every other effect plays
                // once.
                if (which != SOUND_FX.SPINNER && which != SOUND_FX.SPINNER_STOP) {
                    result = -1;
                    // A null id means the background load for this effect has not finished storing
                    // it, and result stays -1.
                    if (mSoundPoolMap.get(which) == null) {
                        Log.e(TAG, "Null reference from soundPoolMap caught when trying to play " + which + ".");
                    } else {
                        result = mSoundPool.play(mSoundPoolMap.get(which), streamVolume, streamVolume, NORMAL_PRIORITY, NO_LOOP, NORMAL_SPEED);
                        // The "BATTLE_" match covers only BATTLE_VICTORY, BATTLE_LOSS and
                        // BATTLE_CONTINUE; MENU_START_BATTLE ends in BATTLE and does not match. A
                        // result above 0 is a stream id from SoundPool.play, which returns 0 on
                        // failure.
                        if (result > 0 && which.name().contains("BATTLE_") && isMusicPlaying && !musicMute) { // Duck the music during battle sound effects
                            // The unducked volume is saved only on the first overlapping effect.
                            // Saving it again would store the already ducked value, and the music
                            // would never return to full level. Example: 0.50 is saved and the
                            // music drops to 0.50 * 0.25 = 0.125.
                            if (!isFXDucked) {
                                isFXDucked = true;
                                previousVolume = VOLUME_MUSIC;
                                VOLUME_MUSIC *= DUCKING_FRACTION;
                                musicPlayer.setVolume(VOLUME_MUSIC, VOLUME_MUSIC);
                                Log.v(TAG, "FX Ducking music volume to " + VOLUME_MUSIC + " for sound effect " + which + ".");
                            } // Otherwise the music is already ducked for another sound effect
                            // Cancelling without interruption drops restores that have not
                            // started, so the music stays low until the newest effect's length has
                            // passed. Example: a second effect 1000 ms into a 3000 ms first effect
                            // pushes the restore to its own end.
                            if (!timerList.isEmpty()) {
                                Log.v(TAG, "Removing " + timerList.size() + " scheduledfuture unmutes.");
                                for (ScheduledFuture<?> f : timerList) {
                                    f.cancel(false);
                                }
                                timerList.clear();
                            }
                            // Lengths not yet measured fall back to 5000 ms.
                            final int length = which.getLength() == -1 ? MAX_FX_LENGTH : which.getLength();
                            // The single timer thread hands the restore to the main thread, where
                            // the player and the volumes are used. It restores previousVolume, not
                            // the current VOLUME_MUSIC, and leaves muted or stopped music as it is.
                            timerList.add(timer.schedule(new Runnable() {
                                public void run() {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            VOLUME_MUSIC = previousVolume; // Simply reset it to what the previous, non-ducked state was...
                                            if (musicPlayer != null && !musicMute) {
                                                musicPlayer.setVolume(VOLUME_MUSIC, VOLUME_MUSIC);
                                            }
                                            isFXDucked = false;
                                            Log.v(TAG, "Now un-FX-ducking after " + (length) + " milli-seconds.");
                                        }
                                    });
                                }
                            }, length, TimeUnit.MILLISECONDS));
                        }
                    }
                    if (result <= 0) {
                        Log.w(TAG, "Unable to play sound effect " + which + ".");
                    } else {
                        Log.d(TAG, "Played sound effect " + which + " at " + streamVolume + ".");
                    }
                } else {
                    if (which == SOUND_FX.SPINNER) {
                        if (mSoundPoolMap.get(which) == null) {
                            Log.e(TAG, "Null reference from soundPoolMap caught when trying to play " + which + ".");
                        } else {
                            // Starts an endless loop at the reduced spinner volume; the returned
                            // stream id is kept so that SPINNER_STOP can stop it later.
                            loopingSound = mSoundPool.play(mSoundPoolMap.get(which), VOLUME_SPINNER * streamVolume, VOLUME_SPINNER * streamVolume, NORMAL_PRIORITY, LOOP_FOREVER, NORMAL_SPEED);
                        }
                        // A stream id of 0 means the play failed, so the sentinel is restored and
                        // no stop is attempted later.
                        if (loopingSound == 0) {
                            Log.w(TAG, "Unable to play sound effect " + which + ".");
                            loopingSound = LOOP_FOREVER;
                        } else {
                            Log.d(TAG, "Played sound effect " + which + " at " + streamVolume + ".");
                        }
                    } else {
                        // Stops the loop only if one is recorded, then resets the sentinel so that
                        // a second stop request does nothing.
                        if (loopingSound != LOOP_FOREVER) {
                            mSoundPool.stop(loopingSound);
                            loopingSound = LOOP_FOREVER;
                            Log.d(TAG, "Stopped sound effect " + which + ".");
                        } else {
                            Log.v(TAG, "Tried to stop looping sound effect when it wasn't started");
                        }
                    }
                }
            } else {
                Log.e(TAG, "***Unable to play sound effects since one of the SoundPool variables is null!");
            }
        } else {
            Log.d(TAG, "SoundEnabled: " + soundEnabled + ". Paused: " + paused + ".");
        }
    }

    /**
     * Static, so it can be called from focus callbacks and onDestroy. The flags are cleared only
     * when a player exists, so a track still opening its descriptor keeps isMusicPreparing set.
     */
    protected static void stopMusic() {
        Log.d(TAG, "Music being stopped");
        if (musicPlayer != null) {
            // stop() is valid only on a started or prepared player, so a player that never
            // finished preparing is released without it.
            if (isMusicPlaying) {
                musicPlayer.stop();
                musicPlayer.reset();
            }
            // release() frees the native player; the reference is dropped so that later calls see
            // no player.
            musicPlayer.release();
            musicPlayer = null;
            isMusicPreparing = false;
            isMusicPlaying = false;
        }
    }

    // Individual music player service functions
    protected void ensure(MUSIC choice) {
        if (soundEnabled && !paused) { // Restarts only when a different track is requested
            // Nothing is loading or playing, so the requested track is started fresh.
            if (!isMusicPlaying && !isMusicPreparing) {
                start(choice);
            } else if (isMusicPlaying || isMusicPreparing) { // Switching songs
                // The same track while it is loading or playing is left alone, so repeated ensure
                // calls do not restart it.
                if (currentMusic != choice) {
                    stopMusic();
                    start(choice);
                }
            }
        }
    }

    protected void start(MUSIC choice) {
        // Calling start while a player is already running does nothing; ensure stops the old track
        // first when switching.
        if (soundEnabled && !paused && !isMusicPlaying) {
            // Opens the track's descriptor off the main thread and hands it back through returnFD()
            class ThreadMusicLoader extends AsyncTask<MUSIC, Void, AssetFileDescriptor> {

                /**
                 * This tag shadows the service's TAG inside the loader's log calls.
                 */
                private final static String TAG = "ThreadMusicLoader";

                /**
                 * The service itself, set before execute so that onPostExecute can hand the
                 * descriptor back.
                 */
                public MusicServiceAsyncLoadListenerInterface musicServiceHandle;

                private MUSIC musicChoice;

                @Override
                protected AssetFileDescriptor doInBackground(MUSIC... va_music_choice) {
                    // Stored so that returnFD can tell which track this descriptor belongs to.
                    musicChoice = va_music_choice[0];
                    AssetFileDescriptor assetFileDescriptor = null;
                    try {
                        assetFileDescriptor = getApplicationContext().getResources().openRawResourceFd(va_music_choice[0].getRes());
                    } catch (Resources.NotFoundException e) {
                        Log.e(TAG, "Unable to load musicChoice res file!");
                    }
                    // Returns null when the resource is not found; returnFD then logs and plays
                    // nothing.
                    return assetFileDescriptor;
                }

                @Override
                protected void onPostExecute(AssetFileDescriptor fd) {
                    // onPostExecute runs on the main thread, so the player is built there.
                    musicServiceHandle.returnFD(fd, musicChoice);
                }
            }
            ThreadMusicLoader thread = new ThreadMusicLoader();
            thread.musicServiceHandle = this;
            // Both fields are set before the task runs, so a second request made while loading
            // sees the new currentMusic and the earlier descriptor is discarded.
            isMusicPreparing = true;
            currentMusic = choice;
            thread.execute(choice);
            Log.v(TAG, "Music " + currentMusic + " is preparing");
        }
    }

    @Override
    public void returnFD(AssetFileDescriptor afd, MUSIC music) {
        if (afd == null) {
            Log.e(TAG, "file descriptor is null! No music will be played.");
            return;
        }
        // Rapid ensure() calls can leave several loaders running; only the one matching the newest
        // request builds a player, and the others close their descriptors.
        if (music != currentMusic) { // Ignore descriptors for a track that is no longer requested
            Log.d(TAG, "Averted 'start() before prepared' errors caused by rapid ensure() calls with different music choices. Original music was: " + music + " but the current request is: " + currentMusic + ".");
            try { afd.close(); } catch (IOException e) { e.printStackTrace(); }
            return;
        }
        // The service was destroyed while the descriptor was opening, so no player is created and
        // the flags are cleared.
        if (isMusicServiceDestroyed) {
            isMusicPreparing = false;
            isMusicPlaying = false;
            try { afd.close(); } catch (IOException e) { e.printStackTrace(); }
            return;
        }
        musicPlayer = new MediaPlayer();
        Log.d(TAG, "Starting music " + music.name() + " with system stream volume of " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + ".");
        // Starts from the current, possibly ducked, music level, or 0 when music is muted.
        float streamVolume = VOLUME_MUSIC;
        if (musicMute) {
            streamVolume = 0f;
        }
        musicPlayer.setVolume(streamVolume, streamVolume);
        Log.d(TAG, "Song volume set at " + streamVolume + ".");
        musicPlayer.reset();
        class MediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "mediaplayer's OnError Listener, event/error what: " + what + " , extra: " + extra + ".");
                // Returning true tells MediaPlayer the error has been handled, so no completion
                // callback follows it.
                return true;
            }
        }
        musicPlayer.setOnErrorListener(new MediaPlayerOnErrorListener());
        try {
            musicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The player keeps its own reference to the file data once the data source is set, so
            // the descriptor can be closed here.
            afd.close();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalArgumentException on file load/descriptor close");
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalStateException on file load/descriptor close");
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IO Exception on file load/descriptor close");
            return;
        }
        musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.v(TAG, "In setOnPreparedListener() isMusicServiceDestroyed is " + isMusicServiceDestroyed);
                // A prepare that finishes after onDestroy leaves the player unstarted and only
                // clears the flags.
                if (isMusicServiceDestroyed) {
                    isMusicPreparing = false;
                    isMusicPlaying = false;
                    return;
                }
                isMusicPreparing = false;
                isMusicPlaying = true;
                // During a transient focus loss the track waits for AUDIOFOCUS_GAIN to start it.
                if (!paused) {
                    musicPlayer.start();
                }
                Log.v(TAG, "Music " + currentMusic + " done preparing and just now playing.");
                // Looping is enabled only once preparation has finished.
                musicPlayer.setLooping(true);
            }
        });
        // Prepares in the background; onPrepared is the only place the player is started for a new
        // track.
        musicPlayer.prepareAsync();
    }

    // System audio callbacks
    @Override
    public void onAudioFocusChange(int focusChange) { // Handles focus for AudioManager.STREAM_MUSIC
        // Gain undoes the loss states: permanent loss stops and releases the player, transient
        // loss pauses it, and a ducking loss lowers both volume levels.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_GAIN!");
                soundEnabled = true;
                // Focus was regained with no player at all, for example after a permanent loss
                // stopped the music, so a transient loss ends and the last requested track, if
                // any, is started again.
                if (!isMusicPlaying && !isMusicPreparing) {
                    paused = false;
                    if (currentMusic != null) {
                        start(currentMusic);
                    }
                } else {
                    // A transient loss paused a prepared player, so it is resumed. A player still
                    // preparing is started by its own onPrepared now that paused is cleared.
                    if (paused) {
                        paused = false;
                        if (!isMusicPreparing) {
                            musicPlayer.start();
                        }
                    } else if (!ducked) {
                        Log.e(TAG, "Un-anticipated audio focus gain condition! Something didn't happen.");
                    }
                }
                // A gain also ends a ducking loss that a transient loss followed, and one that
                // came while no player existed.
                if (ducked) { // Un-duck
                    // Multiplying by 4 undoes the 0.25 DUCKING_FRACTION; for example a ducked
                    // 0.125 goes back to 0.50.
                    VOLUME_FX *= 4.0f;
                    VOLUME_MUSIC *= 4.0f;
                    ducked = false;
                    float streamVolume = VOLUME_MUSIC;
                    if (musicMute) {
                        streamVolume = 0f;
                    }
                    Log.d(TAG, "Un-ducked music now has voume level of " + streamVolume + ".");
                    if (musicPlayer != null) {
                        musicPlayer.setVolume(streamVolume, streamVolume);
                    }
                }
                return;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS");
                // The player is released, but currentMusic is kept, so the next gain starts the
                // same track again.
                stopMusic();
                soundEnabled = false;
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                paused = true;
                // The player stays prepared, so AUDIOFOCUS_GAIN can resume it with start(). A
                // track still loading or preparing has nothing to pause: onPrepared waits.
                if (isMusicPlaying) {
                    // pause() keeps the player's position, so the track continues where it
                    // stopped.
                    musicPlayer.pause();
                }
                // These will be resumed/unpaused on the callback AUDIOFOCUS_GAIN
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_TRANSIENT_DUCKING");
                ducked = true;
                // Both levels are lowered even with no music playing, so that effects and later
                // tracks use the ducked levels until the next gain.
                VOLUME_FX *= DUCKING_FRACTION; // Duck sound effects
                VOLUME_MUSIC *= DUCKING_FRACTION; // Explicitly duck all music
                // The volume is applied only when a player exists; a track still loading reads
                // VOLUME_MUSIC in returnFD.
                if (isMusicPlaying || isMusicPreparing) {
                    float streamVolume = VOLUME_MUSIC;
                    if (musicMute) {
                        streamVolume = 0f;
                    }
                    Log.d(TAG, "Ducked music now has voume level of " + streamVolume + ".");
                    if (musicPlayer != null) {
                        musicPlayer.setVolume(streamVolume, streamVolume);
                    }
                }
        }
    }

    // Public setters/getters
    public static boolean hasFocus() {
        // True only when focus is held and not transiently lost, the same condition playFX and
        // start check.
        return !paused && soundEnabled;
    }

    public static boolean getMusicMuted() {
        return musicMute;
    }

    public static boolean getFXMuted() {
        return soundFXMute;
    }

    /**
     * Called by the unplugged receiver after its local broadcast reached a receiver; nothing in
     * this class unmutes again.
     */
    public static void muteAll() {
        setFXMuted(true);
        setMusicMuted(true);
    }

    public static void setMusicMuted(boolean musicMute) {
        // Setting the same value again does nothing.
        if (MusicService.musicMute != musicMute) {
            MusicService.musicMute = musicMute;
            // With no player yet, returnFD reads musicMute when it builds the next one.
            if (isMusicPlaying || isMusicPreparing) {
                if (MusicService.musicMute) {
                    if (musicPlayer != null) {
                        Log.d(TAG, "Music mute set.");
                        musicPlayer.setVolume(0f, 0f);
                    }
                } else {
                    Log.d(TAG, "Music mute unset.");
                    if (musicPlayer != null) {
                        // Unmuting restores the current VOLUME_MUSIC, which still includes any
                        // active ducking.
                        float streamVolume = VOLUME_MUSIC;
                        musicPlayer.setVolume(streamVolume, streamVolume);
                        Log.d(TAG, "Un-muted music now has volume level of " + streamVolume + ".");
                    }
                }
            }
        }
    }

    /**
     * Only the flag changes: playFX reads it for each new effect, and a spinner loop that is
     * already playing keeps the volume it started with.
     */
    public static void setFXMuted(boolean fxMute) {
        if (MusicService.soundFXMute != fxMute) {
            MusicService.soundFXMute = fxMute;
            if (MusicService.soundFXMute) {
                Log.d(TAG, "FX mute set.");
            } else {
                Log.d(TAG, "FX mute unset.");
            }
        }
    }

    // Mutes everything, or lowers the media stream volume, when headphones are unplugged
    class HeadphonesUnpluggedBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "HeadphonesUnpluggedBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.d(TAG, "Headphones unplugged intent received: will try sending out localbroadcast");
                // LocalBroadcastManager.sendBroadcast returns true only if some receiver matched,
                // so the app is muted only when an activity can react to the unplug.
                if (localBroadcastManager != null && localBroadcastManager.sendBroadcast(new Intent(INTENT_HEADPHONES_UNPLUGGED))) {
                    Log.d(TAG, "Headphones unplugged intent received: broadcast successful, now muting all.");
                    muteAll();
                } else {
                    Log.d(TAG, "Headphones unplugged intent received: turning down media stream volumne since either no receivers or null broadcastmanager.");
                    // Integer division sets the system media volume to a quarter, for example 11
                    // becomes 2 and 3 becomes 0; FLAG_SHOW_UI shows the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 4, AudioManager.FLAG_SHOW_UI);
                }
            }
        }
    }

    /**
     * Created in onCreate and unregistered in onDestroy; being static, it is shared by every
     * service instance.
     */
    private static HeadphonesUnpluggedBroadcastReceiver unpluggedBroadcastReceiver;
}
