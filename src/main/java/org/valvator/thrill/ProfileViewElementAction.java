/*
 * Shows one profile element chosen elsewhere by handing the static gElement to FullImageControls
 * and acting on the option the user picks there. The option becomes a profile-action query, which
 * the SendActionToServer task sends while a progress dialog blocks the screen. The task's result
 * comes back through mHandler on the main thread. A plain reply is toasted and the activity
 * finishes; a page reply replaces the screen with tiles drawn by displayTilesets, and tapping a
 * clickable tile there sends an update for it. gElement must be set before the activity starts.
 */
package org.valvator.thrill;

import static org.valvator.thrill.CommonAppData.defaultGridColor;
import static org.valvator.thrill.CommonAppData.responseType;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.valvator.thrill.GridElement.GRIDTYPE;
import org.valvator.thrill.OptionList.OPTIONMENUTYPE;
import org.valvator.thrill.XmlHandling.ACTIONTYPE;
import org.valvator.thrill.XmlHandling.EVENTTYPE;

public class ProfileViewElementAction extends Activity {

	String tag = "TH: FullImage";
	/**
	 * Request code for FullImageControls; its result decides which profile action is sent, and a
	 * non-OK result closes this activity.
	 */
	final int FULLIMAGEVIEWACTION = 1;
	/**
	 * Request code for the OptionList share menu; its result is read as share_option_selected and
	 * passed to actionOnShare.
	 */
	final int SHARE_OPTION = 2;
	
	/**
	 * Static element the caller must assign before launching; onCreate, the request builder and
	 * layoutDataInit all read it, and a null here fails at the first switch on its grid type.
	 */
	static GridElement gElement;
	RelativeLayout rlMain;
	ProgressDialog Loadingdialog;
	/**
	 * Static so code outside the activity can reach the showing screen's notification icon;
	 * onDestroy clears it only in the instance that set it.
	 */
	static ImageView topRightIcon;
	/**
	 * Tiles of the page being drawn; a tile's index in this list is also its view id, which
	 * actionOnImageClick uses to find it again.
	 */
	List<GridElement> tileSets;
	/**
	 * nextPage is filled by the background download; currentPage takes it on the main thread, and
	 * once currentPage is non-null, tile clicks send update requests.
	 */
	PageContent nextPage, currentPage;
	/**
	 * Kept in a field so the back key in the progress dialog can cancel the latest task.
	 */
	SendActionToServer profileActionToServer;

	/**
	 * Written on the background thread by sendAction and read by mHandler only after the task has
	 * finished.
	 */
	String responseFromServer;
	
	Drawable mDrawable;
	
	GridElement selectedItem;

	// to take different parameter roll in clickable view, which are send to
	// server when user perform any action.
	XmlHandling.ACTIONTYPE[] actionOption;
	
	/**
	 * Indexed by an action type's code, so only action types whose codes are 0 to 3 can be
	 * labelled as option tiles.
	 */
	String[] optionString = {"Make default", "Delete", "Share", "Edit"};
	
	
	/**
	 * Receives the response type after the task ends: the first type toasts the server reply and
	 * finishes, the second swaps in the downloaded page and redraws.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// This is the same string passed to execute and returned unchanged by doInBackground.
			String rType = (String) msg.obj;
			if (rType.equalsIgnoreCase(CommonAppData.responseType[0])) {
				Toast.makeText(getApplicationContext(), responseFromServer,
						Toast.LENGTH_SHORT).show();
				finish();
			} else if (rType.equalsIgnoreCase(CommonAppData.responseType[1])) {
				// If the download left nextPage null, the current screen stays and only a toast is
				// shown.
				if (nextPage != null) {
					currentPage = nextPage;
					tileSets = currentPage.getGridElements();
					displayTilesets();
				} else {
					Toast.makeText(getApplicationContext(),
							"Network error. Try again.", Toast.LENGTH_SHORT)
							.show();
				}
			}

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is fixed, so rotation cannot recreate the activity while the dialog or task is
		// running.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		viewFullImageControl();
	}

	/**
	 * The element goes to FullImageControls through that class's static field, not through the
	 * intent; only the bottom-options flag travels as an extra.
	 */
	public void viewFullImageControl() {
		Intent contentMenu = new Intent(this, FullImageControls.class);
		FullImageControls.gElementFIC = gElement;
		contentMenu.putExtra("showBottomOptions", true);
		startActivityForResult(contentMenu, FULLIMAGEVIEWACTION);
	}

	/**
	 * Dialog id for showDialog; it shares the value 1 with FULLIMAGEVIEWACTION, but dialog ids and
	 * request codes are separate.
	 */
	final int DIALOG_DOWNLOAD_PROGRESS = 1;

	/**
	 * Replaces the whole content view with a new rlMain sized to the shared page layout, then adds
	 * the action bar with menu icon, title and notification icon. Any exception is logged and
	 * swallowed, so the screen can be left partly built.
	 */
	public void drawBackgroundLayout() {

		// Action-bar views get ids 999, 1000 and 1001 by counting up from 998, so they stay clear
		// of tile ids 0 to n-1 while there are fewer than 999 tiles.
		int items_id = 998;

		try {
			int width;
			int height;
			rlMain = new RelativeLayout(this);

			width = ThrillMmtActivity.pageLayout.getWidth();
			height = ThrillMmtActivity.pageLayout.getHeight();

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height);
			rlMain.setBackgroundDrawable(CommonAppData.draw_background(ThrillMmtActivity.pageLayout));
			setContentView(rlMain, params);
			// here below creating action bar.

			width = ThrillMmtActivity.pageLayout.getActionbarWidth();
			height = ThrillMmtActivity.pageLayout.getActionbarHeight();
			RelativeLayout rl_action_bar = new RelativeLayout(this);

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					width, height);
			rl_action_bar.setLayoutParams(params1);
			rl_action_bar.setBackgroundColor(PageLayoutDesc.actionBarBackColor);

			items_id++;
			ImageView imgIcon = new ImageView(this);
			imgIcon.setImageResource(R.drawable.top_left_icon);

			imgIcon.setId(items_id);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			params2.topMargin = 5;
			params2.bottomMargin = 5;
			params2.leftMargin = 10;

			rl_action_bar.addView(imgIcon, params2);
			imgIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					actionOnOptionMenuSelection();
				}
			});

			imgIcon = null;

			items_id++;
			TextView TitleText = new TextView(this);
			TitleText.setId(items_id);
			RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params4.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			TitleText.setText("Thrill");
			TitleText.setTextColor(Color.WHITE);
			TitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			TitleText.setTypeface(CommonAppData.appFont);
			rl_action_bar.addView(TitleText, params4);

			TitleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonAppData.openThrillUserStream();
				}

			});
			TitleText = null;
			// display notification icon
			items_id++;
			imgIcon = new ImageView(this);
			imgIcon.setImageResource(CommonAppData
					.getImageIdForNotificationIcon());

			imgIcon.setId(items_id);
			RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

			params3.topMargin = 5;
			params3.bottomMargin = 5;
			params3.rightMargin = 10;

			rl_action_bar.addView(imgIcon, params3);
			imgIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CommonAppData.openConnections();
				}

			});
			items_id++;
			// Publishes this screen's notification icon through the static field.
			topRightIcon = imgIcon;

			rlMain.addView(rl_action_bar);

		} catch (Exception e) {
			Log.e("tag", tag + "Exception occured e =" + e);
		}
	}

	/**
	 * Opens the side menu with transitions turned off so it appears at once.
	 */
	public void actionOnOptionMenuSelection() {

		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
						.getDisplayMetrics());

		Intent i = new Intent(this, SideMenuActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0); // no transition animation
	}

	
	/**
	 * Builds a local page for gElement: a title tile with the section name, a tile carrying the
	 * element's image data, and up to two clickable option tiles from actionOption. Tiles keep
	 * list order, so with both options present they sit at indices 2 and 3, matching id - 2 in
	 * actionOnImageClick. actionOption must hold at least two entries.
	 */
	public List<GridElement> layoutDataInit() {

		String profileName = "";
		// Grid types other than the four listed leave the title empty.
		switch (gElement.getGridType()) {

		case PROFILE_PIC:
			profileName = "Profile";
			break;
		case GALLERYITEM:
			profileName = "Gallery";
			break;
			
		case ABOUT_ME:
			profileName = "About Me";
			break;
			
		case GIFTS:
			profileName = "Gifts";
			break;
	
		}
		List<GridElement> grid_item_list = new ArrayList<GridElement>();

		GridElement element1 = new GridElement(
				4,
				-1, 
				1,
				1,
				1,
				2,
				12,
				GRIDTYPE.TEXTVIEW,
				"",
				"",
				0,
				0,
				0,
				profileName,
				defaultGridColor);
		
		GridElement element2 = new GridElement(
				4,
				-1,
				1,
				3,
				2,
				10,
				10,
				GRIDTYPE.USER_CONTENT,
				"",
				"",
				0,
				0,
				0,
				"",
				defaultGridColor);
		element2.setGridImageData(gElement.getGridImageData());
		
		grid_item_list.add(element1);
		grid_item_list.add(element2);
		int colIndex;
		
		// The fifth constructor argument is the column: the first option starts at column 1 when
		// it sits beside the second option at column 7.
		if(actionOption[0] != null){

			colIndex = 1;
			
			// center the single option when there is no second one
			if(actionOption[1] == null){
				colIndex = 4;
			}
			GridElement element3 = new GridElement(
					6,
					-1,
					1,
					13,
					colIndex,
					2,
					6,
					GRIDTYPE.TEXTVIEW_CLICK,
					"",
					"",
					0,
					0,
					0,
					optionString[actionOption[0].getCode()],
					defaultGridColor);
			grid_item_list.add(element3);
		}
		
		if(actionOption[1] != null){
			GridElement element4 = new GridElement(
					7,
					-1,
					1,
					13,
					7,
					2,
					6,
					GRIDTYPE.TEXTVIEW_CLICK,
					"",
					"",
					0,
					0,
					0,
					optionString[actionOption[1].getCode()],
					defaultGridColor);
			grid_item_list.add(element4);
		}		
			
		return grid_item_list;
		
	}

	/**
	 * Redraws the screen from tileSets. It clears and rebuilds the background and action bar, then
	 * adds one view per tile. Each view is sized by the tile's column and row counts and placed by
	 * its row and column index through the shared page layout. View types other than the three
	 * handled add nothing.
	 */
	public void displayTilesets() {

		GridElement.VIEWTYPE view_type;
		GridElement temp;
		int horizontal_position, vertical_position, width, height;

		// tileSets must be non-null here; its size is read once, before the loop.
		int total_tileset = tileSets.size();
		
		// Old views go first, because drawBackgroundLayout then builds a new rlMain and sets it as
		// the content view.
		if(rlMain != null){
			rlMain. removeAllViews();
		}
		
		drawBackgroundLayout();

		for (int i = 0; i < total_tileset; i++) {

			temp = tileSets.get(i);
			view_type = GridElement.getView(temp);

			switch (view_type) {

			case LOADERIMAGEVIEW:
			case LOADERIMAGEVIEWTEXTOVERLAY: {

				String image_src = null;

				if (image_src == null)
				{
					// The image URL is the base URL with the DOWNLOADICON event and the tile's
					// grid id; for grid id 12 it ends in ?event=<code>&gid=12.
					image_src = CommonAppData.thrillBaseURL +"?event=" +EVENTTYPE.DOWNLOADICON.getCode()
							+"&gid=" +temp.getGridId();
				}
				
				LoaderImageOverLayText grid = new LoaderImageOverLayText(this, image_src, temp);

				
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);

				vertical_position = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex());
				horizontal_position = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex());

				params.leftMargin = horizontal_position;
				params.topMargin = vertical_position;
				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				// The action-bar background shows through the padding, framing the image on all
				// four sides.
				grid.setPadding(CommonAppData.imagePadding,CommonAppData.imagePadding,CommonAppData.imagePadding,CommonAppData.imagePadding);

				rlMain.addView(grid);
				grid.setId(i); // the id is the tile index, used on click to
									// find which tile was selected

				if (temp.isClickable()) {
					grid.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
				}

			}

				break;

			case EDITTEXT: {

				EditText grid = new EditText(this);

				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						width, height);

				vertical_position = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex());
				horizontal_position = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex());

				params.leftMargin = horizontal_position;
				params.topMargin = vertical_position;
				grid.setLayoutParams(params);

				int back_color = temp.getGridColor();

				if (back_color == Color.WHITE) // default value of cell (white): use the
										// action bar color instead
				{
					back_color = PageLayoutDesc.actionBarBackColor;
				}
				grid.setBackgroundColor(back_color);
				// Whether the field wraps is decided per tile.
				grid.setSingleLine(temp.isSingleLineEditText());
				String hint = temp.getGridText();

				if (hint != null) {
					grid.setHint(hint);
				}

				grid.setTextColor(Color.WHITE);

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.AllCaps();
				grid.setTypeface(CommonAppData.appFont);
				rlMain.addView(grid);
				grid.setId(i);

				if (temp.isClickable()) {

					grid.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
				}

			}

				break;
				
				case TEXTVIEW: {

					TextView grid = new TextView(this);

					width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
							.getWidthNumber());
					height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
							.getHeightNumber());

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							width, height);

					vertical_position = ThrillMmtActivity.pageLayout.getY(temp
							.getRowIndex());
					horizontal_position = ThrillMmtActivity.pageLayout.getX(temp
							.getColumnIndex());

					params.leftMargin = horizontal_position;
					params.topMargin = vertical_position;
					grid.setLayoutParams(params);

					int back_color = temp.getGridColor();

					if (back_color == Color.WHITE) // default value of cell (white): use the
											// action bar color instead
					{
						back_color = PageLayoutDesc.actionBarBackColor;
					}
					grid.setBackgroundColor(back_color);
					grid.setTypeface(CommonAppData.appFont);
					
					String text = temp.getGridText();

					if (text != null) {
						grid.setText(text);
					}

					// Text is centred in white, so the white-to-action-bar colour swap above keeps
					// it readable.
					grid.setGravity(Gravity.CENTER);
					grid.setTextColor(Color.WHITE);

					rlMain.addView(grid);
					grid.setId(i);

					if (temp.isClickable()) {

						grid.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								actionOnImageClick(view);
							}
						});
					}

				}

					break;

			}

		}
	}

	/**
	 * Runs on the main thread from onPostExecute. It closes the progress dialog, then hands the
	 * response type to mHandler. Loadingdialog is set when showDialog runs onCreateDialog, which
	 * sendRequestToServer triggers before starting the task.
	 */
	public void message_to_main_activity(String rType) {
		Log.i(tag, tag + "message_to_main_activity start");

		Loadingdialog.cancel();

		Message msg = new Message();
		msg.obj = rType;
		mHandler.sendMessage(msg);

	}

	/**
	 * Blocking network call; it is only called from doInBackground.
	 */
	public void sendAction() {
		responseFromServer = XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL);
	}

	/**
	 * On a downloaded page, the tapped tile is found by its view id and an update for it is sent.
	 * Otherwise the id picks an option from actionOption.
	 */
	public void actionOnImageClick(View view) {

		if (currentPage != null) {
			selectedItem = tileSets.get(view.getId());
			sendRequestToServer(ACTIONTYPE.UPDATE.getCode(), responseType[0]);
		} else {

			// option tiles start at index 2
			int id = view.getId();
			// With both options present, tile 2 maps to actionOption[0] and tile 3 to
			// actionOption[1]. Share opens a chooser and waits for its result, edit downloads a
			// page, and any other action sends it and finishes on the reply.
			if(actionOption[id-2] ==  ACTIONTYPE.SHARE){
				Intent shareOptions = new Intent(this, OptionList.class);
				shareOptions.putExtra("optionMenuType", OPTIONMENUTYPE.SHARE_OPTIONS.getCode());
				startActivityForResult(shareOptions, SHARE_OPTION);
			}else if(actionOption[id-2] ==  ACTIONTYPE.EDIT){
				sendRequestToServer(actionOption[view.getId()-2].getCode(), responseType[1]);
			}
			else{
				sendRequestToServer(actionOption[view.getId()-2].getCode(), responseType[0]);
			}
			
		}

	}

	/**
	 * Stores the query for the chosen action in XmlHandling.string_to_append, then shows the
	 * dialog and starts the task with the response type. For UPDATE the response parameter pairs
	 * parent and grid id, so parent 5 and grid 9 give response=5:9; other actions send gElement's
	 * type and id instead.
	 */
	public void sendRequestToServer(int action, String rType) {
		// The shared static value is cleared first so no earlier query survives if building the
		// new one fails.
		XmlHandling.string_to_append = null;

		if (action  == ACTIONTYPE.UPDATE.getCode()) {
			XmlHandling.string_to_append = "event="
					+ EVENTTYPE.PROFILE_ACTIONS.getCode() + "&mid="
					+ CommonAppData.getMId() + "&action=" + action + "&pgid="
					+ currentPage.getPageId() + "&pgtype="
					+ currentPage.getPageType().getCode() + "&response="
					+ selectedItem.getparentGridId() + ":"
					+ selectedItem.getGridId();
		} else {
			
			XmlHandling.string_to_append = "event="
					+ EVENTTYPE.PROFILE_ACTIONS.getCode() + "&type="
					+ gElement.getGridType().getCode()
					+ "&cid=" + gElement.getGridId() + "&mid="
					+ CommonAppData.getMId() + "&action=" + action;
		}
		

		// The dialog is shown before the task starts, so message_to_main_activity always has a
		// dialog to cancel.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);
		// A new task is made each time because an AsyncTask can be executed only once.
		profileActionToServer = new SendActionToServer();
		profileActionToServer.execute(rType);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FULLIMAGEVIEWACTION:
			if (resultCode == RESULT_OK) {
				// -1 is both the default for a missing extra and the value that makes
				// actionOnProfileViewElement finish.
				int res = data.getIntExtra("profile_option_selected", -1);
				actionOnProfileViewElement(res);
			} else {
				// Backing out of the viewer closes this activity too, since it has no screen of
				// its own yet.
				finish();
			}

			break;
		case SHARE_OPTION:
			if (resultCode == RESULT_OK) {
				// A missing extra defaults to 0, which is the email share.
				int res = data.getIntExtra("share_option_selected",0);
				actionOnShare(res);
			} 
			break;	
		}
	}

	/**
	 * Grid types other than the three handled send nothing.
	 */
	public void actionOnProfileViewElement(int response) {

		if (response == -1) {
			finish();
			return;
		}

		switch (gElement.getGridType()) {

		case PROFILE_PIC:
			actionOnProfilePic(response);
			break;
		case GALLERYITEM:
			actionOnGalleryItem(response);
			break;
		case ABOUT_ME:
			actionOnAboutMeItem(response);
			break;
		}

	}

	/**
	 * 0 makes the picture default and 1 deletes it; any other value returns without a request.
	 */
	public void actionOnProfilePic(int response) {

		XmlHandling.ACTIONTYPE actionType;
		String rType;
		switch (response) {
		case 0:
			actionType = ACTIONTYPE.MAKEDEFAULT;
			rType = responseType[0];
			break;
		case 1:
			actionType = ACTIONTYPE.DELETE;
			rType = responseType[0];
			break;		
		default:
			return;
		}

		sendRequestToServer(actionType.getCode(), rType);

	}

	/**
	 * 11 gives sub-option 1 and is treated as a share, so it shares with others; 1 deletes; 0
	 * calls actionOnShare(-1), which does nothing.
	 */
	public void actionOnGalleryItem(int response) {

		int subpos=-1;
		// values of 10 and above carry a share sub-option in the last digit
		if(response >= 10){
			subpos = response % 10;
			response = 0;
			
		}
		
		switch (response) {
		case 0: //share selected
			actionOnShare(subpos);
			break;
		case 1: {
		
			XmlHandling.ACTIONTYPE actionType = XmlHandling.ACTIONTYPE.DELETE;
			String rType = responseType[0];
			sendRequestToServer(actionType.getCode(), rType);

		}
			break;
		}

	}
	
	/**
	 * 0 emails the element's image with no server call, 1 sends a SHARE action, and other values
	 * do nothing.
	 */
	public void actionOnShare(int pos){
		
		switch (pos) {
		case 0: //email
			CommonAppData.sendImageViaEmail(gElement);
			break;
		case 1: //share with other
			sendRequestToServer(ACTIONTYPE.SHARE.getCode(), responseType[0]);
			break;		
		}
		
	}

	/**
	 * Only option 0, edit, is handled; it asks for the page reply so the edit screen gets drawn.
	 */
	public void actionOnAboutMeItem(int response) {
		
		switch (response) {
		case 0:
			sendRequestToServer(ACTIONTYPE.EDIT.getCode(), responseType[1]);
			break;
		}
	}

	/**
	 * Blocking download run from doInBackground; its result is only used after mHandler receives
	 * the page response type.
	 */
	public void downloadXml() {
		nextPage = XmlHandling.getPageContent(CommonAppData.thrillBaseURL);
	}

	/**
	 * Runs the blocking fetch off the main thread and reports back through
	 * message_to_main_activity.
	 */
	private class SendActionToServer extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			// The response type picks which fetch runs and is returned unchanged so onPostExecute
			// can pass it on; a type matching neither runs no fetch.
			if (params[0].equalsIgnoreCase(responseType[0])) {
				sendAction();
			} else if (params[0].equalsIgnoreCase(responseType[1])) {
				downloadXml();
			}

			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("info", tag + "onPostExecute");
			// A cancelled AsyncTask calls onCancelled instead of this method, so a task stopped by
			// the back key never reaches the handler.
			message_to_main_activity(result);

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
	 * showDialog calls this only the first time for an id and reuses that dialog afterwards.
	 */
	protected Dialog onCreateDialog(int id) {

		// Closes a dialog that is still showing before a new one is made.
		if (Loadingdialog != null && Loadingdialog.isShowing()) {
			Loadingdialog.cancel();
		}

		Dialog dialog;

		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:

			Loadingdialog = new ProgressDialog(this);
			Loadingdialog.setMessage("Please wait!");
			// The dialog is not cancelable, so only the key listener below reacts to back.
			Loadingdialog.setCancelable(false);
			Loadingdialog.show();

			Loadingdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean val = false;

					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						// cancel(true) may interrupt the background thread; the dialog closes only
						// if cancelling succeeds. The back press is consumed either way, so it
						// never reaches the activity while the dialog is up.
						val = profileActionToServer.cancel(true);
										
						if(val){
							dialog.cancel();
						}
						
						Log.i(tag, tag + "Cancel Tast val = " + val);
						return true;
					}

					return false;
				}
			});

			Loadingdialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
						}
					});

			dialog = Loadingdialog;
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static icon lets the notification service reach this screen; a finished one lets go.
		if (topRightIcon != null && topRightIcon.getContext() == this)
			topRightIcon = null;
	}
}
