package org.valvator.thrill;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.telveto.android.slideout.SlideoutHelper;

/**
 * The side menu: a MenuFragment under the slid-out screenshot of the screen that opened it
 * (see SlideoutActivity.prepare). Back or a tap on the screenshot slides it closed.
 */
public class SideMenuActivity extends FragmentActivity {

	public static String[] sideMenuString = { "Thrill Home", "Connections", "Profile", "Add Content",
			"Points", "Settings", "Store", "Feedback", "Invite a Friend" };

	/** Icons matching sideMenuString, index by index. */
	public static int[] resourceId = { R.drawable.icon_thrill_home, R.drawable.icon_connections,
			R.drawable.icon_profile, R.drawable.icon_addcontent, R.drawable.icon_points,
			R.drawable.icon_settings, R.drawable.icon_store, R.drawable.icon_feedback,
			R.drawable.icon_invite_friends };

	public enum SIDEMENUITEMS {
		THRILL_HOME, CONNECTIONS, PROFILE, ADD_CONTENT, POINTS, SETTINGS, STORE, FEEDBACK, INVITE_A_FRIEND
	}

	/** Maps an index of sideMenuString to its item. */
	public static SIDEMENUITEMS parseSideMenuItem(int index) {
		return SIDEMENUITEMS.values()[index];
	}

	private SlideoutHelper mSlideoutHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSlideoutHelper = new SlideoutHelper(this);
		mSlideoutHelper.activate();
		// After a restart the fragment manager brings the menu back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.slideout_placeholder, new MenuFragment(), "menu").commit();
		}
		mSlideoutHelper.open();
	}

	public SlideoutHelper getSlideoutHelper() {
		return mSlideoutHelper;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mSlideoutHelper.close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
