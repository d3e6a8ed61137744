/*
 * Builds a chat bubble: a white, centred text view on a rounded-rectangle background placed beside
 * an arrow image, with the arrow on the right or the left. Both constructors pass into
 * instantiate, which reads ThrillMmtActivity.pageLayout for padding, so that layout must be set
 * before any bubble is built. The text view is positioned relative to the arrow by the arrow's id.
 */
package org.valvator.thrill;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatTextView extends RelativeLayout {
	private TextView mText;
	private ImageView mArrow;
	private Context mContext;
	private boolean hideBackground;
	private GridElement gElement;
	int arrowLocation;

	String tag = "TH: ChatTextView ";
	
	public ChatTextView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		// The value of the XML attribute "image", if present, becomes the bubble's text; location
		// 2 puts the arrow on the left.
		String url = attrSet.getAttributeValue(null, "image");
		if (url != null) {
			instantiate(context, url, null, 2);
		} else {
			instantiate(context, null, null, 2);
		}
	}
	
	public ChatTextView(Context context, String viewtext,GridElement gridElement, int arrowLoc) {
		super(context);
		instantiate(context, viewtext, gridElement,arrowLoc);

	}
		
	private void instantiate(Context context, String viewtext,GridElement gridElement, int aLoc){
		mContext = context;
		gElement = gridElement;
		// RelativeLayout rules refer to siblings by id, so the arrow needs one before the text's
		// LEFT_OF or RIGHT_OF rule is built.
		final int ViewId = 1253;
		
		arrowLocation = aLoc;

		// Padding on all four sides is half the row width; a row width of 40 gives 20 pixels each
		// side.
		int padding = ThrillMmtActivity.pageLayout.getRowWidth() / 2;
		mArrow = new ImageView(mContext);
		mArrow.setId(ViewId);

		mText = new TextView(mContext);
		mText.setPadding(padding, padding, padding, padding);
		mText.setBackgroundResource(R.layout.chat_back_round_rect);
		mText.setTypeface(CommonAppData.appFont);
		mText.setGravity(Gravity.CENTER);
		mText.setTextColor(Color.WHITE);
		
		mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

		// Only 3 puts the arrow on the right; any other value, including 2 from the XML
		// constructor, takes the left branch.
		if (arrowLocation == 3) { // right
			mArrow.setImageResource(R.drawable.arrow_right);
			mArrow.setId(ViewId);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			addView(mArrow, param);

			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			param1.addRule(RelativeLayout.LEFT_OF, mArrow.getId());
			// A margin of -1 makes the bubble overlap the arrow by one pixel, so no gap shows
			// between them.
			param1.rightMargin = -1;
			addView(mText, param1);
		} else {
			mArrow.setImageResource(R.drawable.arrow_left);
			mArrow.setId(ViewId);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			addView(mArrow, param);

			RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			param1.addRule(RelativeLayout.RIGHT_OF, mArrow.getId());
			// Same one-pixel overlap as the right branch, mirrored to the left.
			param1.leftMargin = -1;
			addView(mText, param1);
		}

		hideBackground = false;
		mText.setText(viewtext);

	}

	/**
	 * Only stores the flag; instantiate resets it to false.
	 */
	public void setHideBackground(boolean value) {
		hideBackground = value;
	}

}
