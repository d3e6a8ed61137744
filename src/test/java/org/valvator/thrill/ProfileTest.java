/*
 * Robolectric tests for the profile screen, the grids its tiles open, the FullImageControls
 * actions on one grid item (make default, delete, edit, share) and the full-size image. The
 * helpers chain into the usual path: profile() builds the profile and waits for its images, grid()
 * clicks a tile and waits for the opened grid, full() opens the controls for one grid tile, and
 * back() hands the controls' result to the grid and waits for a reloaded page. Most tests first
 * act as the seeded member anna, whose profile has pictures, gallery items and about-me answers.
 * Uploads go through ImageEditor's static image and type, which must be set before the editor is
 * built.
 */
package org.valvator.thrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The profile tiles, the profile grids with their options, share, and FullImage. */
public class ProfileTest extends ThrillTestBase {

	void anna() {
		// Storing anna's member id under R.string.mid makes the screens built afterwards act as
		// that member; commit writes it before any screen reads it.
		pref.edit().putString(app.getString(R.string.mid), backend.memberIdOf("anna@seed.example")).commit();
	}

	static boolean loaded(List<GridElement> tiles) {
		// Text tiles never carry an image, so only the other tiles must have image data; an empty
		// list counts as loaded.
		for (GridElement t : tiles)
			if (t.getGridType() != GridElement.GRIDTYPE.TEXTVIEW && t.getGridImageData() == null)
				return false;
		return true;
	}

	static ProfileView profile() {
		ProfileView pv = Robolectric.buildActivity(ProfileView.class).setup().get();
		await(() -> loaded(pv.tileSets));
		return pv;
	}

	static GridViewForProfile grid(int tile) {
		// A fresh profile is built on every call, so the grid opened reflects the backend's
		// current data.
		profile().findViewById(tile).performClick();
		GridViewForProfile g = startNext(GridViewForProfile.class);
		await(() -> g.pageContent != null && loaded(g.tileSets));
		return g;
	}

	static FullImageControls full(Activity from, int tile) {
		from.findViewById(tile).performClick();
		// Grid tiles start FullImageControls for a result, so the controls are built from the
		// intent captured for that request.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FullImageControls.class, i).setup().get();
	}

	static void back(GridViewForProfile g, Activity f) {
		// The wait compares by reference: it only ends once the grid has replaced its tileSets
		// with a new list and all of that list's images have arrived.
		List<GridElement> old = g.tileSets;
		shadowOf(g).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		await(() -> g.tileSets != old && loaded(g.tileSets));
	}

	static int pictures(GridViewForProfile g) {
		int n = 0;
		for (int i = 0; i < g.rlMain.getChildCount(); i++)
			n += g.rlMain.getChildAt(i) instanceof LoaderImageOverLayText ? 1 : 0;
		return n;
	}

	static void upload(OptionList.OPTIONMENUTYPE type, int color) {
		// A 40 by 40 bitmap filled with one colour is enough for the later pixel check; the editor
		// finishes once the upload is done.
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ImageEditor.editorImage = b;
		ImageEditor.uploadType = type;
		ImageEditor e = Robolectric.buildActivity(ImageEditor.class).setup().get();
		e.upload.performClick();
		await(e::isFinishing);
	}

	static void swipe(GridViewForProfile g, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// A down at x=from and an up at x=to, both at y=100; from 300 to 50 moves to the next
		// window of items and from 50 to 300 back to the previous one.
		g.rlMain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		g.rlMain.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 100, 0));
	}

	@Test
	public void profileTilesShowOwnPicturesAndOpenTheirGrid() {
		anna();
		ProfileView pv = profile();
		assertEquals("[Thrill, Profile Pic, About Me, Gallery, Gifts]", texts(pv.getWindow().getDecorView()).toString());
		// Per-tile counts for anna are 1 profile picture, 2 about-me entries, 2 gallery items and
		// 1 gift, and each tile's image is 120 pixels wide.
		int[] counts = { 1, 2, 2, 1 };
		for (int i = 0; i < 4; i++) {
			assertEquals(counts[i], pv.tileSets.get(i).getMaxInSet());
			assertEquals(120, pv.tileSets.get(i).getGridImageData().getWidth());
		}
		pv.findViewById(2).performClick();
		GridViewForProfile g = startNext(GridViewForProfile.class);
		await(() -> g.pageContent != null);
		assertEquals(GridElement.GRIDTYPE.GALLERYITEM, GridViewForProfile.selectedGridType);
		assertEquals(2, pictures(g));
		assertTrue(texts(g.rlMain).contains("Gallery"));
	}

	@Test
	public void emptyProfileTilesOfferUploadOrSayNoData() {
		// A freshly signed-up member has empty tiles: the profile-picture tile asks for an upload
		// and opens the upload option list, and the gifts tile only says there is no data.
		signUp("empty@member.example");
		ProfileView pv = profile();
		pv.findViewById(0).performClick();
		assertEquals("No Profile Picture available. Please Upload.", lastToast());
		Intent list = nextStarted();
		assertEquals(OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE.getCode(), list.getIntExtra("optionMenuType", -1));
		pv.findViewById(3).performClick();
		assertEquals("No data available.", lastToast());
		assertNull(nextStarted());
	}

	@Test
	public void longPressShowsFullImageAndTapCloses() {
		anna();
		ProfileView pv = profile();
		pv.findViewById(0).performLongClick();
		FullImage f = startNext(FullImage.class);
		assertEquals(pv.tileSets.get(0).getGridImageData(), ((BitmapDrawable) f.image.getDrawable()).getBitmap());
		f.image.performClick();
		assertTrue(f.isFinishing());
	}

	@Test
	public void gridSwipesThroughWindowsOfFour() {
		// Four uploads plus anna's two gallery items make six: the first window shows items 1 to 4
		// and the next starts at 5 with the remaining 2. The slide-screen popup is started on the
		// first page only.
		anna();
		for (int i = 0; i < 4; i++)
			upload(OptionList.OPTIONMENUTYPE.UPLOAD_CONTENT, 0xff000000 + i);
		GridViewForProfile g = grid(2);
		assertEquals(4, pictures(g));
		assertEquals(PopUp.POPUPTYPE.SLIDE_SCREEN.getCode(), nextStarted().getIntExtra("popUpType", -1));
		List<GridElement> first = g.tileSets;
		swipe(g, 300, 50);
		await(() -> g.tileSets != first && loaded(g.tileSets));
		assertEquals(5, g.pageContent.getGridSet().getStartIndex());
		assertEquals(2, pictures(g));
		assertTrue(g.flip.getInAnimation() instanceof TranslateAnimation);
		assertNull(nextStarted());
		List<GridElement> second = g.tileSets;
		swipe(g, 50, 300);
		await(() -> g.tileSets != second && loaded(g.tileSets));
		assertEquals(1, g.pageContent.getGridSet().getStartIndex());
		assertEquals(4, pictures(g));

		// With AsyncTasks paused the first page never arrives, so the swipe meets a null
		// pageContent and must neither load anything nor finish the grid.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		GridViewForProfile waiting = Robolectric.buildActivity(GridViewForProfile.class).setup().get();
		swipe(waiting, 300, 50); // before its first page has come
		assertNull(waiting.pageContent);
		assertFalse(waiting.isFinishing());
	}

	@Test
	public void makeDefaultChangesTheProfileTile() {
		anna();
		// A green picture is uploaded as a profile picture and becomes tile 1 of the
		// profile-picture grid. Making it the default must make the profile tile green; the mask
		// drops the alpha byte before comparing.
		upload(OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE, 0xff00ff00);
		GridViewForProfile g = grid(0);
		FullImageControls f = full(g, 1);
		assertEquals(g.tileSets.get(1).getGridImageData(), ((BitmapDrawable) f.mainImage.getDrawable()).getBitmap());
		f.findViewById(R.id.icon1).performClick();
		back(g, f);
		assertEquals("Done Successfully!!", lastToast());
		assertEquals(0x00ff00, profile().tileSets.get(0).getGridImageData().getPixel(5, 5) & 0xffffff);
	}

	@Test
	public void deleteRemovesTheItemAndStaleDeleteFails() {
		anna();
		// Both grids load the same two gallery items. Deleting item 0 from the first leaves one
		// item and a gallery count of 1, and the same delete from the stale grid then fails with a
		// toast while its page keeps two pictures.
		GridViewForProfile g = grid(2), stale = grid(2);
		FullImageControls f = full(g, 0);
		f.findViewById(R.id.icon2).performClick();
		back(g, f);
		assertEquals(1, pictures(g));
		assertEquals(1, profile().tileSets.get(2).getMaxInSet());
		f = full(stale, 0);
		f.findViewById(R.id.icon2).performClick();
		// The result is passed on as RESULT_OK directly instead of the controls' own result code.
		shadowOf(stale).receiveResult(f.getIntent(), Activity.RESULT_OK, shadowOf(f).getResultIntent());
		await(() -> "Failed. Please try later.".equals(lastToast()));
		assertEquals(2, pictures(stale));
	}

	@Test
	public void aboutMeEditSendsTheChosenAnswer() {
		anna();
		GridViewForProfile g = grid(1);
		FullImageControls f = full(g, 0);
		f.findViewById(R.id.icon1).performClick();
		back(g, f);
		assertTrue(texts(g.rlMain).contains("What is your idea of a perfect evening?"));
		int answer = g.tileSets.get(2).getGridId();
		List<GridElement> page = g.tileSets;
		g.findViewById(2).performClick();
		await(() -> g.tileSets != page && loaded(g.tileSets));
		assertEquals("Done Successfully!!", lastToast());
		assertEquals(GridElement.GRIDTYPE.ABOUT_ME, g.tileSets.get(0).getGridType());
		assertEquals(answer, g.tileSets.get(0).getGridId());
	}

	/** Taps the first gallery tile's share icon, then popup item 0 (Facebook) or 1 (email). */
	void share(GridViewForProfile g, int item) {
		// In the share popup the item index picks the target, so the popup must be showing before
		// its child is clicked; the controls' result is then handed to the grid.
		FullImageControls f = full(g, 0);
		f.findViewById(R.id.icon1).performClick();
		PopupWindow popUp = shadowOf(app).getLatestPopupWindow();
		assertTrue(popUp.isShowing());
		((ViewGroup) popUp.getContentView().findViewById(R.id.tracks)).getChildAt(item).performClick();
		shadowOf(g).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	static Intent started(String action) {
		// Consumes started intents until one has the given action, so intents before it are
		// discarded; returns null if none match.
		for (Intent i; (i = nextStarted()) != null;)
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	@Test
	public void shareSendsMailOrOpensFacebook() {
		// The email share attaches a PNG file that decodes to the tile's width. The Facebook share
		// without a Facebook sign-up opens the Facebook URL with the item id appended and finishes
		// the grid.
		anna();
		GridViewForProfile g = grid(2);
		share(g, 1);
		Intent mail = started(Intent.ACTION_SEND);
		assertEquals("image/png", mail.getType());
		String file = ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertEquals(g.tileSets.get(0).getGridImageData().getWidth(), BitmapFactory.decodeFile(file).getWidth());
		share(g, 0);
		String id = "" + g.tileSets.get(0).getGridId();
		assertEquals(CommonAppData.getFacebookURL() + "&share=" + id, started(Intent.ACTION_VIEW).getDataString());
		assertTrue(g.isFinishing());
	}

	@Test
	public void facebookSignUpSharesThroughTheBackend() {
		// With a Facebook sign-up recorded in the preferences, sharing goes through the backend
		// instead of a browser intent: the grid reloads, the member gains 5 points and no view
		// intent is started.
		anna();
		pref.edit().putString(app.getString(R.string.signUpInfo), "facebook").commit();
		GridViewForProfile g = grid(2);
		int points = Integer.parseInt(XmlHandling.points);
		List<GridElement> old = g.tileSets;
		share(g, 0);
		await(() -> g.tileSets != old);
		assertEquals("Done Successfully!!", lastToast());
		assertEquals(points + 5, Integer.parseInt(XmlHandling.points));
		assertNull(started(Intent.ACTION_VIEW));
	}

	@Test
	public void elementActionEditsAboutMe() {
		anna();
		GridViewForProfile g = grid(1);
		// The element-action screen reads gElement while it is built, so the about-me tile is set
		// first; the controls it starts are driven by hand and their result passed back.
		ProfileViewElementAction.gElement = g.tileSets.get(1);
		ProfileViewElementAction a = Robolectric.buildActivity(ProfileViewElementAction.class).setup().get();
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		FullImageControls f = Robolectric.buildActivity(FullImageControls.class, i).setup().get();
		f.findViewById(R.id.icon1).performClick();
		shadowOf(a).receiveResult(i, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		await(() -> a.currentPage != null);
		int answer = a.tileSets.get(3).getGridId();
		a.findViewById(3).performClick();
		await(a::isFinishing);
		// The action screen finishes after the answer is chosen and toasts "1", and a fresh
		// about-me grid then holds the chosen answer at tile 1.
		assertEquals("1", lastToast());
		assertEquals(answer, grid(1).tileSets.get(1).getGridId());
	}
}
