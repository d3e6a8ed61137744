/*
 * Robolectric tests that drive the side menu, the action-bar buttons, the points popups, the
 * message notification and the remaining popups. Each test signs up or seeds messages through the
 * inherited backend helpers, builds or follows screens with startNext and nextStarted, clicks
 * views by id and asserts on views, toasts and started intents. The small helpers here turn a row
 * index into a real touch, open the user stream once its tiles exist, and name a started intent.
 * Static fields that screens read, such as GridViewForProfile.selectedGridType and
 * ProfileViewElementAction.gElement, are set or reset before the screen that reads them is built.
 */
package org.valvator.thrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The side menu and action bar, the points popups, notifications and the other popups. */
public class MenuPointsTest extends ThrillTestBase {

	/**
	 * Id of the image the side menu lays beside its list; the tests check its visibility and size
	 * to see how the previous screen is shown.
	 */
	static final int COVER = com.telveto.android.slideout.R.id.slidedout_cover;

	/** A finger tap on a row of the list, then the time the list takes to report it. */
	static void tapRow(ListView list, int row) {
		// The touch lands at the centre of the row's child view, so the row must already be laid
		// out; a down and an up 50 ms apart count as a click, and idling the main looper for a
		// second lets the list deliver the delayed item click.
		View v = list.getChildAt(row);
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Opening the stream is asynchronous, so the helper waits until tileSets is filled before any
	 * test clicks tiles on it.
	 */
	static ThrillUserStream openStream() {
		CommonAppData.openThrillUserStream();
		ThrillUserStream stream = startNext(ThrillUserStream.class);
		await(() -> stream.tileSets != null);
		return stream;
	}

	/**
	 * Intents with an explicit component are named by short class name such as ".PopUp"; implicit
	 * ones such as share intents by their action.
	 */
	static String className(Intent intent) {
		return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
	}

	/**
	 * Row 0 needs a fresh menu only for rows after the first, because every tap finishes the menu.
	 * The expected targets line up with the eight labels; Store (row 5) starts nothing and only
	 * shows the store toast checked at the end.
	 */
	@Test
	public void sideMenuSlidesTheStreamAsideAndEveryEntryDoesItsAction() {
		backend.sendAs(signUp("me@x.example"), backend.memberIdOf("anna@seed.example"), "hi");
		ThrillUserStream stream = openStream();
		stream.findViewById(999).performClick();
		SideMenuActivity menu = startNext(SideMenuActivity.class);
		ImageView cover = menu.findViewById(COVER);
		ListView list = menu.findViewById(android.R.id.list);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// The cover is as tall as the stream's main layout and starts where the list ends, so it
		// fills the area to the right of the menu.
		assertEquals(stream.rlMain.getHeight(), cover.getHeight());
		assertEquals(list.getWidth(), cover.getLeft());
		assertEquals(Arrays.asList("Thrill Home", "Connections", "Profile", "Add Content", "Points", "Store", "Feedback",
				"Invite a Friend"), texts(list));
		String[] reached = { ".ThrillUserStream", ".GridViewForProfile", ".ProfileView", ".UploadActivity", ".PopUp",
				null, Intent.ACTION_SEND, Intent.ACTION_SEND };
		for (int row = 0; row < 8; row++) {
			if (row > 0) {
				menu = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
				list = menu.findViewById(android.R.id.list);
			}
			ImageView icon = list.getChildAt(row).findViewById(R.id.list_image);
			// Icons after the fifth row come from one index further on, so row 5 (Store) is
			// checked against resourceId[6] and resourceId[5] is never compared.
			assertEquals(SideMenuActivity.resourceId[row < 5 ? row : row + 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
			tapRow(list, row);
			assertTrue(menu.isFinishing());
			Intent started = nextStarted();
			assertEquals(reached[row], started == null ? null : className(started));
			// The Points row opens a PopUp whose first text reports the points, 10 after one sent
			// message.
			if (row == 4) {
				PopUp points = Robolectric.buildActivity(PopUp.class, started).setup().get();
				assertTrue(texts(points.getWindow().getDecorView()).get(0).startsWith("You have earned 10 points so far."));
			}
		}
		assertEquals("Our Store is opening soon!", lastToast());
	}

	/**
	 * A share target that is not a mail client is registered for text/plain sends, and
	 * checkActivities makes a start without a matching activity fail, so Feedback and Invite must
	 * send plain text that this target can take.
	 */
	@Test
	public void feedbackAndInviteReachAShareAppThatIsNoMailClient() {
		signUp("me@x.example");
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), notes);
		shadowOf(app).checkActivities(true);
		for (int row = 6; row < 8; row++) {
			SideMenuActivity menu = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
			tapRow(menu.findViewById(android.R.id.list), row);
			assertEquals("text/plain", nextStarted().getType());
		}
	}

	/**
	 * Every screen's action bar must have the same three buttons: 1000 starts the stream, 1001
	 * starts the connections grid and 999 the side menu.
	 */
	@Test
	public void actionBarOfEveryScreenOpensMenuStreamAndConnections() {
		signUp("me@x.example");
		CommonAppData.openConnections();
		Activity[] screens = { openStream(), startNext(GridViewForProfile.class),
				Robolectric.buildActivity(ProfileView.class).setup().get(),
				Robolectric.buildActivity(UploadActivity.class).setup().get() };
		for (Activity screen : screens) {
			screen.findViewById(1000).performClick();
			assertEquals(".ThrillUserStream", className(nextStarted()));
			// Cleared first so that the assertion below proves the 1001 click itself chose the
			// connections grid.
			GridViewForProfile.selectedGridType = null;
			screen.findViewById(1001).performClick();
			assertEquals(".GridViewForProfile", className(nextStarted()));
			assertEquals(GridElement.GRIDTYPE.USER_CONNECTIONS, GridViewForProfile.selectedGridType);
			screen.findViewById(999).performClick();
			SideMenuActivity menu = startNext(SideMenuActivity.class);
			assertEquals(View.VISIBLE, menu.findViewById(COVER).getVisibility());
			// The cover's width must equal the width of the view two levels above the menu button,
			// whichever screen opened the menu.
			assertEquals(((View) screen.findViewById(999).getParent().getParent()).getWidth(), menu.findViewById(COVER).getWidth());
		}
	}

	/**
	 * The first menu is closed by tapping its cover. The edit screen is then driven to its profile
	 * option 0 so that it shows a 999 button, and a menu opened from there has no cover and a list
	 * as wide as the window.
	 */
	@Test
	public void menuOpenedWithoutScreenshotShowsNoOldScreen() {
		signUp("me@x.example");
		openStream().findViewById(999).performClick();
		SideMenuActivity first = startNext(SideMenuActivity.class);
		first.findViewById(COVER).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(first.isFinishing());
		// The element-action screen reads this static element while it is built, so it must be set
		// before buildActivity.
		ProfileViewElementAction.gElement = new GridElement(1, -1, 1, 1, 1, 6, 6, GridElement.GRIDTYPE.ABOUT_ME, "", "", 0,
				0, 0, "", CommonAppData.defaultGridColor);
		ProfileViewElementAction edit = Robolectric.buildActivity(ProfileViewElementAction.class).setup().get();
		Intent controls = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(controls, Activity.RESULT_OK, new Intent().putExtra("profile_option_selected", 0));
		await(() -> edit.findViewById(999) != null);
		// Drops whatever the edit screen started after the result, so that startNext below sees
		// the side menu.
		nextStarted();
		edit.findViewById(999).performClick();
		SideMenuActivity menu = startNext(SideMenuActivity.class);
		assertEquals(View.GONE, menu.findViewById(COVER).getVisibility());
		assertEquals(menu.getWindow().getDecorView().getWidth(), menu.findViewById(android.R.id.list).getWidth());
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
	}

	/**
	 * Nine reloads of the stream through button 1000 make screens 2 to 10; only the fourth and
	 * tenth start a points popup, each with its own text, and its OK button closes it.
	 */
	@Test
	public void pointsPopUpsAtFourthAndTenthScreenAndOnFirstUse() {
		backend.sendAs(signUp("me@x.example"), backend.memberIdOf("bella@seed.example"), "hi");
		ThrillUserStream stream = openStream();
		for (int screen = 2; screen <= 10; screen++) {
			stream.findViewById(1000).performClick();
			stream = startNext(ThrillUserStream.class);
			ThrillUserStream shown = stream;
			await(() -> shown.tileSets != null);
			Intent popUp = nextStarted();
			// The popup is expected exactly on screens 4 and 10; on every other screen nothing
			// must have been started.
			assertEquals(screen == 4 || screen == 10, popUp != null);
			if (popUp != null) {
				PopUp points = Robolectric.buildActivity(PopUp.class, popUp).setup().get();
				String text = texts(points.getWindow().getDecorView()).get(0);
				assertEquals(screen == 4, text.startsWith("You have earned 10 points so far."));
				assertEquals(screen == 10, text.startsWith("Glad you are enjoying Thrill!"));
				points.findViewById(R.id.ok_image).performClick();
				assertTrue(points.isFinishing());
			}
		}
		Intent options = new Intent(app, OptionList.class).putExtra("optionMenuType",
				OptionList.OPTIONMENUTYPE.USER_STREAM_OPTION.getCode());
		// The user-stream option list's first row starts the selecting-person points popup on the
		// first tap and keeps the list open; a second tap closes the list and starts nothing.
		OptionList list = Robolectric.buildActivity(OptionList.class, options).setup().get();
		ListView rows = list.findViewById(R.id.sub_list);
		tapRow(rows, 0);
		assertEquals(PointsPopUpData.POINTSPOPUPTYPE.SELECTING_PERSON.getCode(), nextStarted().getIntExtra("Points_Action_type", -1));
		assertFalse(list.isFinishing());
		tapRow(rows, 0);
		assertTrue(list.isFinishing());
		assertEquals(null, nextStarted());
	}

	/**
	 * The main activity finishes at once for a signed-up member and starts the stream. Firing the
	 * scheduled alarm starts ReceiveNotificationService, which is run by hand twice: with no new
	 * messages it posts nothing and the 1001 icon stays plain, and after another member sends one
	 * it changes the icon and posts a notification.
	 */
	@Test
	public void messageFromAnotherMemberRaisesTheIconAndTheNotification() throws Exception {
		String me = signUp("me@x.example");
		ThrillMmtActivity main = Robolectric.buildActivity(ThrillMmtActivity.class).setup().get();
		assertTrue(main.isFinishing());
		ThrillUserStream stream = startNext(ThrillUserStream.class);
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(".ReceiveNotificationService", className(service));
		// The service is built and its onHandleIntent called directly, and the looper is idled
		// afterwards so that the posted UI changes are applied.
		Robolectric.buildIntentService(ReceiveNotificationService.class, service).create().get().onHandleIntent(service);
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(R.drawable.top_right_icon, shadowOf(((ImageView) stream.findViewById(1001)).getDrawable()).getCreatedFromResId());

		backend.sendAs(backend.memberIdOf("carla@seed.example"), me, "hello");
		Robolectric.buildIntentService(ReceiveNotificationService.class, service).create().get().onHandleIntent(service);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.top_right_notif, shadowOf(((ImageView) stream.findViewById(1001)).getDrawable()).getCreatedFromResId());
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's content intent marks the notification bar as the place the connection
		// is opened from; opening the grid with it must show the sender with a count of one.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("notificationbar", open.getStringExtra("ConnectionOpenningLocation"));
		// A non-connection grid type is set beforehand, yet the grid opened from the notification
		// still shows the connection tile.
		GridViewForProfile.selectedGridType = GridElement.GRIDTYPE.GALLERYITEM;
		GridViewForProfile connections = Robolectric.buildActivity(GridViewForProfile.class, open).setup().get();
		await(() -> connections.tileSets != null);
		assertEquals("Carla (1)", connections.tileSets.get(0).getGridText());
	}

	/**
	 * Long-pressing tile 0 of the stream opens FullImage and tapping its image closes it. Both
	 * PopUp kinds show their entry from popUpText and close on a tap anywhere on their layout.
	 */
	@Test
	public void fullImageAndThePopUpKindsCloseOnTap() {
		signUp("me@x.example");
		ThrillUserStream stream = openStream();
		stream.findViewById(0).performLongClick();
		FullImage full = startNext(FullImage.class);
		full.findViewById(R.id.imageScale).performClick();
		assertTrue(full.isFinishing());

		int[] kinds = { PopUp.POPUPTYPE.LONGPRESSNOTIFICATION.getCode(), PopUp.POPUPTYPE.SLIDE_SCREEN.getCode() };
		for (int kind : kinds) {
			PopUp popUp = Robolectric.buildActivity(PopUp.class, new Intent(app, PopUp.class).putExtra("popUpType", kind))
					.setup().get();
			assertEquals(PopUp.popUpText[kind], texts(popUp.getWindow().getDecorView()).get(0));
			popUp.findViewById(R.id.pop_up_rl).performClick();
			assertTrue(popUp.isFinishing());
		}
		// Asked twice, the content-page tutorial starts only once; it shows three texts and its
		// close button finishes it.
		CommonAppData.showContentPagePopUp();
		CommonAppData.showContentPagePopUp();
		PopUp tutorial = startNext(PopUp.class);
		assertEquals(null, nextStarted());
		assertEquals(3, texts(tutorial.getWindow().getDecorView()).size());
		tutorial.findViewById(R.id.topClose).performClick();
		assertTrue(tutorial.isFinishing());
		// Reading the slide-popup flag clears it: true on the first call, false on the next.
		assertTrue(PopUp.getIsSlidePopupToShow());
		assertFalse(PopUp.getIsSlidePopupToShow());
	}
}
