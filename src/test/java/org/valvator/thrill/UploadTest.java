/*
 * Drives the upload flows: the upload screen's option popups, the add-content lists, the image
 * editor and the camera, with results passed between screens by hand. A shadow replaces Camera, so
 * opening can be made to fail and a picture can be taken without hardware. Each flow ends in
 * ImageEditor, which shows the static editorImage and uploads it. The upload is then checked in
 * the member's profile grid through ProfileTest. Helpers consume recorded starts one at a time, so
 * calls must follow the app's start order.
 */
package org.valvator.thrill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** The upload screens, the image editor and the camera. */
@Config(shadows = UploadTest.DeviceCamera.class)
public class UploadTest extends ThrillTestBase {

	/** Robolectric's camera, handing over a 200x100 JPEG as a device does (no raw data). */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The camera object handed back to the picture callbacks.
		 */
		@RealObject Camera real;
		/**
		 * Static, so a test can set it before the activity opens the camera. It must be reset
		 * afterwards, as the missing-camera test does in a finally block.
		 */
		static boolean missing;

		@Implementation
		protected static Camera open() {
			if (missing)
				throw new RuntimeException("no camera");
			return ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The raw callback gets null data first, then the JPEG callback gets the encoded
			// picture. The shutter callback is never called.
			raw.onPictureTaken(null, real);
			jpeg.onPictureTaken(picture(200, 100, Bitmap.CompressFormat.JPEG), real);
		}
	}

	static byte[] picture(int w, int h, Bitmap.CompressFormat format) {
		// A solid-colour bitmap compressed at full quality, so its decoded size is exactly w by h.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff2288cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 100, out);
		return out.toByteArray();
	}

	/** Taps the upload screen's tile and gives the rows of the option list that opens. */
	AdapterView<?> options(UploadActivity up, int tile) {
		up.findViewById(tile).performClick();
		// The popup is shown through the main looper, so the looper is idled before the latest
		// popup is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sub_list);
	}

	static void tap(AdapterView<?> list, int row) {
		// Unlike StreamChatTest's tap, this takes an existing child row, so the looper is idled
		// first to let the list lay out its rows.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(row), row, row);
	}

	static void result(Activity caller, Activity called) {
		// Hands back whatever result the called screen set, without checking that it finished.
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
	}

	static <T extends Activity> T forResult(Activity caller, Class<T> type) {
		// Takes the next for-result start without skipping any, and it must be of the given class.
		Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Uploads in the editor the caller opened and hands its result back. */
	static void edit(Activity caller, Intent opened) {
		ImageEditor e = Robolectric.buildActivity(ImageEditor.class, opened).setup().get();
		// The upload button's first sibling shows the picture, and it must hold the very
		// editorImage bitmap.
		ImageView shown = (ImageView) ((ViewGroup) e.upload.getParent()).getChildAt(0);
		assertSame(ImageEditor.editorImage, ((BitmapDrawable) shown.getDrawable()).getBitmap());
		e.upload.performClick();
		// The upload runs in the background, and the editor finishes only on success.
		await(e::isFinishing);
		assertEquals("Uploaded successfully!!", lastToast());
		result(caller, e);
	}

	static void createOne(Activity caller, int index) {
		CreateYourOwnImages c = forResult(caller, CreateYourOwnImages.class);
		// The create-your-own flow from the upload screens offers six choices.
		assertEquals(6, c.gView.getAdapter().getCount());
		tap(c.gView, index);
		result(caller, c);
	}

	/** A 60x30 picture in the device's picture library. */
	Uri library() {
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content resolver shadow serves these bytes, a 60x30 PNG, for the given URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(picture(60, 30, Bitmap.CompressFormat.PNG)));
		return uri;
	}

	static Bitmap shownInGrid(int tile, int item) {
		GridViewForProfile g = ProfileTest.grid(tile);
		// Items appear in the grid in upload order, so item 0 is the first upload into that set.
		return g.tileSets.get(item).getGridImageData();
	}

	@Test
	public void pictureTakenOnUploadScreenBecomesTheProfilePicture() {
		signUp("camera@member.example");
		UploadActivity up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		AdapterView<?> rows = options(up, 0);
		assertEquals("[Take Pic, From library]", texts(rows).toString());
		tap(rows, 0);
		CameraView cv = forResult(up, CameraView.class);
		SurfaceView surface = cv.findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The surface callbacks are invoked by hand. Creation opens the camera, the size change
		// starts the preview, and the click on the surface takes the picture.
		cv.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 800);
		surface.performClick();
		// The 200x100 capture must come out 25 wide and 50 high: each side is a quarter of the
		// capture's other side.
		assertEquals(25, ImageEditor.editorImage.getWidth());
		assertEquals(50, ImageEditor.editorImage.getHeight());
		result(up, cv);
		edit(up, shadowOf(up).getNextStartedActivityForResult().intent);
		assertTrue(up.isFinishing());
		// Set 0 holds the profile picture. After one upload it has one item, shown at the edited
		// height of 50.
		assertEquals(1, ProfileTest.profile().tileSets.get(0).getMaxInSet());
		assertEquals(50, shownInGrid(0, 0).getHeight());
	}

	@Test
	public void libraryAndCreateOneUploadContent() {
		signUp("content@member.example");
		UploadActivity up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		AdapterView<?> rows = options(up, 1);
		// On tile 1 the list adds Create One to the two picture sources.
		assertEquals("[Take Pic, From library, Create One]", texts(rows).toString());
		tap(rows, 1);
		Intent pick = shadowOf(up).getNextStartedActivityForResult().intent;
		// The started intent carries the GET_CONTENT request as its EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(up).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(library()));
		edit(up, shadowOf(up).getNextStartedActivityForResult().intent);
		// The first upload finished the upload screen, so a fresh one is built for the second
		// flow.
		up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		tap(options(up, 1), 2);
		createOne(up, 3);
		int width = ImageEditor.editorImage.getWidth();
		edit(up, shadowOf(up).getNextStartedActivityForResult().intent);
		// Set 2 holds content: the library picture keeps its width of 60, and the created picture
		// matches the editor image's width.
		assertEquals(60, shownInGrid(2, 0).getWidth());
		assertEquals(width, shownInGrid(2, 1).getWidth());
	}

	@Test
	public void addContentListLeadsToTheSameFlows() {
		signUp("list@member.example");
		// With menu type 0, OptionList shows the two upload choices.
		OptionList menu = Robolectric.buildActivity(OptionList.class, new Intent().putExtra("optionMenuType", 0)).setup().get();
		assertEquals("[Upload Profile Picture, Upload Content]", texts(menu.optionList).toString());
		tap(menu.optionList, 1);
		OptionList sub = startNext(OptionList.class);
		assertEquals("[Take New Picture, Choose From Library, Create Your Own]", texts(sub.optionList).toString());
		tap(sub.optionList, 2);
		createOne(sub, 0);
		// From this list the editor is started without a result request, so it is taken from the
		// application's queue.
		edit(sub, startNext(ImageEditor.class).getIntent());
		tap(menu.optionList, 0);
		sub = startNext(OptionList.class);
		assertEquals("[Take New Picture, Choose from Library]", texts(sub.optionList).toString());
		tap(sub.optionList, 1);
		Intent pick = shadowOf(sub).getNextStartedActivityForResult().intent;
		shadowOf(sub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(library()));
		edit(sub, startNext(ImageEditor.class).getIntent());
		ProfileView pv = ProfileTest.profile();
		// Each of sets 0 and 2 gains exactly one item from the two flows.
		assertEquals(1, pv.tileSets.get(0).getMaxInSet());
		assertEquals(1, pv.tileSets.get(2).getMaxInSet());
	}

	@Test
	public void editorWithoutPictureOrMemberDoesNotUpload() {
		signUp("none@member.example");
		// With no editorImage, the editor refuses at once, cancels and finishes, and nothing
		// reaches set 2.
		ImageEditor.editorImage = null;
		ImageEditor e = Robolectric.buildActivity(ImageEditor.class).setup().get();
		assertEquals("No picture to upload.", lastToast());
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
		assertEquals(0, ProfileTest.profile().tileSets.get(2).getMaxInSet());
		// Without a stored member id the upload fails. The editor stays open and re-enables its
		// button for another try.
		pref.edit().remove(app.getString(R.string.mid)).commit();
		ImageEditor.editorImage = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		ImageEditor f = Robolectric.buildActivity(ImageEditor.class).setup().get();
		f.upload.performClick();
		await(() -> "Upload failed. Please try later.".equals(lastToast()));
		assertFalse(f.isFinishing());
		assertTrue(f.upload.isEnabled());
	}

	@Test
	public void cameraMissingGivesItsToastAndTheCameraGoesWithItsSurface() {
		DeviceCamera.missing = true;
		try {
			CameraView cv = Robolectric.buildActivity(CameraView.class).setup().get();
			// With the camera missing, creating the surface shows a toast, and a click on the
			// surface neither takes a picture nor closes the screen.
			cv.surfaceCreated(shadowOf((SurfaceView) cv.findViewById(R.id.surface_camera)).getFakeSurfaceHolder());
			assertEquals("Unable to open camera. Press back.", lastToast());
			cv.findViewById(R.id.surface_camera).performClick();
			assertFalse(cv.isFinishing());
		} finally {
			DeviceCamera.missing = false;
		}
		CameraView cv = Robolectric.buildActivity(CameraView.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cv.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
		cv.surfaceCreated(holder);
		Camera first = cv.mCamera;
		// Destroying the surface releases the camera. A new creation opens another one, which
		// starts previewing once the surface size is known.
		cv.surfaceDestroyed(holder);
		assertTrue(shadowOf(first).isReleased());
		cv.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 800);
		assertTrue(shadowOf(cv.mCamera).isPreviewing());
	}
}
