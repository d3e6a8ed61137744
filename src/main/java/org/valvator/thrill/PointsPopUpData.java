/*
 * Decides when to show points popups and launches them through PopUp, keeping its state in the
 * shared preferences held by CommonAppData.pref. showPopUp uses a stored flag per action type to
 * record whether that popup has been seen. set_screen_count bumps a stored counter on each call
 * and fires at fixed counts. Both paths start PopUp from CommonAppData.context with the action
 * number and type as extras. The screen-count path also refreshes the static totalPoints first.
 */
package org.valvator.thrill;

import android.content.Intent;
import android.content.SharedPreferences;

public class PointsPopUpData {
	
	static String tag = "TH: PointsPopUpData";
	/**
	 * Preference key for the screen counter; get_screen_count reads the same key with 0 as the
	 * default.
	 */
	public static String ScreensCount  = "Screen_count";
	/**
	 * Holds the last value Start_Points_popup read from CommonAppData.getTotalPoints; it stays
	 * empty until then.
	 */
	static String totalPoints = "";
	
	/**
	 * Eight rows of popup wording, as many as there are POINTSPOPUPTYPE codes. In the fifth row,
	 * the second and third strings read as text before and after a points figure.
	 */
	public static String pointsPopupText[][]= {
		{"You will get 200 points for sharing content. Adding content to your gallery allows you to share it with other Thrill members.",
			"Awesome You can now send the content you chose to Thrill members. Sharing content externally rewards you points.",
			},
		{"Thrill will add this answer to your profile. It helps us connect you with like-minded people. You can always change or remove it on your profile page.\u201d"},
		{"Sharing images with Thrill members will only cost you 10 points,but skipping is no fun and will cost you 20 points. So start connecting!",
			"Skipping over Thrill members is no fun and will cost you 20 points, but if you share your images with Thrill members it will only cost you 10 points. So start connecting!",
			"Connect with the Thrill community by sharing your images and earn (+10) points, skipping is no fun and will cost you (-20) points."
		},
		{"Glad you are enjoying Thrill! Why not add to the community? Hit the 'Upload' button in the menu, upload anything you love & earn points."},
		{"Earn points by sharing or uploading content, or answering profile questions. These points can be used to chat with other Thrill members!",
			"You have earned ",
			" points so far. You\u2019ll be able to use these points to communicate with Thrill members, buy exclusive content and more. Searching for the Thrill of it..."
		},
		{"Good to see you connecting with Thrill members. But, you\u2019re not showing up in a lot of other members\u2019 streams because you don\u2019t have a profile pic. :( Upload one now? We\u2019ll eventhrow in some free points."},
		{"We will add this content to your gallery and once you start making connections on Thrill you\u2019ll be able to send it to them."},
		{"Congratulations! You have made your first connection. Once (he/she) responds you\u2019ll be able to communicate further."}
	};
	

	// Shows the points popup only the first time an action type is used; action number 3 never triggers it.
	public static boolean showPopUp(int actionType, int actionNum) {
			
		boolean isPopUpDisplayed = false;
		int ACTION_TYPE = actionType;
		int ACTION_NUM = actionNum;
		// The flag key is First_Time_Action_Entry with the action type appended, so type 2 uses
		// First_Time_Action_Entry2, and a missing key counts as the first time. Once the popup is
		// shown, the flag is written false and committed synchronously, so later calls for that
		// type return false whatever the action number.
		if((ACTION_NUM!=3)&&(CommonAppData.pref.getBoolean("First_Time_Action_Entry"+ACTION_TYPE,true))) {
			Points_Intimate_Popup(ACTION_TYPE, ACTION_NUM);
			SharedPreferences.Editor edit = CommonAppData.pref.edit();
			edit.putBoolean("First_Time_Action_Entry"+ACTION_TYPE, false);	
			edit.commit();
			isPopUpDisplayed = true;    		
		}
		return isPopUpDisplayed;
	}


	/**
	 * Starts PopUp as an action-points popup carrying the number and type. FLAG_ACTIVITY_NEW_TASK
	 * lets startActivity run from CommonAppData.context when that context is not an Activity.
	 */
	public static void Points_Intimate_Popup(int ACTION_TYPE, int ACTION_NUM){ 
		Intent popUp = new Intent(CommonAppData.context, PopUp.class);		
		popUp.putExtra("popUpType",PopUp.POPUPTYPE.ACTION_POINTS_POPUP.getCode());
		popUp.putExtra("Points_Action_number",ACTION_NUM);
		popUp.putExtra("Points_Action_type",ACTION_TYPE);
		
		popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CommonAppData.context.startActivity(popUp);
		
	}

	/**
	 * Adds one to the stored count and reads it back. Popups fire only on exact values. From a
	 * count of 0, the fourth call shows POINTS_EXPLANATION. The tenth call shows ADDING_CONTENT
	 * unless CommonAppData reports content already added. Every other count shows nothing.
	 */
	public static void set_screen_count(){
		int count = CommonAppData.pref.getInt(ScreensCount, 0);
		SharedPreferences.Editor edit = CommonAppData.pref.edit();		
		edit.putInt(ScreensCount, count+1);
		edit.commit();

		count = CommonAppData.pref.getInt(ScreensCount, 0);
		
		if(count == 10){
			if(!CommonAppData.getIsContentAdded()){
				int actionnum = 0;
				int actiontype = POINTSPOPUPTYPE.ADDING_CONTENT.getCode();
				Start_Points_popup(actionnum, actiontype);
			}
		}
		else{
			if(count == 4){
				int actionnum = 0;
				int actiontype = POINTSPOPUPTYPE.POINTS_EXPLANATION.getCode();
				Start_Points_popup(actionnum, actiontype);
			}
			
		}
	}
	
	/**
	 * Same launch as Points_Intimate_Popup, except it first copies the current total into
	 * totalPoints; the parameters come as number, then type.
	 */
	public static void Start_Points_popup(int actionnum, int actiontype){
		totalPoints = CommonAppData.getTotalPoints();
		
		Intent popUp = new Intent(CommonAppData.context, PopUp.class);
		popUp.putExtra("popUpType",PopUp.POPUPTYPE.ACTION_POINTS_POPUP.getCode());
		popUp.putExtra("Points_Action_number",actionnum);
		popUp.putExtra("Points_Action_type",actiontype);
		
		popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CommonAppData.context.startActivity(popUp);
	}

	public static int get_screen_count(){
		int value = CommonAppData.pref.getInt(ScreensCount,0);
		return value;
	}
	
	/**
	 * Codes serve as the action types passed to showPopUp and in the popup extras; valueOf(int)
	 * maps a code back and gives null outside 0 to 7.
	 */
	public enum POINTSPOPUPTYPE
	{
		SHARE_EXTERNALLY_AND_GALLERY(0),
		PROFILE_QUESTION(1),
		SELECTING_PERSON(2),
		ADDING_CONTENT(3),
		POINTS_EXPLANATION(4),
		SECOND_CONNECTION(5),
		SHARE_WITHINTHRILL(6),
		ON_FIRST_CONNECTION(7);

		private POINTSPOPUPTYPE(int code){
			this.code=code;
		}

		private int code;

		public int getCode() {
			return this.code;
		}
		
		public static POINTSPOPUPTYPE valueOf(int action_type){
			POINTSPOPUPTYPE type;
			
			switch(action_type){
			case 0: type = POINTSPOPUPTYPE.SHARE_EXTERNALLY_AND_GALLERY;
					break;
			case 1: type = POINTSPOPUPTYPE.PROFILE_QUESTION;
					break;
			case 2: type = POINTSPOPUPTYPE.SELECTING_PERSON;
					break;
			case 3: type = POINTSPOPUPTYPE.ADDING_CONTENT;
					break;
			case 4: type = POINTSPOPUPTYPE.POINTS_EXPLANATION;
					break;
			case 5: type = POINTSPOPUPTYPE.SECOND_CONNECTION;
					break; 
			case 6: type = POINTSPOPUPTYPE.SHARE_WITHINTHRILL;
					break;
			case 7: type = POINTSPOPUPTYPE.ON_FIRST_CONNECTION;
					break;
			default: type = null;
			}
			return type;
			
		}
		
		
	}
		
}
