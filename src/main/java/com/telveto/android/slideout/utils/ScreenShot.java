/*
 * Renders a view into a new bitmap: the constructors pick the view (an activity's root view, a
 * view found by id, or one passed in), and snap draws its current contents at its laid-out size,
 * so a view with zero width or height makes createBitmap throw.
 */
package com.telveto.android.slideout.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

public class ScreenShot {

	String tag = "TH: ScreenShot";
	private final View view;

	public ScreenShot(Activity activity) {
		View contentView = activity.findViewById(android.R.id.content);
		view = contentView.getRootView();
	}

	public ScreenShot(Activity activity, int id) {
		view = activity.findViewById(id);
	}

	public ScreenShot(View view) {
		this.view = view;
	}

	public Bitmap snap() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Log.i(tag, tag + "prepare snap " + bitmap);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
