/*
 * Builds a popup list around a PopupWindow. addActionItem() keeps each ActionItem and, at the same
 * index, a row map for SideMenuListAdapter. show() sizes and places the popup against the anchor,
 * and a tap is mapped back through actionItems to the listener. Placement, the arrow and the
 * animation styles come from ThrillPopUp helpers. show() works out the side, then the list width
 * and height, then the position and arrow offset, in that order, because each step needs the
 * measure taken before it.
 */
package org.valvator.thrill;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Popup list of action items with an arrow pointing at the anchor, opening above the anchor when
 * there is more room there, else below. Rows are drawn by a SideMenuListAdapter, so
 * SideMenuListAdapter.listType must be set before the popup is built. Rows of items that are not
 * clickable are greyed and ignore taps. The caller dismisses the popup after a tap.
 */
public class List_PopUp {

	String tag = "TH: List_PopUp";

	public interface OnActionItemClickListener {
		void onItemClick(List_PopUp source, int pos, int actionId);
	}

	private static final int DEFAULT_LIST_COLOR = Color.parseColor("#913338");

	private final Context mContext;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final ListView mList;
	private final SideMenuListAdapter mAdapter;

	private final boolean mShowIcons;

	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * One map per item, at the same index as actionItems, holding the title, the icon id as text,
	 * and "1" or "0" for clickable.
	 */
	private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	private OnActionItemClickListener mItemClickListener;

	private int mAnimStyle = ThrillPopUp.ANIM_REFLECT;
	private boolean mShowAbove = true;
	/**
	 * The anchor's centre x on screen from the last show(), kept so setAnimStyle() can recompute
	 * the style later.
	 */
	private int mArrowScreenX;

	public List_PopUp(Context context, int orientation, boolean showIcons) {
		// Rows are always stacked vertically, whatever the orientation.
		mContext = context;
		mShowIcons = showIcons;

		mRootView = LayoutInflater.from(context).inflate(R.layout.list_popup, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
		mList = (ListView) mRootView.findViewById(R.id.sub_list);

		mList.setBackgroundResource(R.layout.round_radius_5);
		mList.setCacheColorHint(Color.TRANSPARENT);
		tintArrows(DEFAULT_LIST_COLOR);

		mAdapter = new SideMenuListAdapter(context, rows);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions with no matching item are ignored.
				if (position < 0 || position >= actionItems.size())
					return;
				ActionItem item = actionItems.get(position);
				// Clickability is checked at tap time, so an item changed after it was added stops
				// taps even though its row keeps the old look.
				if (!item.isClickable())
					return;
				Log.i(tag, tag + " item " + position + " clicked");
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(List_PopUp.this, position, item.getActionId());
			}
		});

		// Focusable, so the popup takes touch focus while it is shown.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside to dismiss the popup on older releases.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
	}

	/** Fills the list (and arrows) with listColor and separates the rows with divider. */
	public void setListBackColor(int listColor, Drawable divider) {
		GradientDrawable back = new GradientDrawable();
		back.setShape(GradientDrawable.RECTANGLE);
		back.setColor(listColor);
		back.setCornerRadius(dp(5));
		mList.setBackgroundDrawable(back);
		tintArrows(listColor);

		if (divider != null) {
			mList.setDivider(divider);
			// At least one pixel: at density 0.75, 1 dp truncates to 0, which would hide the
			// divider.
			mList.setDividerHeight(Math.max(1, (int) dp(1)));
		}
	}

	/** Appends a row. Its position is the order of the addActionItem calls. */
	public void addActionItem(ActionItem action) {
		actionItems.add(action);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", action.getTitle() != null ? action.getTitle() : "");
		// With icons off, every row gets "0", the same as an item without an icon.
		map.put("resource", mShowIcons ? "" + action.getIconResId() : "0");
		map.put("clickable", action.isClickable() ? "1" : "0");
		rows.add(map);

		// Refreshes a list that is already showing.
		mAdapter.notifyDataSetChanged();
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/** Shows the list next to the anchor, above it when there is more room above. */
	public void show(View anchor) {
		Rect anchorRect = ThrillPopUp.screenRect(anchor);

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		int spaceAbove = anchorRect.top;
		int spaceBelow = screenHeight - anchorRect.bottom;
		// Example: an anchor from y 300 to 360 on a 1920-pixel screen gives 300 pixels above and
		// 1560 below, so the popup opens below; a tie also opens below.
		mShowAbove = spaceAbove > spaceBelow;

		ImageView arrow = ThrillPopUp.showArrow(mArrowUp, mArrowDown, mShowAbove);

		// The list is as wide as its widest row, within the screen.
		ViewGroup.LayoutParams listParams = mList.getLayoutParams();
		listParams.width = listWidth(screenWidth);
		listParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mList.setLayoutParams(listParams);

		// Measuring lays out the arrow too, so its measured height is valid for the check below.
		measureRoot(screenWidth, screenHeight);
		int space = mShowAbove ? spaceAbove : spaceBelow;
		if (mRootView.getMeasuredHeight() > space) {
			// Too tall: the list gets the room left and scrolls.
			listParams.height = Math.max((int) dp(48), space - arrow.getMeasuredHeight());
			mList.setLayoutParams(listParams);
			// Measured again so that placement uses the reduced height.
			measureRoot(screenWidth, screenHeight);
		}
		int rootWidth = mRootView.getMeasuredWidth();
		Point at = ThrillPopUp.place(anchorRect, rootWidth, mRootView.getMeasuredHeight(), screenWidth, mShowAbove);

		mArrowScreenX = anchorRect.centerX();
		// The arrow is offset from the popup's left edge: an anchor centre at 500 with the popup
		// at x 300 puts the arrow at 200.
		ThrillPopUp.placeArrow(arrow, mArrowScreenX - at.x, rootWidth);
		// Set before showAtLocation, because PopupWindow applies an animation style only on the
		// next show or on update().
		applyAnimStyle(screenWidth);

		// The coordinates are screen coordinates with NO_GRAVITY; the anchor only supplies the
		// window to attach to.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, at.x, at.y);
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

	private void measureRoot(int screenWidth, int screenHeight) {
		mRootView.measure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST));
	}

	private int listWidth(int screenWidth) {
		int widest = 0;
		// Rows are measured without constraint to get their natural width.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View row = mAdapter.getView(i, null, mList);
			row.measure(unspecified, unspecified);
			widest = Math.max(widest, row.getMeasuredWidth());
		}
		int width = widest + mList.getPaddingLeft() + mList.getPaddingRight();
		// Example: a widest row of 200 plus paddings of 10 and 10 gives 220, raised to 150 dp (300
		// at density 2), then capped at the screen width less 16 dp, e.g. 1048 on a 1080 screen.
		width = Math.max(width, (int) dp(150));
		return Math.min(width, screenWidth - (int) dp(16));
	}

	private void tintArrows(int color) {
		// SRC_IN keeps each arrow's shape and replaces its colour, so the arrows match the list
		// background.
		mArrowUp.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mArrowDown.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void applyAnimStyle(int screenWidth) {
		mWindow.setAnimationStyle(ThrillPopUp.animationStyle(mAnimStyle, mShowAbove, mArrowScreenX, screenWidth));
	}

	/**
	 * Converts dp to pixels as a float; callers truncate the result with (int).
	 */
	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}
}
