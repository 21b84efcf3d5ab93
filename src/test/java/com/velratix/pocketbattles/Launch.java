/*
 * Runs the app's launcher screen under Robolectric and reports what it shows. host() makes every
 * media track long and registers a MusicService binder, so a screen's bindService to MusicService
 * reaches that one instance; the other test classes call it from their setup. launch() calls
 * host() first, finds the launcher activity through the package manager's launch intent and drives
 * it through setup. It then idles the main looper, draws the decor view into a PNG and walks the
 * view tree to print the visible texts.
 */
package com.velratix.pocketbattles;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host; not a test. Run it by name:
 * mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 * It does the host's part (binds MusicService, plays the raw tracks), starts the manifest's
 * launcher activity, writes the window to target/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/** What a host does before any screen starts: the tracks play and MusicService binds. */
	static MusicService host()
	{
		// Ten minutes a track: a looping ShadowMediaPlayer doubles its queued events on every
		// loop, so a track must outlast the screens' simulated time.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(600000, 0));
		Application app = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate, so onBind below answers from a
		// service that is already initialised.
		MusicService service = Robolectric.setupService(MusicService.class);
		// Any later bindService for this component gets this binder, so screens share the instance
		// returned here and do not start one of their own.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
		// Returned so tests can call the bound service's methods directly, as MusicTest does with
		// onAudioFocusChange and ensure.
		return service;
	}

	@Test
	public void launch() throws Exception
	{
		host();
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and the next line would then throw.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
		// Runs the work the lifecycle posted to the main looper, so the drawing and the text dump
		// show the settled screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the decor view must already have been
		// laid out by setup().
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(screen));
		// The relative path resolves against the process's working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// The quality argument is ignored for PNG, which is lossless.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getSimpleName() + "; screen written to target/screen.png");
		printTexts(root);
	}

	/**
	 * Walks the tree depth first and prints each text before its children's, so output follows
	 * view order. Buttons subclass TextView and are printed too, and isShown also hides texts
	 * inside gone or invisible ancestors.
	 */
	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
