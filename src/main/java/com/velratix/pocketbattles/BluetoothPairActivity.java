/*
 * Lets a player find a nearby Bluetooth device and decide which side of the link to run. onStart
 * binds the music service, creates the static message handler and asks for discoverability. Once
 * the system grants it, onActivityResult builds the device list and starts discovery, and
 * mBluetoothReceiver adds each found device to devicesArray as "name (address)". Picking a row or
 * pressing the battle button leads to selectDevice and then pair, which compares MD5 digests of
 * both addresses to start either a HostThread or a ClientThread; on a close message the handler
 * joins that thread and finishes with RESULT_OK. Back opens a settings dialog whose callbacks
 * toggle mute flags and save them in the background.
 */
package com.velratix.pocketbattles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import static android.widget.Toast.makeText;

public class BluetoothPairActivity extends FragmentActivity implements SettingsFragment.SettingsFragmentDialogListener {
    public static final String TAG = "Bluetooth pairing";
    /**
     * Tag under which the settings dialog is shown, so the headphone receiver can look it up in
     * the fragment manager.
     */
    public static final String settingsFragmentTAG = TAG + "Settings Fragment";
    /**
     * Shared identifier returned by getUUID.
     */
    protected final static String APP_UUID = "69a2dfc7-ea1a-4e1d-8bbc-c133c97c1f04";
    /**
     * Fallback for getIntExtra when the scan-mode extra is missing; it is not one of the two scan
     * modes checked, so a missing extra leaves isDiscoverable unchanged.
     */
    private static final int DEFAULT_NOT_FOUND_SCAN_VALUE = -999;
    /**
     * Spinner lifetime in milliseconds (13 s); after it runs out, enableSpinner's timer turns the
     * search or battle button back on.
     */
    private static final int spinnerDiscoveryDuration = 13000;
    /**
     * Used both as the discoverable time in seconds and as the request code. The system reports an
     * accepted discoverable request with a result code equal to the granted duration, so
     * onActivityResult compares resultCode with this value too.
     */
    protected static final int DISCOVERABLE_DURATION = 300;
    /**
     * Message codes handled by BluetoothCreateThreadMessageHandler; any other code is only logged.
     */
    protected static final int MSG_CLOSE_HOST_THREAD = 7;
    protected static final int MSG_CLOSE_CLIENT_THREAD = 8;
    /**
     * Static, and replaced on every onStart so it refers to the current activity; pair hands the
     * instance to the thread it creates.
     */
    public static BluetoothCreateThreadMessageHandler myHandler;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Tracked so onDestroy can cancel every running spinner timer.
     */
    private ArrayList<CountDownTimer> timerList = new ArrayList<>(4);
    /**
     * Set true when the discoverable request is accepted and false when the scan mode drops.
     * onStart and lookForDevices ask again only while it is false.
     */
    private boolean isDiscoverable = false;
    /**
     * True while mBluetoothReceiver is registered, so onStop unregisters it only when
     * lookForDevices has registered it.
     */
    private boolean canFindOthers = false;
    /**
     * Accepts six colon-separated pairs of upper-case hex digits, e.g. "00:11:22:AA:BB:CC";
     * lower-case letters do not match.
     */
    protected String validAddressRegex = "[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]";
    protected ClientThread clientThread;
    protected HostThread hostThread;
    /**
     * Guards every use of music, which is null until onServiceConnected runs.
     */
    boolean musicServiceIsBound = false;
    MusicService music;
    private ServiceConnection musicServiceConnection;
    BroadcastReceiver mMessageReceiver;

    protected TextView text;
    protected Button pair;
    protected Button buttonSearchForMoreDevices;
    protected Button buttonBattleThisDevice;
    protected ListView list;
    protected ProgressBar searchingProgressBar;
    /**
     * Address text of the tapped row, read from its textAddress view; getView and
     * highlightSelection compare rows against it.
     */
    private String selected;
    /**
     * Previous tapped address, used to treat a second tap on the same row as pressing the battle
     * button.
     */
    private String lastSelection;

    /**
     * Holds "name (address)" strings; stays null until initialShowPairedDevices runs after
     * discoverability is granted.
     */
    protected ArrayList<String> devicesArray;
    protected MyAdapter<String> devicesAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        setContentView(R.layout.bluetooth_pair);

       text = (TextView) findViewById(R.id.textisOpponentHere);
       buttonSearchForMoreDevices = (Button) findViewById(R.id.buttonSearchForDevices);
       buttonBattleThisDevice = (Button) findViewById(R.id.buttonSelectDevice);
       list = (ListView) findViewById(R.id.listView);
        searchingProgressBar = (ProgressBar) findViewById(R.id.searchingProgressBar);
        // Hidden until a search or a pairing attempt starts a spinner timer.
        searchingProgressBar.setVisibility(View.INVISIBLE);

        buttonBattleThisDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectDevice();

            }

        });
               list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(musicServiceIsBound)
                    music.playFX(MusicService.SOUND_FX.MENU_SELECT);

                // Get the selected item text from ListView
                int firstPosition = list.getFirstVisiblePosition() - list.getHeaderViewsCount(); // This is the same as child #0
                int selectedPos = position - firstPosition;

                // Only rows that are currently on screen have child views, so other positions
                // cannot be read.
                if(selectedPos >= 0 && selectedPos < list.getChildCount()) {
                    //Note that getChild(at)View will never get child view outside of the current display,
                    //so can't get view for position 12, let alone 50 with array size is 12
                    View wantedView = list.getChildAt(selectedPos);
                    selected = ((TextView) wantedView.findViewById(R.id.textAddress)).getText().toString();
                    highlightSelection();
                    // A second tap on the same row acts like the battle button, but only once that
                    // button has been turned on.
                    if (lastSelection != null && lastSelection.equals(selected)) {
                        //this is a repeat click, so do the same thing as the select device button
                        //but ONLY if it's enabled
                        if (buttonBattleThisDevice.isEnabled())
                            selectDevice();
                    }
                    lastSelection = selected;
                }
                else{
                    Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
                }
            }
        });
        // The list adds and removes child views as it scrolls and as rows are recycled, so the
        // highlight is reapplied after each change.
        list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewRemoved(View parent, View child) {
                highlightSelection();



            }
            public void onChildViewAdded(View parent, View child) {
                highlightSelection();

            }
        });
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth hardware: the screen closes with RESULT_CANCELED. finish only schedules the
        // close, so the line after this block still runs.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Log.i(TAG, "somehow we got here even though no bluetooth support");
            setResult(RESULT_CANCELED);
            finish();
        }


        // Stays off until the first valid device is found or a pairing spinner ends.
        buttonBattleThisDevice.setEnabled(false);

    }




    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Binds only when not already bound; onStop clears the flag, so each restart binds again.
        if(!musicServiceIsBound) {
            musicServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
                    music = binder.getService();
                    // Switches the service to menu music as soon as it connects.
                    music.ensure(MusicService.MUSIC.MENU);
                    musicServiceIsBound = true;
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    musicServiceIsBound = false;
                }
            };
            Intent intent = new Intent(this, MusicService.class);
            bindService(intent, this.musicServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // Recreated here so the handler's reference points at this instance and not at an earlier
        // one.
        myHandler = new BluetoothCreateThreadMessageHandler(this);
        // On a headphone-unplug broadcast, saves muted music and FX, then refreshes the mute
        // buttons if the settings dialog is open, or opens the dialog through onBackPressed
        // otherwise. Does nothing while the service is unbound.
        mMessageReceiver = new BroadcastReceiver() {
            private static final String TAG = "BluetoothLocalBrodcastReceiver";
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Headphones unplugged mute broadcast received");
                if (musicServiceIsBound) {
                    new MusicPreferenceSaver().execute(true);
                    new FXPreferenceSaver().execute(true);
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment settingsDisplayed = fm.findFragmentByTag(settingsFragmentTAG);
                    if (settingsDisplayed != null) { //if settings window was active
                        SettingsFragment settingsDisplayedFragment = (SettingsFragment) settingsDisplayed;
                        settingsDisplayedFragment.setMusicMuteButton(MusicService.getMusicMuted());
                        settingsDisplayedFragment.setFXMuteButton(MusicService.getFXMuted());

                    } else {
                        onBackPressed();
                    }
                }

            }

        };
        // Local broadcast only; unregistered in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("headphonesUnplugged"));

        if(!isDiscoverable)
            enableDiscoverable();
    }

    /**
     * Opens the system dialog asking the user to make this device visible for
     * DISCOVERABLE_DURATION seconds; the answer arrives in onActivityResult.
     */
    private void enableDiscoverable(){
        Log.d(TAG, "Asking for discoverability");
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION);
        startActivityForResult(discoverableIntent, DISCOVERABLE_DURATION);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // The connection is set to null after unbinding, so a second onStop does not unbind twice.
        if(musicServiceConnection != null) {
            unbindService(this.musicServiceConnection);//unbinding from the music service
            musicServiceIsBound = false;
            musicServiceConnection = null;
        }
        if(mMessageReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Discovery results are only listened for while the screen is visible; the next
        // lookForDevices registers the receiver again.
        if(canFindOthers){
            unregisterReceiver(mBluetoothReceiver);
            canFindOthers = false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // The spinner timers run on while the screen is stopped, so their onFinish still resets
        // the spinner and the buttons; only a destroyed screen cancels them.
        if(timerList.size()>0){
            // CountDownTimer.cancel does not call onFinish, so no timer removes itself from
            // timerList while this loop walks it.
            for(CountDownTimer timer:timerList){
                timer.cancel();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the exit animation after the close has been requested.
        overridePendingTransition(R.anim.slide_out_top, R.anim.slide_in_bottom);

    }
    /**
     * Back does not leave the screen directly: it opens the settings dialog, passing each sound
     * state as an int. "Focus is" maps held focus to UNMUTED and lost focus to MUTED. All three
     * are UNKNOWN while the service is unbound.
     */
    @Override
    public void onBackPressed() {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        if(musicServiceIsBound){
            if(MusicService.getFXMuted())

                bundle.putInt("FX mute is", MusicService.MUTED.MUTED.getIntEquivalent());
            else
                bundle.putInt("FX mute is", MusicService.MUTED.UNMUTED.getIntEquivalent());
            if(MusicService.getMusicMuted())
                bundle.putInt("Music mute is", MusicService.MUTED.MUTED.getIntEquivalent());
            else
                bundle.putInt("Music mute is", MusicService.MUTED.UNMUTED.getIntEquivalent());
            if(MusicService.hasFocus())
                bundle.putInt("Focus is", MusicService.MUTED.UNMUTED.getIntEquivalent());
            else
                bundle.putInt("Focus is", MusicService.MUTED.MUTED.getIntEquivalent());
        } else{
            bundle.putInt("FX mute is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
            bundle.putInt("Music mute is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
            bundle.putInt("Focus is", MusicService.MUTED.UNKNOWN.getIntEquivalent());
        }
        settingsFragment.setArguments(bundle);
        settingsFragment.show(getSupportFragmentManager(), settingsFragmentTAG);
    }
    @Override
    public void settingsFragmentPositiveClick(DialogFragment dialog){
        //"resume"
        if(musicServiceIsBound)
            music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
        dialog.dismiss();
    }
    /**
     * Quit: the base onBackPressed closes the screen, which reports RESULT_CANCELED.
     */
    @Override
    public void settingsFragmentNegativeClick(DialogFragment dialog) {
        //"quit"
        dialog.dismiss();
        if(musicServiceIsBound)
            music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
        setResult(RESULT_CANCELED);
        super.onBackPressed();

    }
    /**
     * Flips the static music flag, updates the dialog button to the new state and saves it in the
     * background; does nothing while unbound.
     */
    @Override
    public void settingsFragmentMusicMuteClick(DialogFragment dialog) {
        if(musicServiceIsBound) {
            MusicService.setMusicMuted(!MusicService.getMusicMuted());
            music.playFX(MusicService.SOUND_FX.MENU_SELECT);
            Boolean mute = MusicService.getMusicMuted();
            ((SettingsFragment) dialog).setMusicMuteButton(mute);
            new MusicPreferenceSaver().execute(mute);
        }
    }
    /**
     * Same flow as the music toggle, but for the FX flag and its preference key.
     */
    @Override
    public void settingsFragmentFXMuteClick(DialogFragment dialog) {
        if(musicServiceIsBound) {
            MusicService.setFXMuted(!MusicService.getFXMuted());
            music.playFX(MusicService.SOUND_FX.MENU_SELECT);
            Boolean mute = MusicService.getFXMuted();
            ((SettingsFragment) dialog).setFXMuteButton(mute);
            new FXPreferenceSaver().execute(mute);
        }
    }
    @Override
    public void settingsFragmentInstructionsClick() {
        if(musicServiceIsBound)
            music.playFX(MusicService.SOUND_FX.MENU_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Restarts menu music on return from the system discoverable dialog.
        if(musicServiceIsBound)
            music.ensure(MusicService.MUSIC.MENU);
        // Accepted: marks the device discoverable, then builds a fresh list and starts searching.
        if (requestCode == DISCOVERABLE_DURATION && resultCode == DISCOVERABLE_DURATION) {
            // bluetooth discovery request accepted/enabled

            Log.i(TAG, "Bluetooth discovery enable request successful");
            isDiscoverable = true;
            initialShowPairedDevices();

        } else if (requestCode == DISCOVERABLE_DURATION && resultCode != DISCOVERABLE_DURATION) {
            Log.i(TAG, "Bluetooth discovery request cancelled or unknown result");
            makeText(this, R.string.noDiscovery, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();

        }

    }
    /**
     * Handles discovery results and scan-mode changes; registered in lookForDevices and
     * unregistered in onStop.
     */
    protected final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean foundAlready = false;
                for(String entry:devicesArray){
                    // Matches on the address anywhere in an entry, so a device that shows up again
                    // under a new name is not added twice.
                    if (entry.contains(device.getAddress())) //this foundAlready won't also trigger for device name changes
                        foundAlready = true;
                }
                if(!foundAlready) { //doesn't list device already added (by MAC address), keeps listing up to date

                    if (device.getAddress().matches(validAddressRegex)) {
                        Log.d(TAG, device.getName() + " (" +device.getAddress()+")"+ "was found.");

                        // Builds the "name (address)" format that getView parses; a null name
                        // becomes "null (address)".
                        devicesArray.add(device.getName() + " (" + device.getAddress() + ")");


                        devicesAdapter.notifyDataSetChanged();


                        makeText(BluetoothPairActivity.this, device.getName() + getString(R.string.wasFound), Toast.LENGTH_SHORT).show();

                    } else {
                        Log.w(TAG, "Device " + device.getName() + " (" +device.getAddress()+")"+ " was found, but address is invalid.");
                    }
                    // The battle button turns on once the list holds at least one entry.
                    if (!devicesArray.isEmpty())
                        buttonBattleThisDevice.setEnabled(true);
                }
            }

            else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)){
                int scan_mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, DEFAULT_NOT_FOUND_SCAN_VALUE);
                // Connectable-only or none both mean other devices can no longer find this one, so
                // the next search asks for discoverability again.
                if (scan_mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE
                        || scan_mode == BluetoothAdapter.SCAN_MODE_NONE)
                {
                    isDiscoverable = false;
                    Log.d(TAG, "We lost discoverabilty");
                }
            }
        }
    };

    /**
     * Wires the search button, replaces the device list and adapter with empty ones, and starts
     * the first search. Each accepted discoverable request runs this again, which empties the
     * list.
     */
    protected void initialShowPairedDevices(){

        buttonSearchForMoreDevices.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(musicServiceIsBound)
                    music.playFX(MusicService.SOUND_FX.MENU_INTERACTION);
                lookForDevices();
            }});
        devicesArray = new ArrayList<String>();
        devicesAdapter = new MyAdapter<String>();
        list.setAdapter(devicesAdapter);

        makeText(this, R.string.SearchingForDevices, Toast.LENGTH_SHORT).show();
        lookForDevices();


    }
    /**
     * Asks for discoverability again if it was lost, disables the search button until the 13 s
     * spinner ends, registers the receiver and starts discovery.
     */
    private void lookForDevices(){
        if(!isDiscoverable)
            enableDiscoverable();
        buttonSearchForMoreDevices.setEnabled(false);
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter); // unregistered in onStop
        canFindOthers = true;
        enableSpinner(spinnerDiscoveryDuration, false);

        mBluetoothAdapter.startDiscovery();

    }
    /**
     * Shows the spinner and starts a timer that ticks every 7.5 s without doing anything. When it
     * finishes it turns the search button back on if redoMessage is false. If redoMessage is true,
     * it turns the battle button back on and shows the redo toast.
     */
    private void enableSpinner(int duration, boolean redoMessage){
        searchingProgressBar.setVisibility(View.VISIBLE);
        final boolean message = redoMessage;
        CountDownTimer timer = new CountDownTimer(duration, 7500){

            @Override
            public void onTick(long millisUntilFinished) {
                //ignore

            }
            @Override
            public void onFinish() {
                // Hides the spinner only when this is the last timer left. For example, if a
                // pairing timer starts while the search timer runs, the list holds 2 when the
                // first finishes, so the spinner stays; the second then sees 1 and hides it.
                if (timerList.size() <=1 ){
                    //^ so that when one spinner is switched to the other, it doesn't hide the spinner

                    searchingProgressBar.setVisibility(View.INVISIBLE);
                }
                if (!message)
                    buttonSearchForMoreDevices.setEnabled(true);
                else {
                    buttonBattleThisDevice.setEnabled(true);
                    makeText(BluetoothPairActivity.this, R.string.redo, Toast.LENGTH_SHORT).show();
                }

                // Removing the timer here keeps timerList.size() equal to the number of spinners
                // still running.
                timerList.remove(this);

            }
        }.start();
        // Registered after start so onDestroy can cancel it.
        timerList.add(timer);
    }
    protected void selectDevice(){
        // Needs a tapped row; otherwise only a back sound and the none-selected toast follow.
        if(selected != null && !selected.equals("")) {
            Log.d(TAG, "Selected :" + selected);
            if (musicServiceIsBound)
                music.playFX(MusicService.SOUND_FX.MENU_INTERACTION);
            // Stops discovery before connecting and disables the battle button; the redo spinner
            // turns it back on after 13 s if the screen is still open.
            this.mBluetoothAdapter.cancelDiscovery();
            buttonBattleThisDevice.setEnabled(false);
            enableSpinner(spinnerDiscoveryDuration, true);
            makeText(this, R.string.waitingforPair, Toast.LENGTH_SHORT).show();
            pair(selected);
        } else{
            if(musicServiceIsBound)
                music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
            makeText(this, R.string.noneSelected, Toast.LENGTH_SHORT).show();


        }

    }

    /**
     * otherDevice may be a bare address, as when it comes from selected, or "name (address)"; in
     * the second case the text between the first '(' and the first ')' is used.
     */
    protected void pair(String otherDevice){
        String myAddress = mBluetoothAdapter.getAddress();
        String otherAddress;
        if(otherDevice.indexOf('(')==-1){
            otherAddress = otherDevice;
        }else
            otherAddress = otherDevice.substring(otherDevice.indexOf('(')+1, otherDevice.indexOf(')'));
        Log.d(TAG, "My address: " + myAddress +"||Other address: (" +otherAddress +")");
        byte[] myBytesOfMessage = null;
        byte[] otherBytesOfMessage = null;
        try {
            // Converts both addresses to UTF-8 bytes so they can be hashed.
            myBytesOfMessage = myAddress.getBytes("UTF-8");
            otherBytesOfMessage = otherAddress.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException in hash coding the addresses");
            e.printStackTrace();

        }

        MessageDigest md = null;
        try {
            // If MD5 is unavailable, the user sees a toast and the screen closes with
            // RESULT_CANCELED.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException in hash coding the addresses! We can't pair.");
            e.printStackTrace();
            makeText(this, R.string.technicalProblems, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        // the side with the larger digest hosts, the other connects as client
        byte[] mineDigest = md.digest(myBytesOfMessage);
        byte[] otherDigest = md.digest(otherBytesOfMessage);
        // Compares the text form of the digests, such as "[-3, 40, ...]", character by character
        // and not numerically. For example, '-' (45) sorts before '1' (49), so "[-3" is smaller
        // than "[12". Both devices run the same comparison with the inputs swapped, so when they
        // see the same two address strings the signs are opposite: one hosts and the other
        // connects.
        String mineDigestString = Arrays.toString(mineDigest);
        String otherDigestString = Arrays.toString(otherDigest);
        Log.d(TAG, "my digest: " + mineDigestString +" || other digest: "+otherDigestString+" .");
        if (mineDigestString.compareTo(otherDigestString )> 0){
            Log.d(TAG, "is Hosting");
            // The host waits for the other side; it gets the shared handler so its close message
            // reaches this activity.
            hostThread = new HostThread(this.mBluetoothAdapter, myHandler);
            hostThread.start();
            Log.d(TAG, "HostThread spawned.");
        } else{
            Log.d(TAG, "is Client");
            // The client builds the remote device from the bare address and connects to it.
            BluetoothDevice pairDevice = this.mBluetoothAdapter.getRemoteDevice(otherAddress);
            clientThread = new ClientThread(this.mBluetoothAdapter, pairDevice, myHandler);
            clientThread.start();
            Log.d(TAG, "ClientThread spawned.");


        }


    }


    /**
     * Reads devicesArray directly, so getCount and getView reflect the list each time
     * notifyDataSetChanged is called.
     */
    private class MyAdapter <S> extends BaseAdapter {

        @Override
        public int getCount() {
            return devicesArray.size();
        }
        @Override
        public String getItem(int position) {
            return devicesArray.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_bluetooth_item, parent, false);
            }

            // Inflates the row layout only when there is no recycled view to reuse.
            TextView name = (TextView) convertView.findViewById(R.id.textName);
            TextView address = (TextView) convertView.findViewById(R.id.textAddress);

            String s = devicesArray.get(position);

            // Entries must contain '(' and ')' or substring throws. The found receiver always
            // builds "name (address)", and a null name becomes "null (address)". The address is
            // the last bracketed part, since the name may itself contain '(' or ')'.
            String sName= s.substring(0, s.lastIndexOf('(')).trim();
            String sAddress= s.substring(s.lastIndexOf('(')+1, s.lastIndexOf(')'));
            name.setText(sName);
            address.setText(sAddress);

            // Recycled rows may still carry the grey highlight of another entry, so each row is
            // reset before the check below.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // The highlighted row is the one whose parsed address equals selected.
            if(selected != null && selected.equals(sAddress)){
                convertView.setBackgroundColor(Color.LTGRAY);
            }

            return convertView;

        }



    }

    /**
     * Clears every visible row first, then greys the row whose address text equals selected. It
     * runs after each tap and each child add or remove, because recycled views can carry the wrong
     * background.
     */
    private void highlightSelection(){
        if (selected != null){
            //very inefficient way of bringing listView back into the right row
            //but only in the case when object re-appears after disappearing
            for(int i = 0; i<list.getChildCount(); i++){
                list.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            }
            for(int i = 0; i<list.getChildCount(); i++) {
                String s = ((TextView)list.getChildAt(i).findViewById(R.id.textAddress)).getText().toString();
                if(selected.equals(s)) {
                    Log.d(TAG, "Found selected item to highlight!");
                    list.getChildAt(i).setBackgroundColor(Color.LTGRAY);
                }
            }
        }

    }
    protected static String getUUID(){
        return APP_UUID;
    }


    /**
     * Receives the close messages for the connection threads on the main thread. It holds the
     * activity through a SoftReference, so the handler alone does not keep the activity in memory.
     */
    public static class BluetoothCreateThreadMessageHandler extends Handler {
        /**
         * Maximum wait, in milliseconds, for a finished thread to end before the screen closes.
         */
        private static final long TIMEOUT = 1500;  //ms
        private final SoftReference<BluetoothPairActivity> mActivitySoftReference;


        BluetoothCreateThreadMessageHandler(BluetoothPairActivity activity) {
            mActivitySoftReference = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            BluetoothPairActivity activity = mActivitySoftReference.get();
            if (activity == null) {
                Log.e(TAG, "Unable to access Bluetooth Activity from handler! "+ mActivitySoftReference.toString());
            } else {
                switch (msg.what) {
                    case MSG_CLOSE_HOST_THREAD:
                        Log.d(TAG, "Handler recieved close Host thread");
                        try {
                            // Blocks for at most 1.5 s while the host thread ends; the screen then
                            // closes with RESULT_OK even if the thread is still alive, which is
                            // only logged.
                            activity.hostThread.join(TIMEOUT);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Caught InterruptedException "+ e.toString() +" when trying to invoke clientThread.join().");
                            e.printStackTrace();
                        }
                        if(activity.hostThread != null&& activity.hostThread.isAlive())
                            Log.d(TAG, "hostthread is still alive");

                        activity.setResult(RESULT_OK);

                        activity.finish();
                        break;
                    case MSG_CLOSE_CLIENT_THREAD:
                        Log.d(TAG, "Handler recieved close client thread");
                        try {
                            // Same as the host case: waits up to 1.5 s for the client thread, then
                            // returns RESULT_OK.
                            activity.clientThread.join(TIMEOUT);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Caught InterruptedException "+ e.toString() +" when trying to invoke clientThread.join().");
                            e.printStackTrace();
                        }
                        if(activity.clientThread != null&& activity.clientThread.isAlive())
                            Log.d(TAG, "clientthread is still alive");

                        activity.setResult(RESULT_OK);
                        activity.finish();
                        break;
                    default:
                        Log.e(TAG, "Unknown message type passed. Ignored, and this shouldn't have happened!" );
                }

            }
        }
    }
    /**
     * Writes params[0] as the music mute flag to the private "BattleActivityPreferences" file on a
     * background thread, so the synchronous commit does not block the UI.
     */
    class MusicPreferenceSaver extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("BattleActivityPreferencesMusicMute",params[0]);
            e.commit();
            return null;
        }
    }
    /**
     * Same as MusicPreferenceSaver, but stores the FX mute flag under its own key.
     */
    class FXPreferenceSaver extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("BattleActivityPreferencesFXMute",params[0]);
            e.commit();

            return null;
        }
    }






}
