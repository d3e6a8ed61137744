package org.valvator.thrill;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the backend. A request is a POST to the base URL with string_to_append as its query and
 * header_fields ("name,value,name,value") as request headers; every reply carries the member's id,
 * session and state in its headers, and a page of tiles as XML, a plain reply or a picture.
 */
public class XmlHandling {

	static String tag = "TH: XmlHandling";

	public enum EVENTTYPE {
		DOWNLOADICON("downloadicon"), PROFILE_VIEW("profileview"), REQUEST_IMAGE_SET("imageset"),
		CONNECTIONS_EVENT("connections"), SEND_CHAT_MSG("sendchat"), PROFILE_ACTIONS("profileaction"),
		SIGN_UP("signup"), UPLOAD("upload"), NOTIFICATION("notification"), FACEBOOK_SHARE("fbshare");

		private String code;

		private EVENTTYPE(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	/** The codes index ProfileViewElementAction.optionString, so 0 to 3 keep their order. */
	public enum ACTIONTYPE {
		MAKEDEFAULT(0), DELETE(1), SHARE(2), EDIT(3), UPDATE(4);

		private int code;

		private ACTIONTYPE(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	static String string_to_append;
	static String header_fields;
	static String networkError = "";

	static String memberId = "";
	static String sessionId = "";
	static String gender = "";
	static String points = "";
	static int connectionsMade = 0;
	static boolean contentAdded = false;

	public static void setRequestProperties(HttpURLConnection conn) {
		conn.setRequestProperty("MEMBERID", CommonAppData.getMId());
		conn.setRequestProperty("SESSION", sessionId);
		if (header_fields != null && header_fields.startsWith("text,")) {
			// A chat text is the only field and keeps its own commas.
			conn.setRequestProperty("text", header_fields.substring(5));
		} else if (header_fields != null) {
			String[] fields = header_fields.split(",");
			for (int i = 0; i + 1 < fields.length; i += 2) {
				conn.setRequestProperty(fields[i], fields[i + 1]);
			}
		}
	}

	/**
	 * The page that the request in string_to_append asks for, or null with networkError set.
	 */
	public static PageContent getPageContent(String url) {
		try {
			byte[] reply = sendRequest(url + "?" + string_to_append, null);
			return reply == null ? null : parsePage(new String(reply, "UTF-8"));
		} catch (Exception e) {
			networkError = e.toString();
			Log.e(tag, tag + " getPageContent " + e);
			return null;
		}
	}

	/**
	 * The plain reply ("1", "0" or a message) to the request in string_to_append; networkError
	 * when the request fails.
	 */
	public static String getResponseFromServer(String url) {
		return getResponseFromServer(url, null);
	}

	static String getResponseFromServer(String url, byte[] body) {
		try {
			byte[] reply = sendRequest(url + "?" + string_to_append, body);
			return reply == null ? networkError : new String(reply, "UTF-8").trim();
		} catch (Exception e) {
			networkError = e.toString();
			return networkError;
		}
	}

	/**
	 * Posts to the full URL, keeps the member state from the reply headers and gives the reply
	 * body, or null with networkError set when the backend does not answer 200.
	 */
	static byte[] sendRequest(String url, byte[] body) throws Exception {
		Log.v(tag, tag + " request " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setUseCaches(false);
		setRequestProperties(conn);
		if (body != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			networkError = code + " " + conn.getResponseMessage();
			return null;
		}
		readMemberState(conn);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	static void readMemberState(HttpURLConnection conn) {
		String value = conn.getHeaderField("MEMBERID");
		if (value != null && !value.equals("")) {
			memberId = value;
		}
		value = conn.getHeaderField("SESSION");
		if (value != null) {
			sessionId = value;
		}
		value = conn.getHeaderField("GENDER");
		if (value != null) {
			gender = value;
		}
		value = conn.getHeaderField("POINTS");
		if (value != null) {
			points = value;
		}
		value = conn.getHeaderField("CONNECTIONS");
		if (value != null) {
			connectionsMade = Integer.parseInt(value);
		}
		value = conn.getHeaderField("CONTENTADDED");
		if (value != null) {
			contentAdded = value.equals("1");
		}
	}

	/**
	 * Reads a page: its id and type, the window of the set it shows and its tiles. For a chat
	 * thread each message's sender picture is added to the open chat screen's list, so the two
	 * lists run index for index; it takes columns 1 and 2 of its message's row.
	 */
	static PageContent parsePage(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		PageContent page = new PageContent();
		List<GridElement> elements = new ArrayList<GridElement>();
		page.setGridElements(elements);
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("page")) {
				page.setPageId(intOf(parser, "id"));
				page.setPageType(PageContent.parsePageType(parser.getAttributeValue(null, "type")));
			} else if (parser.getName().equals("gridset")) {
				GridSet set = new GridSet();
				set.setStartIndex(intOf(parser, "start"));
				set.setEndIndex(intOf(parser, "end"));
				set.setMaxItems(intOf(parser, "max"));
				set.setGridType(GridElement.GRIDTYPE.parse(intOf(parser, "type")));
				page.setGridSet(set);
			} else if (parser.getName().equals("grid")) {
				GridElement element = new GridElement(intOf(parser, "id"), intOf(parser, "parent"), page.getPageId(),
						intOf(parser, "row"), intOf(parser, "col"), intOf(parser, "height"), intOf(parser, "width"),
						GridElement.GRIDTYPE.parse(intOf(parser, "type")), textOf(parser, "mid"), textOf(parser, "gender"),
						0, intOf(parser, "total"), intOf(parser, "unread"), textOf(parser, "text"), textOf(parser, "color"));
				element.setServerFields(textOf(parser, "signup"), textOf(parser, "threadid"), textOf(parser, "allowed"),
						textOf(parser, "from"), textOf(parser, "datetime"));
				elements.add(element);
				if (page.getPageType() == PageContent.PAGETYPE.CONNECTIONS_CHAT_PAGE) {
					addSenderPicture(new GridElement(intOf(parser, "frompic"), -1, page.getPageId(), intOf(parser, "row"), 1, 2, 2,
							GridElement.GRIDTYPE.PROFILE_PIC, textOf(parser, "from"), textOf(parser, "fromgender"),
							0, 0, 0, "", CommonAppData.defaultGridColor));
				}
			}
		}
		return page;
	}

	static void addSenderPicture(GridElement picture) {
		if (UserChatScreen.chatProfilePic != null) {
			UserChatScreen.chatProfilePic.add(picture);
		}
		if (UserChatMessages.chatProfilePic != null) {
			UserChatMessages.chatProfilePic.add(picture);
		}
	}

	static int intOf(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null || value.equals("") ? 0 : Integer.parseInt(value);
	}

	static String textOf(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(null, name);
		return value == null ? "" : value;
	}
}
