/*
 * Shows one of seven short option menus in a list and acts on the tapped row. The caller picks the
 * menu through the integer extra optionMenuType, which is turned into an OPTIONMENUTYPE and used
 * as the row index into menuItems. Taps are routed by menu type. Some menus finish with the chosen
 * position as the result. The add-content menu starts a second instance of this activity showing
 * an upload submenu. The upload rows start camera, gallery or image-creation screens for a result.
 * An image that comes back sits in the static ImageEditor.editorImage, and onActivityResult then
 * opens ImageEditor.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class OptionList extends Activity {

	public ArrayAdapter<String> arrayadapter;
	ListView optionList;
	ArrayAdapter<String> adapter;
	static String tag = "TH: OptionList";
	OPTIONMENUTYPE currentMenu;

	/**
	 * Each row is the label list for one menu and is picked by OPTIONMENUTYPE code, so the row
	 * order must match the enum codes. For example, code 0 (ADD_CONTENT) shows Upload Profile
	 * Picture and Upload Content, and code 5 (USER_STREAM_OPTION) shows Send Message and Skip. A
	 * tapped position is an index into the chosen row.
	 */
	String menuItems[][] = {
			{"Upload Profile Picture", "Upload Content"},
			{"Take New Picture", "Choose from Library"},
			{"Take New Picture", "Choose From Library", "Create Your Own"},
			{"Email", "Facebook"},
			{"Share within Thrill", "Share Externally", "Add to Gallery", "Skip"}, 
			{"Send Message", "Skip"},
			{"Emoticons", "Gallery"}
	};

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * must stay distinct from each other.
	 */
	final int UPLOAD_CONTENT_CAMERA = 1;
	final int UPLOAD_CONTENT_GALLERY = 2;
	final int CREATE_YOUR_OWN_IMAGE = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.option_list);

		// Bundle.getInt returns 0 when the key is absent, which selects ADD_CONTENT; the enum's
		// valueOf gives null for any code outside 0 to 6.
		Bundle extras = getIntent().getExtras();
		int optionMenuType = extras.getInt("optionMenuType");
		currentMenu = OPTIONMENUTYPE.valueOf(optionMenuType);
		optionList = (ListView)findViewById(R.id.sub_list);
		displayListOnScreen(); 
	} 

	public void displayListOnScreen() {
		// filter_row is the layout inflated for each row, and weekofday is the view inside it that
		// receives each label.
		adapter = new ArrayAdapter<String>(this, R.layout.filter_row, R.id.weekofday, menuItems[currentMenu.getCode()]);
		optionList.setAdapter(adapter);
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{ 
				// UPLOAD_PROFILE_PICTURE and UPLOAD_CONTENT share one handler; the profile menu
				// has only two rows, so it never reaches position 2 there.
				switch (currentMenu) {
					case ADD_CONTENT : 	
						actionOnAddContentList(position);						
						break;
					case UPLOAD_PROFILE_PICTURE :
						actionOnUploadContent(position);
						break;
					case UPLOAD_CONTENT :
						actionOnUploadContent(position);
						break;
					case SHARE_OPTIONS :
						actionOnShareOptions(position);
						break;
					case CONTENT_OPTIONS :
						actionOnContentOptions(position);
						break;
					case USER_STREAM_OPTION :
						actionOnUserStreamOptions(position);
						break;
					case SEND_MESSAGE_OPTION :
						actionOnSendMessageOption(position);
				}
				Log.v("info",tag + position);
			}
		}); 
	}
	
	/**
	 * Returns the tapped index under send_message_item and closes; in this menu 0 is Emoticons and
	 * 1 is Gallery.
	 */
	public void actionOnSendMessageOption(int pos) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("send_message_item", pos);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}

	public void actionOnUserStreamOptions(int pos) {
		// The first time this action type is seen, showPopUp opens the points popup and returns
		// true, and this activity stays open without setting a result. Later taps return the index
		// under user_stream_menu_item.
		if(!PointsPopUpData.showPopUp(PointsPopUpData.POINTSPOPUPTYPE.SELECTING_PERSON.getCode(), pos))
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("user_stream_menu_item", pos);
			setResult(RESULT_OK,returnIntent);     
			finish();
		}
	}
	
	public void actionOnContentOptions(int pos) {
		// Same gate, using action type SHARE_EXTERNALLY_AND_GALLERY. Here position 3 is Skip,
		// which showPopUp never gates, so Skip returns at once even on first use.
		if(!PointsPopUpData.showPopUp(PointsPopUpData.POINTSPOPUPTYPE.SHARE_EXTERNALLY_AND_GALLERY.getCode(), pos))
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("content_option_selected", pos);
			setResult(RESULT_OK,returnIntent);     
			finish();
		}
	}

	/**
	 * Returns the tapped index under share_option_selected; 0 is Email and 1 is Facebook.
	 */
	public void actionOnShareOptions(int pos) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("share_option_selected", pos);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}

	/**
	 * Opens this same activity again with the submenu for the chosen upload kind, and records that
	 * kind in the static ImageEditor.uploadType. Position 0 passes code 1, so the new list shows
	 * Take New Picture and Choose from Library; position 1 passes code 2, which adds Create Your
	 * Own.
	 */
	public void actionOnAddContentList(int position) {

		Intent subMenuIntent = new Intent(OptionList.this, OptionList.class);

		switch(position) {
		case 0: {
			ImageEditor.uploadType = OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE;
			subMenuIntent.putExtra("optionMenuType", OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE.getCode());
			break;
		}
		case 1: {
			ImageEditor.uploadType = OPTIONMENUTYPE.UPLOAD_CONTENT;
			subMenuIntent.putExtra("optionMenuType", OPTIONMENUTYPE.UPLOAD_CONTENT.getCode());
			break;
		}
		default:  	Toast.makeText(getApplicationContext(),"Option"+(position+1)+" selected", Toast.LENGTH_SHORT).show();	 
		}
		startActivity(subMenuIntent);

	}

	/**
	 * Starts the chosen image source for a result. Position 0 opens the in-app camera screen.
	 * Position 1 opens the system picker for any image type, wrapped in a chooser. Position 2
	 * opens the create-your-own screen with the CREATEYOUROWN asset type.
	 */
	public void actionOnUploadContent(int position) {

		switch(position)
		{
		case 0:
			Intent cameraIntent = new Intent(this, CameraView.class);
			startActivityForResult(cameraIntent, UPLOAD_CONTENT_CAMERA);
			break;

		case 1:

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent,
					"Select Picture"), UPLOAD_CONTENT_GALLERY);
			break;
		case 2:

			Intent createYourOwnIntent = new Intent(this, CreateYourOwnImages.class);
			createYourOwnIntent.putExtra("assetImageType", CreateYourOwnImages.ASSETIMAGETYPE.CREATEYOUROWN.getCode());
			startActivityForResult(createYourOwnIntent, CREATE_YOUR_OWN_IMAGE);
			break;


		default:  	Toast.makeText(getApplicationContext(),"Option"+(position+1)+" selected", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Only RESULT_OK responses are handled; a cancelled pick leaves ImageEditor.editorImage as it
	 * was and opens nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		Log.i(tag, tag+" onActivityResult start");
		Log.i(tag, tag+" onActivityResult ImageEditor.editorImage "+ImageEditor.editorImage);

		if (resultCode == RESULT_OK) {

			switch (requestCode) {

			case UPLOAD_CONTENT_GALLERY:
				// The previous editor bitmap goes to CommonAppData.releaseBitmap before the picked
				// image is decoded from the returned content URI into the same static field.
				CommonAppData.releaseBitmap(ImageEditor.editorImage, tag);
				Uri targetUri = imageReturnedIntent.getData();	 
				try {
					InputStream in = getContentResolver().openInputStream(targetUri);
					ImageEditor.editorImage = BitmapFactory.decodeStream(in);
					in.close();
					Intent imageEditorIntent = new Intent(OptionList.this,  ImageEditor.class);
					startActivity(imageEditorIntent);
				} catch (IOException e) {		
					Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();			
				}		
				break;  

			// The camera and create-your-own paths read nothing from the returned intent. They
			// expect ImageEditor.editorImage to hold the image already, and null there means there
			// is nothing to edit.
			case UPLOAD_CONTENT_CAMERA:
				Log.i(tag, tag+" onActivityResult UPLOAD_CONTENT_CAMERA");
				if(ImageEditor.editorImage == null) {
					Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();
				} else {
					Intent imageEditorIntent = new Intent(OptionList.this,  ImageEditor.class);
					startActivity(imageEditorIntent);
				}

				break;  

			case CREATE_YOUR_OWN_IMAGE:		
				if(ImageEditor.editorImage == null) {
					Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();
				} else {
					Intent imageEditorIntent = new Intent(OptionList.this,  ImageEditor.class);
					startActivity(imageEditorIntent);
				}
				break;

			}
		}
	}

	/**
	 * The lifecycle overrides below only call through to the superclass and log the event under
	 * tag.
	 */
	@Override  
	public void onStart(){
		super.onStart();
		Log.v(tag, tag+" onStart");
	}

	@Override  
	public void onRestart(){
		super.onRestart();
		Log.v(tag, tag+" onRestart");
	}

	@Override  
	public void onPause(){
		super.onPause();
		Log.v(tag, tag+" onPause");
	}

	@Override  
	public void onResume(){
		super.onResume();
		Log.v(tag, tag+" onResume");
	}

	@Override  
	public void onStop(){
		super.onStop();
		Log.v(tag, tag+" onStop");
	}

	@Override  
	public void onDestroy(){
		super.onDestroy();
		Log.v(tag, tag+" onDestroy");
	}

	/**
	 * Each code is both the value sent as the optionMenuType extra and the menuItems row index for
	 * that menu.
	 */
	public enum OPTIONMENUTYPE {
		ADD_CONTENT(0),
		UPLOAD_PROFILE_PICTURE(1),
		UPLOAD_CONTENT(2),
		SHARE_OPTIONS(3),
		CONTENT_OPTIONS(4),
		USER_STREAM_OPTION(5),
		SEND_MESSAGE_OPTION(6);

		OPTIONMENUTYPE(int code) {
			this.code=code;
		}

		private int code;

		public int getCode(){
			return this.code;
		}

		/**
		 * Maps a code back to its constant, overloading the generated valueOf(String); codes
		 * outside 0 to 6 give null.
		 */
		public static OPTIONMENUTYPE valueOf(int optionMenuType) {

			OPTIONMENUTYPE optItem;
			switch(optionMenuType) {
			case 0 :
				optItem=OPTIONMENUTYPE.ADD_CONTENT;
				break;  
			case 1 :
				optItem=OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE;
				break;
			case 2 :
				optItem=OPTIONMENUTYPE.UPLOAD_CONTENT;
				break; 
			case 3 :
				optItem=OPTIONMENUTYPE.SHARE_OPTIONS;
				break; 
			case 4 :
				optItem=OPTIONMENUTYPE.CONTENT_OPTIONS;
				break; 	
			case 5 :
				optItem=OPTIONMENUTYPE.USER_STREAM_OPTION;
				break;
			case 6 :
				optItem=OPTIONMENUTYPE.SEND_MESSAGE_OPTION;
				break;
			default :
				optItem=null;

			} 
			return optItem; 
		}
	}
}
