package org.valvator.thrill;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

/**
 * Started by the alarm: asks the backend how many messages the member has not read. With some,
 * every action bar's top-right icon shows the notification icon and, while the app is not open, a
 * status-bar notification leads to the connections.
 */
public class ReceiveNotificationService extends IntentService {

	String tag = "TH: ReceiveNotificationService";
	static final String CHANNEL = "thrill_messages";

	public ReceiveNotificationService() {
		super("ReceiveNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CommonAppData.checkIfRequiredInit()) {
			CommonAppData.initCommonVars(getResources(), getAssets(), PreferenceManager.getDefaultSharedPreferences(this),
					(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), getApplicationContext(), getPackageManager());
		}
		if (CommonAppData.getMId().equals("")) {
			return;
		}
		try {
			byte[] reply = XmlHandling.sendRequest(CommonAppData.thrillBaseURL + "?event="
					+ XmlHandling.EVENTTYPE.NOTIFICATION.getCode() + "&mid=" + CommonAppData.getMId(), null);
			if (reply != null) {
				CommonAppData.unreadMessages = Integer.parseInt(new String(reply, "UTF-8").trim());
			}
		} catch (Exception e) {
			Log.e(tag, tag + " onHandleIntent " + e);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ImageView[] icons = {ThrillUserStream.topRightIcon, GridViewForProfile.topRightIcon, ProfileView.topRightIcon,
						ProfileViewElementAction.topRightIcon, UploadActivity.topRightIcon, UserChatScreen.topRightIcon,
						UserChatMessages.topRightIcon};
				for (ImageView icon : icons) {
					if (icon != null) {
						icon.setImageResource(CommonAppData.getImageIdForNotificationIcon());
					}
				}
			}
		});
		if (CommonAppData.unreadMessages > 0 && !CommonAppData.applicationOpen) {
			notifyUnreadMessages();
		}
	}

	void notifyUnreadMessages() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
		Intent connections = new Intent(this, GridViewForProfile.class);
		connections.putExtra("ConnectionOpenningLocation", "notificationbar");
		connections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent open = PendingIntent.getActivity(this, 0, connections,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Thrill").setContentText(CommonAppData.unreadMessages + " new messages")
				.setContentIntent(open).setAutoCancel(true).build();
		manager.notify(1, notification);
	}
}
