/*
 * Queues scavenger hunt finds in the local "scavengerhunt_queue" table and uploads them. add
 * stores one row and then calls sync. sync starts a new background thread that posts every queued
 * row to "scavengerhunt/add" and deletes rows whose response equals "succes". Rows that are not
 * confirmed stay queued for the next sync.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScavengerhuntSync {

	public static void add(Context context, String eventid, String catalogid) {
		ContentValues cv = new ContentValues();
		cv.put("appid", App.id);
		cv.put("eventid", eventid);
		// userid is stored only for a logged-in user, and the upload then sends "" in its place.
		if (UserModule.isLoggedIn(context))
			cv.put("userid", UserModule.getUserId(context));
		cv.put("email", EmailDialog.getEmail(context));
		cv.put("catalogid", catalogid);
		DB.insert("scavengerhunt_queue", cv);

		sync(context);
	}

	public static void sync(Context context) {
		new SyncThread(context).start();
	}

	private static class SyncThread extends Thread {

		private Context context;

		public SyncThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			super.run();

			// One sync at a time: a later thread reads the queue once the earlier one has sent and
			// removed its rows.
			synchronized (ScavengerhuntSync.class) {
				List<TCObject> queueitems = DB.getListFromDb("scavengerhunt_queue");
				for (TCObject item : queueitems) {
					List<NameValuePair> nvp = new ArrayList<NameValuePair>();
					// Each request gets a fresh random UUID, so a row that is retried is sent with a
					// different id.
					nvp.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
					nvp.add(new BasicNameValuePair("appid", App.id));
					nvp.add(new BasicNameValuePair("eventid", item.get("eventid")));
					nvp.add(new BasicNameValuePair("userid", item.get("userid", "")));
					nvp.add(new BasicNameValuePair("email", item.get("email", "")));
					nvp.add(new BasicNameValuePair("catalogid", item.get("catalogid")));

					String response = Internet.request("scavengerhunt/add", nvp, context);
					// Deletion is keyed by catalogid, so it removes every queued row with that catalog
					// id, not only the one just sent.
					if (response.equals("succes"))
						DB.remove("scavengerhunt_queue", "catalogid", item.get("catalogid"));
				}
			}
		}
	}
}
