/*
 * Lets the member confirm and upload one picture handed over through the static editorImage.
 * onCreate builds a picture-and-button screen in code. The button starts an AsyncTask that encodes
 * the picture as PNG and posts it through XmlHandling. The reply then decides between finishing
 * with RESULT_OK and letting the member try again.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * Shows the picture chosen for upload (editorImage) and uploads it as a profile picture or as
 * gallery content, as uploadType says; RESULT_OK once the backend has it.
 */
public class ImageEditor extends Activity {

	String tag = "TH: ImageEditor";
	/**
	 * Set by the caller before this activity starts, and read again on the background thread
	 * during the upload.
	 */
	static Bitmap editorImage;
	static OptionList.OPTIONMENUTYPE uploadType = OptionList.OPTIONMENUTYPE.UPLOAD_CONTENT;
	Button upload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Without a usable picture, the activity ends with no result set, so the caller gets
		// RESULT_CANCELED.
		if (editorImage == null || editorImage.isRecycled()) {
			Toast.makeText(getApplicationContext(), "No picture to upload.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setBackgroundColor(Color.parseColor("#FFF4F4"));
		ImageView image = new ImageView(this);
		image.setImageBitmap(editorImage);
		// A height of 0 with a weight of 1 gives the picture all the space the button leaves.
		screen.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		upload = new Button(this);
		upload.setText(uploadType == OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE ? "Upload Profile Pic" : "Upload Content");
		upload.setTypeface(CommonAppData.appFont);
		upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so a second tap cannot start a second upload; it is enabled again only
				// after a failure.
				upload.setEnabled(false);
				new Upload().execute();
			}
		});
		screen.addView(upload);
		setContentView(screen);
	}

	private class Upload extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			editorImage.compress(Bitmap.CompressFormat.PNG, 100, png);
			GridElement.GRIDTYPE type = uploadType == OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE
					? GridElement.GRIDTYPE.PROFILE_PIC : GridElement.GRIDTYPE.GALLERYITEM;
			XmlHandling.header_fields = null;
			// Example: a profile picture sends type 9 (PROFILE_PIC) and gallery content sends type
			// 10 (GALLERYITEM), with the member id last.
			XmlHandling.string_to_append = "event=" + XmlHandling.EVENTTYPE.UPLOAD.getCode() + "&type=" + type.getCode()
					+ "&mid=" + CommonAppData.getMId();
			return XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL, png.toByteArray());
		}

		@Override
		protected void onPostExecute(String reply) {
			// "1" is the backend's plain success reply; any other reply counts as a failure.
			if (reply.equals("1")) {
				Toast.makeText(getApplicationContext(), "Uploaded successfully!!", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Upload failed. Please try later.", Toast.LENGTH_SHORT).show();
				upload.setEnabled(true);
			}
		}
	}
}
