/*
 * Loads a page of grid tiles from the server and lays them out as the user stream, under a custom
 * action bar. onCreate draws the bar, stores the request query in XmlHandling.string_to_append and
 * calls getPageContentFromServer, which shows a progress dialog and runs DownloadFile. The
 * background step stores the parsed page in nextPage; onPostExecute then calls
 * message_to_main_activity, which adopts the page and posts a message to mHandler to either draw
 * the tiles or report the network error and finish. Tapping a tile passes its GridElement through
 * a static field to UserStreamHandling or FullImage, and an OK result from UserStreamHandling
 * loads the next range.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telveto.android.slideout.SlideoutActivity;

import java.util.List;

public class ThrillUserStream extends Activity
{
	static final int	FULL_IMAGE					= 2;

	String				tag					= "TH: GridViewForProfile ";
	ProgressDialog		Loadingdialog;
	ViewFlipper			flip;
	PageContent			pageContent;
	/**
	 * Written by the background task and read on the UI thread after onPostExecute; null there
	 * means the download produced no page.
	 */
	PageContent			nextPage;
	/**
	 * Every tile view gets its index in this list as its view id, which is how the click handlers
	 * find the element behind a view.
	 */
	List<GridElement>	tileSets;
	RelativeLayout		rlMain;

	final int			USERSTREAM_ACTION_RESULT	= 6;
	/**
	 * Must be set before getStringToAppendForURL runs, since that method calls getCode on it.
	 */
	static GridElement.GRIDTYPE	selectedGridType;
	/**
	 * Replaced on every drawBackgroundLayout call, so it points at the icon in the most recently
	 * drawn bar.
	 */
	static ImageView			topRightIcon;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.grid_view_for_profile);
		drawBackgroundLayout();
		// The query has to be in place before the download starts; message_to_main_activity sets
		// it back to null once the task is done.
		XmlHandling.string_to_append = getStringToAppendForURL(1);
		getPageContentFromServer();
	}

	/**
	 * Builds the query for a block of four tiles. With no page yet, or a page whose start index is
	 * 0, the range is 1 to 4. Otherwise it moves val blocks of four past the current start: a
	 * current start of 5 with val 1 gives start 9 and end 12. The page's own end index is read but
	 * always replaced by start + 3.
	 */
	public String getStringToAppendForURL(int val)
	{
		int start = 0;
		
		int end = 0;
		if (pageContent != null)
		{
			start = pageContent.getGridSet().getStartIndex();
			end = pageContent.getGridSet().getEndIndex();
		}
		if (start == 0)
		{
			start = 1;
			end = start + 3;
		}
		else
		{
			start = start + val*4;
			end = start + 3;
		}
		return "event=" + XmlHandling.EVENTTYPE.REQUEST_IMAGE_SET.getCode() + "&type=" + selectedGridType.getCode()+"&start="+start+"&end="+end+"&mid="+CommonAppData.getMId();
	}
	
	public void getPageContentFromServer()
	{
		Log.i(tag, tag + "getPageContentFromServer start");
		// Loadingdialog is created in onCreateDialog, and message_to_main_activity cancels it
		// without checking for null, so it has to be shown before the task runs.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);
		// The dialog's back-key handler cancels whatever task this field holds at that moment.
		xmldownload = new DownloadFile();
		xmldownload.execute("");
	}

	/**
	 * Builds the action bar inside rlMain: the left icon opens the side menu, the centre title
	 * reopens the user stream, and the right icon opens connections. Because items_id is
	 * incremented before each use, the three views get ids 999, 1000 and 1001. Any exception is
	 * logged and dropped, so the screen can still appear without a bar.
	 */
	public void drawBackgroundLayout()
	{
		int items_id = 998;
		try
		{
			rlMain = (RelativeLayout) findViewById(R.id.rl_main);
			// pageLayout is a static of ThrillMmtActivity and must already be set up; if it is
			// not, the catch below handles the failure.
			int width = ThrillMmtActivity.pageLayout.getActionbarWidth();
			int height = ThrillMmtActivity.pageLayout.getActionbarHeight();
			RelativeLayout rl_action_bar = new RelativeLayout(this);
			LayoutParams params = new LayoutParams(width, height);
			rl_action_bar.setLayoutParams(params);
			PageLayoutDesc.drawActionBarBackground(rl_action_bar);
			// Drawing Options menu
			ImageView option_menu;
			LayoutParams  params1;
			items_id++;
			option_menu = new ImageView(this);
			option_menu.setImageResource(R.drawable.top_left_icon);
			option_menu.setId(items_id);
			params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params1.topMargin = 5;
			params1.bottomMargin = 5;
			params1.leftMargin = 10;
			rl_action_bar.addView(option_menu, params1);
			option_menu.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					actionOnOptionMenuSelection();
				}
			});

			// Drawing centre text
			items_id++;
			TextView title = new TextView(this);
			title.setId(items_id);
			LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			title.setText("Thrill");
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			title.setTypeface(CommonAppData.appFont);
			rl_action_bar.addView(title, params2);
			title.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CommonAppData.openThrillUserStream();
				}
			});

			// Drawing Setting menu
			ImageView notificationIcon;
			LayoutParams  params3;
			items_id++;
			notificationIcon = new ImageView(this);
			notificationIcon.setImageResource(CommonAppData.getImageIdForNotificationIcon());
			notificationIcon.setId(items_id);
			params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params3.topMargin = 5;
			params3.bottomMargin = 5;
			params3.rightMargin = 10;
			rl_action_bar.addView(notificationIcon, params3);
			notificationIcon.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CommonAppData.openConnections();
				}
			});
			topRightIcon = notificationIcon;

			items_id++;
			// When called from displayTilesets right after removeAllViews, the bar becomes child 0
			// of rlMain, and the header-field methods rely on that offset.
			rlMain.addView(rl_action_bar);
		}
		catch (Exception e)
		{
			Log.e("tag", tag + "Exception occured e =" + e);
		}
	}

	public void actionOnOptionMenuSelection()
	{
		// Converts 40 dp to pixels; on a screen with density 2.0 this gives 80.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(ThrillUserStream.this, rlMain.getId(), width);
		startActivity(new Intent(ThrillUserStream.this, SideMenuActivity.class));
		// Passing 0 for both animations turns off the system transition for the side menu.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Appends one fixed PROFILE_QUESTION tile with a bundled image. Because it is added after the
	 * server tiles, it becomes the last index in tileSets and so the highest view id.
	 */
	public void addNewElements()
	{
		GridElement element2 = new GridElement(
				4, -1,
				1, 1, 
				1, 2, 12, 
				GridElement.GRIDTYPE.PROFILE_QUESTION, 
				"", "", 
				0, 0, 0, "", 
				CommonAppData.defaultGridColor);
		element2.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.userstreamtext));
		tileSets.add(element2);
	}

	/**
	 * Rebuilds the whole screen. It clears rlMain, redraws the bar, then adds one view per tile.
	 * Each view is sized from the tile's width and height spans and placed at the x and y of its
	 * column and row index using pageLayout.
	 */
	public void displayTilesets()
	{
		Log.i(tag, tag + " displayTilesets start");
		// Each new window counts as a screen seen, for the points popups at 4 and 10.
		PointsPopUpData.set_screen_count();
		// Nothing in this method assigns bitMapImage, so it stays null and each image tile gets
		// its own icon URL built from its grid id.
		Bitmap bitMapImage = null;
		String image_src = null;
		String text = null;
		// This runs on every redraw, so each call adds one more fixed tile to the current list.
		addNewElements();
		int total_tileset = tileSets.size();
		GridElement temp;
		int back_color;
		rlMain.removeAllViews();
		drawBackgroundLayout();
		for (int tileIndex = 0; tileIndex < total_tileset; tileIndex++)
		{
			temp = tileSets.get(tileIndex);
			// Tiles whose view type matches none of the cases get no view at all.
			GridElement.VIEWTYPE view = GridElement.getView(temp);
			switch (view)
			{
			case IMAGEWITHTEXT:
				if (bitMapImage == null)
				{
					image_src = CommonAppData.thrillBaseURL + "?event=" + XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
				}
				ImageWithTextView grid = new ImageWithTextView(this, image_src, temp);
				int width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				int height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				LayoutParams params = new LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				rlMain.addView(grid);
				grid.setId(tileIndex);
				if(temp.isClickable())
				{
					grid.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							actionOnImageClick(v);
						}
					});
				}
				break;
			case LOADERIMAGEVIEW:
				if (bitMapImage == null)
				{
					// A tile with grid id 0 gets a bundled placeholder: the gender_male image when
					// the stored gender is female, and the gender_female image for any other
					// non-null value. A null gender leaves the image untouched.
					if(temp.getGridId() == 0)
					{
						String gender = CommonAppData.getGender();
						if(gender != null)
						{
							if(gender.equalsIgnoreCase("female"))
							{
								temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_male));
							}
							else
							{
								temp.setGridImageData(BitmapFactory.decodeResource(CommonAppData.res, R.drawable.gender_female));
							}
						}
					}
					image_src = CommonAppData.thrillBaseURL + "?event=" + XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
				}
				LoaderImageOverLayText grid1 = new LoaderImageOverLayText(this, image_src, temp);
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				LayoutParams params1 = new LayoutParams(width, height);
				params1.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params1.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				grid1.setLayoutParams(params1);
				grid1.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				rlMain.addView(grid1);
				grid1.setId(tileIndex);
				if(temp.isClickable())
				{
					grid1.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							actionOnImageClick(v);
						}
					});
					grid1.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							actionOnImageLongClick(v);
							// Returning true consumes the long press, so the plain click listener
							// does not also fire.
							return true;
						}
					});
				}
				break;
			case TEXTVIEW:
				TextView grid2 = new TextView(this);
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp.getHeightNumber());
				LayoutParams params2 = new LayoutParams(width, height);
				params2.leftMargin = ThrillMmtActivity.pageLayout.getX(temp.getColumnIndex());
				params2.topMargin = ThrillMmtActivity.pageLayout.getY(temp.getRowIndex());
				grid2.setLayoutParams(params2);
				back_color = PageLayoutDesc.actionBarBackColor;
				grid2.setBackgroundColor(back_color);
				text = temp.getGridText();
				if (text != null)
				{
					grid2.setText(text);
				}
				grid2.setTypeface(CommonAppData.appFont);
				grid2.setGravity(Gravity.CENTER);
				grid2.setTextColor(Color.WHITE);
				rlMain.addView(grid2);
				grid2.setId(tileIndex);
				if(temp.isClickable())
				{
					grid2.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// A text tile's click opens the full-image screen, not
							// UserStreamHandling.
							actionOnImageLongClick(v);
						}
					});
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * FullImage reads the element from the static field, so the field has to be set before
	 * startActivity.
	 */
	public void actionOnImageLongClick(View item)
	{
		Intent fullImageIntent = new Intent(ThrillUserStream.this, FullImage.class);
		FullImage.gElement = tileSets.get(item.getId());
		startActivity(fullImageIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The only case that does anything is RESULT_OK for USERSTREAM_ACTION_RESULT. It reloads
		// with the start moved four past the current page's start.
		switch (resultCode)
		{
		case RESULT_OK:
			switch (requestCode)
			{
			case USERSTREAM_ACTION_RESULT:
				XmlHandling.string_to_append = getStringToAppendForURL(1);
				getPageContentFromServer();
				break;
				default:
					break;
			}
			break;
			case RESULT_CANCELED:
				break;
				default:
					break;
		}
	}

	public void actionOnImageClick(View item)
	{
		GridElement element = tileSets.get(item.getId());
		// Handed over through a static field before the launch; the result comes back to
		// onActivityResult under USERSTREAM_ACTION_RESULT.
		UserStreamHandling.gElementUSH = element;
		Intent userStreamHandling = new Intent(ThrillUserStream.this, UserStreamHandling.class);
		startActivityForResult(userStreamHandling, USERSTREAM_ACTION_RESULT);
	}
	
	/**
	 * For each EDITBOX_EMAIL tile it appends "email," followed by the entered text and a comma, so
	 * a value x gives "email,x,". The first invalid address shows a toast and returns null, and
	 * with no email tiles the result is an empty string.
	 */
	public String getHeaderFieldsSignUp()
	{
		String hFields = "";
		for (int i = 0; i < tileSets.size(); i++)
		{
			GridElement temp = tileSets.get(i);
			if (temp.getGridType().equals(GridElement.GRIDTYPE.EDITBOX_EMAIL))
			{
				// The child index is one past the tile index because child 0 of rlMain is the
				// action bar.
				EditText email = (EditText) rlMain.getChildAt(i + 1);
				if (Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches() == false)
				{
					Toast.makeText(getApplicationContext(), "Enter valid email id", Toast.LENGTH_SHORT).show();
					return null;
				}
				else
				{
					hFields = hFields + "email,";
					hFields = hFields + email.getText().toString() + ",";
				}
			}
		}
		return hFields;
	}

	/**
	 * Works like getHeaderFieldsSignUp but for EDITBOX_PASSWORD tiles: an empty field shows a
	 * toast and returns null, and otherwise it appends "password,", the text and a comma.
	 */
	public String getHeaderFieldsPassword()
	{
		String hFields = "";
		for (int i = 0; i < tileSets.size(); i++)
		{
			GridElement temp = tileSets.get(i);
			if (temp.getGridType().equals(GridElement.GRIDTYPE.EDITBOX_PASSWORD))
			{
				EditText password = (EditText) rlMain.getChildAt(i + 1);
				if (password.getText().toString().equalsIgnoreCase(""))
				{
					Toast.makeText(getApplicationContext(), "Enter valid password", Toast.LENGTH_SHORT).show();
					return null;
				}
				else
				{
					hFields = hFields + "password,";
					hFields = hFields + password.getText().toString() + ",";
				}
			}
		}
		return hFields;
	}

	final int									DIALOG_DOWNLOAD_PROGRESS	= 1;
	DownloadFile								xmldownload;

	/**
	 * doInBackground ignores its argument and runs downloadFile off the UI thread. onPostExecute
	 * runs on the UI thread. After a successful cancel, AsyncTask calls onCancelled instead of
	 * onPostExecute, so message_to_main_activity does not run.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected Void doInBackground(String... u)
		{
			downloadFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			Log.v("info", tag + "onPostExecute");
			message_to_main_activity();
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPreExecute()
		{
			Log.v("info", tag + "onPreExecute");
		}
	}

	public void downloadFile()
	{

		// Runs on the background thread and only sets the field. The UI-thread work happens later
		// in message_to_main_activity.
		nextPage = XmlHandling.getPageContent(CommonAppData.thrillBaseURL);
	}

	/**
	 * Called from onPostExecute on the UI thread. pageContent and tileSets are replaced only when
	 * a page came back, so a failed load leaves the previous tiles in place before the error
	 * message finishes the screen.
	 */
	public void message_to_main_activity()
	{
		Log.i(tag, tag + "message_to_main_activity start");
		XmlHandling.string_to_append = null;

		Loadingdialog.cancel();

		Message msg = new Message();
		if (nextPage != null)
		{
			pageContent = nextPage;
			tileSets = pageContent.getGridElements();
			msg.obj = "display_tilesets";
		}
		else
		{
			msg.obj = "display_network_error";
		}
		// Drawing is deferred to mHandler, which handles the message on a later turn of the main
		// loop.
		mHandler.sendMessage(msg);
	}

	/**
	 * Cancels any loader still showing, then builds a non-cancelable progress dialog. Because the
	 * dialog is non-cancelable, back is handled only by the key listener. That listener calls
	 * cancel(true) on the task and closes the dialog only if the cancel succeeded; it consumes the
	 * key either way.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		if (Loadingdialog != null && Loadingdialog.isShowing() == true)
		{
			Loadingdialog.cancel();
		}

		switch (id)
		{
		case DIALOG_DOWNLOAD_PROGRESS:
			Loadingdialog = new ProgressDialog(this);
			Loadingdialog.setMessage("Please wait!");
			Loadingdialog.setCancelable(false);
			Loadingdialog.show();
			Loadingdialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						boolean val = xmldownload.cancel(true);
						if (val == true)
						{
							dialog.cancel();
						}
						Log.i(tag, tag + "Cancel Tast" + " val = " + val);
						return true;
					}
					return false;
				}
			});
			Loadingdialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
				}
			});
			dialog = Loadingdialog;
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there. Any obj other than "display_tilesets" shows
	 * XmlHandling.networkError and finishes.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.i(tag, tag + "handleMessage start");
			String msg_to_display = (String) msg.obj;
			if (msg_to_display.equalsIgnoreCase("display_tilesets"))
			{
				displayTilesets();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "Error " + XmlHandling.networkError, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	/**
	 * The context check leaves the static icon alone when another live instance of this screen
	 * drew the current one.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static icon lets the notification service reach this screen; a finished one lets go.
		if (topRightIcon != null && topRightIcon.getContext() == this)
			topRightIcon = null;
	}
}
