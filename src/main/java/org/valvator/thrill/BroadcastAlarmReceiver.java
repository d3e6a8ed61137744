/*
 * Starts ReceiveNotificationService each time this receiver gets a broadcast; the incoming intent
 * is neither read nor passed on.
 */
package org.valvator.thrill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastAlarmReceiver extends BroadcastReceiver {

	String tag = "TH: BroadcastAlarmReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
			Log.i(tag, tag +" onReceive " );
			Intent startService = new Intent(context, ReceiveNotificationService.class);
			context.startService(startService);
	}

}
