/*
 * Models one tile of a server page: its position and size on the grid in rows and columns, a
 * GRIDTYPE taken from the server's numeric code, and its display data. getView() maps the type to
 * the kind of view to build and isClickable() decides taps, so a new type needs checking in both
 * switches. Server-only fields keep their defaults until setServerFields() runs, and the picture
 * stays null until setGridImageData().
 */
package org.valvator.thrill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One tile of a page: where it sits on the page grid, what kind of item it is and the data the
 * server sent for it. Tiles read from a server page carry the member, thread and message fields;
 * tiles built locally leave them empty.
 */
public class GridElement {

	/**
	 * Codes are the numbers the server sends; they must stay unique, because parse() returns the
	 * first match.
	 */
	public enum GRIDTYPE {
		TEXTVIEW(1), TEXTVIEW_CLICK(2), EDITBOX_EMAIL(3), EDITBOX_PASSWORD(4), PROFILE_QUESTION(5),
		PROFILE_ANSWER(6), CONTENT_QUESTION(7), CONTENT_ANSWER(8), PROFILE_PIC(9), GALLERYITEM(10),
		ABOUT_ME(11), GIFTS(12), USERSTREAM_PIC(13), USERSTREAM_PIC_RANDOM(14), USER_CONNECTIONS(15),
		MESSAGES(16), PREBUNDLED_ITEM(17), USER_CONTENT(18);

		private int code;

		private GRIDTYPE(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for a code no type has.
		 */
		public static GRIDTYPE parse(int code) {
			// A linear scan over all values; e.g. 13 gives USERSTREAM_PIC and 0 gives null.
			for (GRIDTYPE type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	public enum VIEWTYPE {
		TEXTVIEW, EDITTEXT, IMAGEVIEW, IMAGEWITHTEXT, LOADERIMAGEVIEW, LOADERIMAGEVIEWTEXTOVERLAY,
		LOADERIMAGEVIEWICONOVERLAY
	}

	private int gridId;
	private int parentGridId;
	private int pageId;
	private int rowIndex;
	private int columnIndex;
	private int heightNumber;
	private int widthNumber;
	private GRIDTYPE gridType;
	private String gridMid;
	private String gridGender;
	private int maxInSet;
	private String totalMessages;
	private String unreadMessages;
	private String gridText;
	private int gridColor;
	private Bitmap gridImageData;
	private int viewOpacity = 255;
	private int textVerb = 100;
	/**
	 * Defaults for tiles built locally: thread "0", allowed "1", and the other strings empty.
	 */
	private String gridSignUpInfo = "";
	private String chatThreadId = "0";
	private String allowedMessages = "1";
	private String fromMId = "";
	private String gridDateTime = "";

	public GridElement(int gridId, int parentGridId, int pageId, int rowIndex, int columnIndex,
			int heightNumber, int widthNumber, GRIDTYPE gridType, String gridMid, String gridGender,
			int maxInSet, int totalMessages, int unreadMessages, String gridText, String gridColor) {
		this.gridId = gridId;
		this.parentGridId = parentGridId;
		this.pageId = pageId;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
		this.heightNumber = heightNumber;
		this.widthNumber = widthNumber;
		this.gridType = gridType;
		this.gridMid = gridMid;
		this.gridGender = gridGender;
		this.maxInSet = maxInSet;
		// The counts are kept as text, e.g. 3 becomes "3", because their getters return strings.
		this.totalMessages = "" + totalMessages;
		this.unreadMessages = "" + unreadMessages;
		this.gridText = gridText;
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
		this.gridColor = Color.parseColor(gridColor);
	}

	/**
	 * Text tiles become text views and the edit boxes edit texts; emoticons are local pictures;
	 * questions show their picture with a caption; connections carry an unread-count overlay;
	 * every other type is a picture loaded from the server.
	 */
	public static VIEWTYPE getView(GridElement element) {
		// Types not listed, such as PROFILE_PIC or MESSAGES, fall through to LOADERIMAGEVIEW; a
		// null type throws NullPointerException in the switch.
		switch (element.getGridType()) {
		case TEXTVIEW:
		case TEXTVIEW_CLICK:
			return VIEWTYPE.TEXTVIEW;
		case EDITBOX_EMAIL:
		case EDITBOX_PASSWORD:
			return VIEWTYPE.EDITTEXT;
		case PREBUNDLED_ITEM:
			return VIEWTYPE.IMAGEVIEW;
		case PROFILE_QUESTION:
		case CONTENT_QUESTION:
			return VIEWTYPE.IMAGEWITHTEXT;
		case USER_CONNECTIONS:
			return VIEWTYPE.LOADERIMAGEVIEWICONOVERLAY;
		default:
			return VIEWTYPE.LOADERIMAGEVIEW;
		}
	}

	/**
	 * Captions, questions and the shown content are not tappable; everything else is.
	 */
	public boolean isClickable() {
		// TEXTVIEW_CLICK falls through to the default and is tappable, unlike plain TEXTVIEW.
		switch (gridType) {
		case TEXTVIEW:
		case PROFILE_QUESTION:
		case CONTENT_QUESTION:
		case USER_CONTENT:
			return false;
		default:
			return true;
		}
	}

	public boolean isPassword() {
		return gridType == GRIDTYPE.EDITBOX_PASSWORD;
	}

	public boolean isSingleLineEditText() {
		// Both edit box types are single line; only the password type also reports isPassword().
		return gridType == GRIDTYPE.EDITBOX_EMAIL || gridType == GRIDTYPE.EDITBOX_PASSWORD;
	}

	public int getGridId() {
		return gridId;
	}

	public int getparentGridId() {
		return parentGridId;
	}

	public int getPageId() {
		return pageId;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	/**
	 * The height in grid rows, from which getTextSize() derives the caption size.
	 */
	public int getHeightNumber() {
		return heightNumber;
	}

	public int getWidthNumber() {
		return widthNumber;
	}

	public GRIDTYPE getGridType() {
		return gridType;
	}

	public String getGridMid() {
		return gridMid;
	}

	public String getGridGender() {
		return gridGender;
	}

	public int getMaxInSet() {
		return maxInSet;
	}

	public void setMaxInSet(int maxInSet) {
		this.maxInSet = maxInSet;
	}

	public String getTotalMessages() {
		return totalMessages;
	}

	public void setTotalMessages(int totalMessages) {
		// Stored as text, like the constructor's counts.
		this.totalMessages = "" + totalMessages;
	}

	public String getUnreadMessages() {
		return unreadMessages;
	}

	public String getGridText() {
		return gridText;
	}

	public int getGridColor() {
		return gridColor;
	}

	public Bitmap getGridImageData() {
		// Null until setGridImageData() is called.
		return gridImageData;
	}

	public void setGridImageData(Bitmap gridImageData) {
		this.gridImageData = gridImageData;
	}

	public int getViewOpacity() {
		return viewOpacity;
	}

	public void setViewOpacity(int viewOpacity) {
		this.viewOpacity = viewOpacity;
	}

	public int getTextVerb() {
		return textVerb;
	}

	public void setTextVerb(int textVerb) {
		this.textVerb = textVerb;
	}

	public String getGridSignUpInfo() {
		return gridSignUpInfo;
	}

	public String getChatThreadId() {
		return chatThreadId;
	}

	public String getAllowedMessages() {
		return allowedMessages;
	}

	public String getFromMId() {
		return fromMId;
	}

	public String getGridDateTime() {
		return gridDateTime;
	}

	/**
	 * The fields only a server page carries: sign-up kind, chat thread, whether more messages are
	 * allowed, the sender and the time of a message.
	 */
	public void setServerFields(String signUpInfo, String threadId, String allowed, String fromMId,
			String dateTime) {
		this.gridSignUpInfo = signUpInfo;
		this.chatThreadId = threadId;
		this.allowedMessages = allowed;
		this.fromMId = fromMId;
		this.gridDateTime = dateTime;
	}
}
