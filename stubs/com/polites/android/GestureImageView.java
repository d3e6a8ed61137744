// Stand-in for the GestureImageView library, which no registry serves: a plain ImageView without gestures.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its image like any ImageView; pinch and drag gestures are not supported.
 */
public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		// Only plain ImageView attributes take effect here; the library's own attributes, such as
		// its scale limits, are ignored.
		super(context, attrs);
	}
}
