package org.valvator.thrill;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

/**
 * The main activity: lays out the page grid from the screen, sets the alarm that checks for new
 * messages, signs the member up when no member id is stored yet, then opens the user stream.
 */
public class ThrillMmtActivity extends Activity {

	String tag = "TH: ThrillMmtActivity";
	static PageLayoutDesc pageLayout;
	final int SIGN_UP = 1;
	static final long NOTIFICATION_INTERVAL = 5 * 60 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CommonAppData.checkIfRequiredInit()) {
			CommonAppData.initCommonVars(getResources(), getAssets(), PreferenceManager.getDefaultSharedPreferences(this),
					(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), getApplicationContext(), getPackageManager());
		}
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		pageLayout = new PageLayoutDesc(metrics.widthPixels, metrics.heightPixels);
		setNotificationAlarm();
		if (CommonAppData.getMId().equals("")) {
			startActivityForResult(new Intent(this, EmailPasswordInputScreen.class), SIGN_UP);
		} else {
			openUserStream();
		}
	}

	public void setNotificationAlarm() {
		Intent alarm = new Intent(this, BroadcastAlarmReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + NOTIFICATION_INTERVAL,
				NOTIFICATION_INTERVAL, pending);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SIGN_UP) {
			if (resultCode == RESULT_OK) {
				new SignUp().execute(EmailPasswordInputScreen.emailText, EmailPasswordInputScreen.passwordText);
			} else {
				finish();
			}
		}
	}

	/**
	 * Sends the address and password; the backend makes the member, or finds it when the pair
	 * matches, and answers "1" with the member id, or with why it refuses.
	 */
	private class SignUp extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... account) {
			XmlHandling.header_fields = "email," + account[0] + ",password," + account[1];
			XmlHandling.string_to_append = "event=" + XmlHandling.EVENTTYPE.SIGN_UP.getCode();
			String reply = XmlHandling.getResponseFromServer(CommonAppData.thrillBaseURL);
			XmlHandling.header_fields = null;
			return reply;
		}

		@Override
		protected void onPostExecute(String reply) {
			Log.i(tag, tag + " sign-up reply " + reply);
			if (reply.equals("1") && !XmlHandling.memberId.equals("")) {
				CommonAppData.pref.edit().putString(getString(R.string.mid), XmlHandling.memberId)
						.putString(getString(R.string.signUpInfo), CommonAppData.SIGNUPINFO.EMAILSIGNUP.getCode()).commit();
				openUserStream();
			} else {
				Toast.makeText(getApplicationContext(), reply, Toast.LENGTH_SHORT).show();
				startActivityForResult(new Intent(ThrillMmtActivity.this, EmailPasswordInputScreen.class), SIGN_UP);
			}
		}
	}

	public void openUserStream() {
		CommonAppData.openThrillUserStream();
		finish();
	}
}
