/*
 * A RelativeLayout that stacks a caption at the bottom, an image filling the space above it and a
 * spinner at the top left, then fills the image from a URL on a background thread.
 * setImageDrawable stamps each request with a counter, reuses or downloads the bitmap kept on the
 * GridElement, fades it or swaps in a default icon, and posts the resulting drawable to
 * imageLoadedHandler, which drops any result whose stamp is no longer the latest. The GridElement
 * is shared state: the worker thread writes its image data, opacity and set size, and the handler
 * reads its caption.
 */
package org.valvator.thrill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.valvator.thrill.GridElement.GRIDTYPE;

public class ImageWithTextView extends RelativeLayout {

	private TextView mText;
	private ImageView mImage;
	private ProgressBar mSpinner;
	private Drawable mDrawable;
	private Context mContext;
	private GridElement gElement;
	private static final int COMPLETE = 0;
	private static final int FAILED = 1;
	/**
	 * Count of loads started; each load captures its own value so the handler can tell whether a
	 * newer load has replaced it.
	 */
	private int loads;
	String tag = "TH: ImageWithTextView ";

	public ImageWithTextView(Context context, String imageUrl,
			GridElement gridElement) {
		super(context);
		instantiate(context, imageUrl, gridElement);
	}

	public ImageWithTextView(Context context, AttributeSet attr) {
		super(context, attr);
		// The attribute is read with no namespace; when it is absent no load starts, and the
		// spinner stays visible until setImageDrawable is called, since nothing else hides it.
		String imageUrl = attr.getAttributeValue(null, "image");
		if (imageUrl != null) {
			instantiate(context, imageUrl, null);
		} else {
			instantiate(context, null, null);
		}
	}

	private void instantiate(Context context, String imageUrl,
			GridElement gridElement) {
		mContext = context;
		gElement = gridElement;
		int id = 1;
		mText = new TextView(mContext);
		RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
		tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, TRUE);
		mText.setGravity(Gravity.CENTER);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		mText.setTypeface(CommonAppData.appFont);
		mText.setTextColor(Color.WHITE);
		mText.setId(id++);
		// The caption view is attached only when the element has non-empty text, so a view built
		// without a GridElement never shows a caption.
		String text = gElement == null ? null : gElement.getGridText();
		if (text != null && !text.equalsIgnoreCase("")) {
			addView(mText, tvParams);
		}
		mImage = new ImageView(mContext);
		LayoutParams imgParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imgParams.addRule(RelativeLayout.ABOVE, mText.getId());
		mImage.setPadding(CommonAppData.imagePadding,
				CommonAppData.imagePadding, CommonAppData.imagePadding,
				CommonAppData.imagePadding);
		addView(mImage, imgParams);

		mSpinner = new ProgressBar(mContext);
		RelativeLayout.LayoutParams spParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		spParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, TRUE);
		mSpinner.setIndeterminate(true);
		addView(mSpinner, spParams);
		// imageLoadedHandler already exists here because field initializers run before the
		// constructor body, so a load started now can post its result.
		if (imageUrl != null) {
			this.setImageDrawable(imageUrl);
		}
	}

	/** Loads the image at the given URL in the background and shows it. */
	public void setImageDrawable(final String imageUrl) {
		// Until the new load completes, getViewDrawable returns null and only the spinner shows.
		mDrawable = null;
		mSpinner.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.GONE);
		mText.setVisibility(View.GONE);
		// Stamp this request; an earlier load still running carries a smaller number and is
		// discarded by the handler.
		final int load = ++loads;
		// The download runs off the calling thread, and the result reaches the views only through
		// imageLoadedHandler, which shows the latest load alone.
		new Thread() {

			@Override
			public void run() {
				try {
					Bitmap imageData = null;
					Drawable drawable;
					if (gElement == null) {
						imageData = getBitmapFromUrl(imageUrl);
					} else {
						// A bitmap already stored on the element is reused with no network call;
						// otherwise one is fetched, faded when the element's opacity is below 255,
						// and stored for next time. A failed fetch falls back to the type's
						// default icon, which is stored too.
						if (gElement.getGridImageData() == null) {
							imageData = getBitmapFromUrl(imageUrl);
							if (imageData == null) {
								imageData = getDefaultImageBitmap(gElement);
							} else {
								if (gElement.getViewOpacity() < 255) {
									Bitmap opacityBitmap = adjustOpacity(imageData,
											gElement.getViewOpacity());
									CommonAppData.releaseBitmap(imageData,
											tag + 1);
									imageData = opacityBitmap;
									gElement.setTextVerb(RelativeLayout.CENTER_VERTICAL);
								}
							}
							gElement.setGridImageData(imageData);
						} else {
							imageData = gElement.getGridImageData();
						}
					}
					if (imageData != null) {
						Log.i(tag, tag + " imageData isrecycled"
								+ imageData.isRecycled());
					} else {
						Log.i(tag, tag + " imageData " + imageData);

					}
					// Question grids wrap the bitmap as it is; every other case goes through
					// CommonAppData.getSquareImageFromBitmap.
					if (gElement != null && (gElement.getGridType() == GRIDTYPE.CONTENT_QUESTION
							|| gElement.getGridType() == GRIDTYPE.PROFILE_QUESTION)) {
						drawable = new BitmapDrawable(CommonAppData.res,
								imageData);
					} else {
						drawable = CommonAppData
								.getSquareImageFromBitmap(imageData);
					}
					imageLoadedHandler.obtainMessage(COMPLETE, load, 0, drawable).sendToTarget();
				} catch (Exception e) {
					// Any exception ends here. FAILED hides the spinner, and the image stays
					// hidden.
					Log.e(tag, tag + "Exception e" + e);
					imageLoadedHandler.obtainMessage(FAILED, load, 0).sendToTarget();
				}
			}
		}.start();

	}

	/**
	 * Multiplies each pixel's alpha by opacity/255, using DST_IN with a colour whose alpha is the
	 * low byte of opacity; with opacity 128 a fully opaque pixel ends near alpha 128. An immutable
	 * input is first copied to ARGB_8888, so the result is the input itself only when the input
	 * was mutable.
	 */
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
		Bitmap mutableBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(
				Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		int colour = (opacity & 0xFF) << 24;
		canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
		return mutableBitmap;
	}

	@SuppressWarnings("unused")
	private static Drawable getDrawableFromUrl(String url) throws IOException,
			MalformedURLException {
		Drawable drawable;
		drawable = Drawable.createFromStream(
				(InputStream) new URL(url).getContent(), "name");
		return drawable;
	}

	/**
	 * Fetches with a POST carrying the app's request properties, and returns null instead of
	 * throwing when the status is not 200 or the body cannot be decoded.
	 */
	private Bitmap getBitmapFromUrl(String url) throws IOException,
			MalformedURLException {
		Log.v(tag, tag + " gElement" + gElement);
		Log.v(tag, tag + " url" + url);
		URL imageUrl = new URL(url);
		HttpURLConnection conn;
		conn = (HttpURLConnection) imageUrl.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setUseCaches(false);
		XmlHandling.setRequestProperties(conn);
		conn.connect();
		conn.getResponseMessage();

		Bitmap mBitmap = null;
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Log.v(tag, tag + "HTTP OK");
			conn.getHeaderField("SESSION");
			conn.getHeaderField("MEMBERID");

			String maxVal = conn.getHeaderField("gridSetMax");

			// A missing or non-numeric gridSetMax header, or a null grid element, throws here; the
			// exception is only logged, so the image is still decoded.
			try {
				int max = Integer.parseInt(maxVal);
				gElement.setMaxInSet(max);
			} catch (Exception e) {
				Log.e(tag, tag + "Exception e" + e);
			}
			InputStream in = conn.getInputStream();
			mBitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		conn.disconnect();
		return mBitmap;
	}

	/**
	 * Scales width and height separately to the element's column and row span, so the aspect ratio
	 * is not kept: a 200x100 bitmap for a 300x300 cell scales by 1.5 and 3.0. It needs a non-null
	 * gElement.
	 */
	public Bitmap adjustBitmap(Bitmap img) {
		int width = img.getWidth();
		int height = img.getHeight();
		int newWidth = ThrillMmtActivity.pageLayout
				.getWidthofColumns(gElement.getWidthNumber());
		int newHeight = ThrillMmtActivity.pageLayout
				.getHeightofRows(gElement.getHeightNumber());
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap finalImage = Bitmap.createBitmap(img, 0, 0, width, height,
				matrix, true);
		return finalImage;
	}

	/** Sets a drawable as the content of this ImageWithTextView. */
	public void drawImageFromExternalDrawable(Drawable drawable) {
		mDrawable = drawable;
		mImage.setImageDrawable(mDrawable);
		mImage.setVisibility(View.VISIBLE);
	}

	public Drawable getViewDrawable() {
		return mDrawable;
	}

	/**
	 * Picks a bundled icon by grid type, choosing the ABOUT_ME icon from the stored gender, and
	 * sets this view's element to full opacity; any other type yields null.
	 */
	public Bitmap getDefaultImageBitmap(GridElement gridElement) {
		Bitmap defaultImage = null;
		switch (gridElement.getGridType()) {
		case PROFILE_PIC:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res,
					R.drawable.icon_prof_pics);
			gElement.setViewOpacity(255);
			break;
		case GALLERYITEM:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res,
					R.drawable.icon_gallery);
			gElement.setViewOpacity(255);
			break;
		case ABOUT_ME:
			if (CommonAppData.getGender().equalsIgnoreCase("female")) {
				defaultImage = BitmapFactory.decodeResource(CommonAppData.res,
						R.drawable.gender_female);
			} else {
				defaultImage = BitmapFactory.decodeResource(CommonAppData.res,
						R.drawable.gender_male);
			}
			gElement.setViewOpacity(255);
			break;
		case GIFTS:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res,
					R.drawable.icon_gifts);
			gElement.setViewOpacity(255);
			break;
		default:
			break;
		}
		return defaultImage;
	}

	// Shows the loaded image and its caption once the latest background load has completed
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Results from any load but the latest are swallowed, so a slow earlier download
			// cannot overwrite a newer one.
			if (msg.arg1 != loads) {
				return true;
			}
			switch (msg.what) {
			case COMPLETE:
				mDrawable = (Drawable) msg.obj;
				if (gElement != null && gElement.getGridText() != null
						&& !gElement.getGridText().equalsIgnoreCase("")) {
					mText.setText(gElement.getGridText());
				}
				mImage.setImageDrawable(mDrawable);
				mText.setVisibility(View.VISIBLE);
				mImage.setVisibility(View.VISIBLE);
				mSpinner.setVisibility(View.GONE);
				break;
			case FAILED:
				mSpinner.setVisibility(View.GONE);
				break;
			}
			return true;
		}
	});
}
