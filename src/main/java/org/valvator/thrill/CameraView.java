/*
 * Full-screen, portrait-locked activity that shows a live camera preview and takes one picture on
 * a tap. The surface callbacks own the camera: surfaceCreated opens it, surfaceChanged sets
 * orientation and starts the preview, and surfaceDestroyed stops and frees it. A tap calls
 * takePicture, and mPictureCallback frees the camera, decodes the photo at reduced size, rotates
 * it into ImageEditor.editorImage, then sets the result and finishes. The picture travels through
 * that static field; no data is attached to the result.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class CameraView extends Activity implements SurfaceHolder.Callback, OnClickListener  {

    Camera mCamera;
    /**
     * True between startPreview and the next stop; surfaceChanged checks it to stop a running
     * preview before reconfiguring.
     */
    boolean mPreviewRunning = false;
    String tag = "TH: CameraView ";
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.e(tag, tag + "onCreate");
        // Portrait is locked so the fixed 90-degree preview and picture rotation below match the
        // screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature must run before setContentView, which is why the window is set up
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.cameraview);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        mSurfaceView.setOnClickListener(this);
        
       
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Camera preview needs push-buffer surfaces on older Android versions; later versions set
        // this type on their own.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      
    }

    @Override
    protected void onPause() {
      Log.e(tag, "onPause");
      super.onPause();
      
    }
    
    @Override
    protected void onResume() {
      Log.e(tag, "onResume");
      super.onResume();
     
    }
    
    @Override
      protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
      }
    @Override
    protected void onStop() {
      Log.e(tag, "onStop");
      super.onStop();
     
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(tag, "surfaceCreated");
        // If open() fails, toast an error instead of crashing.
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            Toast.makeText(CommonAppData.context, "Unable to open camera. Press back.", Toast.LENGTH_LONG).show();
            // The activity stays open, so the user leaves with back and the caller sees a
            // cancelled result.
            setResult(RESULT_CANCELED);
        }
        
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e(tag, "surfaceChanged");

        if (mCamera != null) {
            if (mPreviewRunning) {
                mCamera.stopPreview();
            }
            Camera.Parameters p = mCamera.getParameters();
            p.setPreviewSize(w, h);
        
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mCamera != null) {
              Camera.Parameters parameters = mCamera.getParameters();
              // Build.VERSION.SDK is the API level as a string. From level 8 on,
              // setDisplayOrientation rotates the preview; earlier levels get orientation and
              // rotation parameters instead, and only when the configuration reports portrait.
              if(Integer.parseInt( Build.VERSION.SDK ) >= 8) {
                mCamera.setDisplayOrientation(90);
              }
              else
              {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                  parameters.set("orientation", "portrait");
                  parameters.set("rotation", 90);
                }
                mCamera.setParameters(parameters);
              }
              
              mCamera.startPreview();
              mPreviewRunning = true;
          }
          
           
        }
    }
    
    /**
     * Returns a copy halved on each side and turned 90 degrees clockwise, or null if any step
     * throws. Example: a 1600x1200 input is scaled to 800x600, then rotated to 600x800.
     */
    public Bitmap rotateBitmap(Bitmap img){
      Bitmap bitmap = null;
      try
      {
      int width = img.getWidth();
      int height = img.getHeight();
        
      int newWidth = width/2;
      int newHeight = height/2;
          
      float scaleWidth = ((float) newWidth) / width;
      float scaleHeight = ((float) newHeight) / height;
              // CREATE A MATRIX FOR THE MANIPULATION
      Matrix matrix = new Matrix();
              // RESIZE THE BIT MAP
      matrix.postScale(scaleWidth, scaleHeight);

      // "RECREATE" THE NEW BITMAP
      
      matrix.postRotate(90);
      
      // The filter flag smooths the downscale; the result is a new bitmap, and the caller frees
      // img afterwards.
      bitmap = Bitmap.createBitmap(
      img, 0, 0, width, height, matrix, true);
      }
      catch(Exception e)
      {
        
      }
      return bitmap;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(tag, "surfaceDestroyed");
        // The camera is freed with its preview surface; surfaceCreated opens it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreviewRunning = false;
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * onClick passes this for both raw and JPEG data; a call with null data does nothing.
     */
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] imageData, Camera c) {
            if (imageData != null) {
                // The camera is released here, before decoding, and mCamera is cleared. The
                // activity finishes below.
                mCamera.stopPreview();
                mPreviewRunning = false;
                mCamera.release();        
                mCamera = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 decodes at half width and height before rotateBitmap halves
                    // again; a 3264x2448 photo becomes about 1632x1224, then 612x816.
                    options.inSampleSize = 2;
                    options.inPurgeable = true;
                    Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options); 
                    // The previous shared editor image is freed before it is replaced.
                    CommonAppData.releaseBitmap(ImageEditor.editorImage, tag + 1);
                    ImageEditor.editorImage = rotateBitmap(b);
                    CommonAppData.releaseBitmap(b, tag + 2);
                    // RESULT_OK only when rotateBitmap produced a bitmap; its null return counts
                    // as cancelled.
                    setResult(ImageEditor.editorImage == null ? RESULT_CANCELED : RESULT_OK);
                } catch (Exception e) {
                    setResult(RESULT_CANCELED);
                    e.printStackTrace();
                }
                
                CameraView.this.finish();
            }
        }
    };

    public void onClick(View v) {
        // Without an open camera a tap does nothing; the toast has said so.
        if (mCamera != null) {
            mCamera.takePicture(null, mPictureCallback, mPictureCallback);
        }
    }
}
