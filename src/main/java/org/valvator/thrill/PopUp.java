/*
 * Shows one of five popup screens, chosen by the integer "popUpType" extra, in portrait with no
 * title bar. onCreate maps that extra to a POPUPTYPE and inflates the layout for that type. It
 * then wires tap handlers that close the screen and fills the instruction text: from popUpText by
 * type code, from PointsPopUpData for the points popup, or as three rows for the tutorial. Only
 * the network popup sets a result explicitly. Two static helpers read and write a one-shot
 * preference flag for the slide popup through CommonAppData.pref.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.valvator.thrill.PointsPopUpData.POINTSPOPUPTYPE;

public class PopUp extends Activity {
	String tag = "TH: PopUp";
	int resIdsImage[] = {R.id.icon1,R.id.icon2,R.id.icon3};
	int resIdsText[] = {R.id.text1,R.id.text2,R.id.text3};
	/**
	 * Entries line up by index with resIdsImage and resIdsText in onContentPageTutorial.
	 */
	String tvText[] = {"Tap to send to a Thrill Connection immediately.","Tap to add to your gallery to send & share later on.",
	                   "Tap to share with friends on Facebook or by e-mail."};
	/**
	 * Indexed by POPUPTYPE code, so only codes 0 to 2 have an entry; the points and tutorial
	 * popups take their text elsewhere.
	 */
	public static String[] popUpText = {"GPRS or Wifi is disabled. Enable it and enjoy Thrill!", "Long press on images to enlarge them.","------>SLIDE<------"};
	TextView tv;
	Bundle extras;
	Drawable d;
	/**
	 *@appInfo :  POPUPTYPE enumeration is used to tell the type of the popup.
	 */
	public enum POPUPTYPE {	
		
		/**
		 * These codes are the values carried in the popUpType extra, and valueOf(int) maps them
		 * back.
		 */
		NETWORK_UNAVALABLE(0), LONGPRESSNOTIFICATION(1), SLIDE_SCREEN(2), ACTION_POINTS_POPUP(3),CONTENT_PAGE_TUTORIAL(4);
		private int code;

		private POPUPTYPE(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Any code outside 0 to 4 leaves op null, so callers get null rather than an exception.
		 */
		public static POPUPTYPE valueOf(int popUpType) {
			POPUPTYPE op = null;
            switch(popUpType) {
               case 0  : op = NETWORK_UNAVALABLE;
                          break;
               case 1  : op = LONGPRESSNOTIFICATION;
                          break;
               case 2  : op = SLIDE_SCREEN;
                          break;
               case 3  : op = ACTION_POINTS_POPUP;
               			  break;
                case 4  : op = CONTENT_PAGE_TUTORIAL;
                		break;
           }
			return op;
		}
	}

	ImageView []icons;
	TextView []tvs;
	POPUPTYPE currentPopUp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				extras = getIntent().getExtras();
				// getInt returns 0 when the key is absent, which selects NETWORK_UNAVALABLE.
				int popUpType = extras.getInt("popUpType");
				currentPopUp = POPUPTYPE.valueOf(popUpType);
				
				// Each case only inflates a layout and wires its close handler; the text is set
				// after the switch, once the layout holding R.id.inst is the content view.
				switch (currentPopUp) {
				case NETWORK_UNAVALABLE:
					setContentView(R.layout.pop_up_1);
					ImageView okImage = (ImageView)findViewById(R.id.ok_image);
					okImage.setImageResource(R.drawable.check_icon);
					okImage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Passing true ends with RESULT_OK, so the caller can tell that the
							// network prompt was acknowledged.
							notifyParentActivity(true);
						}
					});
					break;
				case LONGPRESSNOTIFICATION:
					setContentView(R.layout.pop_up_2);
					RelativeLayout rl = (RelativeLayout)findViewById(R.id.pop_up_rl);
					rl.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
					break;
				case SLIDE_SCREEN:
					setContentView(R.layout.slide_popup);
					RelativeLayout rlSlide = (RelativeLayout)findViewById(R.id.pop_up_rl);
					rlSlide.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
					break;
				case ACTION_POINTS_POPUP:
					// Reuses the network popup's layout, but here the OK icon only closes and sets
					// no result.
					setContentView(R.layout.pop_up_1);
					ImageView okImage_points = (ImageView)findViewById(R.id.ok_image);
					okImage_points.setImageResource(R.drawable.check_icon);
					okImage_points.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
					break;	
				case CONTENT_PAGE_TUTORIAL:
					setContentView(R.layout.content_page_tutorial);
					break;
				default:
					break;
				}
				
				// findViewById searches the content view set in the switch above, so this block
				// must stay after it.
				if (currentPopUp == POPUPTYPE.ACTION_POINTS_POPUP) {
					tv = (TextView)findViewById(R.id.inst);
					tv.setTypeface(CommonAppData.appFont);
					select_text_for_popup();
				}
				else if(currentPopUp == POPUPTYPE.CONTENT_PAGE_TUTORIAL)
				{
					onContentPageTutorial();
				} else {
					tv = (TextView)findViewById(R.id.inst);
					tv.setTypeface(CommonAppData.appFont);
					// For example, SLIDE_SCREEN has code 2, so it shows the third popUpText entry.
					tv.setText(popUpText[currentPopUp.getCode()]);
				}
		
	}

	/**
	 * The arrays are sized 3 to match resIdsImage and resIdsText; growing those id arrays without
	 * resizing these would overflow.
	 */
	public void onContentPageTutorial()
	{
		icons = new ImageView[3];
		tvs = new TextView [3];
		for(int i=0;i<resIdsImage.length;i++)
		{
			icons[i] = (ImageView)findViewById(resIdsImage[i]);
			icons[i].setImageResource(R.drawable.circle_dot);
			tvs[i] = (TextView)findViewById(resIdsText[i]);
			tvs[i].setShadowLayer(2.0f, 2.0f, 2.0f, Color.parseColor("#000000"));
			tvs[i].setText(tvText[i]);
		}
		
		ImageView topClose = (ImageView)findViewById(R.id.topClose);
		topClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout finalRL = (RelativeLayout)findViewById(R.id.finalRL);
		finalRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Row is the action type code and column is usually the action number extra; both extras
	 * default to 0 when absent. A type matching no branch leaves the text empty.
	 */
	public void select_text_for_popup(){
		int pointsActionNumber = extras.getInt("Points_Action_number");
		int pointsActionType = extras.getInt("Points_Action_type");
		String actionText = "";
		int popupIndex=0;
		if(pointsActionType == POINTSPOPUPTYPE.SHARE_EXTERNALLY_AND_GALLERY.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		else if(pointsActionType == POINTSPOPUPTYPE.PROFILE_QUESTION.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		else if(pointsActionType == POINTSPOPUPTYPE.SELECTING_PERSON.getCode())
		{
			// A female gender picks column 2 for either action number. Any other non-null gender
			// picks column 0 for action 0 and column 1 for action 1. A null gender keeps column 0.
			// Action numbers other than 0 or 1 leave the text empty.
			String selectedPersonGender = CommonAppData.getGender();
			if(pointsActionNumber == 0)
			{
				if(selectedPersonGender!=null)
				{
					if(selectedPersonGender.equalsIgnoreCase("female"))
					{
						popupIndex = 2;
					}
					else
					{
						popupIndex = 0;
					}
				}
				actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
			}
			else if(pointsActionNumber == 1)
			{
				if(selectedPersonGender!=null)
				{
					if(selectedPersonGender.equalsIgnoreCase("female"))
					{
						popupIndex = 2;
					}
					else
					{
						popupIndex = 1;
					}
				}
				actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
			}
			
		}
		else if(pointsActionType == POINTSPOPUPTYPE.ADDING_CONTENT.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		else if(pointsActionType == POINTSPOPUPTYPE.POINTS_EXPLANATION.getCode())
		{
			// An empty or "0" total uses column 0 alone; any other total is wrapped between
			// columns 1 and 2.
			if(PointsPopUpData.totalPoints.equalsIgnoreCase("") || PointsPopUpData.totalPoints.equalsIgnoreCase("0"))
			{
				popupIndex = 0;
			}
			else
			{
				popupIndex = 1;
			}
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
			if(popupIndex == 1)
			{
				// For example, a total of "15" yields column 1 text + "15" + column 2 text.
				actionText = actionText+PointsPopUpData.totalPoints+PointsPopUpData.pointsPopupText[pointsActionType][popupIndex+1];
			}
		}
		else if(pointsActionType == POINTSPOPUPTYPE.SHARE_WITHINTHRILL.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		else if(pointsActionType == POINTSPOPUPTYPE.ON_FIRST_CONNECTION.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		else if(pointsActionType == POINTSPOPUPTYPE.SECOND_CONNECTION.getCode())
		{
			popupIndex = pointsActionNumber;
			actionText = PointsPopUpData.pointsPopupText[pointsActionType][popupIndex];
		}
		
		tv.setText(actionText);
	}

	/**
	 * true gives RESULT_OK and false gives RESULT_CANCELED; either way an empty intent is returned
	 * and the activity closes.
	 */
	public void notifyParentActivity(boolean val) {
		Intent returnIntent = new Intent();
		if (val)
			setResult(RESULT_OK, returnIntent);
		else
			setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
	/**
	 * Returns the stored flag, true if never stored, and clears it, so it reports true only once
	 * until set again.
	 */
	public static boolean getIsSlidePopupToShow()
	{
		boolean showpop =  CommonAppData.pref.getBoolean("IsSlidePopupToShow", true);
		setIsSlidePopupToShow(false);
		return showpop;
	}
	
	public static void setIsSlidePopupToShow(boolean flag)
	{
		SharedPreferences.Editor editor = CommonAppData.pref.edit();
	    editor.putBoolean("IsSlidePopupToShow",flag);
	    // commit writes synchronously, so the cleared flag is persisted before
	    // getIsSlidePopupToShow returns.
	    editor.commit();
	}

}
