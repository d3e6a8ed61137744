/*
 * Shows the bitmap of the static gElement full-screen, and a tap on the image closes the activity.
 * The caller must assign gElement before starting the activity, because onCreate reads it at once.
 * draw_background_layout swaps in a plain RelativeLayout that uses the same drawable as its
 * background. It depends on mDrawable, which is built in onCreate.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class FullImage extends Activity{
	String tag = "TH: FullImage";
	ImageView image;
	Drawable mDrawable;
	RelativeLayout rl_main;
	
	/**
	 * Static, so it is handed over from the launching code rather than through the intent.
	 */
	static GridElement gElement;	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        // The bitmap is wrapped with the app's resources, so the drawable uses the screen density.
        mDrawable = new BitmapDrawable(CommonAppData.res, gElement.getGridImageData());
        
        setContentView(R.layout.scale_type_center);
        
        image = (ImageView) findViewById(R.id.imageScale);
        image.setImageDrawable(mDrawable);        
        image.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		finish();
        	}
        });
	}
	
	/**
	 * Must run after onCreate, since mDrawable is null before then. It replaces the whole content
	 * view, and a tap anywhere closes the activity.
	 */
	public void draw_background_layout(){
		
        // Create main layout		
		rl_main = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        
		rl_main.setBackgroundDrawable(mDrawable);
        rl_main.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		finish();
        	}
        });

		setContentView(rl_main, params);
		
	}


}
