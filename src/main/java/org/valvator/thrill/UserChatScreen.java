/*
 * Shows one chat thread between the user and a connection. It builds an action bar and a
 * chat-control strip, works out which range of messages to fetch, downloads the page on an
 * AsyncTask, and renders each message as a date separator plus a row holding a profile picture and
 * a text, image or emoticon bubble. The thread comes in through the static gElementUCS. The query
 * for each download is placed in XmlHandling.string_to_append beforehand and cleared when the
 * download ends. Results pass from onPostExecute through mHandler to displayTilesets, which
 * rebuilds the whole screen and scrolls to the bottom; sending something goes through
 * UserStreamHandling, whose OK result starts a new fetch.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance fields hold the views built for the current page and the result of the last download.
 * The static fields carry data between this screen and the other screens it opens.
 */
public class UserChatScreen extends Activity{
	
	String tag = "TH: UserChatScreen ";
	
	/**
	 * A new task is created for each fetch, because an AsyncTask instance can run only once; the
	 * back-key handler cancels whichever one is current.
	 */
	DownloadFile xmldownload;
	RelativeLayout rlMain, rlScroll, rlchatControl;
	ScrollView sView;
	PageContent nextPage;
	static GridSet gSetUCS;
	/**
	 * Read in onCreate without being assigned here, so it must hold the thread before the activity
	 * starts. If it is null, the request string stays null and the screen closes at once.
	 */
	static GridElement gElementUCS;
	List<GridElement> tileSets;
	PageContent pageContent;
	/**
	 * The smallest window of messages requested once a thread holds more than this many.
	 */
	final int minimumRequestNumber = 10;
	final int SEND_DATA_TO_CHAT = 1;
	final int INTRODUCTION_POPUP = 2;
	
	/**
	 * Holds one picture element per message row, indexed like tileSets. A message row is drawn
	 * only while its index is below this list's size, and profile-picture view ids map back into
	 * it.
	 */
	static List<GridElement> chatProfilePic;
	
	/**
	 * Overwritten by every message row drawn, so it ends up holding the value of the last row. It
	 * decides the hint under the chat and which options stay clickable.
	 */
	String allowMessage;
	TextView tutorial;
	/**
	 * Distance in pixels from the right screen edge used to place the tutorial tip.
	 */
	int tutorialX;
	/**
	 * Kept in a field so the emoticon screen's listener can dismiss the options popup that opened
	 * it.
	 */
	List_PopUp mQuickAction;
	
	// handles the result of the xml download
	Handler mHandler = new Handler() {
        // The Handler is created on the activity's thread, so this runs on the UI thread after
        // message_to_main_activity posts the outcome.
        public void handleMessage(Message msg) {
	    	Log.i(tag,tag+"handleMessage start");
	    	String string_to_match = (String)msg.obj;
	    	// Only the exact word "display_tilesets" (ignoring case) renders the page. Any other
	    	// text, such as the failure message, shows the network error instead.
	    	if(string_to_match.equalsIgnoreCase("display_tilesets")){
	    		
	    		displayTilesets();
	    	}
	    	else{
	    		Toast.makeText(getApplicationContext(), "Error "+XmlHandling.networkError, Toast.LENGTH_SHORT).show();
	    	}
        }
	};
	
	/**
	 * Shares the value 1 with SEND_DATA_TO_CHAT without conflict, because dialog ids and request
	 * codes are separate namespaces.
	 */
	final int DIALOG_DOWNLOAD_PROGRESS = 1;
	/**
	 * Created in onCreateDialog and cancelled in message_to_main_activity once the download
	 * returns.
	 */
	ProgressDialog Loadingdialog;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.grid_view_for_profile);
        
        // The list is static, so replacing it here drops any pictures left from an earlier chat
        // screen.
        chatProfilePic = new ArrayList<GridElement>();
        
        // Must come after setContentView, because drawing looks up rl_main in that layout.
        drawBackgroundLayout();
        
        // The argument is not read; the window always comes from gElementUCS's totals.
        XmlHandling.string_to_append = getStringToAppendForURL(1);
	      
        if(XmlHandling.string_to_append == null) {
            Toast.makeText(getApplicationContext(), "No messages available", Toast.LENGTH_SHORT).show();
            finish();
        }
        else 
           getPageContentFromServer();
    }
    
   //  start=<starting no.>&end=<ending no> will be sent in url.
    public String getStringToAppendForURL(int val){

    	// Stays null unless the whole body succeeds, which is how callers tell "no messages" apart
    	// from a request to send.
    	String stringToAppend = null;
    	try{
	    	// Picks the message window to request. If there are 10 or fewer messages, it asks for
	    	// 1..total. Otherwise it asks for at least 10, or the unread count if that is larger.
	    	// For example, total 25 and unread 3 give request 10, start 25-3-10=12, end 25; a start
	    	// below 1 becomes 1. A parse failure or an exception from gElementUCS leaves the result
	    	// null, and callers treat null as "no messages".
	    	int totalNumber = Integer.parseInt(gElementUCS.getTotalMessages());
	    	int unreadmessages = Integer.parseInt(gElementUCS.getUnreadMessages());	
	    	int requestNumberOfMessages;
	    	int start =1;
	    	int end = totalNumber;
	    	
	    	// A total of zero or below returns null straight away, before any query is built.
	    	if(totalNumber <= 0)// no messages 
	    		return null;
	    	else if(totalNumber > minimumRequestNumber)
	    	{	    		
	    		if(unreadmessages < minimumRequestNumber)  // here we have to decide the no. of messages to display
	    			requestNumberOfMessages = minimumRequestNumber;
	    		else 
	    			requestNumberOfMessages = unreadmessages;
	    		
	    		start = Math.max(1, totalNumber-unreadmessages-requestNumberOfMessages);
	    		
	    		end = totalNumber;
	    	}
	    	// Combines the connections event code, the messages grid type, the computed window and
	    	// the thread id into one query fragment.
	    	stringToAppend = "event="+XmlHandling.EVENTTYPE.CONNECTIONS_EVENT.getCode()+"&type="+GridElement.GRIDTYPE.MESSAGES.getCode()+"&start="+start+"&end="+end+"&threadid="+gElementUCS.getChatThreadId();
    	}
    	catch(Exception e){
    		
    	}
    	return stringToAppend;
    }
    
    
    /**
     * Needs XmlHandling.string_to_append set first. showDialog runs before execute so that
     * Loadingdialog exists when onPostExecute cancels it.
     */
    public void getPageContentFromServer()
    {
    	 Log.i(tag, tag+"getPageContentFromServer start");
         showDialog(DIALOG_DOWNLOAD_PROGRESS);
         xmldownload = new DownloadFile();
         xmldownload.execute("");
    }
    
    
    /**
     * Both paging methods build the same window from gElementUCS, since the direction argument is
     * ignored.
     */
    public void showPreviousGridSet()
    {
		XmlHandling.string_to_append = getStringToAppendForURL(-1);		
		getPageContentFromServer();
    }
    
    public void showNextGridSet(){
    	
		XmlHandling.string_to_append = getStringToAppendForURL(1);
		getPageContentFromServer();
    }
    
    /**
     * Builds the action bar with ids 998, 999, 1000 and 1001 in order, then hangs the chat strip
     * below it. An exception is logged and swallowed, so a failure leaves the bar partly built.
     */
    public void drawBackgroundLayout()
	{
    	int items_id = 998;
    	try{
    		rlMain = (RelativeLayout) findViewById(R.id.rl_main);
    		
    		
	    	// Bar size comes from the shared page layout in ThrillMmtActivity, so that must be set
	    	// up before this screen opens.
	    	int width = ThrillMmtActivity.pageLayout.getActionbarWidth();
	    	int height = ThrillMmtActivity.pageLayout.getActionbarHeight();
	    	RelativeLayout.LayoutParams params;
	    	
	    	RelativeLayout rl_action_bar = new RelativeLayout(this);
	    	params =  new RelativeLayout.LayoutParams(width,height);
	    	rl_action_bar.setLayoutParams(params);	    	
	    	PageLayoutDesc.drawActionBarBackground(rl_action_bar);
	    	rl_action_bar.setId(items_id);
	    	
	    	items_id++;
	    	
	    	ImageView option_menu = new ImageView(this);
	    	option_menu.setImageResource(R.drawable.top_left_icon);
	    	option_menu.setId(items_id);
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    	
	    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);

	    	params.topMargin = 5;
	    	params.bottomMargin = 5;
	    	params.leftMargin = 10;
	    	rl_action_bar.addView(option_menu,params);
	    	
	    	option_menu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
						actionOnOptionMenuSelection();
				}
			});
	    	
	    	
	    	items_id++;
	    	
	    	TextView title = new TextView(this);
	    	title.setId(items_id);
	    	
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

	    	title.setText("Thrill");
	    	title.setTextColor(Color.WHITE);
	    	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
	    	title.setTypeface(CommonAppData.appFont);
	    	rl_action_bar.addView(title,params);
	    	title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
						CommonAppData.openThrillUserStream();
				}
			});
	    	
	    	items_id++;
	    	
	    	ImageView notificationIcon = new ImageView(this);
	    	notificationIcon.setImageResource(CommonAppData.getImageIdForNotificationIcon());
	    	notificationIcon.setId(items_id);
	    	
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    	
	    	params.topMargin = 5;
	    	params.bottomMargin = 5;
	    	params.rightMargin = 10;
	    	rl_action_bar.addView(notificationIcon,params);
	    	
	    	notificationIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					CommonAppData.openConnections();
				}
			});
	    	
	    	items_id++;
	    	// Published through a static field so code outside this activity can change the icon;
	    	// onDestroy releases it.
	    	topRightIcon = notificationIcon;
	    	
	    	rlMain.addView(rl_action_bar);
	    	
	    	// Passes the bar's id so the strip is laid out with a BELOW rule against it.
	    	drawChatControls(rl_action_bar.getId());
    	}
    	
    	catch(Exception e){
    		Log.e("tag",tag+"Exception occured e ="+e);
    	}
	}
    
    static ImageView topRightIcon;
    
    /**
     * Builds the strip showing the connection's picture and an Options button, with ids counting
     * up from 789456. Exceptions are logged and swallowed.
     */
    public void drawChatControls(int belowid)
    {
    	int items_id = 789456;
    	try{
	    	int width = ThrillMmtActivity.pageLayout.getActionbarWidth();
	    	// The strip is three quarters of the action bar's height; with a bar 80 px high it
	    	// gets 60 px.
	    	int height = ThrillMmtActivity.pageLayout.getActionbarHeight()*3/4;
	    	
	    	rlchatControl = new RelativeLayout(this);
	    	RelativeLayout.LayoutParams params;
	    	params =  new RelativeLayout.LayoutParams(width,height);
	    	params.addRule(RelativeLayout.BELOW,belowid);
	    	rlchatControl.setLayoutParams(params);	    	
	    	rlchatControl.setId(items_id);

	    	PageLayoutDesc.drawChatControlBackground(rlchatControl);
	    	
	    	rlMain.addView(rlchatControl);
	    	
	    	items_id++;
	    	TextView connWith = new TextView(this);
	    	connWith.setId(items_id);
	    	
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    	params.leftMargin = ThrillMmtActivity.pageLayout.getRowWidth()/3;
	    	

	    	connWith.setText(" Connecting :");
	    	connWith.setTextColor(Color.WHITE);
	    	connWith.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    	connWith.setTypeface(CommonAppData.appFont);
	    	rlchatControl.addView(connWith,params);
	    	
	    	// This params object is already attached to connWith, so the rule added after addView
	    	// still reaches it at the first layout.
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    	
	    	items_id++;
	    	
	    	ImageView connImage = new ImageView(this);
	    	connImage.setImageResource(R.drawable.top_left_icon);
	    	connImage.setId(items_id);
	    	// The picture is square with side height minus a quarter of it: for a 60 px strip, 60
	    	// - 15 = 45 px.
	    	params =  new RelativeLayout.LayoutParams(height-height/4,height-height/4);
	    	params.addRule(RelativeLayout.RIGHT_OF,connWith.getId());
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    	params.leftMargin= 4;
	    	connImage.setPadding(1, 1, 1, 1);
	    	connImage.setBackgroundColor(Color.WHITE);
	    	// Shows the bitmap already held by the thread element; no download is started here.
	    	connImage.setImageBitmap(UserChatScreen.gElementUCS.getGridImageData());
	    	rlchatControl.addView(connImage,params);
	    	
	    	items_id++;
	    	
	    	RelativeLayout chatOption = new RelativeLayout(this);
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,height);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    	// Clicking anywhere in this container, not only on its text, opens the options list.
	    	params.rightMargin = ThrillMmtActivity.pageLayout.getRowWidth()/3;
	    	chatOption.setLayoutParams(params);	    	
	    	chatOption.setId(items_id);
	    	rlchatControl.addView(chatOption,params);
	    	
	    	chatOption.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					showChatOptionsList(v);						
				}
			});
	    	

	    	items_id++;
	    	
	    	TextView optionText = new TextView(this);
	    	optionText.setId(items_id);
	    	
	    	params =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    	optionText.setText(" Options");
	    	optionText.setGravity(Gravity.CENTER_VERTICAL);
	    	optionText.setPadding(ThrillMmtActivity.pageLayout.getRowWidth()/2, 0, 0, 0);
	    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
	    	optionText.setTextColor(Color.WHITE);
	    	optionText.setBackgroundResource(R.drawable.chat_option);	    	
	    	optionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
	    	optionText.setTypeface(CommonAppData.appFont);
	    	chatOption.addView(optionText,params);
	    	
	    	items_id++;
	    	
	    	TextView optionImageLine = new TextView(this);
	    	optionImageLine.setId(items_id);
	    	// A divider 2 px wide placed to the left of the Options button.
	    	params =  new RelativeLayout.LayoutParams(2,height);
	    	params.rightMargin = ThrillMmtActivity.pageLayout.getRowWidth()/3;
	    	params.addRule(RelativeLayout.LEFT_OF,chatOption.getId());
	    	optionImageLine.setBackgroundColor(CommonAppData.optionPopUpListColor);	    	
	    	rlchatControl.addView(optionImageLine,params);
	    	items_id++;
	    	
	    	
	    	tutorialX = 93;
    	}
    	catch(Exception e){
    		Log.e("tag",tag+"Exception occured e ="+e);
    	}
    }
    
    /**
     * The tip appears at most once: the read and the write both use the key
     * "userChatScreenTutorial0", defaulting to true, and the key is set to false right after the
     * first display.
     */
    public void showTutorial(String message)
    {
    	final SharedPreferences pref  = CommonAppData.pref;
    	
    	if(pref.getBoolean("userChatScreenTutorial0",true)){
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int heightPixels = metrics.heightPixels;
			int width = metrics.widthPixels;
			tutorial = new TextView(this);		
			RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			// Pushes the tip's left edge to tutorialX pixels from the right screen edge.
			lp.leftMargin = width-tutorialX; 
			lp.addRule(RelativeLayout.BELOW,rlchatControl.getId());	

			tutorial.setText(message);
			tutorial.setTextColor(Color.WHITE);
			tutorial.setGravity(Gravity.CENTER);
			tutorial.setBackgroundColor(Color.parseColor("#D48084"));
			rlMain.addView(tutorial, lp);
			// The tip is removed after 5000 ms; the ticks each second only log.
			new CountDownTimer(5000,1000) {				 
				public void onTick(long millisUntilFinished) {
					Log.v("info",tag+"start_timer ontick");
				}				 
				public void onFinish() {
					rlMain.removeView(tutorial);
				}
			}.start();	
		
			
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("userChatScreenTutorial"+0, false);
			edit.commit();
    	}
    }
    
    public void showChatOptionsList(View actionMenu)
    {
    	ActionItem sendEmoticon = new ActionItem(0, "Send Emoticon");
    	ActionItem sendGallery = new ActionItem(0, "Send from Gallery");
    	// When allowMessage is "0", sending emoticons and gallery images is disabled until the
    	// other side replies.
    	if(allowMessage != null && allowMessage.equalsIgnoreCase("0")){
    		
    		sendEmoticon.setIsClickable(false);
    		sendGallery.setIsClickable(false);
    	}
    	
    	// These three entries are always shown but never clickable, and actionOnOptionSelection
    	// has no case for their positions.
    	ActionItem interestGame = new ActionItem(0, "Interest Game");
    	interestGame.setIsClickable(false);
    	ActionItem viewProfile = new ActionItem(0, "View Profile");
    	viewProfile.setIsClickable(false);
    	ActionItem freeChat = new ActionItem(0, "Free Chat");
    	freeChat.setIsClickable(false);
    	    	
    	SideMenuListAdapter.listType = SideMenuListAdapter.CUSTOMLISTTYPE.CHATOPTIONLIST;
    	mQuickAction = new List_PopUp(this,0,false);
    	mQuickAction.setListBackColor(CommonAppData.optionPopUpListColor, new ColorDrawable(Color.parseColor("#913338")));
    	
    	mQuickAction.addActionItem(sendEmoticon);
    	mQuickAction.addActionItem(sendGallery);
    	mQuickAction.addActionItem(interestGame);
    	mQuickAction.addActionItem(viewProfile);
    	mQuickAction.addActionItem(freeChat);

    	
    	// The position passed on matches the order of addActionItem: 0 is emoticon, 1 is gallery.
    	mQuickAction.setOnActionItemClickListener(new List_PopUp.OnActionItemClickListener() {			
			public void onItemClick(List_PopUp quickAction, int pos, int actionId) {
				actionOnOptionSelection(pos);		
				mQuickAction.dismiss();
			}
		});    	
    	    	
    	// The animation style is set after show, so it applies to the popup's later animations.
    	mQuickAction.show(actionMenu);		
    	mQuickAction.setAnimStyle(ThrillPopUp.ANIM_GROW_FROM_CENTER); 
    }
    
    public void actionOnOptionSelection(int pos)
    {
    	// Both actions read the thread from UserStreamHandling's static field, so it is filled
    	// before either path runs.
    	UserStreamHandling.gElementUSH = gElementUCS;    	
    	switch(pos)
		{
			case 0: // send emoticon screen
				CommonAppData.sendActionToFlurry("image sent", "user chat");
				openEmoticonScreen();
				break;
			case 1: // send image from gallery
				CommonAppData.sendActionToFlurry("image sent", "user chat");
				// Sends userStreamActions[3] with no text and no emoticon, meaning -1, so neither
				// optional extra is added.
				sendResponseToServer(UserStreamHandling.userStreamActions[3],null,-1);
				break;
		}
    }
    
    public void actionOnOptionMenuSelection()
    {
		// Converts 40 dp to pixels for the current screen density, for example 60 px at density
		// 1.5.
		int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()); 
    	// Must run before startActivity so the side menu can slide out over this layout.
    	SlideoutActivity.prepare(this, rlMain.getId(), offset);
    	startActivity(new Intent(this, SideMenuActivity.class));
    	// Passing 0 and 0 turns off the default transition, leaving the slide to SlideoutActivity.
    	overridePendingTransition(0,0);
    }
    
    /**
     * Adds a hint under the last row based on allowMessage: "0" shows a waiting note, "1" or "3"
     * shows a tappable prompt, and null or any other value adds nothing. The pronoun follows the
     * user's stored gender: a female user reads "he".
     */
    public void allowMessageActions(RelativeLayout onToView, int belowId)
    {
    	Log.i(tag,tag+"allowMessageActions allowMessage"+allowMessage);
    	if(allowMessage != null){
    		RelativeLayout.LayoutParams lp;
    		TextView action = new TextView(this);
    		action.setBackgroundResource(R.layout.chat_allowmessage_action_back);
    		action.setGravity(Gravity.CENTER);
    		
    		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    		lp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
    		lp.addRule(RelativeLayout.BELOW,belowId);
    		action.setPadding(3, 3, 3, 3);
    		action.setTextColor(Color.parseColor("#c0494f"));
    		
    		if(allowMessage.equalsIgnoreCase("0")){
    			
    			if(CommonAppData.getGender().equals("female")){
    				action.setText("Sit tight. When he responds, you can continue chatting.");
    			}
    			else{
    				action.setText("Sit tight. When she responds, you can continue chatting.");
    			}
    			onToView.addView(action,lp);
    		}
    		else if(allowMessage.equalsIgnoreCase("1") || allowMessage.equalsIgnoreCase("3")){
    			// Here the other side has replied, so the one-time tip announcing unlocked
    			// emoticons and images is shown.
    			showTutorial("You can now send more emoticons and images too!");
    			if(CommonAppData.getGender().equals("female")){
    				action.setText("He responed. Tap here to introduce yourself");
    			}
    			else{
    				action.setText("She responed. Tap here to introduce yourself.");
    			}
    			
    			action.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// For "3" the introduction action is sent at once with no text. For "1"
						// the introduction page is opened first, and its OK result sends the same
						// action with the entered name.
						if(allowMessage.equalsIgnoreCase("3"))
							sendResponseToServer(UserStreamHandling.userStreamActions[0],null,-1);
						else 
							openIntroductionPage();
					}
				});
    			
    			onToView.addView(action,lp);
    		}
    	}
    }
    
    /**
     * A ScrollView takes a single direct child, so every row goes into rlScroll rather than into
     * sView.
     */
    public void addScrollView()
    {
    	sView = new ScrollView(this);
    	rlScroll = new RelativeLayout(this);
    	
    	// The chat area covers 12 grid columns by 12 rows, starting at column 1 and row 3 of the
    	// page layout.
    	int width = ThrillMmtActivity.pageLayout.getWidthofColumns(12);
		int height = ThrillMmtActivity.pageLayout.getHeightofRows(12);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin   = ThrillMmtActivity.pageLayout.getX(1);
		params.topMargin = ThrillMmtActivity.pageLayout.getY(3);
		
		sView.setLayoutParams(params);
		sView.setBackgroundColor(Color.parseColor("#FFF4F4"));
		sView.setScrollbarFadingEnabled(false);
		sView.addView(rlScroll);
		rlMain.addView(sView);
    	
    }
    
    /**
     * Rebuilds the whole screen from tileSets. For each message it adds a date row, then, if a
     * picture is available, a row with picture and bubble, each placed below the previous row;
     * then it adds the reply hint and scrolls down.
     */
    public void displayTilesets(){
    	Log.i(tag,tag+" displayTilesets start");
		int total_tileset = tileSets.size();
		
		// Removing every view drops the old bar too, so drawBackgroundLayout runs again before the
		// scroll area is added.
		rlMain.removeAllViews();
		drawBackgroundLayout();
		
		addScrollView();
		RelativeLayout previousView = null;
		Log.i(tag,tag+"total_tileset "+total_tileset);
		Log.i(tag,tag+"chatProfilePic.size() "+chatProfilePic.size());
		// Date rows and message rows share this counter, so each row gets a different id for the
		// BELOW rules.
		int itemIndex=999;
		// Profile-picture ids start at 1999 and rise by one per drawn row;
		// actionOnProfileImageClick subtracts 1999 to get the index back.
		int profilePicIndex = 1999;
		
    	for(int tileIndex=0;tileIndex< total_tileset;tileIndex++)
		{
			GridElement temp;
			temp =  tileSets.get(tileIndex);
			
			// -1 tells chatDateTime to add no BELOW rule, which happens only for the first
			// message.
			int belowId = -1;
			if(previousView != null){
				belowId = previousView.getId();
			}
			RelativeLayout chatDateTimeView = chatDateTime(belowId,temp.getGridDateTime(),itemIndex);
			
			itemIndex++;
			
			rlScroll.addView(chatDateTimeView);
			previousView = chatDateTimeView;

			int profileImageVerb = 0;
			int contentImagePosition = 0;
			int arrowLocation = 0;
			
			// The user's own messages put the picture on the left, with the bubble to its right
			// and arrow location 2. Other messages mirror this with arrow location 3.
			if(temp.getFromMId().equalsIgnoreCase(CommonAppData.getMId())){
				
				profileImageVerb = RelativeLayout.ALIGN_PARENT_LEFT;
				contentImagePosition = RelativeLayout.RIGHT_OF;
				arrowLocation = 2;
			}
			else{
				
				profileImageVerb = RelativeLayout.ALIGN_PARENT_RIGHT;
				contentImagePosition = RelativeLayout.LEFT_OF;
				arrowLocation = 3;
			}
			
			// With an empty chatProfilePic only the date rows are drawn, and the hint is placed
			// below the last date row.
			if(tileIndex < chatProfilePic.size()){
				
				GridElement temp1;
				
				
				RelativeLayout chatElement = new RelativeLayout(this);
				chatElement.setId(itemIndex);
				itemIndex++;
				
				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				
				if(previousView != null){
					params.addRule(RelativeLayout.BELOW,previousView.getId());
				}
				
				int padding = ThrillMmtActivity.pageLayout.getRowWidth();
				chatElement.setPadding(0, padding, 0, padding);
				chatElement.setLayoutParams(params);
				rlScroll.addView(chatElement);
				
				LoaderImageOverLayText profilePic;
				previousView = chatElement;
				temp1 = chatProfilePic.get(tileIndex);
				String image_src = null;
				// A grid id of 0 uses a gender placeholder bitmap; a null gender leaves the
				// element's image data as it was. The icon URL is still built with gid=0.
				if(temp1.getGridId() == 0){
					String gender  = temp1.getGridGender();
					if(gender != null){
						if(gender.equalsIgnoreCase("female"))
							temp1.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female));
						else
							temp1.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male));
					}
				}
				image_src = CommonAppData.thrillBaseURL+"?event="+XmlHandling.EVENTTYPE.DOWNLOADICON.getCode()+"&gid="+temp1.getGridId();
				 profilePic = new LoaderImageOverLayText(this,image_src,temp1);
				int widthP;
				int heightP;
				widthP = ThrillMmtActivity.pageLayout.getWidthofColumns(2);
				heightP = ThrillMmtActivity.pageLayout.getHeightofRows(2);
				RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(widthP, heightP);
			
				
				
				lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
				// The verb chosen above pins the picture to the left or right edge of the row.
				lp.addRule(profileImageVerb,RelativeLayout.TRUE);
				profilePic.setLayoutParams(lp);
				profilePic.setBackgroundColor(Color.WHITE);
				// Drawn rows are contiguous from index 0, so for the third row the id is 1999 + 2
				// = 2001.
				profilePic.setId(profilePicIndex);
				profilePicIndex++;
				chatElement.addView(profilePic);
				
				
				profilePic.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {				
							actionOnProfileImageClick(v);						
					}
				});
				
				// The same variable now switches from the picture element to the message element
				// at the same index.
				temp1 = tileSets.get(tileIndex);
				allowMessage = temp1.getAllowedMessages();
				switch (GridElement.getView(temp1)) {
				
					case TEXTVIEW:
					{
						ChatTextView grid = new ChatTextView(this,temp1.getGridText(),temp1,arrowLocation);
						
						int width = ThrillMmtActivity.pageLayout.getWidthofColumns(8);
						int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						lp = new RelativeLayout.LayoutParams(width, height);
						lp.leftMargin = padding/2; // padding from corners in arrowcorner layout
						lp.rightMargin = padding/2;
						lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
						// Places the bubble beside the picture, on the side away from the row
						// edge.
						lp.addRule(contentImagePosition,profilePic.getId());
						grid.setLayoutParams(lp);	
						
						Log.i(tag,tag+" TEXTVIEW viewToAdded"+chatElement);
						chatElement.addView(grid);
						// The view id equals the index into tileSets, which is how
						// actionOnImageClick finds the message.
						grid.setId(tileIndex);
						break;
					}
						
					case LOADERIMAGEVIEW:
					case LOADERIMAGEVIEWTEXTOVERLAY:
					case LOADERIMAGEVIEWICONOVERLAY:
					{
					
						image_src = null;
						// Unlike the picture case, an empty gender string also leaves the image
						// data unchanged.
						if(temp1.getGridId() == 0){
							String gender  = temp1.getGridGender();
							if(gender != null && !gender.equalsIgnoreCase("")){
								if(gender.equalsIgnoreCase("female"))
									temp1.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female));
								else
									temp1.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male));
							}
						}
						image_src = CommonAppData.thrillBaseURL+"?event="+XmlHandling.EVENTTYPE.DOWNLOADICON.getCode()+"&gid="+temp1.getGridId();
						
						ChatLoaderImage grid  = new ChatLoaderImage(this,image_src,temp1,arrowLocation);
						
						int width = ThrillMmtActivity.pageLayout.getWidthofColumns(3);
						int height = ThrillMmtActivity.pageLayout.getHeightofRows(2);
						lp = new RelativeLayout.LayoutParams(width, height);
						lp.leftMargin = padding/2; // padding from corners in arrowcorner layout
						lp.rightMargin = padding/2;
						
						lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
						lp.addRule(contentImagePosition,profilePic.getId());
						grid.setLayoutParams(lp);
						
						chatElement.addView(grid);
						grid.setId(tileIndex);
						
						if(temp1.isClickable()){
							grid.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {				
										actionOnImageClick(v);						
								}
							});
						}
						
						break;
						}
					
					case IMAGEVIEW:
					{
					
						// Emoticons are drawn from local images by grid id, so no URL is given to
						// the loader.
						temp1.setGridImageData(CommonAppData.getEmoticonImage(temp1.getGridId()));
						image_src = null;
					
						
						ChatLoaderImage grid  = new ChatLoaderImage(this,image_src,temp1,arrowLocation);
						
						int width = ThrillMmtActivity.pageLayout.getWidthofColumns(3);
						int height = ThrillMmtActivity.pageLayout.getHeightofRows(2);
						lp = new RelativeLayout.LayoutParams(width, height);
						lp.leftMargin = padding/2; // padding from corners in arrowcorner layout
						lp.rightMargin = padding/2;
						
						lp.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
						lp.addRule(contentImagePosition,profilePic.getId());
						grid.setLayoutParams(lp);
						
						chatElement.addView(grid);
						grid.setId(tileIndex);
						
						if(temp1.isClickable()){
							grid.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {		
									
										actionOnImageClick(v);						
								}
							});
						}
						
						break;
				
					}
			}
		}
		
		}
		
		
		// previousView is the last row added, and stays null if tileSets is empty.
		allowMessageActions(rlScroll,previousView == null ? -1 : previousView.getId());
		
		// Runs last, after every row and the hint have been added.
		startTimer();
    }
    
    public void actionOnProfileImageClick(View item){
    
    	// Turns the view id back into an index: id 2001 gives 2001 - 1999 = 2, the third picture.
    	int picId = item.getId() - 1999;
    	
    	Intent contentMenu = new Intent(this,FullImageControls.class);
    	// The chosen element goes to FullImageControls through its static field before the
    	// activity starts.
    	FullImageControls.gElementFIC = chatProfilePic.get(picId);
    	contentMenu.putExtra("showBottomOptions", false);
    	startActivity(contentMenu);
    }
    
    public void startTimer(){
    	
    	// Scrolling waits 40 ms so the rows just added have been laid out; scrolling straight away
    	// would use the old content height.
    	new CountDownTimer(40,10) {				 
			public void onTick(long millisUntilFinished) {
				Log.v("info",tag+"start_timer ontick");
			}				 
			public void onFinish() {
				Log.v("info",tag+" start_timer onfinish");
				boolean val = sView.fullScroll(View.FOCUS_DOWN);
				Log.v("info",tag+" val "+val);
			}
		}.start();
    }
        
    public void actionOnImageClick(View v){
    	
    	int viewId = v.getId();
    	
    	Intent contentMenu = new Intent(this,FullImageControls.class);
    	// The id set in displayTilesets is the tileSets index, so id 4 shows the fifth message.
    	FullImageControls.gElementFIC = tileSets.get(viewId);
    	contentMenu.putExtra("showBottomOptions", false);
    	startActivity(contentMenu);   
    }
    
    public void openIntroductionPage(){
    	
    	Intent intro = new Intent(this,IntroducePopUp.class);
    	// The result arrives in onActivityResult under INTRODUCTION_POPUP.
    	startActivityForResult(intro,INTRODUCTION_POPUP);
    }
    
    public void sendResponseToServer(String action,String textToSend,int emoticonid){
    	
    	Intent newIntent = new Intent(this,UserStreamHandling.class);
    	// The thread goes through a static field; only the action and the optional text or
    	// emoticon travel as extras.
    	UserStreamHandling.gElementUSH = gElementUCS;
    	newIntent.putExtra("userStreamAction",action);
    	// Null text and an emoticon id of -1 mean "absent", and their extras are left out.
    	if(textToSend!=null)
    		newIntent.putExtra("texttosend", textToSend);
    	if(emoticonid != -1)
    		newIntent.putExtra("emoticonSelected", emoticonid); 	
    	// An OK result under SEND_DATA_TO_CHAT reloads the conversation.
    	startActivityForResult(newIntent,SEND_DATA_TO_CHAT);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Any result other than RESULT_OK is ignored, so a cancelled send changes nothing.
    	if(resultCode == RESULT_OK){
    		
	    	switch (requestCode) {
			case INTRODUCTION_POPUP:
				CommonAppData.sendActionToFlurry("introduction made", "user chat");
				sendResponseToServer(UserStreamHandling.userStreamActions[0],IntroducePopUp.nameText,-1);		
				break;
	
			case SEND_DATA_TO_CHAT:
				// Cleared so the reload starts with no pictures.
				chatProfilePic.clear();
				// The thread now holds one message more than the page shown, so the window reaches it.
				gElementUCS.setTotalMessages(pageContent.getGridSet().getMaxItems() + 1);
		        
				// Example: a page whose maxItems was 12 makes the total 13. With 0 unread the
				// request is 10, so start = max(1, 13 - 0 - 10) = 3 and end = 13.
				XmlHandling.string_to_append = getStringToAppendForURL(1);
		        
				if(XmlHandling.string_to_append == null) {
		            Toast.makeText(getApplicationContext(), "No messages available", Toast.LENGTH_SHORT).show();
		            finish();
				}
		        else 
		           getPageContentFromServer();
				break;
			}
    	}
    }
    
    public void openEmoticonScreen(){
    	
    	ScreenFromBottom emoticonScreen = new ScreenFromBottom(this);
    	// The listener is set after show; selecting an emoticon closes the options popup too.
    	emoticonScreen.show(rlMain);

    	emoticonScreen.setOnActionItemClickListener(new ScreenFromBottom.OnActionItemClickListener() {			
			public void onItemClick(ScreenFromBottom quickAction, int pos, int actionId) {
				
				actionOnEmoticonSelection(pos);
		    	mQuickAction.dismiss();
			}
		});  
    }
    
    public void actionOnEmoticonSelection(int pos)
    {
    	// The selected position is sent as the emoticon id. sendResponseToServer treats -1 as "no
    	// emoticon".
    	sendResponseToServer(UserStreamHandling.userStreamActions[4],null,pos);
    }
    
    /**
     * downloadFile runs on the background thread and writes nextPage; onPostExecute reads it on
     * the UI thread once the work is done.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Void>
	{
    		@Override
			protected Void doInBackground(String... params) {
				downloadFile();
				return null;
			}
	        /**
	         * Not called when the back key has cancelled the task, so a cancelled fetch renders
	         * nothing.
	         */
	        @Override
			protected void onPostExecute(Void result) {
	        	Log.v("info",tag+"onPostExecute");
				message_to_main_activity();
			}
	 
	        @Override
			protected void onProgressUpdate(Integer... values) {
	        	super.onProgressUpdate(values);
			}
	 
	        @Override
			protected void onPreExecute() {
	        	Log.v("info",tag+"onPreExecute");
			}
	}
    
    public void downloadFile(){  
    	// The returned page, or null on failure, replaces nextPage every time, so a failed fetch
    	// cannot leave an older page to be shown.
    	nextPage = XmlHandling.getPageContent(CommonAppData.thrillBaseURL);
    }
    
    public void message_to_main_activity(){
    	Log.i(tag,tag+"message_to_main_activity start");
    	// Cleared whether or not the download succeeded, so the next fetch must set a new query.
    	XmlHandling.string_to_append = null;
    	
    	// Safe to call directly because getPageContentFromServer created the dialog before
    	// starting the task.
    	Loadingdialog.cancel();
		Message msg = new Message();
		String message;
		
		// pageContent and tileSets change only on success; a failed fetch keeps the page already
		// on screen.
		if(nextPage != null){
			
			pageContent = nextPage;
			tileSets = pageContent.getGridElements();
			
			message = "display_tilesets";
		}
		else{
			message = "display_network_error";
		}
		msg.obj = message;
		mHandler.sendMessage(msg);
    }
    
/**
 * Expects a time of the form "year-month-day hour:minute..." and builds a centred label between
 * two thin lines, with a 3 px gap on each side. A month outside 1..12 or a missing time part makes
 * it throw.
 */
public RelativeLayout chatDateTime(int belowId,String time,int idToSet){
    	
    	int timeColor = Color.parseColor("#feb3b3");
    	// Indexed by month number minus one: month token "03" gives index 2, "Mar".
    	String[] monthname = {"Jan","Feb","Mar","Apr","May","June","July","Aug","Sep","Oct","Nov","Dec"};
    	
    	datapart dp = new datapart();
    	
    	// token[0] holds the date part and token[1] the time part.
    	String token[] = dp.split(time, " ");
    	
    	String[] datetokens = dp.split(token[0],"-");
    	String datetime[] = dp.split(token[1],":");
    	
    	String ampm = "AM";
    	// The hour is read as 24-hour: 12..23 are PM (18 gives "6 PM", 12 gives "12 PM") and 0 is
    	// "12 AM".
    	int timeHour = Integer.parseInt(datetime[0]);
    	if(timeHour >= 12){
    		ampm = "PM";
    	}
    	// Maps 0..23 to 1..12: 0 gives (0 + 11) % 12 + 1 = 12, 13 gives 24 % 12 + 1 = 1, 12 stays
    	// 12.
    	timeHour = (timeHour + 11)%12 + 1;
    	
    	// Output puts the day first, for example "07 Mar <year> @ 6:05 PM" for a date token with
    	// day "07", month "03" and hour 18.
    	String dataString = datetokens[2]+" "+monthname[Integer.parseInt(datetokens[1])-1]+" "+datetokens[0]+" @ "+timeHour+":"+datetime[1]+" "+ampm;
    	
    	RelativeLayout dateTime = new RelativeLayout(this);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	
    	// -1 marks the first row, which has no row above it.
    	if(belowId != -1)
    		params.addRule(RelativeLayout.BELOW,belowId);
    	dateTime.setLayoutParams(params);
    	dateTime.setId(idToSet);
    	// Every date row uses this same label id; the lines only look it up among siblings in
    	// their own row.
    	int id = 895623;
    	TextView data = new TextView(this);
    	data.setText(dataString);
    	data.setId(id);
    	data.setTextColor(timeColor);
    	params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
    	dateTime.addView(data,params);
    	
    	int lineHeight = 1;
    	TextView leftLine = new TextView(this);
    	leftLine.setBackgroundColor(timeColor);
    	params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,lineHeight);
    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
    	// The two MATCH_PARENT lines fill the space to the left and right of the label.
    	params.addRule(RelativeLayout.LEFT_OF,data.getId());
    	params.rightMargin = 3;
    	dateTime.addView(leftLine,params);
    	
    	TextView rightLine = new TextView(this);
    	rightLine.setBackgroundColor(timeColor);
    	params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,lineHeight);
    	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
    	params.addRule(RelativeLayout.RIGHT_OF,data.getId());
    	params.leftMargin = 3;
    	dateTime.addView(rightLine,params);
    	
    	
    	return dateTime;
    }


/**
 * Any dialog still showing is cancelled before a new one is built, so only one progress dialog is
 * visible.
 */
@Override
protected Dialog onCreateDialog(int id) {
	
	
	if(Loadingdialog != null){
		if(Loadingdialog.isShowing()){
			Loadingdialog.cancel();
		}
	}
	
	    switch (id) {
	    case DIALOG_DOWNLOAD_PROGRESS:
	    	
			Loadingdialog = new ProgressDialog(this);
			Loadingdialog.setMessage("Please wait!");
			// Not cancelable, so the back key reaches the key listener below, which stops the
			// download as well.
			Loadingdialog.setCancelable(false);
			Loadingdialog.show();
			Loadingdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, 
			     KeyEvent event) {
				
			    // back key cancels the running download
			    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
			    {
			    	// cancel(true) also interrupts the running background thread; it returns false
			    	// if the task has already finished.
			    	boolean val = xmldownload.cancel(true);
			        // The dialog closes here only if the cancel took effect; otherwise
			        // onPostExecute cancels it.
			        if(val){
		    	        dialog.cancel();
			        }
			        
			        Log.i(tag,tag+"Cancel Tast val = "+val);
			        // Returning true consumes the back press even when the cancel failed, so the
			        // activity is not left.
			        return true;
			    }
			
			    return false;
			}
			});
			Loadingdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
	    	
	    	return Loadingdialog;
	    default:
	    	return null;
	    }	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static icon lets the notification service reach this screen; a finished one lets go.
		if (topRightIcon != null && topRightIcon.getContext() == this)
			topRightIcon = null;
	}
}
