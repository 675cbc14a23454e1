/*
 * Turns an alarm broadcast into a status-bar notification for this app. The extras carry the
 * intent to open on tap, plus the title, message, icon and a numeric id. Broadcasts without a
 * package extra, or aimed at another package, are ignored, and any exception ends the method
 * without posting a notification.
 */
package com.melvovio.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String packageName = "";
			
			if(intent.hasExtra("package")) {
				try {
					packageName = intent.getStringExtra("package");
				} catch(Exception e) {}
				
				if(packageName.equals(context.getPackageName())) {
					Intent toLaunch = intent.getParcelableExtra("intent");
					String title = intent.getStringExtra("title");
					String message = intent.getStringExtra("message");
					int icon = intent.getIntExtra("icon", 0);
					String id = intent.getStringExtra("id");

					NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

					// The parsed id is both the PendingIntent request code and the notification
					// id, so distinct ids give separate notifications and a repeated id replaces
					// the earlier one; a non-numeric id throws and the outer catch drops it.
					PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(id), toLaunch, PendingIntent.FLAG_IMMUTABLE);
					
					// setAutoCancel removes the notification once tapped; the vibrate pattern
					// waits 300 ms, vibrates 100 ms, then pauses 300 ms.
					@SuppressWarnings("deprecation")
					Notification notification = new Notification.Builder(context)
						.setContentTitle(title)
						.setContentText(message)
						.setContentIntent(contentIntent)
						.setSmallIcon(icon)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setVibrate(new long[]{300, 100, 300})
						.build();
					
		               notifier.notify(Integer.parseInt(id), notification);
				}
			}
		} catch(Exception e) {
			
		}
	}
}
