/*
 * Builds new slide animations for page flips, one in and one out for each direction; pair
 * outToLeft with inFromRight to move content leftward, and the other two to move it rightward.
 */
package org.valvator.thrill;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slide animations for flipping between pages: each moves a view by one parent width
 * in 300 ms.
 */
public class AnimationHelper {

	static final long DURATION = 300;

	/** The incoming page slides in from the right edge. */
	public static Animation inFromRightAnimation() {
		return slide(+1.0f, 0.0f);
	}

	/** The outgoing page slides out past the left edge. */
	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	/** The incoming page slides in from the left edge. */
	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	/** The outgoing page slides out past the right edge. */
	public static Animation outToRightAnimation() {
		return slide(0.0f, +1.0f);
	}

	private static Animation slide(float fromX, float toX) {
		// RELATIVE_TO_PARENT values are fractions of the parent's width, so 1.0 is one full width
		// to the right and -1.0 one width to the left, with y held at 0. The accelerate
		// interpolator starts slowly and ends at full speed.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
