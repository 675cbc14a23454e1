/*
 * Reacts to connectivity broadcasts by flushing locally queued data once a network is connected:
 * it opens the database, then starts a form-submission thread and syncs leads, scavenger hunt
 * entries and check-ins. isQueueClear reads the same four stores and reports whether anything is
 * still pending.
 */
package com.melvovio.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.melvovio.app.modules.checkin.util.CheckinRequest;
import com.melvovio.app.modules.leadtracking.util.LeadRequest;
import com.melvovio.app.modules.scavengerhunt.ScavengerhuntSync;
import com.melvovio.app.modules.webview.SubmitFormThread;
import com.melvovio.app.utils.database.DB;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, so the null check must
			// come first; a network that is still connecting is skipped too.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected(); 
			if (isConnected) {
				// Opened first so the database is ready before the sync calls below start.
				DB.openDataBase(context);
				
				new SubmitFormThread(context).start();
				LeadRequest.sync(context, null, LeadRequest.FROM_WAKE);
				ScavengerhuntSync.sync(context);
				CheckinRequest.sync(context);
			}
		}
	}
	
	/**
	 * Sums pending rows: every row of formsubmission and scavengerhunt_queue, plus leads and
	 * checkins rows whose synced column is "0"; for example 0 forms and 2 unsynced leads give n =
	 * 2 and false.
	 */
	public static boolean isQueueClear(Context c) {
		int n = 0;
		
		n += DB.getSize("formsubmission");
		n += DB.getListFromDb("leads", "synced", "0").size();
		n += DB.getSize("scavengerhunt_queue");
		n += DB.getListFromDb("checkins", "synced", "0").size();
		
		return n == 0;
	}
}
