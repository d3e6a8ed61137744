/*
 * Drives the member stream, the connections grid and the two chat screens end to end against the
 * stub backend, building each screen from the intent the previous one recorded. Robolectric keeps
 * a record of started activities, and the helpers read it: startNext and nextStarted take plain
 * starts, and child takes starts for a result. back returns a finished child's result to its
 * parent, so calls must follow the order in which the app starts screens. The view-tree searches
 * find, picture, spinning and texts are depth-first and stop at the first match. Some screens read
 * static fields such as gElementUCM, which a test sets before building them.
 */
package org.valvator.thrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The user stream, the connections grid and the two chat screens. */
public class StreamChatTest extends ThrillTestBase {

	/** Builds the activity that the parent started for a result, checking its class. */
	static <T extends Activity> T child(Activity parent, Class<T> type) {
		// Entries with a negative request code are skipped until a real for-result start appears,
		// so the queue must hold one or started ends up null. Each call consumes entries, so two
		// calls return two successive children.
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(parent).getNextStartedActivityForResult();
		} while (started.requestCode < 0);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// setup() runs the child through create, start and resume with the parent's intent, so the
		// child sees the extras the parent put there.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the child's result back to the parent, as the system does when the child finishes. */
	static void back(Activity parent, Activity child) {
		// A result only exists once the child has called finish, so this checks that the tap or
		// click really ended it.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void tap(AdapterView<?> list, int position) {
		// The row view is built fresh from the adapter rather than taken from the list's children,
		// so this works before the list has been laid out. The position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static View find(View view, String text) {
		// Only an exact, whole-text match on a TextView counts. The first match in child order
		// wins, and null means no view shows that text.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The loaded picture of a picture view: its visible image without an id (the arrow has one). */
	static Bitmap picture(View view) {
		// The image must be visible and hold a BitmapDrawable, so a hidden image or a non-bitmap
		// drawable is passed over and the search goes on into later children. An image with an id
		// is skipped only when its parent is a ChatLoaderImage.
		if (view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() instanceof BitmapDrawable
				&& (view.getId() == View.NO_ID || !(view.getParent() instanceof ChatLoaderImage))) {
			return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Bitmap found = picture(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static boolean spinning(View view) {
		// A ProgressBar's own children are never searched. Tests wait for this to turn false as
		// the sign that every loader has finished, whether it succeeded or failed.
		if (view instanceof ProgressBar) {
			return view.getVisibility() == View.VISIBLE;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (spinning(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	ThrillUserStream openStream() {
		CommonAppData.openThrillUserStream();
		ThrillUserStream stream = startNext(ThrillUserStream.class);
		// The first window is ready once five texts show: the header and four member names.
		await(() -> texts(stream.rlMain).size() == 5);
		return stream;
	}

	GridViewForProfile openConnections(String caption) {
		CommonAppData.openConnections();
		GridViewForProfile connections = startNext(GridViewForProfile.class);
		// Both conditions are needed, because tileSets is set when the grid data arrives while the
		// caption shows only once drawn. The caption may carry an unread count in parentheses, so
		// callers pass it in exactly as shown.
		await(() -> connections.tileSets != null && texts(connections.rlMain).contains(caption));
		return connections;
	}

	UserChatScreen openChat(GridViewForProfile connections, String caption) {
		((View) find(connections.rlMain, caption).getParent()).performClick();
		UserChatScreen chat = startNext(UserChatScreen.class);
		await(() -> chat.tileSets != null);
		return chat;
	}

	/** A member who wrote to Anna and had her answer, with one gallery item of his own. */
	void chattingWithAnna() throws Exception {
		String me = signUp("me@x.example");
		String anna = backend.memberIdOf("anna@seed.example");
		// Messages go straight through the backend, so both sides of the thread exist before any
		// screen opens.
		backend.sendAs(me, anna, "Hi Anna");
		backend.sendAs(anna, me, "Hello you");
		// string_to_append is static state read by the next getResponseFromServer call, so it is
		// set immediately before that call. This request is an upload event for a gallery item.
		XmlHandling.string_to_append = "event=" + XmlHandling.EVENTTYPE.UPLOAD.getCode() + "&type=" + GridElement.GRIDTYPE.GALLERYITEM.getCode();
		// The backend must answer "1" for the stored upload. The bytes come from the app's own
		// assets, and this becomes the single gallery item used later by the chat tests.
		assertEquals("1", XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL, app.getAssets().open("create_your_own/2.png").readAllBytes()));
	}

	/** Sends through UserStreamHandling started by the screen and hands its result back. */
	static void sent(Activity screen, UserStreamHandling handling) {
		// UserStreamHandling sends in the background and finishes when done, so the main looper is
		// pumped until it does. The toast confirms the send before the result goes back to the
		// screen.
		await(handling::isFinishing);
		assertEquals("Sent successfully!!!", lastToast());
		back(screen, handling);
	}

	@Test
	public void streamSendsAnEmoticonThatShowsInBothChatScreens() {
		signUp("me@x.example");
		ThrillUserStream stream = openStream();
		assertEquals(List.of("Thrill", "Anna", "Bella", "Carla", "David"), texts(stream.rlMain));
		// The tile with id 0 is clicked. The stream then starts UserStreamHandling for a result,
		// which in turn starts its own option menu for a result.
		stream.findViewById(0).performClick();
		UserStreamHandling handling = child(stream, UserStreamHandling.class);
		OptionList menu = child(handling, OptionList.class);
		assertEquals(List.of("Send Message", "Skip"), texts(menu.optionList));
		// The preference that the skip test sets to false is left alone here. The first tap
		// therefore only starts PopUp, and the second tap makes the choice; back() requires that
		// choice to have finished the menu.
		tap(menu.optionList, 0);
		assertEquals(PopUp.class.getName(), nextStarted().getComponent().getClassName());
		tap(menu.optionList, 0);
		back(handling, menu);
		OptionList sendMenu = child(handling, OptionList.class);
		assertEquals(List.of("Emoticons", "Gallery"), texts(sendMenu.optionList));
		tap(sendMenu.optionList, 0);
		back(handling, sendMenu);
		CreateYourOwnImages emoticons = child(handling, CreateYourOwnImages.class);
		// Eight emoticons are offered. Item 3 must match CommonAppData's emoticon 3 pixel for
		// pixel, and that same picture must later show in both chat screens.
		assertEquals(8, emoticons.gView.getAdapter().getCount());
		assertTrue(((Bitmap) emoticons.gView.getAdapter().getItem(3)).sameAs(CommonAppData.getEmoticonImage(3)));
		tap(emoticons.gView, 3);
		back(handling, emoticons);
		sent(stream, handling);
		// After a send, the stream moves on to its next window, which brings in a name that was
		// not in the first one.
		await(() -> texts(stream.rlMain).contains("Ethan"));

		GridViewForProfile connections = openConnections("Anna");
		UserChatScreen chat = openChat(connections, "Anna");
		// The picture loads in the background, and picture() ignores the loader's other images, so
		// the wait ends only once the real bitmap is set.
		await(() -> picture(chat.findViewById(0)) != null);
		assertTrue(picture(chat.findViewById(0)).sameAs(CommonAppData.getEmoticonImage(3)));
		// The thread has no answer yet, so a waiting note shows.
		assertNotNull(find(chat.rlMain, "Sit tight. When she responds, you can continue chatting."));
		// The view with this id opens an options popup. While the thread is unanswered, its first
		// row opens nothing, so the latest popup is still the same one.
		chat.findViewById(789459).performClick();
		PopupWindow options = shadowOf(app).getLatestPopupWindow();
		tap((ListView) options.getContentView().findViewById(R.id.sub_list), 0);
		assertEquals(options, shadowOf(app).getLatestPopupWindow());

		// UserChatMessages reads its thread from this static field when it is created, so the
		// field is set before building. Tile 0 of the connections grid is the thread just written
		// to.
		UserChatMessages.gElementUCM = connections.tileSets.get(0);
		UserChatMessages tiles = Robolectric.buildActivity(UserChatMessages.class).setup().get();
		await(() -> tiles.tileSets != null);
		assertTrue(((BitmapDrawable) ((ImageView) tiles.findViewById(0)).getDrawable()).getBitmap().sameAs(CommonAppData.getEmoticonImage(3)));
		// The tile screen shows its own waiting text for the unanswered thread.
		assertNotNull(find(tiles.rlMain, "Waiting for response."));
	}

	@Test
	public void streamSkipShowsTheNextWindowAndLongPressTheFullPicture() {
		signUp("me@x.example");
		// With this preference false, a single tap on a menu row makes the choice, unlike the send
		// test, which needs a second tap past PopUp.
		pref.edit().putBoolean("First_Time_Action_Entry2", false).commit();
		ThrillUserStream stream = openStream();
		// The long press opens the tile's loaded bitmap, so the wait is for tile 1's image data,
		// not just its text.
		await(() -> stream.tileSets.get(1).getGridImageData() != null);
		stream.findViewById(1).performLongClick();
		// FullImage is started without a result request, so it is taken from the application's
		// queue and built directly.
		FullImage full = Robolectric.buildActivity(FullImage.class, nextStarted()).setup().get();
		assertTrue(((BitmapDrawable) full.image.getDrawable()).getBitmap().sameAs(stream.tileSets.get(1).getGridImageData()));
		full.image.performClick();
		assertTrue(full.isFinishing());

		stream.findViewById(1).performClick();
		UserStreamHandling handling = child(stream, UserStreamHandling.class);
		OptionList menu = child(handling, OptionList.class);
		// Row 1 is Skip. The menu's result goes to UserStreamHandling first, and only then does
		// that screen's result go to the stream.
		tap(menu.optionList, 1);
		back(handling, menu);
		back(stream, handling);
		await(() -> texts(stream.rlMain).contains("Ethan"));
		// After one skip, the stream's grid set must start at index 5.
		assertEquals(5, stream.pageContent.getGridSet().getStartIndex());
	}

	@Test
	public void connectionsShowUnreadCountsAndOpenTheChat() {
		String me = signUp("me@x.example");
		// One member sends one message and another sends two, so the captions show counts of 1 and
		// 2.
		backend.sendAs(backend.memberIdOf("anna@seed.example"), me, "Hello you");
		backend.sendAs(backend.memberIdOf("bella@seed.example"), me, "Hey");
		backend.sendAs(backend.memberIdOf("bella@seed.example"), me, "Still there?");
		GridViewForProfile connections = openConnections("Anna (1)");
		// Comparing the exact list also fixes the order: the caption with two unread messages
		// comes before the one with one, and the grid's title comes last.
		await(() -> texts(connections.rlMain).equals(List.of("Thrill", "Bella (2)", "Anna (1)", "Connections")));
		UserChatScreen chat = openChat(connections, "Bella (2)");
		await(() -> texts(chat.rlMain).contains("Still there?"));
		assertTrue(texts(chat.rlMain).contains("Hey"));
		// Opening a chat sets UserChatScreen's static thread to the tapped tile, which is tile 0
		// here.
		assertEquals(connections.tileSets.get(0), UserChatScreen.gElementUCS);
	}

	@Test
	public void chatScreenSendsEmoticonGalleryItemAndIntroduction() throws Exception {
		chattingWithAnna();
		UserChatScreen chat = openChat(openConnections("Anna (1)"), "Anna (1)");
		// The answered thread shows both messages and the introduce prompt, matched exactly as the
		// app spells it.
		assertTrue(texts(chat.rlMain).containsAll(List.of("Hi Anna", "Hello you", "She responed. Tap here to introduce yourself.")));

		chat.findViewById(789459).performClick();
		PopupWindow options = shadowOf(app).getLatestPopupWindow();
		ListView rows = options.getContentView().findViewById(R.id.sub_list);
		// The popup list fills in only after layout, so the test waits for all five rows.
		await(() -> rows.getChildCount() == 5);
		assertEquals(List.of("Send Emoticon", "Send from Gallery", "Interest Game", "View Profile", "Free Chat"), texts(rows));
		TextView disabled = rows.getAdapter().getView(2, null, rows).findViewById(R.id.row_Title);
		// Row 2 is drawn grey, and tapping it leaves the popup open, so that row does nothing
		// here.
		assertEquals(0xff999999, disabled.getCurrentTextColor());
		tap(rows, 2);
		assertTrue(options.isShowing());
		// Row 0 swaps the options for an emoticon panel: the options popup closes and the new
		// latest popup holds the grid.
		tap(rows, 0);
		PopupWindow panel = shadowOf(app).getLatestPopupWindow();
		assertFalse(options.isShowing());
		tap((GridView) panel.getContentView().findViewById(R.id.gridview), 2);
		// Picking emoticon 2 starts UserStreamHandling for a result straight away, with no option
		// menu in between.
		sent(chat, child(chat, UserStreamHandling.class));
		// The two earlier messages plus the emoticon make three tiles. Tiles are numbered by
		// position, so the new one has id 2.
		await(() -> chat.tileSets.size() == 3 && picture(chat.findViewById(2)) != null);
		assertTrue(picture(chat.findViewById(2)).sameAs(CommonAppData.getEmoticonImage(2)));

		chat.findViewById(789459).performClick();
		tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sub_list), 1);
		UserStreamHandling handling = child(chat, UserStreamHandling.class);
		// Sending from the gallery goes through UserStreamHandling, which opens the member's own
		// gallery as a GridViewForProfile. Its one item is the upload made in chattingWithAnna.
		GridViewForProfile gallery = child(handling, GridViewForProfile.class);
		await(() -> gallery.tileSets != null);
		gallery.findViewById(0).performClick();
		back(handling, gallery);
		sent(chat, handling);
		await(() -> chat.tileSets.size() == 4 && picture(chat.findViewById(3)) != null);
		// The fourth tile refers to the same gallery grid item that was picked.
		assertEquals(gallery.tileSets.get(0).getGridId(), chat.tileSets.get(3).getGridId());
		chat.findViewById(3).performClick();
		assertEquals(FullImageControls.class.getName(), nextStarted().getComponent().getClassName());
		// A click on a picture tile starts FullImageControls and hands it the tile through a
		// static field.
		assertEquals(chat.tileSets.get(3), FullImageControls.gElementFIC);

		find(chat.rlMain, "She responed. Tap here to introduce yourself.").performClick();
		IntroducePopUp intro = child(chat, IntroducePopUp.class);
		// OK with an empty name is refused with a toast and the popup stays open. A second OK
		// after typing finishes it, which back() checks.
		intro.okButton.performClick();
		assertEquals("Empty Name", lastToast());
		intro.thName.setText("Hi, I am Max");
		intro.okButton.performClick();
		back(chat, intro);
		// The introduction is sent like a picture, through UserStreamHandling, and then shows as
		// text in the thread.
		sent(chat, child(chat, UserStreamHandling.class));
		await(() -> texts(chat.rlMain).contains("Hi, I am Max"));
	}

	@Test
	public void chatMessagesSendsAnEmoticonAndAnIntroduction() throws Exception {
		chattingWithAnna();
		UserChatMessages.gElementUCM = openConnections("Anna (1)").tileSets.get(0);
		UserChatMessages tiles = Robolectric.buildActivity(UserChatMessages.class).setup().get();
		await(() -> tiles.tileSets != null);
		// In tree order: the header, both messages, then the two action labels.
		assertEquals(List.of("Thrill", "Hi Anna", "Hello you", "Introduce", "Send Image"), texts(tiles.rlMain));
		find(tiles.rlMain, "Send Image").performClick();
		UserStreamHandling handling = child(tiles, UserStreamHandling.class);
		OptionList sendMenu = child(handling, OptionList.class);
		tap(sendMenu.optionList, 0);
		back(handling, sendMenu);
		CreateYourOwnImages emoticons = child(handling, CreateYourOwnImages.class);
		tap(emoticons.gView, 5);
		back(handling, emoticons);
		sent(tiles, handling);
		// The emoticon picked at index 5 lands at tile id 2, right after the two earlier messages.
		await(() -> tiles.tileSets.size() == 5);
		assertTrue(((BitmapDrawable) ((ImageView) tiles.findViewById(2)).getDrawable()).getBitmap().sameAs(CommonAppData.getEmoticonImage(5)));

		find(tiles.rlMain, "Introduce").performClick();
		IntroducePopUp intro = child(tiles, IntroducePopUp.class);
		intro.thName.setText("Max");
		intro.okButton.performClick();
		back(tiles, intro);
		sent(tiles, child(tiles, UserStreamHandling.class));
		await(() -> texts(tiles.rlMain).contains("Max"));
		// After the introduction, the Introduce tile is gone and the send label changes. The
		// emoticon tile has no text, so it does not appear in this list.
		assertEquals(List.of("Thrill", "Hi Anna", "Hello you", "Max", "Send Image From Bank"), texts(tiles.rlMain));
		assertNull(find(tiles.rlMain, "Introduce"));
		for (int i = 0; i < 4; i++) { // each message inside the scroll area, its sender's picture (the next child) left of it
			View tile = tiles.findViewById(i);
			RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) tile.getLayoutParams();
			RelativeLayout.LayoutParams pic = (RelativeLayout.LayoutParams) tiles.rlScroll.getChildAt(2 * i + 1).getLayoutParams();
			assertEquals(tiles.rlScroll, tile.getParent());
			// Each message must fit inside the scroll view's width. Each picture must share its
			// message's top and end at or before the message's left edge, so nothing overlaps or
			// spills out.
			assertTrue(at.topMargin >= 0 && at.leftMargin >= 0 && at.leftMargin + at.width <= tiles.sView.getLayoutParams().width);
			assertTrue(pic.topMargin == at.topMargin && pic.leftMargin >= 0 && pic.leftMargin + pic.width <= at.leftMargin);
		}
		// Child 1 is the first message's picture. A long press on it starts FullImage, with
		// chatProfilePic's first entry as the static element.
		tiles.rlScroll.getChildAt(1).performLongClick();
		assertEquals(FullImage.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(UserChatMessages.chatProfilePic.get(0), FullImage.gElement);
	}

	@Test
	public void chatWindowStartsAtTheFirstMessageAndAnEmptyThreadOpens() {
		signUp("me@x.example");
		// The element is built by hand, with its server fields set directly, and the chat screen
		// ends up with no tiles for it.
		GridElement thread = new GridElement(0, -1, 1, 1, 1, 1, 1, GridElement.GRIDTYPE.USER_CONNECTIONS, "", "", 0, 12, 5, "",
				CommonAppData.defaultGridColor);
		thread.setServerFields("", "999", "0", "", "");
		UserChatScreen.gElementUCS = thread;
		UserChatMessages.gElementUCM = thread;
		UserChatScreen chat = Robolectric.buildActivity(UserChatScreen.class).setup().get();
		// rlScroll is awaited as well, since the empty thread must still lay out its scroll area.
		await(() -> chat.tileSets != null && chat.rlScroll != null);
		assertTrue(chat.tileSets.isEmpty());
		// Both chat screens request the same range for page 1, starting at the first message.
		// UserChatMessages works this out from the static element alone, without being set up.
		assertTrue(chat.getStringToAppendForURL(1).contains("&start=1&end=12&"));
		assertTrue(new UserChatMessages().getStringToAppendForURL(1).contains("&start=1&end=12&"));
	}

	@Test
	public void pictureViewsLoadWithoutElementStopSpinningOnFailureAndBadgeOnce() {
		signUp("me@x.example");
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout content = new RelativeLayout(screen);
		screen.setContentView(content);
		// The request is a profile view of a seeded member, which the backend answers with a
		// picture.
		String url = CommonAppData.thrillBaseURL + "?event=" + XmlHandling.EVENTTYPE.PROFILE_VIEW.getCode() + "&mid="
				+ backend.memberIdOf("anna@seed.example");
		// Nothing is expected to listen on port 1 of the loopback address, so every load from it
		// fails.
		String dead = "http://127.0.0.1:1/thrill";
		RelativeLayout[] views = { new ChatLoaderImage(screen, url, null, 2), new ImageWithTextView(screen, url, null),
				new LoaderImageOverLayText(screen, url, null), new ChatLoaderImage(screen, dead, null, 2),
				new ImageWithTextView(screen, dead, null), new LoaderImageOverLayText(screen, dead, null) };
		for (RelativeLayout view : views) {
			content.addView(view);
		}
		// Spinners stop on failure as well as on success, so once none spins, every load is over.
		// Only the first three views, on the working address, end with a picture.
		await(() -> !spinning(content));
		for (int i = 0; i < views.length; i++) {
			assertEquals(i < 3, picture(views[i]) != null);
		}

		GridElement anna = new GridElement(0, -1, 1, 1, 1, 1, 1, GridElement.GRIDTYPE.GALLERYITEM, "", "", 0, 0, 0, "Anna",
				CommonAppData.defaultGridColor);
		ImageWithTextView annaView = new ImageWithTextView(screen, url, anna);
		content.addView(annaView);
		await(() -> !spinning(content));
		// Clearing the element's stored picture makes the next setImageDrawable load again rather
		// than reuse it.
		anna.setGridImageData(null);
		synchronized (backend) { // the caption, shown once, is laid out again before the picture comes back
			annaView.setImageDrawable(url);
			shadowOf(Looper.getMainLooper()).idle();
		}
		await(() -> !spinning(content));
		// The caption must show exactly once after the reload, not once per layout pass.
		assertEquals(List.of("Anna"), texts(annaView));
		assertNotNull(picture(annaView));

		GridElement unread = new GridElement(0, -1, 1, 1, 1, 1, 1, GridElement.GRIDTYPE.GALLERYITEM, "", "", 0, 2, 2, "",
				CommonAppData.defaultGridColor);
		content.addView(new ChatLoaderImage(screen, url, unread, 2));
		await(() -> !spinning(content));
		// The first view stores its loaded, badged picture in the element. The second view must
		// reuse that bitmap, so it is neither replaced nor recycled, and the badge is drawn only
		// once.
		Bitmap badged = unread.getGridImageData();
		content.addView(new ChatLoaderImage(screen, url, unread, 2));
		await(() -> !spinning(content));
		assertFalse(badged.isRecycled());
		assertEquals(badged, unread.getGridImageData());
	}

	@Test
	public void dateRowsReadTheBackendsDateText() throws Exception {
		chattingWithAnna();
		UserChatScreen chat = openChat(openConnections("Anna (1)"), "Anna (1)");
		// chatDateTime turns the backend's date text into a row whose only text is the formatted
		// date. The cases cover a noon hour shown as PM, hour zero shown as 12 AM with a
		// zero-padded day, and an evening hour in 12-hour form with the month written out.
		assertEquals(List.of("15 Dec 2026 @ 12:05 PM"), texts(chat.chatDateTime(-1, "2026-12-15 12:05", 1)));
		assertEquals(List.of("02 Jan 2026 @ 12:30 AM"), texts(chat.chatDateTime(-1, "2026-01-02 00:30", 1)));
		assertEquals(List.of("04 July 2026 @ 6:00 PM"), texts(chat.chatDateTime(-1, "2026-07-04 18:00", 1)));
	}
}
