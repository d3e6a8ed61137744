package org.valvator.thrill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Quick action popup: a row of icon items (titles optional) in a rounded box, with an arrow
 * pointing at the anchor. It opens above the anchor when there is more room there, else below.
 * Item taps go to the OnActionItemClickListener; the caller dismisses the popup.
 */
public class ThrillPopUp {

	String tag = "TH: ThrillPopUp";

	/** Animation styles for setAnimStyle. */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	/** Picks left, right or centre from where the arrow sits on the screen. */
	public static final int ANIM_REFLECT = 4;

	public interface OnActionItemClickListener {
		void onItemClick(ThrillPopUp source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final ViewGroup mTrack;

	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private int mAnimStyle = ANIM_REFLECT;
	private boolean mShowAbove = true;
	private int mArrowScreenX;

	public ThrillPopUp(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mRootView = mInflater.inflate(R.layout.thrill_popup, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		View scroller = mRootView.findViewById(R.id.scroll);
		scroller.setBackgroundResource(R.layout.round_radius_25);

		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside to dismiss the popup on older releases.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null)
					mDismissListener.onDismiss();
			}
		});
	}

	/** Appends an item to the row. Its position is the order of the addActionItem calls. */
	public void addActionItem(ActionItem action) {
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);

		View container = mInflater.inflate(R.layout.action_item, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (action.getIconResId() != 0)
			img.setImageResource(action.getIconResId());
		else
			img.setVisibility(View.GONE);

		if (action.getTitle() != null) {
			text.setText(action.getTitle());
			text.setTypeface(CommonAppData.appFont);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(tag, tag + " item " + pos + " clicked");
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(ThrillPopUp.this, pos, actionId);
			}
		});
		container.setFocusable(true);
		if (!action.isClickable()) {
			container.setEnabled(false);
			text.setTextColor(Color.parseColor("#999999"));
		}

		mTrack.addView(container);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Shows the popup next to the anchor, above it when there is more room above. */
	public void show(View anchor) {
		Rect anchorRect = screenRect(anchor);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		int spaceAbove = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;
		mShowAbove = spaceAbove > spaceBelow;

		ImageView arrow = showArrow(mArrowUp, mArrowDown, mShowAbove);

		mRootView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
		int rootWidth = mRootView.getMeasuredWidth();
		Point at = place(anchorRect, rootWidth, mRootView.getMeasuredHeight(), screenWidth, mShowAbove);

		mArrowScreenX = anchorRect.centerX();
		placeArrow(arrow, mArrowScreenX - at.x, rootWidth);
		applyAnimStyle(screenWidth);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, at.x, at.y);
	}

	/** Shows the arrow that points at the anchor (down when the popup is above it) and hides the other. */
	static ImageView showArrow(ImageView up, ImageView down, boolean above) {
		up.setVisibility(above ? View.GONE : View.VISIBLE);
		down.setVisibility(above ? View.VISIBLE : View.GONE);
		return above ? down : up;
	}

	/** The anchor's bounds on the screen. */
	static Rect screenRect(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());
	}

	/** Where a popup of this size goes: centred on the anchor, kept on the screen, above or below it. */
	static Point place(Rect anchorRect, int rootWidth, int rootHeight, int screenWidth, boolean above) {
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if (xPos + rootWidth > screenWidth)
			xPos = screenWidth - rootWidth;
		if (xPos < 0)
			xPos = 0;

		int yPos;
		if (above) {
			yPos = anchorRect.top - rootHeight;
			if (yPos < 0)
				yPos = 0;
		} else {
			yPos = anchorRect.bottom;
		}
		return new Point(xPos, yPos);
	}

	/** 1 left, 2 right, 3 centre, 4 chosen from the arrow's place. Takes effect at once if showing. */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
		if (mWindow.isShowing()) {
			applyAnimStyle(mContext.getResources().getDisplayMetrics().widthPixels);
			mWindow.update();
		}
	}

	public void dismiss() {
		if (mWindow.isShowing())
			mWindow.dismiss();
	}

	/** Puts the arrow at arrowX within the popup, kept inside its width. */
	static void placeArrow(ImageView arrow, int arrowX, int rootWidth) {
		int arrowWidth = arrow.getMeasuredWidth();
		int margin = arrowX - arrowWidth / 2;
		if (margin > rootWidth - arrowWidth)
			margin = rootWidth - arrowWidth;
		if (margin < 0)
			margin = 0;
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		params.leftMargin = margin;
		arrow.setLayoutParams(params);
	}

	private void applyAnimStyle(int screenWidth) {
		mWindow.setAnimationStyle(animationStyle(mAnimStyle, mShowAbove, mArrowScreenX, screenWidth));
	}

	/** The window animation for an animStyle of setAnimStyle, opening up or down. */
	static int animationStyle(int animStyle, boolean above, int arrowScreenX, int screenWidth) {
		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			return above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		case ANIM_GROW_FROM_CENTER:
			return above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		case ANIM_REFLECT:
		default:
			if (arrowScreenX <= screenWidth / 4)
				return above ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
			else if (arrowScreenX >= screenWidth * 3 / 4)
				return above ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
			else
				return above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}
}
