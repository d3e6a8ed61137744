/*
 * Splash screen. It initialises the shared app data when needed and then, if the network is
 * available, waits three seconds before opening ThrillMmtActivity; tapping the image skips the
 * wait. Without a network it shows a PopUp. An OK result opens the system settings, and any other
 * result finishes the screen.
 */
package org.valvator.thrill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ThrillWelcomeScreen extends Activity
{
	final int		ENABLE_CONNECTION_INPUT	= 1;
	final int		SYSTEM_SETTING_RESULT	= 2;
	CountDownTimer	timer_welcome;
	String			tag	= "TH: ThrillWelcomeScreen";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.welcome_screen);
		// Initialisation runs only when checkIfRequiredInit reports that the shared data is not
		// yet set up.
		if (CommonAppData.checkIfRequiredInit() == true)
		{
			CommonAppData.initCommonVars(ThrillWelcomeScreen.this.getResources(), ThrillWelcomeScreen.this.getAssets(), PreferenceManager.getDefaultSharedPreferences(ThrillWelcomeScreen.this), (TelephonyManager) ThrillWelcomeScreen.this.getSystemService(Context.TELEPHONY_SERVICE),getApplicationContext(),getPackageManager());
		}
		ImageView welcome = ((ImageView) findViewById(R.id.welcome_image));
		welcome.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Log.v("info", tag + "Welcome image clicked");
				// The timer is null on the no-network path. Cancelling it stops onFinish from
				// opening the main activity a second time.
				if (timer_welcome != null)
				{
					timer_welcome.cancel();
				}
				start_main_activity();
			}
		});

		boolean val = CommonAppData.isNetworkAvailable();
		if (val == false)
		{
			// Putting up popup to enable network.
			Intent popUp = new Intent(ThrillWelcomeScreen.this, PopUp.class);
			popUp.putExtra("popUpType", PopUp.POPUPTYPE.NETWORK_UNAVALABLE.getCode());
			startActivityForResult(popUp, ENABLE_CONNECTION_INPUT);
		}
		else
		{
			start_timer();
		}
	}

	public void openSystemNetworkSetting()
	{
		Intent systemIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivityForResult(systemIntent, SYSTEM_SETTING_RESULT);
	}

	/**
	 * Request codes from other sources are ignored. Coming back from settings with RESULT_OK opens
	 * settings again and finishes this screen; every other result from either request finishes it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case ENABLE_CONNECTION_INPUT:
			switch (resultCode)
			{
			case RESULT_OK:
				openSystemNetworkSetting();
				break;
			case RESULT_CANCELED:
				finish();
				break;
			default:
				finish();
				break;
			}
			break;
		case SYSTEM_SETTING_RESULT:
			switch (resultCode)
			{
			case RESULT_OK:
				openSystemNetworkSetting();
				finish();
				break;
			case RESULT_CANCELED:
				finish();
				break;
			default:
				finish();
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("info", tag + " onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.v("info", tag + " onPause");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A screen that is gone opens nothing more.
		if (timer_welcome != null)
		{
			timer_welcome.cancel();
		}
	}

	public void start_timer()
	{
		// Counts down 3000 ms in 1000 ms ticks. onTick only logs, and onFinish runs on the main
		// thread once the three seconds are up.
		timer_welcome = new CountDownTimer(3000, 1000)
		{
			public void onTick(long millisUntilFinished)
			{
				Log.v("info", tag + "start_timer ontick");
			}

			public void onFinish()
			{
				Log.v("info", tag + " start_timer onfinish");
				start_main_activity();
			}
		}.start();
	}

	public void start_main_activity()
	{
		Intent startupIntent = new Intent(ThrillWelcomeScreen.this, ThrillMmtActivity.class);
		// CLEAR_TOP removes any activities above an existing ThrillMmtActivity, and finish keeps
		// the splash off the back stack.
		startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startupIntent);
		finish();
	}

}
