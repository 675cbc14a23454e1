/*
 * Sends local rows of the "checkins" table to the server on background threads and writes the
 * server's answer back into that table. Each public static method starts one thread: CheckinThread
 * posts a single check-in or check-out row, DeleteThread posts a delete,
 * CheckoutAllAttendeesThread posts one bulk checkout for a parent, and SyncThread replays rows
 * still marked synced "0". The table is the shared state. A row is set to synced "1" or removed
 * only after a response whose "status" is "200", so a failed request leaves the row for a later
 * sync. Request and parse errors are printed and then ignored.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.TimezoneHelper;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckinRequest {

	/**
	 * Endpoint paths passed to Internet.request; CHECKIN or CHECKOUT is chosen per row by its
	 * ischeckin flag.
	 */
	private static final String CHECKIN = "checkin/checkinAttendee";
	private static final String CHECKOUT = "checkin/checkoutAttendee";
	private static final String CHECKOUT_ALL = "checkin/checkoutAllAttendees";
	private static final String DELETE = "checkin/delete";

	public static void checkin(Context context, String id) {
		new CheckinThread(context, id).start();
	}

	public static void checkoutAllAttendees(Context context, String parenttype, String parentid) {
		new CheckoutAllAttendeesThread(context, parenttype, parentid).start();
	}

	public static void delete(Context context, String id) {
		new DeleteThread(context, id).start();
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

			// Pending rows are those with synced "0"; their deleted flag decides whether they are
			// re-posted or deleted on the server.
			List<TCObject> checkins = DB.getListFromDb("checkins", "synced", "0");
			for (TCObject checkin : checkins) {
				if(checkin.get("deleted").equals("0")) {
					// run() is called directly rather than start(), so each request finishes on
					// this sync thread before the next row is sent, in list order.
					new CheckinThread(context, checkin.get("id")).run();
				} else {
					new DeleteThread(context, checkin.get("id")).run();
				}
			}
		}

	}

	private static class DeleteThread extends Thread {

		private Context context;
		private String id;

		public DeleteThread(Context context, String id) {
			this.context = context;
			this.id = id;
		}

		@Override
		public void run() {
			super.run();

			TCObject object = DB.getFirstObject("checkins", "id", id);
			// Rows already synced "1" are skipped; CheckinUtil.delete resets synced to "0" before
			// starting this thread. "server_id" is the id stored from the server's check-in
			// response.
			if(!object.get("synced", "").equals("1")) {
				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("attendeeid", object.get("attendeeid")));
				postparams.add(new BasicNameValuePair("id", object.get("server_id")));

				String response = Internet.request(DELETE, postparams, context);
				try {
					JSONObject json = new JSONObject(response);
					if(json.getString("status").equals("200")) {
						// The local row is removed only on success; otherwise it keeps deleted "1"
						// and synced "0", so SyncThread sends the delete again.
						DB.remove("checkins", "id", id);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private static class CheckoutAllAttendeesThread extends Thread {

		private Context context;
		private String parenttype;
		private String parentid;

		public CheckoutAllAttendeesThread(Context context, String parenttype, String parentid) {
			this.context = context;
			this.parenttype = parenttype;
			this.parentid = parentid;
		}

		@Override
		public void run() {
			super.run();

			// The bulk checkout is stamped with the current time, sent as a UTC string rather than
			// any row's stored time.
			long time = new Date().getTime();

			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("parenttype", parenttype));
			postparams.add(new BasicNameValuePair("parentid", parentid));
			postparams.add(new BasicNameValuePair("timestamp", TimezoneHelper.getUTCString(new Date(time), "yyyy-MM-dd HH:mm:ss")));

			String response = Internet.request(CHECKOUT_ALL, postparams, context);
			try {
				JSONObject json = new JSONObject(response);
				if(json.getString("status").equals("200")) {
					// After the server accepts the bulk checkout, the matching unsynced local
					// checkout rows (ischeckin '0') for this parent are marked synced, so
					// SyncThread does not post them one by one. GROUP BY attendeeid returns one id
					// per attendee, and parent values are escaped with sqlEscapeString.
					List<TCObject> checkins = DB.getQueryFromDb(String.format("SELECT id FROM checkins "
							+ "WHERE parenttype == %1$s AND parentid == %2$s AND deleted == '0' AND synced == '0' AND ischeckin == '0' "
							+ "GROUP BY attendeeid", DatabaseUtils.sqlEscapeString(parenttype), DatabaseUtils.sqlEscapeString(parentid)));
					for (TCObject checkin : checkins) {
						ContentValues cv = new ContentValues();
						cv.put("synced", "1");
						DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(checkin.get("id")));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static class CheckinThread extends Thread {

		private Context context;
		private String id;

		public CheckinThread(Context context, String id) {
			this.context = context;
			this.id = id;
		}

		@Override
		public void run() {
			super.run();

			TCObject obj = DB.getFirstObject("checkins", "id", id);
			if(!obj.get("synced", "").equals("1")) {
				// "time" holds epoch milliseconds as written by CheckinUtil; it is formatted as
				// UTC for the request.
				long time = Long.valueOf(obj.get("time"));

				List<NameValuePair> postparams = new ArrayList<NameValuePair>();
				postparams.add(new BasicNameValuePair("attendeeid", obj.get("attendeeid")));
				postparams.add(new BasicNameValuePair("parenttype", obj.get("parenttype")));
				postparams.add(new BasicNameValuePair("parentid", obj.get("parentid")));
				postparams.add(new BasicNameValuePair("timestamp", TimezoneHelper.getUTCString(new Date(time), "yyyy-MM-dd HH:mm:ss")));

				String response = Internet.request(obj.get("ischeckin").equals("1") ? CHECKIN : CHECKOUT, postparams, context);
				try {
					JSONObject json = new JSONObject(response);
					if(json.getString("status").equals("200")) {
						// The server's id is stored so that a later DeleteThread can reference the
						// server's record.
						String server_id = json.getJSONObject("data").getString("id");
						ContentValues cv = new ContentValues();
						cv.put("synced", "1");
						cv.put("server_id", server_id);
						DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(id));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
