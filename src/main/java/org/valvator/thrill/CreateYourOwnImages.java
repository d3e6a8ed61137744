/*
 * Shows a grid of bitmaps loaded from numbered asset files and returns the user's pick. The intent
 * extra "assetImageType" selects the asset folder and naming: create-your-own images or emoticons.
 * onCreate reads the type, sets the grid's static cell size and fills the grid. A tap either
 * replaces ImageEditor.editorImage or returns the tapped index. In both cases the activity
 * finishes with RESULT_OK. currentType must be set before any path is built, because
 * getFilefromfolder switches on it.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CreateYourOwnImages extends Activity {
	public enum ASSETIMAGETYPE {
		CREATEYOUROWN(0), 
		EMOTICONS(1); 
		
		private int code;

		private ASSETIMAGETYPE(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Maps an intent code back to its constant and returns null for any code other than 0 or
		 * 1.
		 */
		public static ASSETIMAGETYPE valueOf(int optionMenuType) {
			ASSETIMAGETYPE assetimagetype = null;
			switch (optionMenuType) {
			case 0:
				assetimagetype = CREATEYOUROWN;
				break;
			case 1:
				assetimagetype = EMOTICONS;
				break;
			}
			return assetimagetype;
		}
	}

	String tag = "TH: CreateYourOwnImages";
	GridView gView;

	ASSETIMAGETYPE currentType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.create_your_own);

		// The launching intent must carry extras with "assetImageType".
		currentType = ASSETIMAGETYPE.valueOf(getIntent().getExtras().getInt(
				"assetImageType"));
		// The static cell size is set before the adapter is created, so the adapter can use it.
		GridViewImageAdapter.gridSizeForGridView = 85;

		gView = (GridView) findViewById(R.id.gridview);

		populateImageFromAssets();
	}

	public void populateImageFromAssets() {
		gView.setAdapter(new GridViewImageAdapter(this,
				addImagesToChoose()));
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				actionOnImageClick(position);
			}
		});

	}

	/**
	 * Every bitmap is decoded and held in memory at once. With files 0, 1 and 2 present and 3
	 * missing, the list has three entries. A gap at 3 hides 4 and above. If 0 is missing, the list
	 * is empty.
	 */
	public ArrayList<Bitmap> addImagesToChoose() {
		ArrayList<Bitmap> imageDataAll = new ArrayList<Bitmap>();

		int index = 0;

		// load numbered assets until the first missing one
		Bitmap imageData = getBitmapOfImagesForCreateYourOwn(index);
		while (imageData != null) {
			imageDataAll.add(imageData);
			index++;
			imageData = getBitmapOfImagesForCreateYourOwn(index);
		}

		return imageDataAll;
	}

	public void actionOnImageClick(int index) {
		Intent returnIntent = new Intent();
		switch (currentType) {
		case CREATEYOUROWN:
			// The previous editor image is released first. The asset is then decoded again by
			// index, so the editor gets its own bitmap instead of the one shown in the grid.
			CommonAppData.releaseBitmap(ImageEditor.editorImage, tag);
			ImageEditor.editorImage = getBitmapOfImagesForCreateYourOwn(index);
			break;
		case EMOTICONS:
			// The index returned is the N in "smiley<N>.png".
			returnIntent.putExtra("emoticonSelected", index);
			break;

		}

		// The result intent carries no extras for create-your-own.
		setResult(Activity.RESULT_OK, returnIntent);

		finish();
	}

	public String getFilefromfolder(int index) {
		String dir_path = null;
		switch (currentType) {
		case CREATEYOUROWN:
			dir_path = "create_your_own/" + index + ".png";
			break;
		case EMOTICONS:
			dir_path = "emoticons/smiley" + index + ".png";
			break;
		default:
			dir_path = "create_your_own/" + index + ".png";
		}
		Log.i(tag, tag + "getFilefromfolder dir_path " + dir_path);
		return dir_path;
	}

	/**
	 * Returns null when the asset cannot be opened. That null ends the loading loop in
	 * addImagesToChoose.
	 */
	public Bitmap getBitmapOfImagesForCreateYourOwn(int index) {
		Bitmap bitmap = null;
		try {
			String path = getFilefromfolder(index);
			InputStream ins = CommonAppData.assetManager.open(path);
			bitmap = BitmapFactory.decodeStream(ins); 
			ins.close();
		} catch (IOException e) {
			return null;
		}

		return bitmap;
	}
}
