/*
 * Drives a full app launch under Robolectric with native graphics. StandIn.server() runs first, so
 * the server is up before the manifest's launcher activity is set up. The shadow application is
 * then polled for the activity that one starts, and that activity is opened too. Once the matchups
 * load is no longer in progress, the decor view is drawn into a bitmap and saved as a PNG. The
 * view tree is then walked to print every visible non-empty text.
 */
package com.solrotix.droid.sftc;

import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrotix.droid.sftc.control.LoadingState;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from its manifest: the application, then the launcher
 * activity, with the stand-in server running; follows the splash's hand-off, then writes a
 * picture of the screen to target/screen.png and prints the texts shown. Not part of the tests:
 * run it with  mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIn.server();
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so whichever activity is
		// declared there is the one opened.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		Intent next = null;
		// Polls at most 150 times, each advancing the main looper by 200 ms, which is up to 30 s
		// of looper time. It stops as soon as a started activity is recorded. If none ever is,
		// next stays null and open(next) throws a NullPointerException.
		for (int i = 0; i < 150 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The short real sleep gives other threads wall-clock time between looper idles.
			Thread.sleep(10);
			next = shadowOf(app).getNextStartedActivity();
		}
		Activity activity = open(next);
		// Any state other than InProgress ends the wait, so a failed load is still pictured.
		waitFor("the matchups", () -> StandIn.controller().getMatchupsLoadState() != LoadingState.InProgress);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws
		// IllegalArgumentException if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File picture = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + ", picture: " + picture.getAbsolutePath());
		printTexts(screen);
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Loads the intent's explicit component class by name. asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
