/*
 * Collects app-wide static state and helpers that any screen can call without holding its own
 * references. initCommonVars() must run first: it stores the resources, preferences and context
 * that the other methods read, and derives the backend address and image padding from them. Member
 * values come from preferences or from XmlHandling's static fields. The open* methods start
 * screens from the stored context and pass choices through other classes' static fields rather
 * than Intent extras.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.telveto.android.slideout.SlideoutActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * State and helpers shared by every screen: the resources and settings handed over by the first
 * screen, the colours of the app, the member's data and the ways to open the main screens.
 */
public class CommonAppData {

	static String tag = "TH: CommonAppData";

	/**
	 * Each kind's code is the value stored under R.string.signUpInfo; getSignUpInfo() falls back
	 * to the email code when nothing is stored.
	 */
	public enum SIGNUPINFO {
		EMAILSIGNUP("email"), FACEBOOKSIGNUP("facebook");

		private String code;

		private SIGNUPINFO(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	static Resources res;
	static AssetManager assetManager;
	static SharedPreferences pref;
	static TelephonyManager telephonyManager;
	/**
	 * Null until initCommonVars(), which is what checkIfRequiredInit() tests.
	 */
	static Context context;
	static PackageManager packageManager;
	static Typeface appFont = Typeface.DEFAULT;
	/** The backend's address, a setting under this key; it defaults to R.string.thrill_base_url. */
	static final String BASE_URL_KEY = "thrillBaseURL";
	/**
	 * Null until initCommonVars() reads it, so URLs built before then start with "null".
	 */
	static String thrillBaseURL;
	/** [0] asks for a plain reply such as "1" or "0", [1] for a page. */
	static String[] responseType = {"response", "page"};
	static String defaultGridColor = "#C0494F";
	static int textViewBarColors = Color.parseColor("#80000000");
	static int optionPopUpListColor = Color.parseColor("#C0494F");
	static int sideMenuColor = Color.parseColor("#913338");
	/**
	 * 3 until initCommonVars() replaces it with 2 dp in pixels, truncated: 6 at density 3, 3 at
	 * density 1.5.
	 */
	static int imagePadding = 3;
	static String flurryApiKey = "";
	/**
	 * Any value above 0 switches the top-right icon to the notification variant.
	 */
	static int unreadMessages = 0;
	static boolean applicationOpen = false;

	public static boolean checkIfRequiredInit() {
		return context == null;
	}

	public static void initCommonVars(Resources resources, AssetManager assets, SharedPreferences preferences,
			TelephonyManager telephony, Context appContext, PackageManager pm) {
		res = resources;
		assetManager = assets;
		pref = preferences;
		telephonyManager = telephony;
		context = appContext;
		packageManager = pm;
		// The default comes from resources, so res must be set before this line; a stored setting
		// overrides it.
		thrillBaseURL = pref.getString(BASE_URL_KEY, res.getString(R.string.thrill_base_url));
		imagePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which is reported as false.
		return info != null && info.isConnected();
	}

	/**
	 * The member id the backend gave at sign-up, or "" before it.
	 */
	public static String getMId() {
		return pref.getString(res.getString(R.string.mid), "");
	}

	public static String getGender() {
		return XmlHandling.gender;
	}

	public static String getTotalPoints() {
		return XmlHandling.points;
	}

	public static int getConnectionMade() {
		return XmlHandling.connectionsMade;
	}

	public static boolean getIsContentAdded() {
		return XmlHandling.contentAdded;
	}

	public static String getSignUpInfo() {
		return pref.getString(res.getString(R.string.signUpInfo), SIGNUPINFO.EMAILSIGNUP.getCode());
	}

	public static String getFacebookURL() {
		// With no member id yet, the URL ends in "&mid=".
		return thrillBaseURL + "?event=" + XmlHandling.EVENTTYPE.FACEBOOK_SHARE.getCode() + "&mid=" + getMId();
	}

	public static void openBrowser(String url) {
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The stored context may not be an activity, and Android needs the new-task flag to start
		// an activity from such a context.
		browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browser);
	}

	public static void openThrillUserStream() {
		// The grid type travels through a static field, not the Intent, so it is set before the
		// start.
		ThrillUserStream.selectedGridType = GridElement.GRIDTYPE.USERSTREAM_PIC;
		Intent stream = new Intent(context, ThrillUserStream.class);
		// CLEAR_TOP brings an existing ThrillUserStream forward and removes the screens above it,
		// instead of stacking a second copy.
		stream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(stream);
	}

	public static void openConnections() {
		GridViewForProfile.selectedGridType = GridElement.GRIDTYPE.USER_CONNECTIONS;
		GridViewForProfile.gallery_user_connection = false;
		Intent connections = new Intent(context, GridViewForProfile.class);
		connections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(connections);
	}

	/**
	 * Slides the screen aside to show the side menu, as the screens' own top-left icons do.
	 */
	public static void actionOnOptionMenuSelection(Activity activity, int id) {
		// 40 dp in pixels, e.g. 120 at density 3: the strip of the old screen left showing at the
		// right edge.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, res.getDisplayMetrics());
		// SlideoutHelper.activate() takes the picture and width from SlideoutActivity, so they are
		// prepared before the menu activity starts.
		SlideoutActivity.prepare(activity, id, width);
		activity.startActivity(new Intent(activity, SideMenuActivity.class));
		// Turns off the system transition, so the cover's slide is the only animation.
		activity.overridePendingTransition(0, 0);
	}

	public static int getImageIdForNotificationIcon() {
		return unreadMessages > 0 ? R.drawable.top_right_notif : R.drawable.top_right_icon;
	}

	public static void setApplicationOpen(boolean open) {
		applicationOpen = open;
	}

	/**
	 * The picture of emoticon index from assets/emoticons, or null when there is none.
	 */
	public static Bitmap getEmoticonImage(int index) {
		try {
			// Index 3 opens "emoticons/smiley3.png"; a missing file throws IOException and gives
			// null.
			InputStream in = assetManager.open("emoticons/smiley" + index + ".png");
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// Closes the stream even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The centre square of the picture.
	 */
	public static Drawable getSquareImageFromBitmap(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Example: a 400 by 300 picture gives a side of 300, cut from x 50, y 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		return new BitmapDrawable(res, square);
	}

	/**
	 * A copy of the picture with the number of unread messages in a badge at its top right.
	 */
	public static Bitmap drawUnreadMessages(Bitmap bitmap, int unread) {
		// A mutable ARGB_8888 copy, so the canvas can draw on it while the argument stays
		// unchanged; the caller owns both.
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (unread > 0) {
			Canvas canvas = new Canvas(copy);
			// For a 120-pixel-wide copy: radius 20, a red circle centred at (100, 20), and text
			// size 20 with its baseline at 27, which puts the digits near the circle's middle.
			float radius = copy.getWidth() / 6f;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			canvas.drawCircle(copy.getWidth() - radius, radius, radius, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(radius);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("" + unread, copy.getWidth() - radius, radius * 1.35f, paint);
		}
		return copy;
	}

	public static void releaseBitmap(Bitmap bitmap, String caller) {
		// Null and already recycled bitmaps are skipped, so releasing one twice is allowed; the
		// caller's name is only logged.
		if (bitmap != null && !bitmap.isRecycled()) {
			Log.v(tag, tag + " releaseBitmap for " + caller);
			bitmap.recycle();
		}
	}

	public static Drawable draw_background(PageLayoutDesc layout) {
		return new ColorDrawable(Color.parseColor("#FFF4F4"));
	}

	/**
	 * Caption size in sp: half the tile's height in rows plus 14, so two-row captions get 15.
	 */
	public static float getTextSize(GridElement element, TextView view) {
		// Integer division: 1 row gives 14, 2 or 3 rows give 15, 4 rows give 16.
		return 14 + element.getHeightNumber() / 2;
	}

	/**
	 * Shares the element's picture by mail: the picture is written to the app's cache folder and
	 * attached to an ACTION_SEND.
	 */
	public static void sendImageViaEmail(GridElement element) {
		try {
			// One file per grid id, so sharing the same tile again overwrites its file.
			File file = new File(context.getExternalCacheDir(), "thrill_" + element.getGridId() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect.
			element.getGridImageData().compress(Bitmap.CompressFormat.PNG, 100, out);
			// Closed before the intent is sent, so the file is complete when the mail app reads
			// it.
			out.close();
			// Lets a file: Uri leave the app, as mail clients take the attachment from the file.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("image/png");
			mail.putExtra(Intent.EXTRA_SUBJECT, "Shared from Thrill");
			mail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mail);
		} catch (IOException e) {
			// A failure is only logged and no mail screen opens.
			Log.e(tag, tag + " sendImageViaEmail " + e);
		}
	}

	/**
	 * The content page tutorial shows on the first content page only.
	 */
	public static void showContentPagePopUp() {
		// The default of true shows the tutorial on the first call ever; the flag is committed as
		// false before the start, so later calls skip it.
		if (pref.getBoolean("ContentPagePopUp", true)) {
			pref.edit().putBoolean("ContentPagePopUp", false).commit();
			Intent popUp = new Intent(context, PopUp.class);
			popUp.putExtra("popUpType", PopUp.POPUPTYPE.CONTENT_PAGE_TUTORIAL.getCode());
			popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popUp);
		}
	}

	/** No analytics service is used: the actions are only logged. */
	public static void sendActionToFlurry(String action, String screen) {
		Log.i(tag, tag + " action: " + action + " on " + screen);
	}

	public static void flurryOnStartSession(Context screen, String apiKey) {
		Log.i(tag, tag + " session start " + screen);
	}

	public static void flurryOnStopSession(Context screen) {
		Log.i(tag, tag + " session stop " + screen);
	}
}
