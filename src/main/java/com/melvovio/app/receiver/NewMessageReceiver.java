/*
 * Opens NewMessageActivity for a message broadcast aimed at this app, but only when the message id
 * already has a row in the messages table.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

public class NewMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String packagename = intent.getStringExtra("package");	
		String id = intent.getStringExtra("id");
		
		// Ignores broadcasts meant for other packages; a missing package extra makes equals throw.
		if (packagename.equals(context.getPackageName())) {
			TCObject message = DB.getFirstObject("messages", "id", id);
			if (message.has("id")) {
				Intent actintent = new Intent(context, NewMessageActivity.class);

				// Passes every extra on, id included, so the activity can load the same message.
				actintent.putExtras(intent.getExtras());
				// Needed to start an activity from a receiver's context.
				actintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(actintent);
				
			}
		}
	}
}
