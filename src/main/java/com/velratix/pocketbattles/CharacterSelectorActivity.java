package com.velratix.pocketbattles;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("NewApi")
public class CharacterSelectorActivity extends FragmentActivity
	implements YesNoPopUpDialogFragmentListenerInterface, 
		CharacterSelecterFragment.CharacterSelectorFragmentListenerInterface,
		OverlayFragment.OverlayFragmentListener {
	
	protected static final String TAG = "CharacterSelectorActivity";	
	public static final String overlayTAG = TAG + "Overlay Fragment";
	public static final String settingsFragmentTAG = TAG + "Settings Fragment";
	/**
	 * Static, and also read by CharacterSelectorPagerAdapter.getCount.
	 */
	private static int playerCount;
	/**
	 * -1 means no deletion is pending.
	 */
	private static int deleteID = -1;
	
	protected BattleCharacterSQLHelper db;
	
	public enum DELETE_RESPONSE { YES, NO, UNSET; }
	protected DELETE_RESPONSE deleteAnswer; //Necessary between callbacks
	
	//Adapter for ViewPager
	private PagerAdapter pagerAdapter;
	//ViewPager
	private VerticalViewPager pager;
	private ListView characterList;
	private SlidingPaneLayout slidingPane;
	/**
	 * Minimum side in pixels that list thumbnails are decoded to.
	 */
	private final int THUMBNAIL_SIZE = 64;
	
	private BattleAdapter characterListAdapter;
	
	private boolean doOverlay = false;

	//Initialize RAM memory cache for small images
	private LruCache<String, Bitmap> mMemoryCache;
	
	MusicService music;
	private ServiceConnection musicServiceConnection;
    boolean musicServiceIsBound = false;
    BroadcastReceiver mMessageReceiver;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		
		db = new BattleCharacterSQLHelper(this);
		
		playerCount = getNumberHumanPlayable();
		
		//Set the associated xml layout
		setContentView(R.layout.character_selector);
		
		//Retrieve View Pager from the Xml
		pager = (VerticalViewPager) findViewById(R.id.characterSelectorPager);
		pagerAdapter = new CharacterSelectorPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				if(musicServiceIsBound){
					music.playFX(MusicService.SOUND_FX.MENU_SELECT);
				}
			}
		});
		
		
		characterList = (ListView) findViewById(R.id.characterList);
		slidingPane = (SlidingPaneLayout) findViewById(R.id.masterSlidingPane);
		characterListAdapter = new BattleAdapter( 
				((CharacterSelectorPagerAdapter) pagerAdapter).getBackingList() );
		characterList.setAdapter(characterListAdapter);
		characterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions match pager positions because both come from the same player list.
				pager.setCurrentItem(position);
			}
		});		
		characterList.setOnFocusChangeListener(new View.OnFocusChangeListener() {					
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focusing the list selects the row of the page being shown.
					characterList.setSelection(pager.getCurrentItem());
				}
			}			
		});
		
		//The caching system is only set up on Honeycomb or greater
		if(isHoneycombOrGreater()){
			// Both caches exist only from Honeycomb on. getView reaches loadBitmap, and so
			// mMemoryCache, only on those versions.
			mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
			
			//Initialize the Bitmap caching system
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			//Only a 16th of the max memory is allowed for the cache
			final int cacheSize = maxMemory / 16; 
			// maxMemory is in KB, so a 64 MB heap gives 65536 KB and a cache of 4096 KB. sizeOf
			// below must report KB to match.
			Log.d(TAG, "maxmem=" + maxMemory + ". And our cacheSize = " + cacheSize + '.');
			//Sized in KB, evicted bitmaps are kept for reuse
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024; //size in KB
				}
				
				@Override
				protected void entryRemoved(boolean evicted, String key, 
						Bitmap oldValue, Bitmap newValue) {
					Log.d(TAG, "entryRemoved was called for bitmap " + oldValue.toString());
					// Every bitmap leaving the cache is offered for inBitmap reuse through a soft
					// reference, so the garbage collector can still reclaim it under memory
					// pressure.
					mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue) );
				}

			};
			
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Binds only when not already bound. onStop unbinds and clears the flag, so each start
		// makes one new connection.
		if(musicServiceIsBound == false){
			musicServiceConnection = new ServiceConnection() {					
				@Override
				public void onServiceDisconnected(ComponentName className) {
					musicServiceIsBound = false;			
				}
				
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Log.v(TAG, "Music Service connection established");
					MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
					music = binder.getService();
					music.ensure(MusicService.MUSIC.CHARACTER_CREATION);
					musicServiceIsBound = true;
				}
			};
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
			Log.v(TAG, "Music Service bind requested");
		}
		
		//Add an intent filter to detect when someone unplugs their headphones
		mMessageReceiver = new BroadcastReceiver() {
			private static final String TAG = "CharacterSelectorBrodcastReceiver";

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "Headphones unplugged mute broadcast received");
				// Nothing is muted unless the music service is bound. Both mute flags are written
				// as true on background tasks. If the settings fragment is open its buttons are
				// refreshed; otherwise the back action runs.
				if(musicServiceIsBound){
					//Mute music
					new MusicPreferenceSaver().execute( new Boolean[] {true} );
					new FXPreferenceSaver().execute(new Boolean[] {true});
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(CharacterSelectorActivity.settingsFragmentTAG);
					if(fragment != null){
						SettingsFragment settingsFragment = (SettingsFragment) fragment;
						settingsFragment.setMusicMuteButton(MusicService.getMusicMuted());
						settingsFragment.setFXMuteButton(MusicService.getFXMuted());
					}
					else{
						CharacterSelectorActivity.this.onBackPressed();
					}
				}
			}					
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("headphonesUnplugged"));
		
		deleteAnswer = DELETE_RESPONSE.UNSET;
		
		
		// With no playable character there is nothing to select, so the activity closes right
		// away.
		if(playerCount < 1){
			Log.e(TAG, "Can't play if there's no characters!");
			Toast.makeText(this, R.string.noPlayers, Toast.LENGTH_LONG).show();
			onStop();
			finish();
		}
		
		//Determine if we should display the overlay
		SharedPreferences prefs = getSharedPreferences("BattleActivityPreferences",
				Context.MODE_PRIVATE);
		String instructSelectionKey = "Character Selection Instructions"; //key to pull preferences
		// doOverlay stays false when the key was never written.
		if(prefs.contains(instructSelectionKey)){
			doOverlay = prefs.getBoolean(instructSelectionKey, false);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			UtilityFunctions.fullScreen(this);
			if(doOverlay == true){
				slidingPane.openPane();
				// The tag lookup keeps a second overlay from being shown when focus returns while
				// one is already up.
				OverlayFragment prev = (OverlayFragment) getSupportFragmentManager().findFragmentByTag(overlayTAG);
				if(prev == null){
					OverlayFragment overlay;
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						overlay = OverlayFragment.newInstance(R.layout.character_selector_overlay_bugs);
					}
					else{
						overlay = OverlayFragment.newInstance(R.layout.character_selector_overlay);
					}					
					overlay.show(getSupportFragmentManager(), overlayTAG);
				}				
			}
		}
		
	}	
	
	@Override
	public void onAccept() {
		doOverlay = false;
		slidingPane.closePane();
		// Reopens the pane on the UI thread 300 ms after it is closed.
		slidingPane.postDelayed(new Runnable() {
			@Override
			public void run() {
				slidingPane.openPane();
			}
		}, 300);
	}

	/** Stop Activity, releasing the music service and the headphone receiver */
	@Override
	protected void onStop(){
		super.onStop();
		//Closes the Music Service connection, also one that has not connected yet
		if(musicServiceConnection != null){
			Log.v(TAG, "Music Service connection unregistered.");
			unbindService(musicServiceConnection);
			musicServiceConnection = null;
			musicServiceIsBound = false;
		}
		//Closes the headphone detection interface
		if(mMessageReceiver != null){
			// The receiver is created and registered anew in each onStart, so it is unregistered
			// here on every stop.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		}
	};
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if(db != null){ db.close(); }
		
	};
	
	@Override
	public void onBackPressed(){
		if(musicServiceIsBound){
			music.playFX(MusicService.SOUND_FX.MENU_NEXT_AND_BACK);
		}
		super.onBackPressed();
	};
	
	@Override
	public void finish(){
		super.finish();
		// Plays the reverse of the slide used in onCreate.
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	//Button calls functions
	
	@Override
	public void changeCharacter(boolean reverse) {
		// Paging happens only with more than one playable character; otherwise the locked sound
		// plays.
		if(getNumberHumanPlayable() > 1){
			if(reverse){
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
			else{
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		}
		else{
			if(musicServiceIsBound){
				music.playFX(MusicService.SOUND_FX.MENU_ITEM_LOCKED);
			}
		}
	}

	/**
	 * Deleting the last playable character is refused. The chosen id waits in the static deleteID
	 * until the dialog is dismissed.
	 */
	@Override
	public void deleteCharacter(int id) {		
		if(playerCount > 1){
			deleteID = id;
			AreYouSureDialogFragment dialog = new AreYouSureDialogFragment();
			dialog.show(getSupportFragmentManager(), "eraseCharacter");
		}
		else{
			if(musicServiceIsBound){
				music.playFX(MusicService.SOUND_FX.MENU_ITEM_LOCKED);
			}
			Toast.makeText(this, R.string.noDelete, Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		deleteAnswer = DELETE_RESPONSE.YES;
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		deleteAnswer = DELETE_RESPONSE.NO;		
	}

	/**
	 * The yes and no callbacks only record the answer; the deletion happens here on dismiss, with
	 * the count and deleteID checked again. deleteAnswer returns to UNSET whatever the outcome.
	 */
	@Override
	public void onDialogDismiss(DialogFragment dialog) {
		if(deleteAnswer == DELETE_RESPONSE.YES && getNumberHumanPlayable() > 1
				&& deleteID != -1){
			//Delete the character
			Log.d(TAG, "deleting id " + deleteID);
			// The image location is read before the row is deleted, since it cannot be looked up
			// afterwards.
			BattlePlayer player = db.getCharacter(deleteID);
			String filename = player.getImageLocation();
			if(deleteFile(filename)){
				Log.v(TAG, "Image file for " + player.getName() + " deleted.");
			} else{
				Log.e(TAG, "Unable to delete image file for " + player.getName() + '.');
			}
			if(musicServiceIsBound){
				music.playFX(MusicService.SOUND_FX.MENU_DELETE_CHARACTER);
			}
			db.deleteCharacter(deleteID);
			deleteID = -1; //Reset
			((CharacterSelectorPagerAdapter) pagerAdapter).updatePostDelete();
			// updatePostDelete has already refreshed the list and playerCount, so getCount and
			// getItemPosition see the new state. Fragments of deleted players then get
			// POSITION_NONE and are dropped. The list adapter takes its own fresh copy of the same
			// list.
			pagerAdapter.notifyDataSetChanged();
			characterListAdapter.notifyDataChanged(
					((CharacterSelectorPagerAdapter) pagerAdapter).getBackingList());
		}
		deleteAnswer = DELETE_RESPONSE.UNSET;
	}

	@Override
	public void selectCharacter(int id) {
		Intent currentIntent = CharacterSelectorActivity.this.getIntent();
		Intent intent = new Intent();
		intent.putExtra("single_player", currentIntent.getIntExtra("single_player", BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE));
	    intent.putExtra("character_chosen", id);
	    // single_player is passed back unchanged. The start-battle sound is skipped for a
	    // two-player battle.
	    setResult(RESULT_OK, intent);
	    if(musicServiceIsBound && currentIntent.getIntExtra("single_player", BattleActivity.BATTLE_ACTIVITY_DEFAULT_VALUE) != BattleActivity.BATTLE_ACTIVITY_TWO_PLAYER){
			music.playFX(MusicService.SOUND_FX.MENU_START_BATTLE);
		}
	    finish();
	}
	
	protected int getNumberHumanPlayable(){
		return db.getAllPlayablePlayers().size();
	}
	
	public static boolean isHoneycombOrGreater(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static void addImage(Resources res, TextView view, Bitmap image){
		view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, image), null, null, null);
		view.setCompoundDrawablePadding(4);
	}

	//Helps generate our view list loading userface
	private Bitmap loadBitmap(String filename, TextView t){				
		// Valid only where mMemoryCache exists. On a miss, a 128x128 launcher icon is returned at
		// once, and the BitmapWorkerTask later replaces it on the given TextView.
		Bitmap bitmap = getBitmapFromMemCache(filename);
		t.setTag(filename); // The row's current file, so a late task for a recycled row is dropped
		if(bitmap == null){			
			BitmapWorkerTask task = new BitmapWorkerTask(t);
			task.execute(filename); //Queue it up
			//Just generate a filler until the AsyncTask Task gets its chance to do the work
			bitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), 
					128, 
					128, 
					true);
			//AsyncTask will update the TextView when it will be done
		}
		return bitmap;
	}	
	
	//Deals with caching bitmaps in a memory cache
	private void addBitmapToMemoryCache(String filename, Bitmap bitmap) {
	    // Skips null results from failed decodes and never overwrites an entry, so a put never
	    // hands a live bitmap to entryRemoved as a replaced value.
	    if (bitmap != null && getBitmapFromMemCache(filename) == null) {
	    	mMemoryCache.put(filename, bitmap);
	    }
	}
	private Bitmap getBitmapFromMemCache(String filename) {
	    return mMemoryCache.get(filename);
	}
	
	//Decoding of sampled bitmaps from the app's private files
	/**
	 * Decode and sample down a bitmap from a file to the requested width and
	 * height.
	 * 
	 * @param context
	 *            The context used to open the private file
	 * @param pathName
	 *            The name of the private file holding the image data
	 * @param reqWidth
	 *            The requested width of the resulting bitmap
	 * @param reqHeight
	 *            The requested height of the resulting bitmap
	 * @return A bitmap sampled down from the original with the same aspect
	 *         ratio and dimensions that are equal to or greater than the
	 *         requested width and height, or null if the file can't be opened
	 */
	public static Bitmap decodeSampledBitmapFromFile(Context context, String pathName, int reqWidth, int reqHeight){
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass fills only outWidth and outHeight, which calculateInSampleSize needs; no
	    // pixels are allocated.
	    options.inJustDecodeBounds = true;
	    FileInputStream file = null;
		try {
			file = context.openFileInput(pathName);
			BitmapFactory.decodeStream(file, null, options);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error loading image boundries from specified location: FileNotFoundException.");
			e.printStackTrace();
			return null;
		} finally{
			if(file != null){
				try {
					file.close();
				} catch (IOException e) {
					Log.d(TAG, "Well...we tried to close the file");
					e.printStackTrace();
				}
				file = null;
			}
		}
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	 
	    // Must run after inSampleSize is set, since canUseForInBitmap divides by it.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	addInBitmapOptions(options);
	    }
	    
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    // The stream is opened again because the bounds pass has already consumed it. A missing
	    // file here falls through to return null.
	    try {
			file = context.openFileInput(pathName);
			return BitmapFactory.decodeStream(file, null, options);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error loading player image from specified location: FileNotFoundException.");
			e.printStackTrace();
		} finally{
			if(file != null){
				try {
					file.close();
				} catch (IOException e) {
					Log.d(TAG, "Well we tried to close the file");
					e.printStackTrace();
				}
			}
		}
	    return null; //failed to decode sample a bitmap
	}
	/**
	 * Picks the largest power of two that keeps both halved sides above the request, so the result
	 * is never smaller than asked. For a 1024x768 image and 64x64 the halves are 512 and 384, the
	 * loop doubles 1 to 2, 4 and 8, and stops when 512/8 = 64 is no longer above 64. That gives 8
	 * and a 128x96 bitmap. An image already within the request keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
	        int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	 
	    if (height > reqHeight || width > reqWidth) {
	 
	        // Calculate ratios of height and width to requested height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	 
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	 
	    return inSampleSize;
	}
	
	//Caching library for reusable bitmaps (Honeycomb or greater)
	private static void addInBitmapOptions(BitmapFactory.Options options){
		// inBitmap only works with mutable bitmaps so force the decoder to
	    // return mutable bitmaps.
	    options.inMutable = true;
	    // Try and find a bitmap to use for inBitmap
	    Bitmap inBitmap = getBitmapFromReusableSet(options);
	    if (inBitmap != null) {
	    	Log.d(TAG, "Reusable bitmap found!");
	        options.inBitmap = inBitmap;
	    }
	}
	// This method iterates through the reusable bitmaps, looking for one
	// to use for inBitmap
	private static Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
	        Bitmap bitmap = null;
	        // mReusableBitmaps stays null below Honeycomb, so this returns null there. The set is
	        // static and shared by every instance of this activity.
	        if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
	            // Iterating a synchronizedSet needs the set's own lock held by hand; the add in
	            // entryRemoved locks the same monitor.
	            synchronized (mReusableBitmaps) {
	                final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
	                Bitmap item;
	                while (iterator.hasNext()) {
	                    item = iterator.next().get();
	                    if (null != item && item.isMutable()) {
	                        // Check to see it the item can be used for inBitmap
	                        if (canUseForInBitmap(item, options)) {
	                            // The chosen bitmap leaves the set, so two decodes are never given
	                            // the same buffer.
	                            bitmap = item;
	                            // Remove from reusable set so it can't be used again
	                            iterator.remove();
	                            break;
	                        }
	                    } else {
	                        // Remove from the set if the reference has been cleared.
	                        iterator.remove();
	                    }
	                }
	            }
	        }
	        
	        return bitmap;
	}
	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions){
		boolean answer;
		// From KitKat a candidate only needs enough allocated bytes for the sampled result. For
		// outWidth 1024, outHeight 768 and inSampleSize 8 on an ARGB_8888 candidate, that is 128 *
		// 96 * 4 = 49152 bytes, compared against getAllocationByteCount. The byte count uses the
		// candidate's config, not the config being decoded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			//API version 19+ we can reuse differently sized bitmaps (smaller ones anyway), checks
			//to see if the candidate is of valid size
			int width = targetOptions.outWidth / targetOptions.inSampleSize;
			int height = targetOptions.outHeight / targetOptions.inSampleSize;
			int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
			answer = byteCount <= candidate.getAllocationByteCount();
        }
		else{
			// Before KitKat, inBitmap reuse needs identical dimensions and no subsampling, so any
			// inSampleSize above 1 rules every candidate out.
			answer = candidate.getWidth() == targetOptions.outWidth
	                && candidate.getHeight() == targetOptions.outHeight
	                && targetOptions.inSampleSize == 1;
        }		
	    
	    return answer;
	}
	
	private static int getBytesPerPixel(Bitmap.Config config){
	        if (config == Bitmap.Config.ARGB_8888) {
	        	//ARGB have 4 values, each one byte in length
	            return 4;
	        }
	        if (config == Bitmap.Config.RGB_565) {
	        	//Only three color values counted
	            return 2;
	        }
	        if (config == Bitmap.Config.ARGB_4444) {
	        	//Four values, each half a byte in length
	            return 2;
	        }
	        if (config == Bitmap.Config.ALPHA_8){
	        	//Only transparency value stored
	        	return 1;
	        }
	        // Configs not listed above count as one byte per pixel.
	        return 1;
    }
	
	private static Set<SoftReference<Bitmap>> mReusableBitmaps;
	//End caching library for reusable bitmaps
	//End caching library
	
	
	//Take the List from the CharacterSelectorPagerAdapter and display them as a list
	private class BattleAdapter implements ListAdapter{

		private ArrayList<DataSetObserver> observers;
		private ArrayList<BattlePlayer> list;
		
		public BattleAdapter(ArrayList<BattlePlayer> list){
			observers = new ArrayList<DataSetObserver>();
			this.list = list;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observers.remove(observer);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position).getName();			
		}

		@Override
		public long getItemId(int position) {
			return list.get(position).getId();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//generate the view
			if(convertView == null){
				convertView = new TextView(CharacterSelectorActivity.this);
			}
			((TextView) convertView).setText(getItem(position));
			((TextView) convertView).setTextSize(26.0f);
			((TextView) convertView).setTextColor(getResources().getColor(android.R.color.primary_text_dark));
			
			if(CharacterSelectorActivity.isHoneycombOrGreater()){
				CharacterSelectorActivity.addImage(getResources(), (TextView) convertView,
						loadBitmap(list.get(position).getImageLocation(), (TextView) convertView));
			}
						
			return convertView;
		}

		@Override
		public boolean isEmpty() {
			return list.isEmpty();
		}
		
		public void notifyDataChanged(ArrayList<BattlePlayer> newlist){
			list = newlist;
			// Observers are notified after the list reference is swapped, so they read the new
			// list.
			for(DataSetObserver o: observers){
				o.onChanged();
			}
		}		
	}
	
	//PagerAdapter that initializes all of the CharacterSelector fragments
	private class CharacterSelectorPagerAdapter extends FragmentStatePagerAdapter {
		
		ArrayList<BattlePlayer> list;

		public CharacterSelectorPagerAdapter(FragmentManager fm) {
			super(fm);
			list = db.getAllPlayablePlayers();
		}	
		
		@Override
		public Fragment getItem(int position) {
			int id = list.get(position).getId();
			// Position 0 is checked first, so a single character gets FIRST, not LAST.
			if(position == 0){
				return CharacterSelecterFragment.newInstance(id, SPECIAL_POSITION.FIRST);
			}
			else if(position == (list.size() - 1)){
				return CharacterSelecterFragment.newInstance(id, SPECIAL_POSITION.LAST);
			}
			else{
				return CharacterSelecterFragment.newInstance(id, SPECIAL_POSITION.NONE);
			}			
		}
		
		public void updatePostDelete(){
			list = db.getAllPlayablePlayers();
			playerCount = list.size();
		}

		/** Called when the host ViewPager is about to remove the given object from its
		 * host container. The object can be used as a key to retrieve the position of the corresponding view. */
		@Override
		public int getItemPosition(Object fragment) {
			// indexOf compares with equals on BattlePlayer. A player no longer in the list gives
			// POSITION_NONE so the pager removes its fragment, and one now at either end gives it
			// so the pager makes its page anew with that end's marker. Any other fragment is
			// reported at its current position.
			int pos = list.indexOf(((CharacterSelecterFragment) fragment).getPlayer());
			if(pos < 0 || pos == 0 || pos == list.size() - 1){
				pos = FragmentStatePagerAdapter.POSITION_NONE;
			}
			return pos;
		}

		@Override
		public int getCount() {
			
			// Returns the static playerCount, not list.size(). The two match because onCreate and
			// updatePostDelete both take the count from getAllPlayablePlayers.
			return playerCount;
		}
		
		public ArrayList<BattlePlayer> getBackingList(){
			// A shallow copy, so the list adapter and the pager never share one ArrayList.
			return (ArrayList<BattlePlayer>) list.clone();			
		}
	}
	
	public enum SPECIAL_POSITION {
		/**
		 * The int values are 1 for FIRST, 2 for NONE and 3 for LAST.
		 */
		FIRST {int getIntValue(){ return 1; }}, NONE{int getIntValue(){ return 2; }}, LAST{int getIntValue(){ return 3; }};
		
		abstract int getIntValue();
	}
	
	/**
	 * Represents an asynchronous task used to resize a bitmap image from a private file. User provides the path (just
	 * name, no actual file location). 
	 */	
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		Bitmap bitmap;
		TextView view;
		String filename;

		public BitmapWorkerTask(TextView view){
			this.view = view;
		}
		/**
		 * Decodes to at least THUMBNAIL_SIZE on each side. A failed decode yields null, which is
		 * not cached.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			//do the bitmap decoding and resizing
			filename = params[0];
			bitmap = decodeSampledBitmapFromFile(CharacterSelectorActivity.this, params[0], THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			addBitmapToMemoryCache(params[0], bitmap); //cache sampled bitmap in memory
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			//update the view, unless it has been recycled for another player's row
			if(filename.equals(view.getTag())){
				addImage(getResources(), view, bitmap);
			}
		}
	}
	
	class FXPreferenceSaver extends AsyncTask<Boolean ,Void, Void> {		
		@Override
		protected Void doInBackground(Boolean... params) {
			SharedPreferences prefs = CharacterSelectorActivity.this.getSharedPreferences("BattleActivityPreferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit(); //Makes using the SharedPreferences easier
			e.putBoolean("BattleActivityPreferencesFXMute", params[0]);
			// commit writes synchronously, which is why this runs in doInBackground.
			e.commit();
			return null;
		}
		
		
    }
    
    class MusicPreferenceSaver extends AsyncTask<Boolean ,Void, Void> {
		
		@Override
		protected Void doInBackground(Boolean... params) {
			SharedPreferences prefs = CharacterSelectorActivity.this.getSharedPreferences("BattleActivityPreferences",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit(); //Makes using the SharedPreferences easier
			e.putBoolean("BattleActivityPreferencesMusicMute", params[0]);
			e.commit();
			return null;
		}
		
		
    }
}
