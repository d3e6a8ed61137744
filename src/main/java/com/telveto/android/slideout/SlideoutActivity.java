/*
 * Keeps one screenshot and one visible width for the slide-out menu in static fields that every
 * activity shares. prepare() fills both on the screen being left. SlideoutHelper reads them when
 * the menu activity runs activate(), and drops the picture through clearCoverBitmap() when the
 * menu closes.
 */
package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.telveto.android.slideout.utils.ScreenShot;

/**
 * Holds the screenshot a slide-out menu uses as its cover. Call prepare() on the screen being
 * left just before starting the menu activity; the picture stays set until that menu closes, so a
 * menu opened later without prepare() shows none.
 */
public class SlideoutActivity {

	static String tag = "TH: SlideoutActivity";

	private static Bitmap sCoverBitmap = null;
	private static int sWidth = -1;

	/**
	 * Snaps the view with this id in activity and keeps it with width, the number of pixels of
	 * the old screen that stay visible at the right edge once the menu is open. A view not laid
	 * out yet leaves no picture.
	 */
	public static void prepare(Activity activity, int id, int width) {
		// The width is stored even when no picture can be taken, and the old picture is cleared
		// first, so a failed prepare() never leaves an earlier screenshot in place.
		sWidth = width;
		sCoverBitmap = null;
		View view = activity.findViewById(id);
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			Log.w(tag, tag + " prepare: view " + id + " not laid out, no screenshot");
			return;
		}
		sCoverBitmap = new ScreenShot(activity, id).snap();
	}

	/** The prepared screenshot, or null. */
	public static Bitmap getCoverBitmap() {
		return sCoverBitmap;
	}

	/** Drops the screenshot once its menu closes. */
	static void clearCoverBitmap() {
		sCoverBitmap = null;
	}

	/** The visible width of the old screen in pixels, -1 before any prepare(). */
	public static int getWidth() {
		return sWidth;
	}
}
