/*
 * Shows one grid tile: an image that fills a RelativeLayout, a spinner while the image loads, and
 * an optional one-line caption bar over the image. Construction builds the child views and, given
 * a URL, calls setImageDrawable. That method starts a worker thread which downloads the bitmap or
 * reuses the one cached on the GridElement, may fade it, turns it into a Drawable and posts it to
 * imageLoadedHandler. The handler then shows the image and caption on the constructing thread and
 * hides the spinner. The loads counter tags each message with the call that started it, so only
 * the newest load is shown.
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
import android.text.TextUtils;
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

public class LoaderImageOverLayText extends RelativeLayout{
	
    private Context mContext;
    private ImageView mImage;
    private ProgressBar mSpinner;
    private TextView mText;
	String tag = "TH: ImageWithTextView ";
	
	private GridElement gElement;
	
    /**
     * Last drawable shown. It is cleared when each load starts and set on COMPLETE or by
     * drawImageFromExternalDrawable, so getViewDrawable returns null while a load is pending or
     * after one failed.
     */
    private Drawable mDrawable;
    
    private static final int COMPLETE = 0;
    private static final int FAILED   = 1;
    /**
     * Only read when a load completes, so setHideBackground must be called before then to take
     * effect.
     */
    private boolean hideBackground;
    /**
     * Incremented on the handler thread by each setImageDrawable call and copied into the worker
     * as its load number.
     */
    private int loads;
    
    /**
     * Built without a Looper argument, this Handler delivers on the thread that constructs the
     * view, so the worker thread only posts COMPLETE or FAILED here and the views are changed on
     * that thread. Messages of a load older than the latest (arg1) are dropped.
     */
    private final Handler imageLoadedHandler = new Handler(new Handler.Callback(){
    	@Override
    	public boolean handleMessage(Message msg) {
    	    // Example: two quick calls leave loads at 2, so the first call's message, carrying
    	    // arg1 1, is ignored even if it arrives last.
    	    if(msg.arg1 != loads){
    	    	return true;
    	    }
    	    switch (msg.what) {
    	        case COMPLETE:
    	        	mDrawable = (Drawable) msg.obj;
    	        	setOverlaytext();
    	        	mImage.setImageDrawable(mDrawable);
    	        	if(hideBackground){
    	        		setBackgroundColor(Color.parseColor("#FFF4F4"));
    	        	}
    	        	mText.setVisibility(View.VISIBLE);
    	        	mImage.setVisibility(View.VISIBLE);
    	        	mSpinner.setVisibility(View.GONE);
    	            break;

    	        // On FAILED the spinner goes, and the image and text stay hidden.
    	        case FAILED:
    	        	mSpinner.setVisibility(View.GONE);
    	            break;
    	    }
    	    return true;
    	}
    });
	
    public LoaderImageOverLayText(Context context, AttributeSet attrSet){
        super(context, attrSet);

        // Reads the unprefixed "image" attribute. Views built from XML have no GridElement, so
        // they never get a caption and their worker takes the gElement == null path.
        String url = attrSet.getAttributeValue(null, "image");
        
        if(url != null){
            instantiate(context, url, null);
        }else{
        	instantiate(context, null, null);
        }
    }
    
    public LoaderImageOverLayText(Context context, String url, GridElement elem){
    	super(context);
    	instantiate(context, url, elem);
    }

    /**
     * Children are added image, spinner, caption, and RelativeLayout draws them in that order, so
     * the caption bar sits on top of the image.
     */
    private void instantiate(Context context, String url, GridElement elem){
        mContext = context;
        gElement = elem;
        hideBackground = false;
        
        mImage = new ImageView(mContext);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        addView(mImage, lps);

        mSpinner = new ProgressBar(mContext);
        RelativeLayout.LayoutParams lpsSpin = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpsSpin.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        mSpinner.setIndeterminate(true);
        addView(mSpinner, lpsSpin);
        
        mText = new TextView(mContext);
        RelativeLayout.LayoutParams lpsText = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.FILL_PARENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // 100 means "use the default position" (bottom); otherwise the verb is a RelativeLayout rule
        if(gElement == null || gElement.getTextVerb() == 100){
        	lpsText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        } else{
        	// The verb is used directly as a rule id, for example the CENTER_VERTICAL that the
        	// worker stores after fading an image.
        	lpsText.addRule(gElement.getTextVerb(), RelativeLayout.TRUE);
        }
        
        lpsText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        
        mText.setGravity(Gravity.CENTER);
        mText.setPadding(0 , CommonAppData.imagePadding, 0, CommonAppData.imagePadding);
        mText.setBackgroundColor(CommonAppData.textViewBarColors);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        mText.setShadowLayer(2.0f,2.0f,2.0f, Color.parseColor("#000000"));
        mText.setTextColor(Color.parseColor("#FFFFFF"));
        mText.setTypeface(CommonAppData.appFont);
        mText.setMaxLines(1);
        mText.setEllipsize(TextUtils.TruncateAt.END);

    	String text = gElement == null ? null : gElement.getGridText();
    	// The caption is attached only when the element has non-empty text. Otherwise mText stays
    	// detached and the visibility changes made on it have no effect.
    	if(text != null && !text.equalsIgnoreCase("")){
    		addView(mText, lpsText);
    	}
        
        if(url != null){
            setImageDrawable(url);
        }
    }

     /**
      * Touches the views, so it must run on the thread that owns the handler. It hides the image
      * and caption and shows the spinner until the matching message arrives.
      */
     public void setImageDrawable(final String url){
    	mDrawable = null;
    	mSpinner.setVisibility(View.VISIBLE);
    	mImage.setVisibility(View.GONE);
    	mText.setVisibility(View.GONE);
    	final int load = ++loads;

        new Thread(){
            @Override
            public void run(){
                try{
                    Bitmap mBitmap;
                    Drawable drawable;
                    if(gElement == null){
                    	mBitmap = getBitmapFromUrl(url);
                    }
                    else if(gElement.getGridImageData() == null){
	                    mBitmap = getBitmapFromUrl(url);
	                    // A non-200 response or an undecodable body gives null here, so a per-type
	                    // default image is used instead.
	                    if(mBitmap == null){
	                    	mBitmap = getDefaultImageBitmap(gElement);
	                    }else{
	                        // Only downloaded bitmaps are faded. Default images keep full opacity.
	                        if(gElement.getViewOpacity() < 255){            
	                        	Bitmap opacityBitmap = adjustOpacity(mBitmap, gElement.getViewOpacity());
	                        	CommonAppData.releaseBitmap(mBitmap, tag+"1");
	                        	mBitmap = opacityBitmap;
	                        	// The text rule is read only during construction, so this affects
	                        	// views built later from the same element, not this one.
	                        	gElement.setTextVerb(RelativeLayout.CENTER_VERTICAL);
	                        	
	                    	}
	                    }
	                    // Caches the result on the element so later views skip the download. A
	                    // null result is also stored, so the next load fetches again.
	                    gElement.setGridImageData(mBitmap);
                    }else{
                    	mBitmap = gElement.getGridImageData();
                    }

                    if (mBitmap != null){
                    	Log.i(tag, tag + " imageData isrecycled" +mBitmap.isRecycled());
                    }else{
                    	Log.i(tag, tag + " imageData "+mBitmap);
                    }
                    
                    // Question tiles wrap the bitmap as it is. All other tiles go through
                    // CommonAppData.getSquareImageFromBitmap.
                    if(gElement != null && ((GridElement.GRIDTYPE.CONTENT_QUESTION == gElement.getGridType())||
                    		(GridElement.GRIDTYPE.PROFILE_QUESTION == gElement.getGridType()))){
                    	drawable = new BitmapDrawable(CommonAppData.res, mBitmap);
                    }else{
                    	drawable = CommonAppData.getSquareImageFromBitmap(mBitmap);
                    }
                    
                    imageLoadedHandler.obtainMessage(COMPLETE, load, 0, drawable).sendToTarget();
                }catch(Exception e){
                    Log.e(tag, tag + "Exception e"+e);
                    imageLoadedHandler.obtainMessage(FAILED, load, 0).sendToTarget();
                }
            }
        }.start();
    }
     
     public void setOverlaytext(){
		String text = gElement == null ? null : gElement.getGridText();
		if(text != null && !text.equalsIgnoreCase("")){
			mText.setText(text);
		}
     }
    
     
	private Bitmap adjustOpacity(Bitmap bitmap, int opacity)
	{
		Bitmap mutableBitmap;
		if(bitmap.isMutable()){
			mutableBitmap = bitmap;
		}else{
			mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
	    // Keeps only the low 8 bits as the alpha of a black colour. For example, opacity 128 gives
	    // 0x80000000, and 300 wraps to 44.
	    int colour = (opacity & 0xFF) << 24;
	    Canvas canvas = new Canvas(mutableBitmap);
	    // DST_IN keeps each pixel's colour and multiplies its alpha by the source alpha, so 128
	    // leaves opaque pixels at about half opacity.
	    canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
	    return mutableBitmap;
	}
	
    private static Drawable getDrawableFromUrl(String url) throws IOException, MalformedURLException{
        return Drawable.createFromStream(((InputStream)new URL(url).getContent()), "name");
    }
    
    private Bitmap getBitmapFromUrl(String url) throws IOException, MalformedURLException{
    	Bitmap mBitmap = null;
    	
    	Log.v(tag, tag + " gElement"+gElement);
    	Log.v(tag, tag + " url"+url);
    	
		URL imgUrl = new URL(url);
		
		HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();


		// Sends a POST with no body and caching off, plus the extra headers that
		// XmlHandling.setRequestProperties adds.
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setUseCaches(false);
		XmlHandling.setRequestProperties(conn);
		
		conn.connect();
		String responseMessage = conn.getResponseMessage();
		int response = conn.getResponseCode();
		if (response == HttpURLConnection.HTTP_OK) {
			Log.v(tag, tag + "HTTP OK");
			String sessionId = conn.getHeaderField("SESSION");
			String memberId = conn.getHeaderField("MEMBERID");
			String gridSetMax = conn.getHeaderField("gridSetMax");
			
			try{
				// A missing or non-numeric gridSetMax header makes parseInt throw. This is logged,
				// and the image is still decoded.
				int gridTotal = Integer.parseInt(gridSetMax);
				gElement.setMaxInSet(gridTotal);
			}catch(Exception e){
				Log.e(tag, tag + "Exception e"+e);
			}
			
			InputStream in = conn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image.
			mBitmap = BitmapFactory.decodeStream(in);
			in.close();
		}
		conn.disconnect();
        return mBitmap;
    }
    
	/**
	 * Stretches the bitmap to the tile's cell size, with separate x and y factors. For example,
	 * 200x100 into a 400x300 cell scales by 2.0 and 3.0, so the aspect ratio is not kept.
	 */
	public Bitmap adjustBitmap(Bitmap mBitmap){
		int cWidth = mBitmap.getWidth();
		int cHeight= mBitmap.getHeight();
		int nWidth = ThrillMmtActivity.pageLayout.getWidthofColumns(gElement.getWidthNumber());
		int nHeight = ThrillMmtActivity.pageLayout.getHeightofRows(gElement.getHeightNumber());
		
		float scaleWidth = ((float) nWidth) / cWidth;
		float scaleHeight = ((float) nHeight) / cHeight;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		Bitmap result = Bitmap.createBitmap(mBitmap, 0, 0, cWidth, cHeight,
				matrix, true);
		
		return result;
	}
	
	/**
	 * Shows the drawable immediately without touching the spinner or the load counter. A load
	 * still pending carries the current number, so it will replace this drawable when it
	 * completes.
	 */
	public void drawImageFromExternalDrawable(Drawable mDrawable){
		this.mDrawable = mDrawable;
		mImage.setImageDrawable(mDrawable);
		mImage.setVisibility(View.VISIBLE);
	}
	
	public Drawable getViewDrawable(){
		return mDrawable;
	}
	
	/**
	 * Picks a bundled placeholder by tile type. ABOUT_ME depends on the stored gender: "female",
	 * compared ignoring case, gives the female icon and anything else gives the male icon.
	 */
	public Bitmap getDefaultImageBitmap(GridElement gridElement){
		Bitmap defaultImage = null;
		
		switch(gridElement.getGridType()){
		case ABOUT_ME:
			if(CommonAppData.getGender().equalsIgnoreCase("female"))
				defaultImage = BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female);
			else
				defaultImage = BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male);
			// Writes to the field element rather than the parameter. The worker passes gElement,
			// so the two are the same there.
			gElement.setViewOpacity(255);
			break;
		case GALLERYITEM:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res, R.drawable.icon_gallery);
			gElement.setViewOpacity(255);
			break;
		case GIFTS:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res, R.drawable.icon_gifts);
			gElement.setViewOpacity(255);
			break;
		case PROFILE_PIC:
			defaultImage = BitmapFactory.decodeResource(CommonAppData.res, R.drawable.icon_prof_pics);
			gElement.setViewOpacity(255);
			break;
		// Question tiles and any other type get no placeholder, so null is returned.
		case PROFILE_QUESTION:
			break;
		case CONTENT_QUESTION:
			break;
		default:
			break;
		
		}
		
		return defaultImage;
	}
	
	public void setHideBackground(boolean b){
		hideBackground = b;
	}
}
