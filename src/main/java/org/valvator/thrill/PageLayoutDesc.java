package org.valvator.thrill;

import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The page grid of the screen: an action bar across the top, then 14 rows of 12 columns with a gap
 * around every cell. Rows and columns are counted from 1, so a tile at column 1 spanning 12 columns
 * fills the width between the outer gaps.
 */
public class PageLayoutDesc {

	static final int COLUMNS = 12;
	static final int ROWS = 14;

	static int actionBarBackColor = Color.parseColor("#C0494F");
	static int chatControlBackColor = Color.parseColor("#913338");

	private int width;
	private int height;
	private int gap;
	private int actionbarHeight;
	private int columnWidth;
	private int rowHeight;

	public PageLayoutDesc(int width, int height) {
		this.width = width;
		this.height = height;
		gap = Math.max(2, width / 80);
		actionbarHeight = height / 12;
		columnWidth = (width - (COLUMNS + 1) * gap) / COLUMNS;
		rowHeight = (height - actionbarHeight - (ROWS + 1) * gap) / ROWS;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getActionbarWidth() {
		return width;
	}

	public int getActionbarHeight() {
		return actionbarHeight;
	}

	/**
	 * The gap between two rows (and two columns).
	 */
	public int getRowWidth() {
		return gap;
	}

	public int getWidthofColumns(int columns) {
		return columns * columnWidth + (columns - 1) * gap;
	}

	public int getHeightofRows(int rows) {
		return rows * rowHeight + (rows - 1) * gap;
	}

	public int getX(int column) {
		return gap + (column - 1) * (columnWidth + gap);
	}

	public int getY(int row) {
		return actionbarHeight + gap + (row - 1) * (rowHeight + gap);
	}

	public static void drawActionBarBackground(RelativeLayout actionBar) {
		actionBar.setBackgroundColor(actionBarBackColor);
	}

	public static void drawChatControlBackground(RelativeLayout chatControl) {
		chatControl.setBackgroundColor(chatControlBackColor);
	}
}
