/*
 * Shows one chat thread as a grid of tiles. The query window comes from the static thread element
 * gElementUCM, which callers set before starting the activity, and the page is downloaded on a
 * background task. The path runs onCreate → getStringToAppendForURL, which writes
 * XmlHandling.string_to_append → getPageContentFromServer → DownloadFile/downloadFile into
 * nextPage → message_to_main_activity, which stores pageContent and tileSets and posts to mHandler
 * → displayTilesets. That last step rebuilds the layout and appends the action tiles chosen by
 * addSlideIcon. Taps on those tiles go through actionOnImageClick to UserStreamHandling or
 * IntroducePopUp, and a successful send triggers a reload in onActivityResult.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telveto.android.slideout.SlideoutActivity;

import java.util.ArrayList;
import java.util.List;

public class UserChatMessages extends Activity {
	/**
	 * Result of the latest download. It is written on the background thread and is null when the
	 * fetch failed.
	 */
	PageContent nextPage;
	/**
	 * Last page that downloaded successfully; a failed download leaves it unchanged, and
	 * onActivityResult reads its grid set's item count.
	 */
	PageContent pageContent;
	String tag = "TH: UserChatMessages ";
	/**
	 * Task currently fetching the page. The back key in the progress dialog cancels it, and a new
	 * instance is made per fetch because an AsyncTask runs only once.
	 */
	DownloadFile xmldownload;
	RelativeLayout rlMain, rlScroll;
	ScrollView sView;
	/**
	 * Thread element supplied by the caller. It gives the total and unread counts, the thread id
	 * and the allowed-messages code, and it is handed on to UserStreamHandling.
	 */
	static GridElement gElementUCM;
	/**
	 * Smallest number of earlier messages requested before the unread ones when the thread is
	 * longer than this.
	 */
	final int minimumRequestNumber = 10;
	/**
	 * Static per-message pictures. Tile index i below its size places tile i in the scroll area
	 * and draws picture i there too.
	 */
	static List<GridElement> chatProfilePic;
	/**
	 * Elements of the current page followed by the action tiles added by addSlideIcon; each drawn
	 * view's id is its index in this list.
	 */
	List<GridElement> tileSets;
	/**
	 * Request code for UserStreamHandling; a RESULT_OK reply reloads the thread.
	 */
	final int SEND_DATA_TO_CHAT = 1;
	/**
	 * Request code for IntroducePopUp; a RESULT_OK reply sends the introduction.
	 */
	final int INTRODUCTION_POPUP = 2;
	static GridSet gSetUCM;
	/**
	 * Once true, the action row shows a single "Send Image From Bank" tile instead of "Introduce"
	 * plus "Send Image".
	 */
	boolean hideIntroduce;
	/**
	 * Progress dialog built in onCreateDialog and cancelled when a download finishes.
	 */
	ProgressDialog Loadingdialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new screen starts by offering the introduction again.
		hideIntroduce = false;

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.grid_view_for_profile);
		// The picture list is recreated before any drawing, because displayTilesets compares tile
		// indexes against its size.
		chatProfilePic = new ArrayList<GridElement>();
		drawBackgroundLayout();

		// The window query travels through the static XmlHandling.string_to_append rather than as
		// an argument, and message_to_main_activity clears it after each download.
		XmlHandling.string_to_append = getStringToAppendForURL(1);
		// A null query means the thread has no messages or its counts could not be read, so the
		// screen closes before any download starts.
		if (XmlHandling.string_to_append == null) {
			Toast.makeText(getApplicationContext(),
					"No messages available", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		getPageContentFromServer();

	}

	/**
	 * Builds the query for the message window. It asks for at least minimumRequestNumber messages
	 * before the unread ones, or for as many as are unread if that is more. For example, total 25
	 * and unread 3 give start 12, end 25; total 30 and unread 12 give start 6, end 30; total 8
	 * gives start 1, end 8; a start below 1 (total 12, unread 5) becomes 1.
	 */
	public String getStringToAppendForURL(int val) {
		String stringToAppend = null;
		try {

			// A non-numeric count or a null thread element throws here; the empty catch below
			// turns that into a null result.
			int totalNumber = Integer.parseInt(gElementUCM
					.getTotalMessages());
			int unreadmessages = Integer.parseInt(gElementUCM
					.getUnreadMessages());
			int start, end;
			int requestNumberOfMessages;

			// A thread with zero or negative total messages yields null, which callers treat as
			// "No messages available".
			if (totalNumber <= 0) {
				return null;

			} else if (totalNumber > minimumRequestNumber) {
				// More than ten unread messages widens the window to cover all of them plus the
				// same number before them.
				if (unreadmessages >= minimumRequestNumber) {

					requestNumberOfMessages = unreadmessages;
				} else

				{
					requestNumberOfMessages = minimumRequestNumber;
				}
				// Clamped to 1 so the window never starts before the first message.
				start = Math.max(1, totalNumber - unreadmessages
						- requestNumberOfMessages);
				end = totalNumber;
			} else {
				// Threads of ten messages or fewer are always fetched whole.
				start = 1;
				end = totalNumber;
			}
			// The same query shape is used for every fetch of this thread; only start and end
			// change.
			stringToAppend = "event=" + XmlHandling.EVENTTYPE.CONNECTIONS_EVENT.getCode()
					+ "&type=" + GridElement.GRIDTYPE.MESSAGES.getCode() + "&start=" + start
					+ "&end=" + end + "&threadid=" + gElementUCM.getChatThreadId();
		} catch (Exception e) {
		}
		// Null here covers both an empty thread and any exception raised while building the query.
		return stringToAppend;
	}

	/**
	 * Starts a fetch using whatever query is in XmlHandling.string_to_append at that moment.
	 */
	public void getPageContentFromServer() {
		Log.i(tag, tag + "getPageContentFromServer start");
		// The dialog is shown before the task starts because message_to_main_activity cancels
		// Loadingdialog when the task finishes.
		showDialog(DIALOG_DOWNLOAD_PROGRESS);
		xmldownload = new DownloadFile();
		// The string argument is ignored by doInBackground.
		xmldownload.execute("");
	}

	/**
	 * Rebuilds the window from gElementUCM's current counts and downloads the page again.
	 */
	public void showPreviousGridSet() {
		XmlHandling.string_to_append = getStringToAppendForURL(-1);
		getPageContentFromServer();
	}

	/**
	 * Rebuilds the window from gElementUCM's current counts and downloads the page again.
	 */
	public void showNextGridSet() {

		XmlHandling.string_to_append = getStringToAppendForURL(1);
		getPageContentFromServer();

	}

	/**
	 * Adds an action bar to rlMain with a menu icon on the left, a centred title and a
	 * notification icon on the right, given ids 999, 1000 and 1001. Any exception is only logged,
	 * which leaves the bar partly built or missing.
	 */
	public void drawBackgroundLayout() {
		int items_id = 998;
		try {

			rlMain = (RelativeLayout) findViewById(R.id.rl_main);

			// The bar's size comes from the shared page layout, so that layout must be set up
			// before this screen is drawn.
			int width = ThrillMmtActivity.pageLayout.getActionbarWidth();

			int height = ThrillMmtActivity.pageLayout.getActionbarHeight();

			RelativeLayout rl_action_bar = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					width, height);
			rl_action_bar.setLayoutParams(params);
			PageLayoutDesc.drawActionBarBackground(rl_action_bar);
			ImageView notificationIcon;
			// Option item for menu

			items_id++;
			ImageView option_menu = new ImageView(this);
			option_menu.setImageResource(R.drawable.top_left_icon);
			option_menu.setId(items_id);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.topMargin = 5;
			params.bottomMargin = 5;
			params.leftMargin = 10;
			rl_action_bar.addView(option_menu, params);
			option_menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Opens the slide-out side menu over this screen.
					actionOnOptionMenuSelection();

				}
			});

			// Main Text View
			items_id++;
			TextView title = new TextView(this);
			title.setId(items_id);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			title.setText("Thrill");
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
			title.setTypeface(CommonAppData.appFont);
			rl_action_bar.addView(title, params);
			title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the title leaves the chat for the user stream.
					CommonAppData.openThrillUserStream();
				}
			});

			items_id++;
			notificationIcon = new ImageView(this);
			notificationIcon
					.setImageResource(CommonAppData.getImageIdForNotificationIcon());

			notificationIcon.setId(items_id);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.topMargin = 5;
			params.bottomMargin = 5;
			params.rightMargin = 10;
			rl_action_bar.addView(notificationIcon, params);
			notificationIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonAppData.openConnections();
				}
			});

			items_id++;
			// Each redraw of the bar replaces the static reference with the newest icon.
			topRightIcon = notificationIcon;

			rlMain.addView(rl_action_bar);
		} catch (Exception e) {
			Log.e("tag", tag + "Exception occured e =" + e);
		}
	}

	/**
	 * Static handle to this screen's notification icon; onDestroy releases it only when it belongs
	 * to the instance being destroyed.
	 */
	static ImageView topRightIcon;

	public void actionOnOptionMenuSelection() {
		// 40 dp converted to pixels for the current screen, for example 80 px at a density of 2.0.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				40, getResources().getDisplayMetrics());
		// The slide-out is prepared with the main layout's id before the side menu activity
		// starts.
		SlideoutActivity.prepare(UserChatMessages.this, rlMain.getId(), px);
		startActivity(new Intent(UserChatMessages.this,
				SideMenuActivity.class));
		// Zero animations make the side menu appear without the default activity transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Appends action tiles to tileSets according to the thread's allowed-messages code. A null
	 * code closes the screen, "0" shows a plain-text waiting tile, "1" or "3" shows Introduce and
	 * Send Image (or only Send Image From Bank after an introduction), and "2" shows Send Image
	 * From Bank. Any other value adds nothing, and actionOnImageClick relies on these tiles being
	 * last in the list.
	 */
	public void addSlideIcon() {

		String allowMessage = gElementUCM.getAllowedMessages();
		Log.i(tag, tag + "addSlideIcon allowMessage" + allowMessage);

		if (allowMessage == null) {
			finish();
		} else if (allowMessage.equalsIgnoreCase("0")) {

			// waiting for response

			GridElement gel1 = new GridElement(4,
					-1, 1, 1, 1, 2, 12,
					GridElement.GRIDTYPE.TEXTVIEW, "",
					"", 0, 0, 0, "Waiting for response.",
					CommonAppData.defaultGridColor);
			// This tile uses TEXTVIEW rather than TEXTVIEW_CLICK, unlike the other action tiles.
			tileSets.add(gel1);
		} else if (allowMessage.equalsIgnoreCase("1")
				|| allowMessage.equalsIgnoreCase("3")) {

			// After an introduction the two-tile row collapses to one send tile.
			if (hideIntroduce == true) {
				// send Image

				GridElement gel1 = new GridElement(4,
						-1, 1, 1, 1, 2, 12,
						GridElement.GRIDTYPE.TEXTVIEW_CLICK, "",
						"", 0, 0, 0, "Send Image From Bank",
						CommonAppData.defaultGridColor);
				tileSets.add(gel1);
			} else {

				// Introduce

				GridElement gel1 = new GridElement(4,
						-1, 1, 1, 1, 2, 6,
						GridElement.GRIDTYPE.TEXTVIEW_CLICK, "",
						"", 0, 0, 0, "Introduce",
						CommonAppData.defaultGridColor);
				// "Introduce" is added before the send tile so it sits second from the end, where
				// actionOnImageClick looks for it.
				tileSets.add(gel1);

				// Send image

				GridElement gel2 = new GridElement(4,
						-1, 1, 1, 7, 2, 6,
						GridElement.GRIDTYPE.TEXTVIEW_CLICK, "",
						"", 0, 0, 0, "Send Image",
						CommonAppData.defaultGridColor);
				tileSets.add(gel2);

			}

		} else if (allowMessage.equalsIgnoreCase("2")) {

			// send image from Bank

			GridElement gel1 = new GridElement(4,
					-1, 1, 1, 1, 2, 12,
					GridElement.GRIDTYPE.TEXTVIEW_CLICK, "",
					"", 0, 0, 0, "Send Image From Bank",
					CommonAppData.defaultGridColor);
			tileSets.add(gel1);
		}

	}

	/**
	 * Creates a 12-column by 12-row scroll area at column 1, row 3. Its children are positioned
	 * relative to that origin, which is why displayTilesets subtracts getX(1) and getY(3) for
	 * tiles placed inside it.
	 */
	public void addScrollView() {

		sView = new ScrollView(this);

		rlScroll = new RelativeLayout(this);

		int width = ThrillMmtActivity.pageLayout.getWidthofColumns(12);

		int height = ThrillMmtActivity.pageLayout.getHeightofRows(12);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = ThrillMmtActivity.pageLayout.getX(1);
		params.topMargin = ThrillMmtActivity.pageLayout.getY(3);
		sView.setLayoutParams(params);
		sView.setBackgroundColor(Color.parseColor("#FFF4F4"));
		// Keeps the scrollbar visible instead of letting it fade out.
		sView.setScrollbarFadingEnabled(false);
		sView.addView(rlScroll);
		rlMain.addView(sView);

	}

	/**
	 * Redraws the whole screen from tileSets. Tiles whose index has a matching picture go into the
	 * scroll area with offset margins; later tiles are placed on rlMain in page coordinates. For
	 * example, 5 pictures and 7 tiles put tiles 0–4 in the scroll area and the two action tiles on
	 * the page. The view type chosen by GridElement.getView decides which widget each tile gets.
	 */
	public void displayTilesets() {

		Log.i(tag, tag + " displayTilesets start");
		// Action tiles are added before the size is read so the loop draws them too.
		addSlideIcon();
		int total_tileset=tileSets.size();
		// Clearing rlMain also removes the action bar, so it is rebuilt immediately afterwards,
		// followed by a new scroll area.
		rlMain.removeAllViews();
		RelativeLayout.LayoutParams params;

		int width, height;

		// draw background page layout
		drawBackgroundLayout();
		addScrollView();

		Log.i(tag, tag + "total_tileset " + total_tileset);
		Log.i(tag, tag + "chatProfilePic.size() " + chatProfilePic.size());
		for (int tileIndex = 0; tileIndex < total_tileset; ++tileIndex) {
			int decX=0;
			int decY=0;
			RelativeLayout viewToAdded;
			// Tiles past the end of the picture list stay on the fixed page instead of scrolling.
			if (tileIndex >= chatProfilePic.size()) {
				viewToAdded = rlMain;
				
			} else {
				viewToAdded = rlScroll;
				// Offsets that turn page coordinates into scroll-area coordinates; a tile at
				// column 1, row 3 gets left and top margins of 0.
				decX = ThrillMmtActivity.pageLayout.getX(1);
				decY = ThrillMmtActivity.pageLayout.getY(3);
			}

			GridElement temp = tileSets.get(tileIndex);
			GridElement.VIEWTYPE view = GridElement.getView(temp);
			switch (view) {
			case TEXTVIEW: {
				TextView grid = new TextView(this);
				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);

				// Text tiles always use the action-bar colour regardless of the element's own
				// colour.
				int back_color = PageLayoutDesc.actionBarBackColor;

				grid.setBackgroundColor(back_color);
				String text = temp.getGridText();
				Log.i(tag, tag + " TEXTVIEW text" + text);
				if (text != null) {
					grid.setText(text);
				}
				grid.setTypeface(CommonAppData.appFont);
				grid.setGravity(Gravity.CENTER);
				grid.setTextColor(Color.WHITE);
				Log.i(tag, tag + " TEXTVIEW viewToAdded" + viewToAdded);
				viewToAdded.addView(grid);
				// The id is the tile's index in tileSets, which actionOnImageClick and
				// actionOnImageLongClick use to find the element.
				grid.setId(tileIndex);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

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
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);

				int back_color = temp.getGridColor();

				back_color = PageLayoutDesc.actionBarBackColor;
				grid.setTypeface(CommonAppData.appFont);

				grid.setBackgroundColor(back_color);
				grid.setHintTextColor(Color.WHITE);
				String hint = temp.getGridText();
				grid.setSingleLine(temp.isSingleLineEditText());
				if (hint != null) {
					grid.setHint(hint);
				}


				grid.setTextColor(Color.WHITE);
				viewToAdded.addView(grid);
				grid.setId(tileIndex);
				// Password elements mask their input.
				if (temp.isPassword()) {
					grid.setTransformationMethod(new PasswordTransformationMethod());
				}
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);

						}
					});
				}

			}
				break;

			case IMAGEVIEW:

			{
				ImageView grid = new ImageView(this);
				// The emoticon bitmap is looked up by grid id and stored in the element before it
				// is shown.
				Bitmap bitmap = CommonAppData.getEmoticonImage(temp.getGridId());
				temp.setGridImageData(bitmap);

				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);

				grid.setImageBitmap(temp.getGridImageData());
				viewToAdded.addView(grid);
				grid.setId(tileIndex);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
					// A long press opens the tile's image full screen through
					// actionOnImageLongClick.
					grid.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							actionOnImageLongClick(v);
							return true;
						}
					});

				}

			}

				break;
			case LOADERIMAGEVIEW:

			{

				String image_src = null;
				boolean localAPP = false;
				if (localAPP == false) {
					// Grid id 0 gets a gender placeholder image: "female" gives the female
					// drawable and any other non-empty value the male one. A null or empty gender
					// leaves the image data as it was, and the download address is still built
					// with gid=0.
					if (temp.getGridId() == 0) {
						String gender = temp.getGridGender();
						if (gender != null
								&& gender.equalsIgnoreCase("") == false) {
							if (gender.equalsIgnoreCase("female")) {
								temp.setGridImageData(BitmapFactory
										.decodeResource(CommonAppData.res,
												R.drawable.gender_female));
							} else {
								temp.setGridImageData(BitmapFactory
										.decodeResource(CommonAppData.res,
												R.drawable.gender_male));
							}
						}
					}
					image_src = CommonAppData.thrillBaseURL + "?event="
							+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
				}

				LoaderImageOverLayText grid = new LoaderImageOverLayText(this, image_src,
						temp);

				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);

				viewToAdded.addView(grid);
				grid.setId(tileIndex);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);

						}
					});
					grid.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							actionOnImageLongClick(v);
							return true;
						}
					});

				}

			}
				break;
			// Both overlay types are drawn with the same LoaderImageOverLayText view.
			case LOADERIMAGEVIEWTEXTOVERLAY:
			case LOADERIMAGEVIEWICONOVERLAY:

			{

				String image_src = null;
				boolean localAPP = false;
				if (localAPP == false) {
					if (temp.getGridId() == 0) {
						String gender = temp.getGridGender();
						if (gender != null
								&& gender.equalsIgnoreCase("") == false) {
							if (gender.equalsIgnoreCase("female")) {
								temp.setGridImageData(BitmapFactory
										.decodeResource(CommonAppData.res,
												R.drawable.gender_female));
							} else {
								temp.setGridImageData(BitmapFactory
										.decodeResource(CommonAppData.res,
												R.drawable.gender_male));
							}
						}
					}

					image_src = CommonAppData.thrillBaseURL + "?event="
							+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
				}

				LoaderImageOverLayText grid = new LoaderImageOverLayText(this, image_src, temp);

				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);

				viewToAdded.addView(grid);
				grid.setId(tileIndex);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
					grid.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							actionOnImageLongClick(v);
							return true;
						}
					});
				}
			}
				break;
			// Image-with-text tiles get no gender placeholder and no long-press handler.
			case IMAGEWITHTEXT:

			{
				String image_src = null;
				boolean localAPP = false;
				if (localAPP == false) {

					image_src = CommonAppData.thrillBaseURL + "?event="
							+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp.getGridId();
				}

				ImageWithTextView grid = new ImageWithTextView(this, image_src,
						temp);

				width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp
						.getWidthNumber());
				height = ThrillMmtActivity.pageLayout.getHeightofRows(temp
						.getHeightNumber());
				params = new RelativeLayout.LayoutParams(width, height);
				params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp
						.getColumnIndex()) - decX;
				params.topMargin = ThrillMmtActivity.pageLayout.getY(temp
						.getRowIndex()) - decY;

				grid.setLayoutParams(params);
				grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);
				viewToAdded.addView(grid);
				grid.setId(tileIndex);
				if (temp.isClickable() == true) {
					grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							actionOnImageClick(view);
						}
					});
				}

			}
				break;

			}

			// The picture for this index is drawn into the same container with the same offsets as
			// the tile. It gets no id, which is why its long press does not go through
			// actionOnImageLongClick.
			if (tileIndex < chatProfilePic.size()) {

				GridElement temp1 = chatProfilePic.get(tileIndex);
				GridElement.VIEWTYPE view1 = GridElement.getView(temp1);

				switch (view1) {


				case LOADERIMAGEVIEW: {

					String image_src = null;
					boolean localAPP = false;
					if (localAPP == false) {
						if (temp1.getGridId() == 0) {
							String gender = temp1.getGridGender();
							// Here only null is checked, so an empty gender falls through to the
							// male drawable.
							if (gender != null) {
								if (gender.equalsIgnoreCase("female")) {
									temp1.setGridImageData(BitmapFactory
											.decodeResource(CommonAppData.res,
													R.drawable.gender_female));
								} else {
									temp1.setGridImageData(BitmapFactory
											.decodeResource(CommonAppData.res,
													R.drawable.gender_male));
								}
							}
						}
						image_src = CommonAppData.thrillBaseURL + "?event="
								+ XmlHandling.EVENTTYPE.DOWNLOADICON.getCode() + "&gid=" + temp1.getGridId();
					}

					LoaderImageOverLayText grid = new LoaderImageOverLayText(this, image_src, temp1);

					width = ThrillMmtActivity.pageLayout.getWidthofColumns(temp1
							.getWidthNumber());
					height = ThrillMmtActivity.pageLayout.getHeightofRows(temp1
							.getHeightNumber());
					params = new RelativeLayout.LayoutParams(width, height);
					params.leftMargin = ThrillMmtActivity.pageLayout.getX(temp1
							.getColumnIndex()) - decX;
					params.topMargin = ThrillMmtActivity.pageLayout.getY(temp1
							.getRowIndex()) - decY;

					grid.setLayoutParams(params);
					grid.setBackgroundColor(PageLayoutDesc.actionBarBackColor);

					viewToAdded.addView(grid);

					if (temp1.isClickable() == true) {
						grid.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								actionOnImageClick(v);
								
							}
						});
						grid.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								// The picture has no tile id, so its own element is shown.
								FullImage.gElement = temp1;
								startActivity(new Intent(UserChatMessages.this, FullImage.class));
								return true;
							}
						});
						
					}

				}
					break;
				}
			}
		}
		// Scrolling to the bottom is started after all views are added so the latest messages are
		// visible.
		startTimer();

	}
	
	/**
	 * The view id is the element's index in tileSets, so the full-image screen receives that
	 * tile's element through the static FullImage.gElement.
	 */
	public void actionOnImageLongClick(View item) {
		Intent fullImageIntent = new Intent(this,
				FullImage.class);

		FullImage.gElement = tileSets.get(item
				.getId());
		startActivity(fullImageIntent);
	}

	/**
	 * A 40 ms countdown ticking every 10 ms. Its onFinish scrolls the message area to the bottom,
	 * so the scroll runs on a later main-thread turn instead of straight after the views were
	 * added.
	 */
	public void startTimer() {
		new CountDownTimer(40, 10) {

			public void onTick(long millisUntilFinished) {
				Log.v("info", tag + "start_timer ontick");

			}

			public void onFinish() {

				Log.v("info", tag + " start_timer onfinish");
				boolean val = sView.fullScroll(View.FOCUS_DOWN);
				Log.v("info", tag + " val " + val);
			}

		}.start();
	}

	/**
	 * Reads the tapped tile's position from the end of tileSets. The last tile sends an image, and
	 * the second-to-last acts only if its text is "Introduce". For example, with 8 tiles ending in
	 * Introduce and Send Image, id 7 sends an image and id 6 introduces. Taps on any other tile do
	 * nothing.
	 */
	public void actionOnImageClick(View item) {

		int item_ID = item.getId();

		if (item_ID == tileSets.size() - 1) {
			CommonAppData.sendActionToFlurry("image sent", "user chat");
			sendResponseToServer(UserStreamHandling.userStreamActions[1], null);
			return;
		}
		if (item_ID == tileSets.size() - 2) {

			GridElement gel1 = tileSets.get(item_ID);
			if ("Introduce".equalsIgnoreCase(gel1.getGridText())) {

				// Code "3" introduces straight away with no text; other codes first ask for it in
				// IntroducePopUp.
				if (gElementUCM.getAllowedMessages()
						.equalsIgnoreCase("3")) {
					hideIntroduce = true;
					sendResponseToServer(
							UserStreamHandling.userStreamActions[0], null);
				} else {
					openIntroductionPage();
				}
			}

			return;
		}

	}

	public void openIntroductionPage() {
		Intent intro = new Intent(this, IntroducePopUp.class);
		// The popup's result arrives in onActivityResult under INTRODUCTION_POPUP.
		startActivityForResult(intro, INTRODUCTION_POPUP);
	}

	/**
	 * Starts UserStreamHandling with the given action and, only when non-null, the text to send.
	 * The thread element is handed over through the static gElementUSH, which is set before the
	 * activity starts.
	 */
	public void sendResponseToServer(String action, String textToSend) {

		Intent newIntent = new Intent(this, UserStreamHandling.class);

		UserStreamHandling.gElementUSH = gElementUCM;

		newIntent.putExtra("userStreamAction", action);
		if (textToSend != null) {
			newIntent.putExtra("texttosend", textToSend);
		}

		startActivityForResult(newIntent, SEND_DATA_TO_CHAT);

	}

	/**
	 * A successful send reloads the thread so the new message appears. A confirmed introduction
	 * marks the introduction as done and sends it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SEND_DATA_TO_CHAT:
			if (resultCode == RESULT_OK) {
				
				// Pictures are cleared because the reloaded page replaces every tile.
				chatProfilePic.clear();
				// The thread now holds one message more than the page shown, so the window reaches it.
				gElementUCM.setTotalMessages(pageContent.getGridSet().getMaxItems() + 1);

				// For example, a page of 12 items gives a total of 13; with 0 unread that yields
				// start 3 and end 13.
				XmlHandling.string_to_append = getStringToAppendForURL(1);

				if (XmlHandling.string_to_append == null) {
					Toast.makeText(getApplicationContext(),
							"No messages available", Toast.LENGTH_SHORT)
							.show();
					finish();
					return;
				}
				getPageContentFromServer();
			}
			break;

		case INTRODUCTION_POPUP:
			if (resultCode == RESULT_OK) {
				// Set before sending so the next redraw shows the single send tile.
				hideIntroduce = true;
				CommonAppData.sendActionToFlurry("introduction made", "user chat");
				// The name is read from IntroducePopUp's static field after the popup has returned
				// OK.
				sendResponseToServer(UserStreamHandling.userStreamActions[0],
						IntroducePopUp.nameText);
			}
			break;

		}
	}

	/**
	 * Runs the fetch off the main thread and hands the result back on it. A cancelled task does
	 * not reach onPostExecute, so the drawing step is skipped.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, Void> {

		@Override
		protected Void doInBackground(String... u) {
			downloadFile();

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			Log.v("info", tag + "onPostExecute");
			message_to_main_activity();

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
	 * Blocks while fetching, so it is called only from doInBackground; a null result marks the
	 * fetch as failed.
	 */
	public void downloadFile() {

		nextPage = XmlHandling.getPageContent(CommonAppData.thrillBaseURL);

	}

	/**
	 * Finishes a fetch on the main thread. It clears the one-shot query and closes the progress
	 * dialog. On success it swaps in the new page and its elements; on failure it keeps the old
	 * ones.
	 */
	public void message_to_main_activity() {
		Log.i(tag, tag + "message_to_main_activity start");

		XmlHandling.string_to_append = null;

		String message = null;

		Loadingdialog.cancel();

		Message msg = new Message();
		if (nextPage != null) {
			message = "display_tilesets";
			pageContent = nextPage;

			tileSets = pageContent.getGridElements();

		} else {
			message = "display_network_error";
		}

		msg.obj = message;
		// Drawing is posted to mHandler instead of done here, so it runs on a later turn of the
		// main loop.
		mHandler.sendMessage(msg);

	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(tag, tag + "handleMessage start");
			// Any message other than "display_tilesets" is reported as a network error, using the
			// text in XmlHandling.networkError.
			if (((String) msg.obj).equalsIgnoreCase("display_tilesets")) {
				displayTilesets();
			} else {
				Toast.makeText(getApplicationContext(),
						"Error " + XmlHandling.networkError, Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	final int DIALOG_DOWNLOAD_PROGRESS = 1;

	/**
	 * Builds the progress dialog, first cancelling any previous dialog that is still showing. The
	 * dialog cannot be dismissed by touch; the back key cancels the download task, and the dialog
	 * closes only if that cancel succeeded.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (Loadingdialog != null && Loadingdialog.isShowing()) {
			Loadingdialog.cancel();
		}
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			Loadingdialog = new ProgressDialog(this);

			Loadingdialog.setMessage("Please wait!");
			Loadingdialog.setCancelable(false);
			Loadingdialog.show();

			Loadingdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {

						// cancel returns false when the task has already finished, and in that
						// case the dialog is left for message_to_main_activity to close.
						boolean val = xmldownload.cancel(true);
						if (val) {
							dialog.cancel();
						}
						Log.i(tag, tag + "Cancel Tast val = " + val);

						// The back key is consumed either way, so it never closes this activity
						// while the dialog is up.
						return true;
					}
					return false;
				}
			});

			Loadingdialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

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
