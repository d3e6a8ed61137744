/*
 * Shows one grid element's picture full screen in a zoomable view, with a top and a bottom bar
 * whose icons depend on the element's grid type. The caller sets the static gElementFIC before
 * starting the activity. The intent extra "showBottomOptions" decides whether the bottom icons get
 * images and listeners. Each choice ends the activity with RESULT_OK and a single extra that tells
 * the caller which option was picked. For user stream pictures, the bottom icons first start a
 * picker activity; its result is turned into request data in XmlHandling's static fields before
 * the activity finishes.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import org.valvator.thrill.CommonAppData.SIGNUPINFO;
import org.valvator.thrill.CreateYourOwnImages.ASSETIMAGETYPE;
import org.valvator.thrill.GridElement.GRIDTYPE;
import org.valvator.thrill.PointsPopUpData.POINTSPOPUPTYPE;
import org.valvator.thrill.ThrillPopUp.OnActionItemClickListener;
import org.valvator.thrill.XmlHandling.EVENTTYPE;

public class FullImageControls extends Activity{
	
	String tag = "TH: FullImageControls";
	
	GestureImageView mainImage;
	RelativeLayout rlControl;
	TextView tvTitle;
	RelativeLayout rlBottom , rlTop;
	RelativeLayout rlMain;
	
	/**
	 * Action ids for the two share pop-up items; the item click listener maps Facebook to share
	 * code 11 and email to 10.
	 */
	private static final int ID_FACEBOOK 		      = 1;
	private static final int ID_EMAIL 		      = 2;
	ThrillPopUp mQuickAction;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * the emoticon picker from the gallery picker.
	 */
	final int SEND_EMOTICON = 3 , GALLERY_ITEM_SELECTED = 4;
	
	/**
	 * Static and read in onCreate with no null check, so it must be assigned before this activity
	 * starts; the click handlers also read it later.
	 */
	static GridElement gElementFIC;
	/**
	 * Read only in the GALLERY_ITEM_SELECTED branch of onActivityResult, for the id and type of
	 * the item being sent.
	 */
	static GridElement galleryItemSelected;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Log.i(tag, tag + " onCreate start");
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		setContentView(R.layout.full_image_control);
		
		rlControl   = (RelativeLayout) findViewById(R.id.rl_control);
		
		mainImage = (GestureImageView) findViewById(R.id.main_image);
		// The element's bitmap data is wrapped with the app's shared resources so the gesture view
		// can zoom and pan it.
		Drawable dr = new BitmapDrawable(CommonAppData.res,gElementFIC.getGridImageData());
		mainImage.setImageDrawable(dr);
		mainImage.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				actionOnFullImageViewClick();
			}});
		
		ImageView topClose = (ImageView) findViewById(R.id.topClose);
		topClose.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Closing returns RESULT_CANCELED with no extras, so the caller receives no
				// option.
				setResult(RESULT_CANCELED);
				finish();
			}});
		
		tvTitle = (TextView) findViewById(R.id.titleImage);
		tvTitle.setTypeface(CommonAppData.appFont);
		tvTitle.setShadowLayer(2, 2, 2, Color.parseColor("#000000"));
		setTitleText();
		
		
		rlBottom   = (RelativeLayout) findViewById(R.id.rl_bottom);
		rlTop = (RelativeLayout) findViewById(R.id.rl_top);
		
		rlTop.setBackgroundColor(CommonAppData.textViewBarColors);
		rlBottom.setBackgroundColor(CommonAppData.textViewBarColors);
		
		// If there are no extras or the flag is false, the bottom bar stays as laid out, with no
		// icons wired.
		Bundle extras = getIntent().getExtras();
		boolean showBottomOptions = false;
		if (extras != null) {
			showBottomOptions = extras.getBoolean("showBottomOptions");
			if(showBottomOptions){
				setBottomIcons();
			}
		}
		
		// The top icons are set whether or not the bottom options are shown.
		setTopIcons();
		
	}
	
	public void setTitleText(){
		String text = gElementFIC.getGridText();
		// Null or empty text hides the title with INVISIBLE, so its space in the layout is kept.
		if(text == null || text.equalsIgnoreCase("")){
			tvTitle.setVisibility(View.INVISIBLE);
		}
		else tvTitle.setText(text);
	}
	
	public void setTopIcons(){
		ImageView topicon1 = (ImageView) findViewById(R.id.topicon1);
		ImageView topicon2 = (ImageView) findViewById(R.id.topicon2);
		
		// Only the two user stream types change the top bar. The badge is always set for them, and
		// the Facebook icon only when the signup info matches the Facebook code, ignoring case.
		// Otherwise topicon1 is removed from the top bar.
		switch(gElementFIC.getGridType()){

		case USERSTREAM_PIC        : 
		case USERSTREAM_PIC_RANDOM :
			topicon2.setImageResource(R.drawable.bronzebadge);
			final String signupinfo = gElementFIC.getGridSignUpInfo();
			if(signupinfo != null && signupinfo.equalsIgnoreCase(SIGNUPINFO.FACEBOOKSIGNUP.getCode())){
				topicon1.setImageResource(R.drawable.fbicon);
			}
			else {
				rlTop.removeViewInLayout(topicon1);
			}
		}
	}	
	
	public void actionOnSharePopUpClick(int link_shared_to){
		// Routes a share target (10 email, 11 Facebook) to the result key for the grid type. Other
		// types return nothing and leave the activity open.
		switch(gElementFIC.getGridType()){
		case GALLERYITEM :actionOnProfileViewOptionSelected(link_shared_to); break;
		case CONTENT_ANSWER : actionOnContentOptionSelected(link_shared_to); break;
		default: break;
		}
	}
	
	public void actionOnProfileViewOptionSelected(int selectedOption){
		// These three result methods each put one extra and finish with RESULT_OK; the caller
		// tells them apart by key. Profile options: 0 is make default or edit, 1 is delete, 10 and
		// 11 are external shares.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("profile_option_selected", selectedOption);
		setResult(RESULT_OK,resultIntent);
		finish();
	}
	
	public void actionOnContentOptionSelected(int selectedOption){
		// Content options: 0 is shared within the app, 2 is after a points pop-up (no connection
		// yet or added to gallery), 3 is skipped, 10 and 11 are external shares.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("content_option_selected", selectedOption);
		setResult(RESULT_OK,resultIntent);
		finish();
	}
	
	public void actionOnUserOptionSelection(String resultString){
		// The string is "0" after a message was prepared and "1" when the user skipped.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("resultForUserStream", resultString);
		setResult(RESULT_OK,resultIntent);
		finish();
	}
	
	public void setBottomIcons(){
		ImageView icon1 = (ImageView) findViewById(R.id.icon1);
		ImageView icon2 = (ImageView) findViewById(R.id.icon2);
		ImageView icon3 = (ImageView) findViewById(R.id.icon3);
		ImageView skip = (ImageView) findViewById(R.id.skip);
		
		// Grid types not listed here leave the bottom icons without images or listeners.
		switch(gElementFIC.getGridType()){
		case PROFILE_PIC : 
			icon1.setImageResource(R.drawable.make_default_icon);
			icon1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnProfileViewOptionSelected(0);
				}});
			icon2.setImageResource(R.drawable.delete_icon);
			icon2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnProfileViewOptionSelected(1);
				}});
			break;
		case GALLERYITEM : 
			// The pop-up is built here so mQuickAction exists before icon1 can call
			// showSharePopUp.
			createPopUpWindow();
			icon1.setImageResource(R.drawable.share_externally);
			icon1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showSharePopUp(v);
				}});
			icon2.setImageResource(R.drawable.delete_icon);
			icon2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnProfileViewOptionSelected(1);
				}});
			break;
		case ABOUT_ME : 
			icon1.setImageResource(R.drawable.aboutme_edit_icon);
			icon1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnProfileViewOptionSelected(0);
				}});
			break;
		case CONTENT_ANSWER :
			// Opening a content answer shows the content page pop-up at once, before any icon is
			// tapped.
			CommonAppData.showContentPagePopUp();
			createPopUpWindow();
			icon1.setImageResource(R.drawable.share_within_thrill);
			icon1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// With no connection made yet, a points pop-up is shown and option 2 is
					// returned instead of 0.
					if (CommonAppData.getConnectionMade() > 0) {
						
						CommonAppData.sendActionToFlurry("shared within thrill", "content selection");
						
						actionOnContentOptionSelected(0);
					}
					else {
						PointsPopUpData.showPopUp(POINTSPOPUPTYPE.SHARE_WITHINTHRILL.getCode(), 0);
						actionOnContentOptionSelected(2);
					}
				}});
			
			icon2.setImageResource(R.drawable.add_to_gallery);
			icon2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					CommonAppData.sendActionToFlurry("added to gallery", "content selection");
					PointsPopUpData.showPopUp(POINTSPOPUPTYPE.SHARE_EXTERNALLY_AND_GALLERY.getCode(),1);
					actionOnContentOptionSelected(2);
				}});
			
			icon3.setImageResource(R.drawable.share_externally);
			icon3.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showSharePopUp(v);
				}});
			
			skip.setImageResource(R.drawable.skip_image);
			skip.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (gElementFIC.getGridType() == GridElement.GRIDTYPE.CONTENT_ANSWER)
						CommonAppData.sendActionToFlurry("page skipped","content selection");
					actionOnContentOptionSelected(3);
				}});
			
			break;
		case USERSTREAM_PIC : 
		case USERSTREAM_PIC_RANDOM :
			icon2.setImageResource(R.drawable.send_emoticons);
			icon2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnSendMessageOption(0);
				}});
			icon1.setImageResource(R.drawable.gallery_message_icon);
			icon1.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					actionOnSendMessageOption(1);
				}});
			skip.setImageResource(R.drawable.skip_image);
			skip.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					CommonAppData.sendActionToFlurry("page skipped","people selection");
					actionOnUserOptionSelection("1");
				}});
			break;
		}
	}
	
	
	// option 0 picks an emoticon, option 1 picks a gallery item
	public void actionOnSendMessageOption(int option){
		// Option 0 opens the emoticon asset picker. Option 1 sets two static fields on
		// GridViewForProfile before starting it, and onActivityResult resets
		// gallery_user_connection afterwards. Any other value starts nothing.
		Intent intent;
		switch(option){
		case 0 : 
			intent = new Intent(this , CreateYourOwnImages.class);
			intent.putExtra("assetImageType", ASSETIMAGETYPE.EMOTICONS.getCode());
			startActivityForResult(intent, SEND_EMOTICON);
			break;
		case 1 : 
			GridViewForProfile.gallery_user_connection = true;
			GridViewForProfile.selectedGridType = GRIDTYPE.GALLERYITEM;
			intent = new Intent(this, GridViewForProfile.class);
			startActivityForResult(intent, GALLERY_ITEM_SELECTED);
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored. For an emoticon, data is read only on
		// RESULT_OK and the id defaults to 0; for example, id 7 becomes "7" and the header "id,7".
		switch(requestCode){
		case SEND_EMOTICON : 
			if(resultCode == RESULT_OK){
				
				CommonAppData.sendActionToFlurry("send tile - emoticons", "people selection");
				CommonAppData.sendActionToFlurry("first tile sent", "user chat");
				
				int emoticonId = data.getIntExtra("emoticonSelected", 0);
				String param_text = emoticonId + "";
				sendRequestToServer(param_text,GRIDTYPE.PREBUNDLED_ITEM);
			}
			break;
		case GALLERY_ITEM_SELECTED : 
			// Reset before the result check, so the flag is cleared on cancel as well.
			GridViewForProfile.gallery_user_connection = false;
			if(resultCode == RESULT_OK){
				
				CommonAppData.sendActionToFlurry("send tile - gallery item", "people selection");
				CommonAppData.sendActionToFlurry("first tile sent", "user chat");
				
				String param_text = galleryItemSelected.getGridId() + "";
				sendRequestToServer(param_text, galleryItemSelected.getGridType());
			}
			break;
		}
	}
	
	public void sendRequestToServer(String param_text,GRIDTYPE gridtype){
		// Both static fields are cleared and then refilled. The header stays null for grid types
		// other than TEXTVIEW, GALLERYITEM and PREBUNDLED_ITEM.
		XmlHandling.header_fields = null;
		XmlHandling.string_to_append = null;
		XmlHandling.header_fields = getHeaderFields(param_text, gridtype);
		XmlHandling.string_to_append = getStringToAppendForURL( gridtype);
		// A count of zero or less means this is the first connection, so a points pop-up is shown;
		// the activity finishes with "0" either way.
		if(CommonAppData.getConnectionMade() <= 0){
			PointsPopUpData.showPopUp(POINTSPOPUPTYPE.ON_FIRST_CONNECTION.getCode(), 0);
		}
		actionOnUserOptionSelection("0");
	}
	
	public String getHeaderFields(String param_text, GRIDTYPE gridtype){
		String header = null;
		switch(gridtype){
		// Builds "key,value": text "hi" gives "text,hi", and gallery id 42 gives "id,42".
		case TEXTVIEW: header = "text," + param_text;break;
		case GALLERYITEM :
		case PREBUNDLED_ITEM: header = "id," + param_text;break;
		}
		return header;
	}
	
	public String getStringToAppendForURL(GRIDTYPE gridtype){
		// Gives "event=<send chat code>&mid=<element mid>&type=<grid type code>", taking the mid
		// from the full image element and the type from the item being sent.
		String string_to_append = "event=" + EVENTTYPE.SEND_CHAT_MSG.getCode() + "&mid=" + gElementFIC.getGridMid() + "&type=" + gridtype.getCode();
		return string_to_append;
	}
	
	public void actionOnFullImageViewClick(){
		// Only the top bar's state is checked; both bars are always set together, so they stay in
		// step.
		if(rlTop.getVisibility() == View.VISIBLE){
			rlTop.setVisibility(View.INVISIBLE);
			rlBottom.setVisibility(View.INVISIBLE);
		}
		else {
			rlTop.setVisibility(View.VISIBLE);
			rlBottom.setVisibility(View.VISIBLE);
		}
	}
	
public void createPopUpWindow(){
		
		// Both items have null titles, so only their icons are shown.
		ActionItem FBItem     = new ActionItem(ID_FACEBOOK, null, R.drawable.fbicon);
		ActionItem EMAILItem = new ActionItem(ID_EMAIL, null, R.drawable.emailicon);
		
		mQuickAction 	    = new ThrillPopUp(this);
		
		mQuickAction.addActionItem(FBItem);
		mQuickAction.addActionItem(EMAILItem);
		
		mQuickAction.setOnActionItemClickListener(new OnActionItemClickListener(){
			@Override
			public void onItemClick(ThrillPopUp source, int pos,
					int actionId) {
				// The points pop-up is shown for any item click, before the action id is checked.
				PointsPopUpData.showPopUp(POINTSPOPUPTYPE.SHARE_EXTERNALLY_AND_GALLERY.getCode(), 0);
				if(actionId == ID_FACEBOOK){
					CommonAppData.sendActionToFlurry("shared externally - fb", "content selection");
					actionOnSharePopUpClick(11);
				}
				else if(actionId == ID_EMAIL){
					CommonAppData.sendActionToFlurry("shared externally - email", "content selection");
					actionOnSharePopUpClick(10);
				}
				// The pop-up is dismissed after every item click; the dismiss listener does
				// nothing.
				mQuickAction.dismiss();
			}});
		
		mQuickAction.setOnDismissListener(new ThrillPopUp.OnDismissListener() {	
			@Override
			public void onDismiss() {
			}
		});
	}
	
	public void showSharePopUp(View v){
		mQuickAction.show(v);
		mQuickAction.setAnimStyle(ThrillPopUp.ANIM_GROW_FROM_CENTER);
	}


}
