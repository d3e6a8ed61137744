/*
 * Builds a portrait upload screen by hand: onCreate creates three tile descriptions, draws a
 * full-page RelativeLayout with an action bar, then places each tile at coordinates taken from
 * ThrillMmtActivity.pageLayout. Tapping a profile-picture or content tile records the upload kind
 * in the static ImageEditor.uploadType and opens a popup of image sources. Each source is started
 * for a result, and a chosen bitmap is handed over through the static ImageEditor.editorImage
 * before ImageEditor is opened. When the editor returns OK this screen finishes. Each tile's view
 * id is its index in tileSets, which is how a click finds its element.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadActivity extends Activity {
	
	String tag = "TH: UploadActivity";
	
	/**
	 * Rebuilt on every showOptions call; its own item listener dismisses it after passing on the
	 * chosen position.
	 */
	List_PopUp mQuickAction;  

	RelativeLayout rl_action_bar ;
	RelativeLayout rlMain;
	
	GridSet[] profileView ;
	List<GridElement> tileSets ;
	/**
	 * Static, so it is shared by every instance of this screen; drawBackgroundLayout sets it to
	 * the action bar's right icon, and onDestroy clears it only when the icon belongs to the
	 * instance being destroyed.
	 */
	static ImageView topRightIcon;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct from one another.
	 */
	final int UPLOAD_CONTENT_CAMERA = 1;
	final int UPLOAD_CONTENT_GALLERY = 2;
	final int CREATE_YOUR_OWN_IMAGE = 3;
	final int IMAGE_EDITOR_SCREEN = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		profileView = new GridSet[4];
		for(int i=0;i<profileView.length;i++){
			profileView[i] = new GridSet(); 
		}
		
		// Order matters: tileSets must exist before displayTilesets reads it, and
		// drawBackgroundLayout creates rlMain, which displayTilesets adds every tile to.
		tileSets = layoutDataInit();
		drawBackgroundLayout();
		displayTilesets();
		
	}
	
	/**
	 * Builds the query string for a tile image, for example "?event=<profile-view code>&type=<grid
	 * type code>&mid=<id>", which displayTilesets appends to CommonAppData.thrillBaseURL.
	 */
	public String getStringToAppendForURL(GridElement gelement){
		return ("?event="+XmlHandling.EVENTTYPE.PROFILE_VIEW.getCode()+"&type="+gelement.getGridType().getCode()+"&mid="+CommonAppData.getMId());
	}
	
	
	/**
	 * For each tile, picks a view kind with GridElement.getView, sizes it in column and row units
	 * from pageLayout, positions it with left and top margins, and adds it to rlMain; view kinds
	 * without a case are skipped.
	 */
	public void displayTilesets(){
		
		int total_tileset = tileSets.size();
		
		for(int i=0;i<total_tileset;i++){
			
			GridElement temp = tileSets.get(i);
			GridElement.VIEWTYPE view =GridElement.getView(temp);

			switch (view) {
			
			case TEXTVIEW:
				TextView grid = new TextView(this);
				// width, height and params are declared in this case but reused by the later
				// cases, because all cases of one switch share a single scope.
				int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				
				grid.setLayoutParams(params);
				
				int back_color = PageLayoutDesc.actionBarBackColor;
					
				grid.setBackgroundColor(back_color);
				String text = temp.getGridText();
				
				if(text != null)
					grid.setText(text);

				grid.setTypeface(CommonAppData.appFont); 
				
				grid.setGravity(Gravity.CENTER);
				grid.setTextColor(Color.WHITE);
				grid.setTextSize(CommonAppData.getTextSize(temp,grid));
				
				rlMain.addView(grid);
				// The id is the list index, so actionOnImageClick can map a clicked view back to
				// its GridElement with tileSets.get(id); tileSets must not be reordered after
				// display.
				grid.setId(i);
				if(temp.isClickable()){
					grid.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							actionOnImageClick(view);
						}
					});
				}
				
				break;
				
			case LOADERIMAGEVIEW:{
				String image_src = null;
				boolean create_default_local_view = false;
				
				// The flag is set to false just above, so the remote URL is built every time.
				if(!create_default_local_view){
					image_src = CommonAppData.thrillBaseURL+getStringToAppendForURL(temp);
				}
						
				LoaderImageOverLayText loaderImage = new LoaderImageOverLayText(this,image_src,temp);
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				
				loaderImage.setLayoutParams(params);
				loaderImage.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				rlMain.addView(loaderImage);
				
				loaderImage.setId(i);
				if(temp.isClickable()){
					loaderImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							actionOnImageClick(view);
						}
					});
				}
				break;
			}
				
			
			// These three view kinds share one branch; it differs from LOADERIMAGEVIEW only in the
			// padding applied to the view.
			case IMAGEWITHTEXT: 
			case LOADERIMAGEVIEWTEXTOVERLAY:
			case LOADERIMAGEVIEWICONOVERLAY:{
				String image_src = null;
				boolean create_default_local_view = false;
				
				if(!create_default_local_view){
					image_src = CommonAppData.thrillBaseURL+getStringToAppendForURL(temp);
				}
				
				LoaderImageOverLayText imageOverlayText = new LoaderImageOverLayText(this,image_src,temp);	
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				
				imageOverlayText.setLayoutParams(params);
				imageOverlayText.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				imageOverlayText.setPadding(CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding);
				rlMain.addView(imageOverlayText);
				
				imageOverlayText.setId(i);
				if(temp.isClickable()){
					imageOverlayText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							actionOnImageClick(view);
						}
					});
				}
				break;
			}
				
			default:
				break;
			}
		}
	}
	
	
	/**
	 * Only PROFILE_PIC and GALLERYITEM tiles open the popup; any other grid type does nothing.
	 * uploadType is set before showOptions because showOptions reads it to decide whether to offer
	 * the third source.
	 */
	public void actionOnImageClick(View item){
		
		GridElement selectedElement = tileSets.get(item.getId());
		
		if(selectedElement.getGridType() == GridElement.GRIDTYPE.PROFILE_PIC){
			ImageEditor.uploadType =  OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE;
			showOptions(item);
		}
		
		else if(selectedElement.getGridType() == GridElement.GRIDTYPE.GALLERYITEM){
			ImageEditor.uploadType=  OptionList.OPTIONMENUTYPE.UPLOAD_CONTENT;
			showOptions(item);
		}
		
	}
	
	public void showOptions(View view){
		
		// Sets the shared static list type before the popup is created.
		SideMenuListAdapter.listType = SideMenuListAdapter.CUSTOMLISTTYPE.UPLOADOPTIONLIST;  
		
		ActionItem takePic = new ActionItem(1, "Take Pic", R.drawable.take_pic); 
		ActionItem chooseLib = new ActionItem(2, "From library", R.drawable.choose_lib); 
		ActionItem createOwn = new ActionItem(3, "Create One", R.drawable.create_one); 
		
		mQuickAction = new List_PopUp(this, 0,true);
		// The list uses the app's default grid colour, with a fixed red drawable passed as the
		// second argument.
		mQuickAction.setListBackColor(Color.parseColor(CommonAppData.defaultGridColor), new ColorDrawable(Color.parseColor("#d04a51")));
		
		mQuickAction.addActionItem(takePic);
		mQuickAction.addActionItem(chooseLib);
		// A profile picture gets two rows, at positions 0 and 1; content gets a third row, at
		// position 2, for creating one's own image.
		if(ImageEditor.uploadType == OptionList.OPTIONMENUTYPE.UPLOAD_CONTENT)
			mQuickAction.addActionItem(createOwn);
		
		
		//setup the action item click listener
		mQuickAction.setOnActionItemClickListener(new List_PopUp.OnActionItemClickListener() {			
			@Override
			public void onItemClick(List_PopUp quickAction, int pos, int actionId) {
				// The row position, not actionId, is passed on, so the order in which items are
				// added must match cases 0, 1 and 2 in actionOnOptionSelection.
				actionOnOptionSelection(pos);
				mQuickAction.dismiss();
			}
		});
		
		mQuickAction.show(view);
		// The animation style is set after show has been called on the popup.
		mQuickAction.setAnimStyle(ThrillPopUp.ANIM_GROW_FROM_CENTER);
	}
	
	public void actionOnOptionSelection(int position){
		
		// Position 0 opens the in-app camera screen, 1 opens the system content picker limited to
		// images and wrapped in a chooser, and 2 opens CreateYourOwnImages with the
		// create-your-own type code as an extra.
		switch (position) {
		case 0:
			Intent camera = new Intent(this,CameraView.class);		
			startActivityForResult(camera, UPLOAD_CONTENT_CAMERA);
			break;
			
		case 1:
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), UPLOAD_CONTENT_GALLERY);
			break;
			
		case 2:
			Intent assetSelection = new Intent(this,CreateYourOwnImages.class);
			assetSelection.putExtra("assetImageType",CreateYourOwnImages.ASSETIMAGETYPE.CREATEYOUROWN.getCode());
			startActivityForResult(assetSelection, CREATE_YOUR_OWN_IMAGE);
			break;

		default:
			// The toast shows a one-based number, so position 3 reads "Option4 selected".
			Toast.makeText(getApplicationContext(), "Option"+(position+1)+" selected", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i(tag,tag+" onActivityResult start");
		Log.i(tag,tag+" onActivityResult ImageEditor.editorImage "+ImageEditor.editorImage);
		
		// Only successful results are handled; a cancelled camera, picker or editor leaves this
		// screen as it is.
		if (resultCode == RESULT_OK) {
			
			switch (requestCode) {

			case UPLOAD_CONTENT_CAMERA:

				Log.i(tag,tag+" onActivityResult UPLOAD_CONTENT_CAMERA");

				// The camera result carries no image in its Intent; success is judged only by
				// whether the shared static bitmap has been set.
				if(ImageEditor.editorImage == null)
					Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();
				else
				{
					Intent imageEditor = new Intent(this,ImageEditor.class);
					startActivityForResult(imageEditor, IMAGE_EDITOR_SCREEN);
				}
				
				break;

			case UPLOAD_CONTENT_GALLERY:
				// Releases the previously held bitmap before it is replaced by the decoded gallery
				// image.
				CommonAppData.releaseBitmap(ImageEditor.editorImage,tag);
				
				// Get the Uri of the selected file 
                Uri targetUri = data.getData();
               
                try {
                	InputStream in = getContentResolver().openInputStream(targetUri);
                	// The selected content is read through the ContentResolver stream and decoded
                	// straight into the shared static bitmap that ImageEditor works on.
                	ImageEditor.editorImage = BitmapFactory.decodeStream(in);
                	in.close();
                	
                	Intent imageEditorGallery = new Intent(this,ImageEditor.class);
					startActivityForResult(imageEditorGallery, IMAGE_EDITOR_SCREEN);
					
                } catch (Exception e) {
                	// Any exception while opening or decoding the stream shows a toast, and the
                	// editor is not opened.
                	Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();
                }
				
                break;
				
			case CREATE_YOUR_OWN_IMAGE:
				
				// Like the camera case, the create-your-own screen is judged only by whether the
				// shared bitmap is set.
				if(ImageEditor.editorImage == null)
					Toast.makeText(getApplicationContext(), "Image can not be loaded.", Toast.LENGTH_SHORT).show();
				else{
					Intent imageEditor1 = new Intent(this,ImageEditor.class);		
					startActivityForResult(imageEditor1, IMAGE_EDITOR_SCREEN);
				}
				
				break;
				
			case IMAGE_EDITOR_SCREEN:
				// Once the editor reports success, this screen closes, so going back does not
				// return to the upload choices.
				finish();
				break;
				
			default:
				break;
			}
		}

	}
	
	
	
	
	/**
	 * Creates rlMain sized to the whole page, makes it the content view, then builds the action
	 * bar with a left menu icon, a centred title and a right notification icon. Ids run 998 for
	 * rlMain, then 999, 1000 and 1001 for the three bar items, well above the tile ids 0, 1 and 2.
	 */
	public void drawBackgroundLayout(){
		
		int items_id = 998;
	
		// On a repeat call, the old bar's children are cleared before a new bar is built.
		if(rl_action_bar != null){
			rl_action_bar.removeAllViews();
		}

		int width;
		int height;
		RelativeLayout.LayoutParams layout_params1;
	
		try {
			
			rlMain = new RelativeLayout(this);
			
			width = ThrillMmtActivity.pageLayout.getWidth();
			height = ThrillMmtActivity.pageLayout.getHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			rlMain.setBackgroundDrawable(CommonAppData.draw_background(ThrillMmtActivity.pageLayout));
			
			rlMain.setId(items_id);
			// rlMain must become the content view here, because displayTilesets later adds its
			// tiles straight into it.
			this.setContentView(rlMain, params);
			
			//action Bar Background Layout
			width = ThrillMmtActivity.pageLayout.getActionbarWidth();
			height = ThrillMmtActivity.pageLayout.getActionbarHeight();

			rl_action_bar = new RelativeLayout(this);
			layout_params1 = new RelativeLayout.LayoutParams(width, height);
			rl_action_bar.setLayoutParams(layout_params1);
			
			// Styles the bar's background through PageLayoutDesc before any child view is added.
			PageLayoutDesc.drawActionBarBackground(rl_action_bar);
			
			
			//TopLeftMenu
			items_id++;
			
			ImageView top_left_menu = new ImageView(this);
			top_left_menu.setImageResource(R.drawable.top_left_icon);
			top_left_menu.setId(items_id);
			
			layout_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout_params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			layout_params1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			layout_params1.topMargin = 5; layout_params1.bottomMargin = 5; layout_params1.leftMargin = 10;
			
			rl_action_bar.addView(top_left_menu,layout_params1);
			
			top_left_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the slide-out side menu through actionOnOptionMenuSelection.
					actionOnOptionMenuSelection();
				}
			});
			
			
			//center title
			items_id++;
			TextView topCenterLabel = new TextView(this);
			topCenterLabel.setId(items_id);
			
			layout_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout_params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			
			topCenterLabel.setText("Thrill");
			topCenterLabel.setTextColor(Color.WHITE);
			topCenterLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,23);
			topCenterLabel.setTypeface(CommonAppData.appFont); 
			rl_action_bar.addView(topCenterLabel,layout_params1);
			
			
			topCenterLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title doubles as a link that opens the user stream through
					// CommonAppData.
					CommonAppData.openThrillUserStream();
				}
			});
			
			//TopRightLogo
			items_id++;
			
			ImageView top_right_menu = new ImageView(this);
			// The icon resource is chosen at draw time by CommonAppData, so it reflects the
			// notification state when this screen is built.
			top_right_menu.setImageResource(CommonAppData.getImageIdForNotificationIcon());
			top_right_menu.setId(items_id);
			
			layout_params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout_params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			layout_params1.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			layout_params1.topMargin = 5; layout_params1.bottomMargin = 5; layout_params1.rightMargin = 10;
			
			rl_action_bar.addView(top_right_menu,layout_params1);
			
			top_right_menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonAppData.openConnections();
				}
			});
			
			// Kept in the static field so other code can change this icon while the screen is
			// alive.
			topRightIcon = top_right_menu;
			
			//Add Action bar layout to main layout
			items_id++;
			// The bar joins rlMain before any tile, because displayTilesets runs after this
			// method.
			rlMain.addView(rl_action_bar);
			
		} 
		
		catch (Exception e) {
			// Any exception while building the layout is logged and not rethrown, so onCreate
			// carries on to place the tiles.
			Log.e("tag",tag+"Exception occured e ="+e);
		}
		
		
	}//end drawBackgroundLayout
	
	public void actionOnOptionMenuSelection(){
		// Converts 40 dp to pixels for the menu width; at a density of 2.0 this gives 80 pixels.
		int menuWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()); // custom width
		// Prepares the slide-out using rlMain's id, 998, then starts SideMenuActivity with the
		// transition animation turned off.
		SlideoutActivity.prepare(this, rlMain.getId(), menuWidth);
		startActivity(new Intent(this, SideMenuActivity.class));
		overridePendingTransition(0, 0);
	}
	
	/*************************
	 * 
	 * Layout Initializations
	 *****************************/
	public List<GridElement> layoutDataInit(){
		
		// Returns three tiles in a fixed order: profile picture at index 0, content at index 1 and
		// the "Choose One" text label at index 2; these indexes become the view ids.
		List<GridElement> grid_item_list = new ArrayList<GridElement>();
			
		GridElement element1 = new GridElement(
							4, 
							-1,   
							1, 
							3,
							1, 
							6, 	
							6, 
							GridElement.GRIDTYPE.PROFILE_PIC,
							"", "",  
							0,
							0,
							0,
							"+Profile Pic",
							CommonAppData.defaultGridColor);
		
		// The overlay text sits at the bottom edge of the tile, given as a RelativeLayout rule
		// constant.
		element1.setTextVerb(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		GridElement element2 = new GridElement(
							5, 
							-1,   
							1, 
							3,
							7, 
							6, 	
							6, 
							GridElement.GRIDTYPE.GALLERYITEM,
							"", "",  
							0,
							0,
							0,
							"+Content",
							CommonAppData.defaultGridColor);
		
		element2.setTextVerb(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// Unlike the first two tiles, this one has the TEXTVIEW grid type, so actionOnImageClick
		// gives it no upload action.
		GridElement element3 = new GridElement(
							6, 
							-1,   
							1, 
							1,
							1, 
							2, 	
							12, 
							GridElement.GRIDTYPE.TEXTVIEW,
							"", "",  
							0,
							0,
							0,
							"Choose One",
							CommonAppData.defaultGridColor);
		
		// The order of these add calls fixes each tile's index and so its view id.
		grid_item_list.add(element1);
		grid_item_list.add(element2);
		grid_item_list.add(element3);
		
		return grid_item_list;
	}
	
	/*---------------------------------------------------->
	 * ACTIVITY CYCLE METHODS -->
	 *----------------------------------------------------*/
	@Override
	public void onStart() {
		super.onStart();
		// Starts a session through CommonAppData with its stored key; onStop ends it.
		CommonAppData.flurryOnStartSession(this, CommonAppData.flurryApiKey);
		Log.v(tag,tag+" onStart");
	}
	
	@Override
	 public void onRestart(){
	 	super.onRestart();
	 	 Log.v(tag,tag+" onRestart");
	 }
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v(tag,tag+" onPause");
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Ends the session that onStart began.
		CommonAppData.flurryOnStopSession(this);
		Log.v(tag,tag+" onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(tag,tag+" onDestroy");
		// The static icon lets the notification service reach this screen; a finished one lets go.
		if (topRightIcon != null && topRightIcon.getContext() == this)
			topRightIcon = null;
	}


}//Activity closed
