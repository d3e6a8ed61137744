/*
 * Adapts a list of bitmaps to a GridView with one fixed-size square cell each, reusing the cells
 * the GridView hands back.
 */
package org.valvator.thrill;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * GridView adapter showing one bitmap per cell in a square ImageView. The cell size is read from
 * gridSizeForGridView (dp) when the adapter is built, so set it first.
 */
public class GridViewImageAdapter extends BaseAdapter {

	String tag = "TH: GridViewImageAdapter";

	/** Side of each square cell in dp. */
	public static int gridSizeForGridView = 85;

	private final Context mContext;
	private final ArrayList<Bitmap> mImages;
	private final int mCellSizePx;

	public GridViewImageAdapter(Context context, ArrayList<Bitmap> images) {
		mContext = context;
		// The list is kept, not copied, so later changes to it show after notifyDataSetChanged();
		// null becomes an empty list.
		mImages = images != null ? images : new ArrayList<Bitmap>();
		mCellSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				gridSizeForGridView, context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A reused cell already has its size, scale type and padding, so only the bitmap is
		// swapped.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mCellSizePx, mCellSizePx));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// One sixteenth of the cell, e.g. 10 pixels for 85 dp at density 2 (170 pixels).
			int pad = mCellSizePx / 16;
			imageView.setPadding(pad, pad, pad, pad);
		}
		imageView.setImageBitmap(mImages.get(position));
		return imageView;
	}
}
