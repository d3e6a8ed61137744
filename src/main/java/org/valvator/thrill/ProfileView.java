/*
 * Builds a portrait profile screen of clickable tiles on a RelativeLayout. onCreate first makes
 * four fixed tile descriptions, then draws the root layout with its action bar, then places a view
 * for each tile whose view type it handles, using sizes and offsets from
 * ThrillMmtActivity.pageLayout. Each tile view gets its list index as its id, and the click
 * handlers use that id to look the tile up in tileSets again. Choices pass to the next screen
 * through static fields on FullImage, GridViewForProfile and ImageEditor, set just before
 * startActivity. The static topRightIcon makes the notification icon reachable from outside this
 * activity.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;

import java.util.ArrayList;
import java.util.List;

public class ProfileView extends Activity {

	String tag ="TH: ProfileView";
	
	GridSet[] gridSets;
	/**
	 * Filled once in onCreate, and its index order must match the view ids set in displayTilesets.
	 */
	List<GridElement> tileSets;
	
	RelativeLayout rlMain;
	RelativeLayout rl_action_bar;
	/**
	 * Static so other code can reach the current notification icon. onDestroy clears it.
	 */
	static ImageView topRightIcon;
	/**
	 * Size of the most recently placed tile. Each tile overwrites both values, so after the loop
	 * they hold the last tile's size.
	 */
	static int requiredWidth,requiredHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		gridSets = new GridSet[4];
		for(int i=0; i<gridSets.length; i++){
			gridSets[i]=new GridSet();
		}
		// Order matters: tileSets must exist before displayTilesets runs, and drawBackgroundLayout
		// must come first because it creates rlMain, which displayTilesets adds views to.
		tileSets = layoutDataInit();
		drawBackgroundLayout();
		displayTilesets();
		
	}
	
	public String getStringToAppendForURL(GridElement gelement){
		// Joins the event code, the tile's grid type code and the member id into a query, for
		// example ?event=E&type=T&mid=M, where each letter is the value returned by the matching
		// getCode or getMId call.
		return "?event=" + XmlHandling.EVENTTYPE.PROFILE_VIEW.getCode()
		+ "&type=" + gelement.getGridType().getCode()
		+ "&mid=" + CommonAppData.getMId();
	}
	public void displayTilesets(){
		int total_tileset = tileSets.size();
		for(int i=0; i<total_tileset; i++){
			
			GridElement temp=tileSets.get(i);
			// The view type picks the view class below. Types not matched get no view, but later
			// tiles still use their own index as id.
			GridElement.VIEWTYPE view=GridElement.getView(temp);
			
			switch (view) {
			case LOADERIMAGEVIEW: {
				String image_src=null;
				if(image_src==null){
					// The image URL is the base URL followed by this tile's query string.
					image_src=CommonAppData.thrillBaseURL + getStringToAppendForURL(temp);
				}
				final LoaderImageOverLayText grid = new LoaderImageOverLayText(this, image_src, temp);
				
				// Width and height come from how many columns and rows the tile spans. The margins
				// put its top-left corner at its column and row.
				int width=ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				int height=ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				
				ProfileView.requiredWidth=width;
				ProfileView.requiredHeight=height;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				rlMain.addView(grid);
				// The id equals the tile's index in tileSets, so the click handlers can map a view
				// back to its tile; for example, the third tile gets id 2.
				grid.setId(i);
				
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
					// Only this view type gets a long press, which opens the full image. Returning
					// true consumes the press, so the plain click does not also fire.
					grid.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View view) {
							actionOnImageLongClick(view);
							return true;
						}
					});
				}
				break;
			}
			// These three view types share ImageWithTextView and get a click handler but no long
			// press.
			case IMAGEWITHTEXT: 
			case LOADERIMAGEVIEWTEXTOVERLAY:
			case LOADERIMAGEVIEWICONOVERLAY:{
				String image_src=null;
				if(image_src==null){
					image_src=CommonAppData.thrillBaseURL + getStringToAppendForURL(temp);
				}
				
				ImageWithTextView grid = new ImageWithTextView(this, image_src, temp);
				
				int width=ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				int height=ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				ProfileView.requiredWidth=width;
				ProfileView.requiredHeight=height;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());

				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				rlMain.addView(grid);

				grid.setId(i);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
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
	
	
	public void actionOnImageLongClick(View item){
		Intent fullImageIntent = new Intent(this, FullImage.class);
		// The tile reaches FullImage through a static field that is set before the activity
		// starts.
		FullImage.gElement=tileSets.get(item.getId());
		startActivity(fullImageIntent);
	}
	public void actionOnImageClick(View item){
		GridElement selectedElement = tileSets.get(item.getId());
		
		// If no data to display show the operation required.
		if(selectedElement.getMaxInSet()==0){
			
			// A getMaxInSet of zero means the tile has nothing to show. Only the profile picture
			// tile offers an upload; the others just show a message.
			if(selectedElement.getGridType()==GridElement.GRIDTYPE.PROFILE_PIC){
				Toast.makeText(getApplicationContext(), "No Profile Picture available. Please Upload.", Toast.LENGTH_SHORT).show();
				Intent newList = new Intent(this, OptionList.class);
				// The upload type is set both on the static ImageEditor field and as the
				// optionMenuType extra.
				ImageEditor.uploadType = OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE;
				newList.putExtra("optionMenuType", OptionList.OPTIONMENUTYPE.UPLOAD_PROFILE_PICTURE.getCode());
				startActivity(newList);
			}else{
				Toast.makeText(getApplicationContext(), "No data available.", Toast.LENGTH_SHORT).show();
			}
		}else{
			// The selected grid type is passed through a static field, not an intent extra.
			GridViewForProfile.selectedGridType = tileSets.get(item.getId()).getGridType();
			Intent gridViewForProfile = new Intent(this, GridViewForProfile.class);
			startActivity(gridViewForProfile);
		}
	}
	
	/**
	 * Results from started activities are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void drawBackgroundLayout(){
		// Ids count up from 998: rlMain gets 998, the menu icon 999, the title 1000 and the
		// notification icon 1001. This keeps them apart from the tile ids 0 to 3.
		int min_id =998;
		int items_id =min_id ;
		int width,height;
		// On a repeat call, the old action bar is emptied before a new one replaces it.
		if (null!=rl_action_bar)
		{
			rl_action_bar.removeAllViews();
		}
		try {
			rlMain = new RelativeLayout(this);
			width = ThrillMmtActivity.pageLayout.getWidth();
			height = ThrillMmtActivity.pageLayout.getHeight();
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			rlMain.setBackgroundDrawable(CommonAppData.draw_background(ThrillMmtActivity.pageLayout));
			rlMain.setId(items_id);
			// rlMain becomes the content view here, and its id is later passed to
			// SlideoutActivity.prepare.
			setContentView(rlMain, params);
			items_id=min_id+1;
			// Action bar Layout, Should be drawn before any other component
			width=ThrillMmtActivity.pageLayout.getActionbarWidth();
			height=ThrillMmtActivity.pageLayout.getActionbarHeight();
			rl_action_bar 	= new RelativeLayout(this);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
			rl_action_bar.setLayoutParams(params1);
			PageLayoutDesc.drawActionBarBackground(rl_action_bar);
			
			ImageView option_menu = new ImageView(this);
			option_menu.setImageResource(R.drawable.top_left_icon);
			option_menu.setId(items_id);
			params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params1.topMargin = 5;
			params1.bottomMargin = 5;
			params1.leftMargin = 10;

			rl_action_bar.addView(option_menu, params1);
			option_menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					actionOnOptionMenuSelection();
				}
				});
			items_id++;
			TextView title = new TextView(this);
			title.setId(items_id);
			params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			params1.addRule(
					RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			title.setText("Thrill");
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			title.setTypeface(CommonAppData.appFont);
			rl_action_bar.addView(title, params1);
			
			// Tapping the title opens the user stream, and tapping the notification icon opens
			// connections, both through CommonAppData.
			title.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					CommonAppData.openThrillUserStream();
				}
				
			});
			items_id++;
			ImageView notificationIcon = new ImageView(this);
			notificationIcon.setImageResource(CommonAppData.getImageIdForNotificationIcon());
			notificationIcon.setId(items_id);
			params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params1.topMargin = 5;
			params1.bottomMargin = 5;
			params1.rightMargin = 10;
			rl_action_bar.addView(notificationIcon, params1);
			notificationIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonAppData.openConnections();

				}

			});
			// onDestroy clears this only if it still belongs to this instance.
			ProfileView.topRightIcon=notificationIcon;
			items_id++;
			// The action bar joins rlMain only after its three children are in place, and before
			// displayTilesets adds any tiles.
			rlMain.addView(rl_action_bar);
		} catch (Exception e) {
			Log.e("tag", tag+"Exception occured e ="+e);
		}
	}
	public void actionOnOptionMenuSelection()
	{
		// Converts 40 dp to pixels for the current screen, for example 80 px at density 2.0.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		
		SlideoutActivity.prepare(this, rlMain.getId(), width);
		startActivity(new Intent(this, SideMenuActivity.class));
		// Passing zero for both resources turns off the enter and exit animations.
		overridePendingTransition(0, 0);
			
	}

	
	/**
	 * Returns four fixed tiles: profile picture, about me, gallery and gifts. Their order here
	 * gives each tile its index and view id, 0 to 3, so reordering changes which tile a click
	 * resolves to.
	 */
	public List<GridElement> layoutDataInit() {
		List<GridElement> grid_item_list = new ArrayList<GridElement>();
		GridElement element1 = new GridElement(4, -1, 1, 1, 1, 6, 6, GridElement.GRIDTYPE.PROFILE_PIC, "", "", 0, 0, 0, "Profile Pic", CommonAppData.defaultGridColor);
		// Every tile gets opacity 100 and the ALIGN_BOTTOM text verb.
		element1.setViewOpacity(100);
		element1.setTextVerb(RelativeLayout.ALIGN_BOTTOM);
		GridElement element2 = new GridElement(5, -1, 1, 1, 7, 6, 6, GridElement.GRIDTYPE.ABOUT_ME, "", "", 0, 0, 0, "About Me", CommonAppData.defaultGridColor);
		element2.setViewOpacity(100);
		element2.setTextVerb(RelativeLayout.ALIGN_BOTTOM);
		GridElement element3 = new GridElement(6, -1, 1, 7, 1, 6, 6, GridElement.GRIDTYPE.GALLERYITEM, "", "", 0, 0, 0, "Gallery", CommonAppData.defaultGridColor);
		element3.setViewOpacity(100);
		element3.setTextVerb(RelativeLayout.ALIGN_BOTTOM);
		GridElement element4 = new GridElement(7, -1, 1, 7, 7, 6, 6, GridElement.GRIDTYPE.GIFTS, "", "", 0, 0, 0, "Gifts", CommonAppData.defaultGridColor);
		element4.setViewOpacity(100);
		element4.setTextVerb(RelativeLayout.ALIGN_BOTTOM);
		grid_item_list.add(element1);
		grid_item_list.add(element2);
		grid_item_list.add(element3);
		grid_item_list.add(element4);
		return grid_item_list;
	}

	@Override
	public void onStart()
	{
	  super.onStart();
	  
	 	// Starts a session through CommonAppData with its stored key. onStop ends it, so the two
	 	// calls pair up with each start and stop of the screen.
	 	CommonAppData.flurryOnStartSession(this,CommonAppData.flurryApiKey);
		Log.v(tag, tag + " onStart");
	}
	 
	@Override
	public void onRestart()
	{
	  super.onRestart();
	  Log.v(tag, tag + " onRestart");
	}
	 
	@Override
	public void onPause()
	{
	  super.onPause();
	  Log.v(tag, tag + " onPause");
	}
	 
	@Override
	public void onResume()
	{
	  super.onResume();
	}
	 
	@Override
	public void onStop()
	{
	   super.onStop();
	   CommonAppData.flurryOnStopSession(this);
	   Log.v(tag, tag + " onStop");
	}
	
	@Override
	public void onDestroy()
	{
	  super.onDestroy();
	  // The check on the icon's context keeps an icon set by a newer ProfileView from being
	  // cleared.
	  Log.v(tag, tag + " onDestroy");
	  // The static icon lets the notification service reach this screen; a finished one lets go.
	  if (topRightIcon != null && topRightIcon.getContext() == this)
	  	topRightIcon = null;
	}
}
