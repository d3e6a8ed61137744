/*
 * Shows a server-supplied page of tiles four items at a time: connections by default, or the grid
 * type held in the static selectedGridType. The user pages through the items with horizontal
 * swipes. Each request writes its query into XmlHandling.string_to_append, shows a progress dialog
 * and runs DownloadFile in the background; onPostExecute then passes the response kind to
 * mHandler, which either moves nextPage into pageContent and tileSets and redraws through
 * displayTilesets, or reads the plain status left in responseFromServer. Each tile view's id is
 * its index in tileSets, and taps map back through that id to open chat, open a full-image options
 * screen or return a choice to the caller. Options picked on the full-image screen come back
 * through onActivityResult and become further server actions.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.List;

import org.valvator.thrill.CommonAppData.SIGNUPINFO;
import org.valvator.thrill.GridElement.GRIDTYPE;
import org.valvator.thrill.GridElement.VIEWTYPE;
import org.valvator.thrill.XmlHandling.ACTIONTYPE;
import org.valvator.thrill.XmlHandling.EVENTTYPE;

/**
 * Implements OnTouchListener so one onTouch handles swipes on both the flipper and the main
 * layout.
 */
public class GridViewForProfile extends Activity implements OnTouchListener {

	String tag = "TH: GridViewForProfile ";
	/**
	 * nextPage is written by the background download and copied into pageContent only on the UI
	 * thread in mHandler. The grid set of pageContent supplies the start, end and max indices used
	 * for paging.
	 */
	PageContent pageContent, nextPage;
	DownloadFile xmldownload;
	ProgressDialog Loadingdialog;
	RelativeLayout rlMain;
	/**
	 * Holds the current page's elements plus the caption and hint tiles. A tile's position here
	 * equals the id set on its view, and the click handlers use that id to find the tile again.
	 */
	List<GridElement> tileSets;	
	/**
	 * Static, so a value stays for later instances of this screen until it is changed. In share
	 * mode a connection tap returns that person instead of opening chat.
	 */
	static boolean isShareWithinThrill = false;
	/**
	 * When true, tapping a profile, gallery, about-me or gifts tile hands the element back to the
	 * caller and closes, instead of opening the full-image options.
	 */
	static boolean gallery_user_connection = false;
	String responseFromServer;
	/**
	 * X position at ACTION_DOWN, compared with the X at ACTION_UP to tell the swipe direction.
	 */
	float oldTouchValue;
	ViewFlipper flip;
	/**
	 * Static, and only reset in onCreate when it is null or the screen was opened from the
	 * notification bar, so otherwise it keeps the type last used.
	 */
	static GRIDTYPE selectedGridType;
	/**
	 * The option handlers that run after onActivityResult read this view's id to find the element,
	 * so they need an earlier tap on this instance.
	 */
	View tappedView;
	static final int FULL_IMAGE = 2;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	final int FULLIMAGEVIEWACTION = 1;
	/**
	 * Replaced each time drawBackgroundLayout builds the action bar, so it points at the bar
	 * currently shown.
	 */
	static ImageView topRightIcon;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.grid_view_for_profile);		
		// Shared app data is set up first because later steps, including the action bar and the
		// request query, read from CommonAppData.
		if( CommonAppData.checkIfRequiredInit() ) {
			CommonAppData.initCommonVars( getResources(), getAssets(), 
					PreferenceManager.getDefaultSharedPreferences( this ), 
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE), 
					getApplicationContext(), getPackageManager() );
		}
		
		Bundle extras = getIntent().getExtras();		
		if( extras != null ) {						
			// Only an extra of notificationbar, in any letter case, forces the connections view
			// and logs the launch; other values leave the static grid type as it was.
			String from = extras.getString("ConnectionOpenningLocation");
			if( from != null && from.equalsIgnoreCase( "notificationbar") ) {
				selectedGridType = GRIDTYPE.USER_CONNECTIONS;
				CommonAppData.sendActionToFlurry("Activated from notification", "connection screen");
			}
		}
		
		if( selectedGridType == null) {
			selectedGridType = GRIDTYPE.USER_CONNECTIONS;
		}
		
		// The action bar goes in before the first request, so the top bar is on screen while the
		// progress dialog shows.
		drawBackgroundLayout();				
		flip = (ViewFlipper)findViewById(R.id.flip);
		flip.setOnTouchListener(this);
		// A fresh request always asks for items 1 to 4, whatever window was shown before.
		XmlHandling.string_to_append = getStringToAppendForURL(1, true);
		getPageContentFromServer( CommonAppData.responseType[1] );		
	}
	
	/**
	 * Builds the query for a four-item window. With no page yet, a fresh request or a stored start
	 * of 0, it returns items 1 to 4. Otherwise it shifts the stored window by val times four, so
	 * from 5 to 8 a val of 1 gives 9 to 12 and a val of -1 gives 1 to 4. The event code is the
	 * connections event for USER_CONNECTIONS and the image-set request for every other type.
	 */
	public String getStringToAppendForURL(int val, boolean freshRequest) {
		int start = 0;
		int end;
		if( pageContent == null || pageContent.getGridSet() == null || freshRequest )
		{
			start = 0;
			end = 0;
		}
		else
		{
			start = pageContent.getGridSet().getStartIndex();
			end = pageContent.getGridSet().getEndIndex();
		}
		
		if( start == 0) {
			start = 1;
			end = start+3;
		}
		else {
			start += val*4;
			end = start+3;
		}
		
		EVENTTYPE eType;
		
		switch (selectedGridType) {
			case USER_CONNECTIONS:
				eType = EVENTTYPE.CONNECTIONS_EVENT;
				break;
			default:
				eType = EVENTTYPE.REQUEST_IMAGE_SET;
				break;
		}
		// The query carries the event, the grid type, the window bounds and the member id, for
		// example start=5&end=8.
		return( "event=" + eType.getCode() + "&type=" + selectedGridType.getCode() + "&start="
				+ start + "&end=" + end + "&mid=" + CommonAppData.getMId() );
	}
	
	/**
	 * The query must already be in XmlHandling.string_to_append. The responseType decides whether
	 * doInBackground reads the reply as a status string or as a page.
	 */
	public void getPageContentFromServer(String responseType) {
		Log.i(tag, tag + "getPageContentFromServer start");		   
		showDialog(DIALOG_DOWNLOAD_PROGRESS);		   
		xmldownload = new DownloadFile();
		xmldownload.execute(responseType);					
	}
	
	/**
	 * Steps back one window of four; onTouch only calls this when an earlier window exists.
	 */
	public void showPreviousGridSet() {
		XmlHandling.string_to_append = getStringToAppendForURL(-1, false);
		getPageContentFromServer( CommonAppData.responseType[1] );
	}
	
	public void showNextGridSet() {
		XmlHandling.string_to_append = getStringToAppendForURL(1, false);						
		getPageContentFromServer( CommonAppData.responseType[1] );		
	}
		
	/**
	 * Builds the action bar inside rlMain: a left options icon, a centred title and a right
	 * notification icon, each with its own click target. displayTilesets calls this again after
	 * removeAllViews, so the bar is child 0 of rlMain. Any exception is logged and the rest of the
	 * bar is skipped.
	 */
	public void drawBackgroundLayout() {
		// Incremented before each use, so the three bar children get ids 999, 1000 and 1001, above
		// the 0-based tile ids.
		int items_id = 998;
		try {
			rlMain = (RelativeLayout)findViewById(R.id.rl_main);
			rlMain.setOnTouchListener(this);
			// The size comes from the static page layout of ThrillMmtActivity, which has to be set
			// before this screen draws.
			final int width = ThrillMmtActivity.pageLayout.getActionbarWidth();
			final int height = ThrillMmtActivity.pageLayout.getActionbarHeight();				
				
			RelativeLayout rl_action_bar = new RelativeLayout(this);		
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(width,height);
			rl_action_bar.setLayoutParams(params);
			PageLayoutDesc.drawActionBarBackground(rl_action_bar);
			
			ImageView option_menu;
			items_id++;				
			option_menu = new ImageView(this);
			option_menu.setImageResource(R.drawable.top_left_icon);
			option_menu.setId(items_id);
			params = new 
				 RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						 						RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);	
			params.topMargin = 5;
			params.bottomMargin = 5;
			params.leftMargin = 10;
			
			rl_action_bar.addView(option_menu,params);
			option_menu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the id of rlMain to the shared options-menu handler.
					CommonAppData.actionOnOptionMenuSelection(GridViewForProfile.this, rlMain.getId());
				}
			});
					
			items_id++;							
			TextView title = new TextView(this);
			title.setId(items_id);
			params = new 
					RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(
					RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);
			title.setText("Thrill");
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			title.setTypeface(CommonAppData.appFont);
			rl_action_bar.addView(title, params);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonAppData.openThrillUserStream();
				}
			});
			
			items_id++;
			ImageView notificationIcon;
			notificationIcon = new ImageView(this);
			notificationIcon.setImageResource(CommonAppData.getImageIdForNotificationIcon());
			notificationIcon.setId(items_id);
			params = new 
				 RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						 						RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			params.topMargin = 5;
			params.bottomMargin = 5;
			params.rightMargin = 10;
			rl_action_bar.addView(notificationIcon,params);
			notificationIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonAppData.openConnections();
				}
			});
			topRightIcon = notificationIcon;			
			
			items_id++;
			rlMain.addView(rl_action_bar);
					
		}catch(Exception e) {
			Log.e("tag", tag + "Exception occured e =" + e);
		}
	}
	
	/**
	 * Appends a caption tile for the current grid type, then a slide hint tile picked from where
	 * the window sits in the full list.
	 */
	public void addSlideIcon() {
		GridElement slideGrid;
		// Without a grid set there are no indices to judge, so neither tile is added.
		if( pageContent.getGridSet() == null ) {
			return;
		}		
			
		int startIndex = pageContent.getGridSet().getStartIndex();
		int endIndex = pageContent.getGridSet().getEndIndex();
		int maxIndex = pageContent.getGridSet().getMaxItems();		
		String slideText ="";
		switch (selectedGridType) {
			case PROFILE_PIC:
				slideText = "Profile";
				break;
			case GALLERYITEM:
				slideText = "Gallery";
				break;
			case ABOUT_ME:
				slideText = "About Me";				
				break;
			case GIFTS:
				slideText = "Gifts";
				break;
			case USERSTREAM_PIC:
			case USERSTREAM_PIC_RANDOM:			
				slideText = "Choose One";
				break;
			case USER_CONNECTIONS:			
				slideText = "Connections";
				break;
			default:
				break;
		}
		
		// Grid types with no case above keep an empty caption.
		slideGrid = new GridElement(4, -1, 1, 1, 1, 2, 12, GRIDTYPE.TEXTVIEW, "", "",0, 0, 0, slideText, CommonAppData.defaultGridColor);		
		tileSets.add(slideGrid);
				
		// Last window but not the first gives the right-pointing hint. First window with more to
		// come gives the left-pointing hint. A window in the middle gives the two-sided hint. A
		// single window that holds every item returns here, so no popup or hint tile is shown.
		if( endIndex >= maxIndex && startIndex > 1  )
			slideText = "------>SLIDE";			
		else if( startIndex <=1 && endIndex < maxIndex)
			slideText = "SLIDE <------";
		else if(startIndex >= 5 && endIndex < maxIndex)
			slideText = "--->SLIDE<---"	;
		else
			return;
		
		// For start 5, end 8 and max 20, the middle case gives the two-sided hint. The hint tile
		// differs from the caption tile only in its fourth constructor argument.
		showSlidePopUp();
		slideGrid = new GridElement(4, -1, 1, 13, 1, 2, 12, GRIDTYPE.TEXTVIEW, "", "",0, 0, 0, slideText, CommonAppData.defaultGridColor);		
		tileSets.add(slideGrid);
	}
	
	/**
	 * Rebuilds the whole screen from tileSets. It clears rlMain, redraws the action bar, then adds
	 * one view per image or text tile, sized and placed through pageLayout from the tile's column,
	 * row, width and height numbers. Each view's id is its index i in tileSets, which the tap and
	 * option handlers depend on.
	 */
	public void displayTilesets() {
		Log.i(tag, tag + " displayTilesets start");
		// Must run before the size is read, so the caption and hint tiles added here are drawn with
		// the rest.
		addSlideIcon();
		int total_tileset = tileSets.size();
		rlMain.removeAllViews();
		drawBackgroundLayout();		
		for(int i=0 ; i<total_tileset;i++)	{    			
			GridElement temp = tileSets.get(i);
			// Tiles whose view type matches no case add no view.
			VIEWTYPE view = GridElement.getView(temp);
			switch (view) {
			
				case IMAGEWITHTEXT:
				{
					String image_src = null;								
					
					//Add request to download image.					
					if(image_src == null) {
						// Icon URL for this tile, built from the base URL, the DOWNLOADICON event
						// code and the grid id.
						image_src = CommonAppData.thrillBaseURL + "?" + "event="+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
					}
					ImageWithTextView grid = new ImageWithTextView(this,image_src,temp);
					RelativeLayout.LayoutParams params;
					final int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
					final int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
					params = new RelativeLayout.LayoutParams(width,height);	    		
					params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
					params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
					grid.setLayoutParams(params);
					grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
					rlMain.addView(grid);				
					grid.setId(i);
					// Clickable views consume their touches, so a swipe that starts on one does
					// not reach onTouch. Non-clickable tiles get no listeners.
					if(temp.isClickable() == true) {
						grid.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								actionOnImageClick(v);
							}
						});
						grid.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								actionOnImageLongClick(v);
								return true;
							}
						});
					}
					break;					
				}
				
				case  LOADERIMAGEVIEW:
				case  LOADERIMAGEVIEWTEXTOVERLAY:
				{
					String image_src = null;								
					if(image_src == null) {
						// A grid id of 0 gets a placeholder bitmap, chosen from the stored gender,
						// before the view is built. With no gender stored, the element is left as
						// it is.
						if( temp.getGridId() == 0) {
							String gender = CommonAppData.getGender();
							if( gender != null ) {
								if( gender.equalsIgnoreCase("female")) {
									temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male));									
								}
								else {
									temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female));
								}
							}	
						}	
						image_src = CommonAppData.thrillBaseURL + "?" + "event="+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
					}
					LoaderImageOverLayText grid = new LoaderImageOverLayText(this,image_src,temp);
					
					RelativeLayout.LayoutParams params;
					final int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
					final int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
					params = new RelativeLayout.LayoutParams(width,height);	    		
					params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
					params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
					grid.setLayoutParams(params);
					grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
					grid.setPadding(CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding);	//Add border around image	    		
					rlMain.addView(grid);
					grid.setId(i);
					if(temp.isClickable() == true) {
						grid.setOnClickListener(new OnClickListener() {
				    		@Override
							public void onClick(View v) {
								actionOnImageClick(v);
							}
				    	});
						grid.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								actionOnImageLongClick(v);
								return true;
							}
						});
					}				
					break;				
				}
				case LOADERIMAGEVIEWICONOVERLAY:
				{
					String image_src = null;				
					
					if(image_src == null) {
						if( temp.getGridId() == 0) {
							String gender = CommonAppData.getGender();
							if( gender != null ) {
								if( gender.equalsIgnoreCase("female")) {
									temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male));									
								}
								else {
									temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female));
								}
							}	
						}
						image_src = CommonAppData.thrillBaseURL + "?" + "event="+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
					}
					LoaderImageOverLayText grid = new LoaderImageOverLayText(this,image_src,temp);
					RelativeLayout.LayoutParams params;
					final int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
					final int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
					params = new RelativeLayout.LayoutParams(width,height);	    		
					params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
					params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
					grid.setLayoutParams(params);
					// Only sign-up page types hide the tile background. The switch has no default,
					// so other page types change nothing.
					switch(pageContent.getPageType() ) {
						case SIGN_UP:
						case MALE_SIGNUP_A:
						case MALE_SIGNUP_B:
						case FEMALE_SIGNUP_A:
						case FEMALE_SIGNUP_B:
						grid.setHideBackground(true);
					}
					grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
					grid.setPadding(CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding, CommonAppData.imagePadding);	//Add border around image	    		
					rlMain.addView(grid);
					grid.setId(i);
					if(temp.isClickable() == true) {
						grid.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								actionOnImageClick(v);
							}
						});
						grid.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								actionOnImageLongClick(v);
								return true;
							}
						});
					}				
					break;					
				}
				// Text tiles carry the caption and slide hint from addSlideIcon; a null text
				// leaves the view empty.
				case TEXTVIEW:			
				{
					TextView grid = new TextView(this);
					RelativeLayout.LayoutParams params;
					final int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
					final int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
					params = new RelativeLayout.LayoutParams(width,height);
					params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
					params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
					grid.setLayoutParams(params);
					
					int color = temp.getGridColor();
					int back_color = PageLayoutDesc.actionBarBackColor;
					grid.setBackgroundColor(back_color);					
					String text = temp.getGridText();
					if(text != null) {
						grid.setText(text);
					}
					grid.setTypeface(CommonAppData.appFont);
					grid.setGravity(Gravity.CENTER);	    		
					grid.setTextColor(Color.WHITE);				
					rlMain.addView(grid);
					grid.setId(i);
					
					// A clickable text tile routes its tap to actionOnImageLongClick.
					if(temp.isClickable() == true) {
						grid.setOnClickListener(new OnClickListener() {
				    		@Override
							public void onClick(View v) {
								actionOnImageLongClick(v);
							}
				    	});
					}
				}
				default:
				break;	
			}
		}
	}	
	
	/**
	 * Empty, so long presses on image tiles are consumed and do nothing.
	 */
	public void actionOnImageLongClick(View v) {
	}
	   	/*
		 * Callback called when single tap on an image is done	 
		 */
	   	public void actionOnImageClick(View v) {	   		
	   		tappedView = v;
	   		// The view id is the tile's index, as set in displayTilesets.
	   		GridElement element = tileSets.get(v.getId());	   		
	   		switch ( element.getGridType() ) {
	   			case PROFILE_ANSWER:
	   				updateProfileAnswer(element);
	   				break;
	   				
	   			case PROFILE_PIC:
	   			case GALLERYITEM:
	   			case ABOUT_ME:
	   			case GIFTS:
 
	   			// In selection mode the element goes into the static fields of the two other
	   			// screens and the caller gets RESULT_OK; otherwise the full-image options screen
	   			// opens.
	   			if( gallery_user_connection == true) {
	   				UserStreamHandling.galleryItemSelected = element;
	   				FullImageControls.galleryItemSelected = element;
					setResult(RESULT_OK);
	   				finish();
		   		}
	   			else {	   				
	   				viewFullImageControl(element);	   				
	        	}
	   			break;
	   			case USER_CONNECTIONS:
	   				if( isShareWithinThrill ) {
	   					actionForShareWithInThrill(element);
	   				}
	   				else {
	   					// The chat screen reads the element from its static field, so the field is
	   					// set before that activity starts.
	   					UserChatScreen.gElementUCS = element;
	    		        Intent chatMessage = new Intent(GridViewForProfile.this, UserChatScreen.class);
		                startActivity(chatMessage);
	   				}
	   				break;
	   			default:
	   				break;	
	   		}				
	   	}
	
	   	public void updateProfileAnswer (GridElement element ) {		
		   	XmlHandling.string_to_append = null;						
			// response is "parentGridId:gridId", e.g. 12:34. The reply is the plain status handled
			// by actionOnResponseFromServer.
			XmlHandling.string_to_append = "event=" + EVENTTYPE.PROFILE_ACTIONS.getCode() + "&mid=" + CommonAppData.getMId() + "&action=" + ACTIONTYPE.UPDATE.getCode()								
											+ "&pgid=" + pageContent.getPageId() + "&pgtype=" + pageContent.getPageType().getCode() + "&response=" + element.getparentGridId() + ":" + element.getGridId();
			   // A reply of "1" makes actionOnResponseFromServer reload the first window, so the
			   // updated answer shows.
			   getPageContentFromServer( CommonAppData.responseType[0] );
		}
			
		/*
		 * Share given picture with given person
		 */
		public void actionForShareWithInThrill(GridElement gelement) {
			// The screen finishes in both branches. It returns RESULT_CANCELED with a toast when
			// the element allows "0" messages, and otherwise RESULT_OK with the member id under
			// to_send_mid.
			Intent intent = new Intent();			
			if( gelement.getAllowedMessages().equalsIgnoreCase("0")) {
				Toast.makeText(getApplicationContext(), "Please wait for a response to send additional messages.", Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED, intent);
			}
			else { 
				intent.putExtra("to_send_mid", gelement.getGridMid());
				setResult(RESULT_OK,intent);
			}
			finish();
		}
		
		/*
		 * Sign up Page functionality below
		 */
		public String getHeaderFieldsSignUp() {
			String hFields = "";			
			
			for( int i=0; i < tileSets.size(); i++) {
				GridElement temp = tileSets.get(i);						
				if(temp.getGridType().equals(GRIDTYPE.EDITBOX_EMAIL) ) {
					// Child i+1 is read because child 0 of rlMain is the action bar, and each
					// earlier tile is taken to have added exactly one view in order.
					EditText email = (EditText)rlMain.getChildAt(i+1);
					if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
		                Toast.makeText(getApplicationContext(), "Enter valid email id", Toast.LENGTH_SHORT).show();
		                return null;
		            }
					hFields += "email," + email.getText().toString() + ",";
				}
			}
			return hFields;
		}
		/*
		 * Sign up Page functionality for the password field
		 */
		public String getHeaderFieldsPassword() {
			// Same scheme for password tiles, giving "password,<text>,"; an empty entry returns
			// null.
			String hFields = "";			
			
			for( int i=0; i < tileSets.size(); i++) {
				GridElement temp = tileSets.get(i);						
				if(temp.getGridType().equals(GRIDTYPE.EDITBOX_PASSWORD) ) {
					EditText password = (EditText)rlMain.getChildAt(i+1);
					if ( password.getText().toString().equalsIgnoreCase("")) {
						Toast.makeText(getApplicationContext(), "Enter valid password", Toast.LENGTH_SHORT).show();
						return null;
					}
					hFields += "password," + password.getText().toString() + ",";
				}
			}
			return hFields;
		}
		
	/**
	 * Tracks a horizontal swipe from ACTION_DOWN to ACTION_UP. A move of more than 70 pixels to
	 * the left loads the next window while more items remain; a move of more than 70 to the right
	 * loads the previous window when one exists. With start 5, end 8 and max 20, both directions
	 * are allowed. It returns true for every event so the view keeps receiving the rest of the
	 * gesture.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		
		Log.e(tag, tag + " onTouch X = " + me.getX() );
		// Before a page with a grid set has arrived there is no window to move.
		if( pageContent == null || pageContent.getGridSet() == null ) {
			return true;
		}
		
		int startIndex = pageContent.getGridSet().getStartIndex();
		int endIndex = pageContent.getGridSet().getEndIndex();
		int maxIndex = pageContent.getGridSet().getMaxItems();
		
		switch(me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.e(tag, tag + "Action down");
			oldTouchValue = me.getX();
			break;
		case MotionEvent.ACTION_UP:
			Log.e(tag, tag + "Action up");
			float currentX = me.getX();
			
			//Right to left motion
			if(oldTouchValue - currentX > 70) {
				
				if( (startIndex <= 1 && endIndex < maxIndex ) || ( startIndex >= 5 && endIndex < maxIndex)) {
					Log.e(tag, tag + "Show next movement");					
					// The old tiles are cleared at once, before the new page arrives.
					rlMain.removeAllViews();
					showNextGridSet();
					// Only the flipper is animated here; the tiles themselves are redrawn later by
					// displayTilesets.
					flip.setInAnimation(AnimationHelper.inFromRightAnimation());
			        flip.setOutAnimation(AnimationHelper.outToLeftAnimation());
			        flip.showNext();
				}
			}
			
			//Left to right motion
			if(currentX - oldTouchValue > 70) {
				if( (endIndex >= maxIndex && startIndex > 1 ) || (startIndex >= 5 && endIndex < maxIndex) ) {					
					Log.e(tag, tag + "Show previous movement");
					rlMain.removeAllViews();
					showPreviousGridSet();
				    flip.setInAnimation(AnimationHelper.inFromLeftAnimation());
			        flip.setOutAnimation(AnimationHelper.outToRightAnimation());
			        flip.showPrevious();
				}
			}					
			break;
		}		
		return true;
	}
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the progress dialog for it.
	 */
	final int DIALOG_DOWNLOAD_PROGRESS = 1;
	/**
	 * Runs on the UI thread, with messages from onPostExecute carrying the response kind as obj.
	 * Index 0 means a status reply in responseFromServer and index 1 a page in nextPage. A missing
	 * page shows No Data and closes the screen.
	 */
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	String controlRType = (String) msg.obj;
        	
        	if( controlRType.equalsIgnoreCase(CommonAppData.responseType[0])) {
        		actionOnResponseFromServer(responseFromServer);
        	}
        	else if( controlRType.equalsIgnoreCase(CommonAppData.responseType[1])) {
        		if(nextPage != null) {					
        			pageContent = nextPage;					
        			tileSets = pageContent.getGridElements();
        			displayTilesets();
        		}
        		else {
        			Toast.makeText(getApplicationContext(), "No Data", Toast.LENGTH_SHORT).show();						
        			finish();
        		}
        	}
        }
    };
    
    /**
     * Only "1" and "0" are acted on; any other reply is ignored. On success the first window is
     * requested afresh.
     */
    public void actionOnResponseFromServer(String response) {
    	if( response.equalsIgnoreCase("1")  ) {
    		Toast.makeText(getApplicationContext(), "Done Successfully!!", Toast.LENGTH_SHORT).show();
    		XmlHandling.string_to_append = getStringToAppendForURL(1, true);
    		getPageContentFromServer( CommonAppData.responseType[1] );
    	}
    	else if( response.equalsIgnoreCase("0")  ) {
    		Toast.makeText(getApplicationContext(), "Failed. Please try later.", Toast.LENGTH_SHORT).show();    		
    	}
    }
    
    /**
     * Runs on the background thread; the result is only used once mHandler copies it into
     * pageContent.
     */
    public void downloadFile() {						
		nextPage = XmlHandling.getPageContent(CommonAppData.thrillBaseURL);		
	}
	
	/**
	 * Called from onPostExecute on the UI thread. It closes the progress dialog that showDialog
	 * opened before handing the response kind to mHandler.
	 */
	public void message_to_main_activity(String rType) {
		Log.i(tag, tag + "message_to_main_activity start");		
		Loadingdialog.cancel();
		Message msg = new Message();
		msg.obj = rType;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Background-thread counterpart of downloadFile, for plain status replies.
	 */
	public void sendAction() {
		responseFromServer = XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL);
	}
	   
	/**
	 * The background step only fills responseFromServer or nextPage. The UI reads them after
	 * onPostExecute hands the type to mHandler.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
	        
	        @Override
	        protected String doInBackground(String... params) {   		
	        	// Any other kind does no network work but is still passed on to mHandler, which
	        	// then ignores it.
	        	if( params[0].equalsIgnoreCase(CommonAppData.responseType[0])) {
		        	sendAction();
	        	}
	        	else if( params[0].equalsIgnoreCase(CommonAppData.responseType[1])) {
	        		downloadFile();
	        	}
	        	// The kind is returned unchanged so onPostExecute can route the result.
	        	return params[0];
	        }
	        
	        @Override
	        protected void onPostExecute(String rType) {
	            Log.v("info", tag + "onPostExecute");
	            message_to_main_activity(rType);
	        }
	        
	        @Override
	        protected void onProgressUpdate(Integer... values) {
	        	super.onProgressUpdate(values);
	        	
	        }
	        
	        @Override
	        protected void onPreExecute() {
	        	Log.v("info", tag + "onPreExecute");
	        }
		}
	   	   
	   	/**
	   	 * Activity.showDialog calls this only the first time for an id and reshows the same dialog
	   	 * afterwards. It cancels any open dialog, then builds, shows and returns a non-cancelable
	   	 * progress dialog for DIALOG_DOWNLOAD_PROGRESS; other ids get null.
	   	 */
	   	@Override
	    protected Dialog onCreateDialog(int id) {
			if((Loadingdialog != null) && (Loadingdialog.isShowing() == true)){
				Loadingdialog.cancel();
			}		
	    	switch (id) {		        
	        case DIALOG_DOWNLOAD_PROGRESS:
	           	Loadingdialog = new ProgressDialog(this);
	            Loadingdialog.setMessage("Please wait!");	            
	            Loadingdialog.setCancelable(false);	            
	            Loadingdialog.show();
	      	  	// The dialog is not cancelable, so this key listener cancels the running download
	      	  	// on Back and closes the dialog only if the cancel took effect. A cancelled
	      	  	// AsyncTask skips onPostExecute, so mHandler gets nothing.
	      	  	Loadingdialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
	        	   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        		   if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
	        			   boolean val = xmldownload.cancel(true);
	        			   if( val == true) {
	        				   dialog.cancel();
	        			   }
	        			   Log.i(tag, tag + "Cancel Tast val = " + val );
	        			   return true; // back key press is consumed here
	               	    }
	        	       	return false; // pass on to be processed as normal
	        	   }
	        	} );	         	
	      	  	Loadingdialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
	      	  		public void onDismiss(DialogInterface dialog) {
	      	  		}
	      	  	});
	      	  	return Loadingdialog;
	    	default:
	        	return null;
	    	}
	    }
	   	
	   	public void showSlidePopUp() {
	   		// The slide popup opens only when PopUp reports it should be shown.
	   		if( PopUp.getIsSlidePopupToShow() == true ) {
	   			Intent popUp = new Intent(this,PopUp.class);				 
	   			popUp.putExtra("popUpType", PopUp.POPUPTYPE.SLIDE_SCREEN.getCode());
	   			startActivity(popUp);
	   		}
	   	}
	   	
	   	/*
		 * Step 1: Callback called on taping image .
		 * Step 2: Shows pop up for action on Full image
		 * Step 3: After action on pop up is done, control returns to onActivityResult().
		 * Step 4: Called right corresponding function based on action.
		 */
	   	public void viewFullImageControl(GridElement element) {
	   		Intent contentMenu = new Intent(this, FullImageControls.class);
	   		// The full-image screen reads the element from this static field.
	   		FullImageControls.gElementFIC = element;
	        contentMenu.putExtra("showBottomOptions", true);
	        startActivityForResult( contentMenu, FULLIMAGEVIEWACTION );
	   	}
	   	
	   	/**
	   	 * Only FULLIMAGEVIEWACTION with RESULT_OK is handled; a missing option extra becomes -1.
	   	 */
	   	@Override
		protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			
	   		switch (requestCode) {
			
		   		case FULLIMAGEVIEWACTION:
		   			if (resultCode == RESULT_OK) {
		   				int res = data.getIntExtra("profile_option_selected", -1);
		   				actionOnProfileViewElement( res );
		   			}
		   			break;
			
		   		default:
		   			break;
		   	}
		}
		
		/**
		 * An option of -1 closes this screen. Otherwise the tapped element's type picks the
		 * handler, and gifts or other types do nothing.
		 */
		public void actionOnProfileViewElement(int response) {
			GridElement element = tileSets.get(tappedView.getId() );			
			
			if( response == -1) {
				finish();
			}
			else {
				switch ( element.getGridType() ) {
					case PROFILE_PIC:
						actionOnProfilePic(response);
						break;
					case GALLERYITEM:
						actionOnGalleryItem(response);
						break;
					case ABOUT_ME:
						actionOnAboutMeItem(response);
						break;
					default:
						break;
				}
			}
		}
		
		/**
		 * 0 makes the picture the default and 1 deletes it, both sent as status requests; any
		 * other value sends nothing.
		 */
		public void actionOnProfilePic( int response ) {
			ACTIONTYPE action; 
			String rtype;
			switch( response ) {
				case 0:					
					action = ACTIONTYPE.MAKEDEFAULT;					
					rtype = CommonAppData.responseType[0];
					break;
				case 1:
					action = ACTIONTYPE.DELETE;
					rtype = CommonAppData.responseType[0];
					break;
				default:
					return;
			}
			sendRequestToServer(action.getCode(), rtype);
		}
		
		/**
		 * Values of 10 or more mean share, with the last digit choosing the target, so 11 gives
		 * subpos 1. A plain 0 reaches actionOnShare with -1, which matches no case; 1 sends a
		 * delete.
		 */
		public void actionOnGalleryItem( int response ) {
			
			int subpos = -1;
			ACTIONTYPE action;
			String rtype;
			if( response >= 10 ) {
				subpos = response%10;
				response = 0;
			}
			
			switch( response ) {
				case 0:
					actionOnShare(subpos);
					break;
					
				case 1:
					action = ACTIONTYPE.DELETE;
					rtype = CommonAppData.responseType[0];
					sendRequestToServer(action.getCode(), rtype);
					break;
			}
				 
		}
		
		/**
		 * Target 0 sends the image by email. Target 1 sends a SHARE action when the stored sign-up
		 * kind is FACEBOOKSIGNUP. Otherwise it opens a browser at getFacebookURL with &share=<grid
		 * id> and closes, or does nothing when that URL is null.
		 */
		public void actionOnShare(int pos) {
			final GridElement element = tileSets.get(tappedView.getId() );
			ACTIONTYPE action; 
			String rtype;
			
			switch (pos) {
				case 0:
					CommonAppData.sendImageViaEmail(element);
					break;
				case 1:
					if( CommonAppData.getSignUpInfo().equalsIgnoreCase(SIGNUPINFO.FACEBOOKSIGNUP.getCode()) ) {
						action = ACTIONTYPE.SHARE;					
						rtype = CommonAppData.responseType[0];
						sendRequestToServer(action.getCode(), rtype);
					}
					else {						
						String url = CommonAppData.getFacebookURL();
						if( url != null) {
							CommonAppData.openBrowser(url + "&share=" + element.getGridId());
							finish();	
						}
					}					
				break;
				default:
					break;
			}
		}
		
		/**
		 * Only 0 is handled. The EDIT action goes out as a page request, so the reply is drawn as
		 * a new page.
		 */
		public void actionOnAboutMeItem(int response) {
			ACTIONTYPE action; 
			String rtype;
			switch( response ) {
					
				case 0:
					action = ACTIONTYPE.EDIT;					
					rtype = CommonAppData.responseType[1];
					sendRequestToServer(action.getCode(), rtype);
					break;				
				default:
					return;
			}			 
		}
		
		/**
		 * Builds the profile action query from the tapped element's type and grid id, the member
		 * id and the action code, then starts the request. It needs tappedView from an earlier
		 * tap.
		 */
		public void sendRequestToServer(int action, String rType) {
			GridElement element = tileSets.get(tappedView.getId() );
			XmlHandling.string_to_append = null;						
			XmlHandling.string_to_append = "event=" + EVENTTYPE.PROFILE_ACTIONS.getCode() + "&type=" + element.getGridType().getCode() + "&cid=" + element.getGridId() + 
			"&mid=" + CommonAppData.getMId() + "&action=" + action;
			getPageContentFromServer(rType );
		}
	   	
	    @Override
	    public void onStart() {
	       super.onStart();
	       // The analytics session starts here and ends in onStop.
	       CommonAppData.flurryOnStartSession(GridViewForProfile.this, CommonAppData.flurryApiKey);
	       Log.v(tag, tag + " onStart");
    	}
	   	
	   	@Override
	   	public void onRestart() {
	   		super.onRestart();
	   		Log.v(tag, tag + " onRestart");
	   	}
	   	
	   	@Override
	   	public void onPause() {
	   		super.onPause();
	   		Log.v(tag, tag + " onPause");
	   	}
	   	
	   	@Override
	   	public void onResume() {
	   		super.onResume();
	   		Log.v(tag, tag + " onResume");
	   		// Marked open on resume and marked closed only in onDestroy, not in onPause.
	   		CommonAppData.setApplicationOpen(true);
	   	}
	   	
	   	@Override
	   	public void onStop() {
	   		super.onStop();
	   		CommonAppData.flurryOnStopSession( GridViewForProfile.this );
	   		Log.v(tag, tag + " onStop");	   		
	   	}
	   	
	   	@Override
	   	public void onDestroy() {
	   		super.onDestroy();
	   		Log.v(tag, tag + " onDestroy");
	   		CommonAppData.setApplicationOpen(false);
	   		// The static icon lets the notification service reach this screen; a finished one lets go.
	   		if (topRightIcon != null && topRightIcon.getContext() == this)
	   			topRightIcon = null;
	   	}
}
