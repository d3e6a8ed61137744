package org.valvator.thrill;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List rows for the side menu and the option popups. Each row map holds "title", "resource" (the
 * icon's drawable id as text, "0" for none) and optionally "clickable" ("0" disables the row).
 * The row look follows listType as it was when the adapter was built.
 */
public class SideMenuListAdapter extends BaseAdapter {

	public enum CUSTOMLISTTYPE {
		SIDEMENULIST, UPLOADOPTIONLIST, CHATOPTIONLIST
	}

	/** Set by the caller before building an adapter. */
	public static CUSTOMLISTTYPE listType = CUSTOMLISTTYPE.SIDEMENULIST;

	private static final int DISABLED_TEXT_COLOR = Color.parseColor("#999999");

	private final ArrayList<HashMap<String, String>> data;
	private final LayoutInflater inflater;
	private final CUSTOMLISTTYPE type;

	public SideMenuListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		this.data = data;
		this.inflater = LayoutInflater.from(context);
		this.type = listType;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (int i = 0; i < data.size(); i++)
			if (!isEnabled(i))
				return false;
		return true;
	}

	/** A row is disabled only when its map has "clickable" set to "0". */
	@Override
	public boolean isEnabled(int position) {
		if (position < 0 || position >= data.size())
			return false;
		return !"0".equals(data.get(position).get("clickable"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.side_menu_list_adapter, parent, false);

		ImageView icon = (ImageView) row.findViewById(R.id.list_image);
		TextView title = (TextView) row.findViewById(R.id.row_Title);

		HashMap<String, String> item = data.get(position);
		String text = item.get("title");
		title.setText(text != null ? text : "");
		title.setTypeface(CommonAppData.appFont);

		int iconId = Integer.parseInt(item.get("resource"));
		boolean enabled = isEnabled(position);

		switch (type) {
		case SIDEMENULIST:
			showIcon(icon, iconId);
			title.setTextColor(Color.WHITE);
			title.setTextSize(18);
			row.setBackgroundResource(R.drawable.side_menu_list_selector);
			break;
		case UPLOADOPTIONLIST:
			showIcon(icon, iconId);
			title.setTextColor(enabled ? Color.WHITE : DISABLED_TEXT_COLOR);
			title.setTextSize(16);
			break;
		case CHATOPTIONLIST:
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
			title.setTextColor(enabled ? Color.WHITE : DISABLED_TEXT_COLOR);
			title.setTextSize(16);
			break;
		}
		return row;
	}

	private void showIcon(ImageView icon, int iconId) {
		if (iconId != 0) {
			icon.setImageResource(iconId);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}
	}
}
