package org.valvator.thrill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.valvator.thrill.CreateYourOwnImages.ASSETIMAGETYPE;
import org.valvator.thrill.GridElement.GRIDTYPE;
import org.valvator.thrill.OptionList.OPTIONMENUTYPE;

/*
 * this class is used to handle User stream multi possible options.
 * so it will act as a router for various user stream actions.
 */
public class UserStreamHandling extends Activity{
	
	String tag = "TH: UserStreamHandling ";
	
	final int USERSTREAM_OPTION =1;
	final int SEND_MESSAGE_OPTION =2;
	final int CREATE_YOUR_OWN_IMAGE = 3;
	final int GALLERY_ITEM_SELECTED = 4;
	
	
	String action=null;
	
	/**
	 * These are matched by index throughout the class, so the order must not change. Index 2,
	 * "default", is the action used when no extras are passed.
	 */
	static String [] userStreamActions = {"sendtext", "sendmessageoptions", "default", "sendgallery", "sendemoticon"};
	
	RelativeLayout rlMain;
	
	static GridElement gElementUSH;
	static GridElement galleryItemSelected;
	
	
    /**
     * Runs on the main thread after the download task posts its result. Only the four non-default
     * actions set RESULT_OK before finishing. The default action never reaches here, because it
     * finishes inside sendRequestToServer.
     */
    Handler mHandler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(tag, tag+"handleMessage start");
			String Result=(String)msg.obj;
			
			if(Result.equalsIgnoreCase(CommonAppData.responseType[0])){
				showResponseFromServer();
			}
			
			if(action.equalsIgnoreCase(userStreamActions[0]) || action.equalsIgnoreCase(userStreamActions[1])||action.equalsIgnoreCase(userStreamActions[3]) ||action.equalsIgnoreCase(userStreamActions[4])){
				setResult(RESULT_OK);
			}
			finish();
		}
	};
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
    	
    	Bundle extras = getIntent().getExtras();
    	if(extras == null)
    		action=userStreamActions[2];
    	else
    		action= extras.getString("userStreamAction");
    	
    	if(action.equalsIgnoreCase(userStreamActions[0])){
    		String text = extras.getString("texttosend");
    		sendRequestToServer(text, GRIDTYPE.TEXTVIEW);
    	}else if(action.equalsIgnoreCase(userStreamActions[1])){
    		showSendMessageOption();
    	}else if(action.equalsIgnoreCase(userStreamActions[2])){
    		showUserStreamMenu();
    	}else if(action.equalsIgnoreCase(userStreamActions[3])){
    		// Skips the send-message menu and opens the gallery picker directly. Index 1 selects
    		// the gallery case in actionOnSendMessageOption.
    		actionOnSendMessageOption(1);//gallery image is on first index so 1 is passed
    	}else if(action.equalsIgnoreCase(userStreamActions[4])){//for emoticons
    		// The emoticon number is sent as a decimal string, for example 5 becomes "5". A
    		// missing extra sends "0".
    		sendRequestToServer(""+extras.getInt("emoticonSelected", 0), GRIDTYPE.PREBUNDLED_ITEM);
    	}
	}
	
	
	public void sendTextToUser(){
		
	}
	
	/*
	 * this method will show user stream menu.
	 */
	public void showUserStreamMenu(){
		Intent userStreamMenuIntent = new Intent(UserStreamHandling.this, OptionList.class);
    	userStreamMenuIntent.putExtra("optionMenuType", OPTIONMENUTYPE.USER_STREAM_OPTION.getCode());
    	startActivityForResult(userStreamMenuIntent, USERSTREAM_OPTION);
	}
	
	/*
	 * this method will show dialog to send message options.
	 */
	public void showSendMessageOption(){
		Intent sendMessageOptionIntent = new Intent(UserStreamHandling.this, OptionList.class);
    	sendMessageOptionIntent.putExtra("optionMenuType", OptionList.OPTIONMENUTYPE.SEND_MESSAGE_OPTION.getCode());
    	startActivityForResult(sendMessageOptionIntent, SEND_MESSAGE_OPTION);
	}
	
	/*
	 * this method will perform actions according to the user stream option selected.
	 */
	public void actionOnUserStreamMenu(int selectedIndex){
		switch (selectedIndex) {
		case 0:
			// From here on this is a send, so the chosen item goes to the backend.
			action = userStreamActions[1];
			showSendMessageOption();
			break;
		case 1:
			Intent resulttomain = new Intent();
			resulttomain.putExtra("resultForUserStream","1");
			setResult(RESULT_OK, resulttomain);
			finish();
			break;
		}
	}

	/*
	 * this method will perform actions according to the send message option selected.
	 */
	public void actionOnSendMessageOption(int selectedIndex){
		switch (selectedIndex) {
		case 0:
			//code for emoticons
			Intent  createEmoticonIntent = new Intent(UserStreamHandling.this, CreateYourOwnImages.class);		    	
	    	createEmoticonIntent.putExtra("assetImageType", ASSETIMAGETYPE.EMOTICONS.getCode());
	    	startActivityForResult(createEmoticonIntent, CREATE_YOUR_OWN_IMAGE);
			break;
		case 1:
			//code for gallery images
	    	GridViewForProfile.gallery_user_connection = true;
	    	GridViewForProfile.selectedGridType = GRIDTYPE.GALLERYITEM;
	    	Intent gridViewForProfile = new Intent(UserStreamHandling.this, GridViewForProfile.class);
	    	startActivityForResult(gridViewForProfile, GALLERY_ITEM_SELECTED);
			break;
		}
	}
	
	/*
	 * this method will do coding as per return value from activities
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
		case USERSTREAM_OPTION://used after selecting the userstream option
			if(resultCode == Activity.RESULT_OK)
			{
				int menuItemSelected = data.getIntExtra("user_stream_menu_item", 0);
				actionOnUserStreamMenu(menuItemSelected);
			}else{
				finish();
			}
			break;
		case SEND_MESSAGE_OPTION://used after selecting send message option
			if(resultCode == Activity.RESULT_OK){
				int menuItemSelected = data.getIntExtra("send_message_item", 0);
				actionOnSendMessageOption(menuItemSelected);
			}else{
				// Cancelling the send-message menu returns to the user stream menu only in the
				// default flow. Every other action finishes.
				if(action.equalsIgnoreCase(userStreamActions[2]))//default
					showUserStreamMenu();
				else
					finish();
			}
			break;
		case CREATE_YOUR_OWN_IMAGE://used after selecting emoticons for edit and save
			if(resultCode == RESULT_OK){
				int emoticonSelected = data.getIntExtra("emoticonSelected", 0);					
				sendRequestToServer(""+emoticonSelected, GRIDTYPE.PREBUNDLED_ITEM);
			}else{
            	showSendMessageOption();
            }
			break;
		case GALLERY_ITEM_SELECTED://used after selecting gallery image
			GridViewForProfile.gallery_user_connection = false;
			if(resultCode == RESULT_OK){
				// Reads the static galleryItemSelected, so it must already hold the chosen item
				// when RESULT_OK comes back.
				sendRequestToServer(""+galleryItemSelected.getGridId(), galleryItemSelected.getGridType());
			}else{
				// A direct "sendgallery" launch has no menu to go back to, so cancelling finishes.
				// Otherwise it returns to the send-message menu.
				if(action.equalsIgnoreCase(userStreamActions[3]))//send gallery image
					finish();
				else
					showSendMessageOption();
			}				
			break;
		}
	}
	
	
	/* ******************************* helper methods starts here ****************************************** 
	 * 
	 */
	
	public void sendRequestToServer(String param_text, GRIDTYPE gridType){
		
		// Both static fields are cleared first so a previous request cannot leak into this one.
		// header_fields stays null when param_text is null.
		XmlHandling.header_fields=null;
		XmlHandling.string_to_append=null;

		if(param_text != null)
			XmlHandling.header_fields=getHeaderFields(param_text, gridType);
		
		XmlHandling.string_to_append=getStringToAppendForURL(gridType);
		
		// The default flow sends nothing to the server. It reports "0" to the caller, while the
		// user stream menu's option 1 reports "1".
		if(action.equalsIgnoreCase(userStreamActions[0]) || action.equalsIgnoreCase(userStreamActions[1])||action.equalsIgnoreCase(userStreamActions[3]) ||action.equalsIgnoreCase(userStreamActions[4])){
			getPageContentFromServer(CommonAppData.responseType[0]);
		}else{//for default send request and received no result
			Intent resulttomain = new Intent();
			resulttomain.putExtra("resultForUserStream","0");
			setResult(RESULT_OK, resulttomain);
			finish();
		}
	}
	
	/*
	 * This method prepares string to be add in the url for headers field.
	 */
	public String getHeaderFields(String param_text, GRIDTYPE gridType){
		String headerFields = null;
		
		switch (gridType) {
		case TEXTVIEW:
			// For example, the text "hi" becomes "text,hi".
			headerFields = "text,"+ param_text;
			break;
		case PREBUNDLED_ITEM:	
		case GALLERYITEM:
			// For example, item 42 becomes "id,42". Grid types not listed here leave the header
			// null.
			headerFields = "id,"+ param_text;
			break;
		}
		return headerFields;
	}
	
	/*
	 * This method prepares string to be add in the url for event fields.
	 */
	public String getStringToAppendForURL(GRIDTYPE gridType){
		String whichApi = XmlHandling.EVENTTYPE.SEND_CHAT_MSG.getCode();
		String strToAppend = "event="+ whichApi +"&mid="+gElementUSH.getGridMid()
							+"&type="+gridType.getCode();
		
		// A thread id is appended only for the four non-default actions. gElementUSH must be set
		// before this runs.
		if(action.equalsIgnoreCase(userStreamActions[0]) || action.equalsIgnoreCase(userStreamActions[1])||action.equalsIgnoreCase(userStreamActions[3]) ||action.equalsIgnoreCase(userStreamActions[4])){
			
			strToAppend += "&threadid="+gElementUSH.getChatThreadId();
		}
		
		return strToAppend;
	}
		
	
	public void getPageContentFromServer(String  whichType){
		Log.i(tag, tag + "getPageContentFromServer start");
		// The progress dialog is shown before the task starts. The dialog cannot be cancelled, so
		// Back is handled by its key listener instead.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);	
  	       
         xmldownload = new DownloadFile();
         xmldownload.execute(whichType);
	}
	
	public void showResponseFromServer(){
		// Only a response of "1" counts as success. Any other value shows the failure toast.
		if(responseFromServer.equalsIgnoreCase("1")){
			Toast.makeText(getApplicationContext(), "Sent successfully!!!", Toast.LENGTH_SHORT).show();;
		}else{
			Toast.makeText(getApplicationContext(), "Cannot send message. Please try again.", Toast.LENGTH_SHORT).show();;
		}
	}
	
	public void message_to_main_activity(String result){
        Log.i(tag, tag + "message_to_main_activity start");
        // Called from onPostExecute on the main thread, so closing the dialog here is done on the
        // UI thread.
        Loadingdialog.cancel(); 
        
        Message msg = new Message();
        msg.obj=result;
        mHandler.sendMessage(msg);
       
  }
  
    String responseFromServer ;
    public void sendAction(){
    		// Runs on the background thread. handleMessage reads the field only after
    		// onPostExecute has run.
    		responseFromServer = XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL);
    }
    
    private class DownloadFile extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... requestTypes) 
		{
				// Only responseType[0] triggers the network call. The type is returned so
				// handleMessage can decide whether to show a toast.
				if(requestTypes[0].equalsIgnoreCase(CommonAppData.responseType[0])){
		    		sendAction();//calling method to set local data
				}
			return requestTypes[0];	
		}

      @Override
      protected void onProgressUpdate(Integer... progress) {
             super.onProgressUpdate(progress);
      }

    @Override
    protected void onPostExecute(String result) {
           Log.v("info", tag + "onPostExecute");
           
           message_to_main_activity(result);
    }

    @Override
    protected void onPreExecute(){
    	 Log.v("info", tag + "onPreExecute");
    }
	}

	ProgressDialog Loadingdialog;
	final int DIALOG_DOWNLOAD_PROGRESS = 1;
	DownloadFile xmldownload;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any dialog that is still showing is closed before a new one is created.
		if(Loadingdialog != null && Loadingdialog.isShowing()){
			Loadingdialog.cancel();
		}
   	
		switch(id) {
			case DIALOG_DOWNLOAD_PROGRESS:
				Loadingdialog = new ProgressDialog(UserStreamHandling.this);
			    Loadingdialog.setMessage("Please wait!");
			    Loadingdialog.setCancelable(false);
	            Loadingdialog.show();
	              
	            Loadingdialog.setOnKeyListener( new OnKeyListener() {

									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							    		boolean val = false;
							    		
							    		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							    			// A cancelled AsyncTask does not call onPostExecute,
							    			// so no toast and no result follow from the task; this
							    			// screen ends cancelled.
							    			val = xmldownload.cancel(true);
							    			if(val){ dialog.cancel(); finish();}
							    			Log.i(tag, tag+"Cancel Tast val = "+val);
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

	
}
