package org.valvator.thrill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Panel rising from the bottom of the screen with a grid of all emoticons (index 0 up to the
 * first missing one). A tap reports the emoticon's index as both pos and actionId, then the panel
 * dismisses itself.
 */
public class ScreenFromBottom {

	String tag = "TH: ScreenFromBottom";

	/** Emoticon cell size in dp. */
	static final int EMOTICON_SIZE_DP = 50;

	public interface OnActionItemClickListener {
		void onItemClick(ScreenFromBottom source, int pos, int actionId);
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final View mRootView;
	private final GridView mGrid;
	private OnActionItemClickListener mItemClickListener;

	public ScreenFromBottom(Context context) {
		mContext = context;

		mRootView = LayoutInflater.from(context).inflate(R.layout.screen_from_bottom, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.setBackgroundResource(R.layout.round_radius_grey_10);
		mGrid = (GridView) mRootView.findViewById(R.id.gridview);

		// The cell size is read when the adapter is built; the shared value is put back after.
		int previousSize = GridViewImageAdapter.gridSizeForGridView;
		GridViewImageAdapter.gridSizeForGridView = EMOTICON_SIZE_DP;
		mGrid.setAdapter(new GridViewImageAdapter(context, loadEmoticons()));
		GridViewImageAdapter.gridSizeForGridView = previousSize;

		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(tag, tag + " emoticon " + position + " selected");
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(ScreenFromBottom.this, position, position);
				dismiss();
			}
		});

		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for touches outside to dismiss the panel on older releases.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
	}

	private ArrayList<Bitmap> loadEmoticons() {
		ArrayList<Bitmap> emoticons = new ArrayList<Bitmap>();
		Bitmap emoticon;
		for (int i = 0; (emoticon = CommonAppData.getEmoticonImage(i)) != null; i++)
			emoticons.add(emoticon);
		Log.i(tag, tag + " " + emoticons.size() + " emoticons");
		return emoticons;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/** Shows the panel at the bottom of parent's window, at most half the screen high. */
	public void show(View parent) {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		mRootView.measure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(dm.heightPixels / 2, MeasureSpec.AT_MOST));
		mWindow.setHeight(mRootView.getMeasuredHeight());

		mWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		if (mWindow.isShowing())
			mWindow.dismiss();
	}
}
