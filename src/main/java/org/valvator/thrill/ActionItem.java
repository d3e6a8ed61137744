/*
 * Holds one popup row as plain data; List_PopUp reads it when the row is added and reports its
 * action id back when the row is tapped.
 */
package org.valvator.thrill;

/**
 * One entry of a ThrillPopUp or List_PopUp: the action id reported back on a tap, a title (may be
 * null) and an optional icon (0 for none). Items are clickable unless setIsClickable(false) is
 * called.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private int iconResId;
	/**
	 * The row's greyed look is fixed when the item is added to a List_PopUp, while taps check this
	 * value each time.
	 */
	private boolean clickable = true;

	public ActionItem(int actionId, String title) {
		this(actionId, title, 0);
	}

	public ActionItem(int actionId, String title, int iconResId) {
		this.actionId = actionId;
		this.title = title;
		this.iconResId = iconResId;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	/** The icon's drawable resource id, or 0 when the item has no icon. */
	public int getIconResId() {
		return iconResId;
	}

	public void setIsClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}
}
