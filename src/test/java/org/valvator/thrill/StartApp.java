/*
 * Starts the app the way a device would and leaves a picture of the first screen that waits for
 * input. The splash screen is built, time is moved past its delay, and each activity it or its
 * successors start is built from its own intent until a screen starts nothing more. That last
 * screen's texts are printed and a native-graphics screenshot of it is written as a PNG under
 * target.
 */
package org.valvator.thrill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.telveto.android.slideout.utils.ScreenShot;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the stub backend, launches the splash screen,
 * follows the app's own startActivity calls to the first screen that waits for the user, prints
 * its texts and writes target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ThrillTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(ThrillWelcomeScreen.class).setup().get();
		// The splash waits about three seconds before starting the next screen, so 3.1 s of
		// main-looper time passes here.
		shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		for (Intent next = nextStarted(); next != null; next = nextStarted()) {
			System.out.println("started " + next.getComponent().getShortClassName());
			// The class named in the intent is loaded and built with that same intent, so the
			// screen gets the extras it was started with.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			// Half a second of looper time lets each screen run its posted work and start its
			// successor before the next check; a loop that starts nothing ends the walk.
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		}
		System.out.println("screen " + screen.getClass().getSimpleName() + " shows: " + texts(screen.getWindow().getDecorView()));
		Bitmap picture = new ScreenShot(screen).snap();
		FileOutputStream png = new FileOutputStream("target/start-screen.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("picture target/start-screen.png");
	}
}
