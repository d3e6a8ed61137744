/*
 * Runs the slide-out menu in three calls: activate() builds the layout and places the cover,
 * open() animates the cover into place, and close() animates it back and finishes the activity.
 * The cover picture and the shift are read once in activate(), so open() and close() rely on it
 * having run first. mClosing and mFinished make closing and finishing happen at most once, whether
 * taps, the animation's end or the timer trigger them.
 */
package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Turns an activity into a slide-out menu: the menu goes into slideout_placeholder and the
 * screenshot from SlideoutActivity.prepare() covers it, shifted right so only the prepared width
 * of the old screen stays visible at the right edge. Tapping the cover closes the menu. Without a
 * screenshot the cover is hidden and the menu fills the screen.
 */
public class SlideoutHelper {

	String tag = "TH: SlideoutHelper";

	static final int DURATION_MS = 300;

	private final Activity mActivity;
	private ImageView mCover;
	private Bitmap mCoverBitmap;
	/** How far the cover sits right of its start position once open. */
	private int mShift;
	/**
	 * Set on the first close(), so later taps on the cover are ignored.
	 */
	private boolean mClosing = false;
	private boolean mFinished = false;

	public SlideoutHelper(Activity activity) {
		mActivity = activity;
	}

	/** Sets the activity's content to the slide-out layout. Call before adding the menu. */
	public void activate() {
		mActivity.setContentView(R.layout.slideout);
		mCover = (ImageView) mActivity.findViewById(R.id.slidedout_cover);
		View placeholder = mActivity.findViewById(R.id.slideout_placeholder);

		mCoverBitmap = SlideoutActivity.getCoverBitmap();
		// A recycled bitmap cannot be drawn, so it is handled like a missing one.
		if (mCoverBitmap == null || mCoverBitmap.isRecycled()) {
			mCoverBitmap = null;
			mCover.setVisibility(View.GONE);
			return;
		}

		int screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
		int visible = SlideoutActivity.getWidth();
		if (visible < 0)
			visible = 0;
		// Example: a 1080-pixel screen with 120 pixels prepared gives a shift of 960, so the
		// cover's left edge sits at x = 960 and the menu placeholder gets 960 pixels; a width
		// above the screen's clamps the shift to 0.
		mShift = Math.max(0, screenWidth - visible);

		FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(
				mCoverBitmap.getWidth(), mCoverBitmap.getHeight(), Gravity.TOP | Gravity.LEFT);
		coverParams.leftMargin = mShift;
		mCover.setLayoutParams(coverParams);
		mCover.setScaleType(ImageView.ScaleType.FIT_XY);
		mCover.setImageBitmap(mCoverBitmap);
		mCover.setVisibility(View.VISIBLE);
		mCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// The menu takes only the part the cover leaves open.
		ViewGroup.LayoutParams menuParams = placeholder.getLayoutParams();
		menuParams.width = mShift;
		placeholder.setLayoutParams(menuParams);
	}

	/** Slides the cover from where the old screen was to its open place. */
	public void open() {
		if (mCoverBitmap == null)
			return;
		// The cover is laid out at the shift but drawn from -mShift, which puts it at x = 0,
		// exactly where the old screen was, before it slides right.
		Animation anim = new TranslateAnimation(-mShift, 0, 0, 0);
		anim.setDuration(DURATION_MS);
		anim.setInterpolator(new DecelerateInterpolator());
		mCover.startAnimation(anim);
	}

	/** Slides the cover back over the menu, then finishes the activity without a transition. */
	public void close() {
		if (mClosing)
			return;
		mClosing = true;
		Log.i(tag, tag + " close");
		// The shared picture is dropped at once, while mCoverBitmap keeps a reference for the
		// closing animation.
		SlideoutActivity.clearCoverBitmap();

		if (mCoverBitmap == null) {
			finishActivity();
			return;
		}
		Animation anim = new TranslateAnimation(0, -mShift, 0, 0);
		anim.setDuration(DURATION_MS);
		anim.setInterpolator(new DecelerateInterpolator());
		// Keeps the cover at its closed place after the animation ends, so the menu does not show
		// again before the activity finishes.
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finishActivity();
			}
		});
		mCover.startAnimation(anim);
		// Finishes even if the animation never runs (e.g. the window is already gone).
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				finishActivity();
			}
		}, DURATION_MS + 200);
	}

	private void finishActivity() {
		if (mFinished)
			return;
		// The flag is set before finish(), so whichever of the animation end and the timer comes
		// second does nothing.
		mFinished = true;
		mActivity.finish();
		// Zero resources suppress the system exit animation, since the cover's slide has already
		// shown the change.
		mActivity.overridePendingTransition(0, 0);
	}
}
