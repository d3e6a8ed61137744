/*
 * Compound view that shows one image beside an arrow image, with a spinner in place of the image
 * until it loads. setImageDrawable starts a thread that takes the bitmap from the GridElement's
 * cache or fetches it over HTTP, then may substitute a placeholder, fade it, draw an unread-count
 * badge, store it back in the element and wrap it in a drawable. The thread posts the drawable or
 * a failure to imageLoadedHandler, which updates the views. A load counter lets a newer call
 * supersede older ones still running.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ChatLoaderImage extends RelativeLayout {

	String tag = "TH: LoaderImageView ";
	private Drawable mDrawable;
	private GridElement gElement;
	private Context mContext;
	private ProgressBar mSpinner;
	private ImageView mImage;
	private ImageView mArrow; 
	private static final int COMPLETE = 0;
	private static final int FAILED   = 1;
	private boolean hideBackground;
	int arrowLocation;
	/**
	 * Number of loads started; each load carries its value, so a late result from an earlier call
	 * is dropped. Example: loads 1 and 2 run together and 1 finishes last; its arg1 of 1 does not
	 * equal 2, so it is ignored.
	 */
	private int loads;

	/**
	 * The handler is bound to the looper of the constructing thread, so the loader thread's
	 * results update the views there. Only the latest load (arg1) counts, and FAILED hides the
	 * spinner.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != loads)
				return true;
			switch (msg.what) {
			case COMPLETE:
				// Successful image load
				mDrawable = (Drawable) msg.obj;
				mImage.setImageDrawable(mDrawable);
				if(hideBackground)
				{
				
				   mImage.setBackgroundColor(Color.parseColor("#FFF4F4"));
				}
				mImage.setVisibility(VISIBLE);
				mSpinner.setVisibility(GONE);

				break;
			case FAILED:
				mSpinner.setVisibility(GONE);
				break;
			}
			return true;
		}
	});

	private void instantiate(Context context, 
			String imageUrl, GridElement gridElement, int aLoc)
	{
		
		RelativeLayout.LayoutParams params;
		mContext = context;
		gElement = gridElement;
		arrowLocation = aLoc;
		
		// Image padding is half the page layout's row width, read from the static
		// ThrillMmtActivity.pageLayout, which must exist before any instance is built.
		int padding = ThrillMmtActivity.pageLayout.getRowWidth()/2;
		
		mArrow = new ImageView(mContext);
		mImage = new ImageView(mContext);
		mImage.setPadding(padding, padding, padding, padding);
		mImage.setBackgroundResource(R.layout.chat_back_round_rect);
		
		// 3: arrow on the right side, otherwise on the left
		if(arrowLocation == 3)
		{
			mArrow.setImageResource(R.drawable.arrow_right);
			// The arrow needs an id so the image's LEFT_OF rule can place the image against it.
			mArrow.setId(253614);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			addView(mArrow, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.LEFT_OF, mArrow.getId());
			// A margin of -1 overlaps image and arrow by one pixel; the left-arrow branch does the
			// same on the other side.
			params.rightMargin = -1;
			
			addView(mImage, params);
		}
		else
		{
			mArrow.setImageResource(R.drawable.arrow_left);
			mArrow.setId(253614);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			addView(mArrow, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.RIGHT_OF, mArrow.getId());
			params.leftMargin = -1;
			addView(mImage, params);
		}
		
		// The spinner has no placement rules, so it sits at the top left, drawn above the views
		// added before it.
		mSpinner = new ProgressBar(mContext);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mSpinner.setLayoutParams(params);
		mSpinner.setIndeterminate(true);

		addView(mSpinner);
		// setHideBackground called later still takes effect, because the handler reads the flag
		// when the image arrives.
		hideBackground = false;
		setImageDrawable(imageUrl);
	}
	
	public ChatLoaderImage(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		// Reads the image attribute with no namespace; views built from XML get no grid element
		// and arrow location 2, the left arrow.
		String url = attrSet.getAttributeValue(null, "image");

		if (url != null) {
			instantiate(context, url, null, 2);
		} else {
			instantiate(context, null, null, 2);
		}
	}

	public ChatLoaderImage(Context context, String imageUrl, GridElement gridElement, int aLoc) {
		super(context);
		instantiate(context, imageUrl, gridElement, aLoc);
	}

	public void setImageDrawable(final String imageUrl) 
	{
		// mDrawable, and so getViewDrawable, stays null until this load completes.
		mDrawable = null;
		mSpinner.setVisibility(VISIBLE);
		mImage.setVisibility(GONE);
		final int load = ++loads;

		// Loading happens off the UI thread. The drawable reaches mDrawable when the handler
		// receives COMPLETE.
		new Thread() {
			@Override
			public void run(){
				try {

					Bitmap imageData = null;
					Drawable drawable;
					boolean cached = false;
					
					if(gElement == null)
					{
						
						imageData = getBitmapFromUrl(imageUrl);
					}	
					else	
					{
						
						if(gElement.getGridImageData() != null)
						{
							// A cached bitmap already has its fade and badge, so cached skips the
							// badge step below.
							imageData = gElement.getGridImageData();
							cached = true;
						}
						else
						{
							imageData = getBitmapFromUrl(imageUrl);
							
							
							// A failed fetch falls back to a per-type placeholder, which is null
							// for types without one.
							if(imageData == null)
								imageData = getDefaultImageBitmap(gElement); 
							else if(gElement.getViewOpacity() < 255)
							{
								
								// Opacity below 255 fades the bitmap; the unfaded one is freed and
								// the element's text is set to centre vertically.
								Bitmap imagewithopacity = adjustOpacity(imageData, gElement.getViewOpacity());
								CommonAppData.releaseBitmap(imageData, tag +1);
								
								imageData = imagewithopacity;
								
								gElement.setTextVerb(RelativeLayout.CENTER_VERTICAL);
							}
							// Stored before the badge so a later call finds it cached; a badged
							// bitmap overwrites it below.
							gElement.setGridImageData(imageData);
						}
					}	
					
					// A null, empty or "0" count draws no badge. Any other value is parsed as an
					// int, and a non-numeric value throws, which sends FAILED. A cached bitmap has
					// its badge already.
					if(!cached && (gElement != null) && (gElement.getUnreadMessages() != null) && 
							(!gElement.getUnreadMessages().equalsIgnoreCase("0")) && (!gElement.getUnreadMessages().equalsIgnoreCase("")))
					{
						Bitmap imagewithtext = CommonAppData.drawUnreadMessages(imageData, Integer.parseInt(gElement.getUnreadMessages()));
						CommonAppData.releaseBitmap(imageData, tag + 2);
						imageData = imagewithtext;
						gElement.setGridImageData(imageData);
					}				
					
					if(imageData != null)
						Log.i(tag, tag+ " imageData isrecycled" + imageData.isRecycled() );
					else
						Log.i(tag, tag+ " imageData " + imageData );
					
					// Question grid types keep the bitmap's shape; every other type goes through
					// CommonAppData's square-image conversion.
					if((gElement != null) && ((gElement.getGridType() == GridElement.GRIDTYPE.CONTENT_QUESTION) ||
							(gElement.getGridType() == GridElement.GRIDTYPE.PROFILE_QUESTION)))
						drawable = new BitmapDrawable(CommonAppData.res, imageData);
					else
						drawable = CommonAppData.getSquareImageFromBitmap(imageData);

					// The load number rides in arg1 for the handler's stale-result check.
					imageLoadedHandler.obtainMessage(COMPLETE, load, 0, drawable).sendToTarget();
				} catch (Exception e) {
					Log.e(tag, tag + "Exception e" + e);
					// Any exception above reports FAILED, which hides the spinner and leaves the
					// image hidden.
					imageLoadedHandler.obtainMessage(FAILED, load, 0).sendToTarget();
				}
			}
		}.start();
	}
	
	
	public void setHideBackground(boolean value)
	{
		hideBackground = value;
	}
	

	
	/**
	 * Scales each pixel's alpha by opacity/255 using DST_IN with a colour whose only non-zero part
	 * is alpha; only the low 8 bits of opacity count. Example: opacity 128 turns an opaque pixel
	 * to alpha 128. A mutable input is changed in place and returned; an immutable one is copied
	 * to mutable ARGB_8888 first.
	 */
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
	    Bitmap mutableBitmap = bitmap.isMutable()
	                                   ? bitmap
	                                   : bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    Canvas canvas = new Canvas(mutableBitmap);
	    int colour = (opacity & 0xFF) << 24;
	    canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
	    return mutableBitmap;
	}
	
	private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException {
		return Drawable.createFromStream((InputStream) new URL(url).getContent(), "name");
	}
	
	private Bitmap getBitmapFromUrl(String url) throws IOException, MalformedURLException {
		
		
		Log.v(tag, tag +" gElement" +gElement);
		Log.v(tag, tag +" url" +url);
		
		// Sends a POST with caching off and the headers XmlHandling adds; any status but 200
		// returns null without reading a body.
		URL httpurl = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) httpurl.openConnection();
		
		urlConnection.setRequestMethod("POST");
		// Allow input
		urlConnection.setDoInput(true);
		// Don't use a Cached Copy
		urlConnection.setUseCaches(false);
		XmlHandling.setRequestProperties(urlConnection);
		urlConnection.connect();
		urlConnection.getResponseMessage();
		
		Bitmap imageData = null;
		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			Log.v(tag, tag +"HTTP OK" );
			urlConnection.getHeaderField( "SESSION");
			urlConnection.getHeaderField( "MEMBERID");
			
			String gridSetMax = urlConnection.getHeaderField("gridSetMax");
			int maxInSet;
			try{
				// A missing or non-numeric gridSetMax header, or no grid element, is logged and
				// leaves the element's maximum unchanged.
				maxInSet = Integer.parseInt(gridSetMax);
				gElement.setMaxInSet(maxInSet);
			}catch(Exception e){
				Log.e(tag, tag +"Exception e" + e);			
			}
			
			InputStream in = urlConnection.getInputStream();
			imageData = BitmapFactory.decodeStream(in);
			in.close();
		}	
		urlConnection.disconnect();
		return imageData;
	}
	
	/**
	 * Scales img to the pixel size of the element's column and row span, stretching if the ratios
	 * differ. Example: a 200x100 bitmap for a 300x300 cell gets scale 1.5 by 3.0. Needs a grid
	 * element and the page layout.
	 */
	public Bitmap adjustBitmap(Bitmap img)
	{
		int width = img.getWidth();
		int height = img.getHeight();
		int newWidth = ThrillMmtActivity.pageLayout.getWidthofColumns(gElement.getWidthNumber());
		int newHeight = ThrillMmtActivity.pageLayout.getHeightofRows(gElement.getHeightNumber());
	    
		// CALCULATE THE SCALE
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap finalImage = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
	    return finalImage;
	}    
	
	/**
	 * Shows an outside drawable without hiding the spinner or advancing loads, so a load still
	 * running can replace it when it completes.
	 */
	public void drawImageFromExternalDrawable(Drawable mDrawable)
	{
		this.mDrawable = mDrawable;
		mImage.setImageDrawable(mDrawable);
		mImage.setVisibility(VISIBLE);
	}
	
	public Drawable getViewDrawable()
	{
		return mDrawable;
	}
	
	/**
	 * Decodes a resource placeholder for four grid types and returns null for the rest; each
	 * placeholder case also sets the grid element's opacity to full, 255.
	 */
	public Bitmap getDefaultImageBitmap(GridElement gridElement)	
	{
		Bitmap defaultImage = null;
		switch(gridElement.getGridType())
		{
		   case ABOUT_ME:
				// Any gender other than female, ignoring case, gets the male image.
				if(CommonAppData.getGender().equalsIgnoreCase("female"))
					defaultImage = BitmapFactory.decodeResource(CommonAppData.res,R.drawable.gender_female);
				else
					defaultImage = BitmapFactory.decodeResource(CommonAppData.res,R.drawable.gender_male);
				gElement.setViewOpacity(255);
				break;
		   case PROFILE_PIC:
			    defaultImage = BitmapFactory.decodeResource(CommonAppData.res,R.drawable.icon_prof_pics);
				gElement.setViewOpacity(255);
				break;
		   case GIFTS:
			    defaultImage = BitmapFactory.decodeResource(CommonAppData.res,R.drawable.icon_gifts);
				gElement.setViewOpacity(255);
				break;
		   case GALLERYITEM:
			   	defaultImage = BitmapFactory.decodeResource(CommonAppData.res,R.drawable.icon_gallery);
			   	gElement.setViewOpacity(255);
			   	break;
		}
		return defaultImage;
	}
}
