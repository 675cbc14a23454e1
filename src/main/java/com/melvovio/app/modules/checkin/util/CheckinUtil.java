/*
 * Tracks the check-in state of attendees for one parent, an event or session given by parenttype
 * and parentid, and writes new check-in, check-out and delete rows. The constructor loads each
 * attendee's latest non-deleted row into two parallel lists, ids and checkins, which the query
 * methods read. checkin and checkout insert a row, update those lists, then pass the row id to
 * CheckinRequest for upload. The lists are not reloaded from the database, so they reflect only
 * changes made through this instance.
 */
package com.melvovio.app.modules.checkin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinUtil {

	private Context context;
	private String parenttype;
	private String parentid;
	private List<String> ids = new ArrayList<String>();
	private List<Checkin> checkins = new ArrayList<Checkin>();

	public CheckinUtil(Context context, String parenttype, String parentid) {
		this.context = context;
		this.parenttype = parenttype;
		this.parentid = parentid;

		// GROUP BY with MAX(time) gives one row per attendee, and SQLite takes the bare ischeckin
		// column from the row holding the maximum time. For example, an in at 100 and an out at
		// 200 load as Checkin(out, 200).
		List<TCObject> items = DB.getQueryFromDb(String.format("SELECT attendeeid, MAX(time) AS time, ischeckin FROM checkins WHERE parenttype == %1$s AND parentid == %2$s AND deleted != '1' GROUP BY attendeeid", DatabaseUtils.sqlEscapeString(parenttype), DatabaseUtils.sqlEscapeString(parentid)));
		for (TCObject item : items) {
			ids.add(item.get("attendeeid"));
			checkins.add(new Checkin(item.get("attendeeid"), item.get("time"), item.get("ischeckin")));
		}
	}

	/**
	 * Counts attendees whose latest row is a check-in; getCheckout counts the rest.
	 */
	public int getCurrentlyIn() {
		int size = 0;
		for (Checkin checkin : checkins) {
			if(checkin.ischeckin) {
				size++;
			}
		}
		return size;
	}

	public int getCheckout() {
		int size = 0;
		for (Checkin checkin : checkins) {
			if(!checkin.ischeckin) {
				size++;
			}
		}
		return size;
	}

	/**
	 * An unknown or null attendee yields false; the ids check lets a miss skip the loop.
	 */
	public boolean isCheckedIn(String attendeeid) {
		if(ids.contains(attendeeid)) {
			for (Checkin checkin : checkins) {
				if(checkin.attendeeid.equals(attendeeid)) {
					return checkin.ischeckin;
				}
			}
		}
		return false;
	}

	public String getCheckinString(String attendeeid) {
		if(ids.contains(attendeeid)) {
			for (Checkin checkin : checkins) {
				if(checkin.attendeeid.equals(attendeeid)) {
					return checkin.getCheckinString(context);
				}
			}
		}
		return "";
	}

	/**
	 * The row starts with synced "0" and deleted "0", so SyncThread can resend it if the immediate
	 * request fails.
	 */
	public void checkin(String attendeeid) {
		long time = new Date().getTime();
		String id = getNextId();

		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("attendeeid", attendeeid);
		cv.put("time", time);
		cv.put("ischeckin", "1");
		cv.put("deleted", "0");
		cv.put("synced", "0");
		cv.put("parenttype", parenttype);
		cv.put("parentid", parentid);
		DB.insert("checkins", cv);

		// Updating the cached entry lets isCheckedIn return the new state without querying again.
		if(ids.contains(attendeeid)) {
			for (Checkin checkin : checkins) {
				if(checkin.attendeeid.equals(attendeeid)) {
					checkin.ischeckin = true;
					checkin.time = time;
				}
			}
		} else {
			ids.add(attendeeid);
			checkins.add(new Checkin(attendeeid, time + "", "1"));
		}

		CheckinRequest.checkin(context, id);
	}

	public void checkout(String attendeeid) {
		String id = createCheckout(attendeeid);
		CheckinRequest.checkin(context, id);
	}

	/**
	 * Local checkout rows are inserted before the bulk thread starts, so the query it runs after
	 * the server replies can find them and mark them synced. No per-row request is started here.
	 */
	public void checkoutAllAttendees() {
		for (Checkin checkin: checkins) {
			if(checkin.ischeckin) {
				createCheckout(checkin.attendeeid);
			}
		}
		CheckinRequest.checkoutAllAttendees(context, parenttype, parentid);
	}

	private String createCheckout(String attendeeid) {
		long time = new Date().getTime();
		String id = getNextId();

		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("attendeeid", attendeeid);
		cv.put("time", time);
		cv.put("ischeckin", "0");
		cv.put("deleted", "0");
		cv.put("synced", "0");
		cv.put("parenttype", parenttype);
		cv.put("parentid", parentid);
		DB.insert("checkins", cv);

		if(ids.contains(attendeeid)) {
			for (Checkin checkin : checkins) {
				if(checkin.attendeeid.equals(attendeeid)) {
					checkin.ischeckin = false;
					checkin.time = time;
				}
			}
		} else {
			ids.add(attendeeid);
			checkins.add(new Checkin(attendeeid, time + "", "0"));
		}

		return id;
	}

	/**
	 * A row that was never synced is simply removed, because the server never received it. A
	 * synced row is instead flagged deleted with synced "0" and a delete request is started; if
	 * that request fails, SyncThread retries it. The constructor ignores deleted rows.
	 */
	public static void delete(Context context, String id) {
		TCObject object = DB.getFirstObject("checkins", "id", id);
		if(object.get("synced", "0").equals("0")) {
			DB.remove("checkins", "id", id);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("deleted", "1");
			cv.put("synced", "0");
			DB.update("checkins", cv, "id == " + DatabaseUtils.sqlEscapeString(id));
			CheckinRequest.delete(context, id);
		}
	}

	/**
	 * An empty table starts at "1"; otherwise the result is the highest numeric id plus one, e.g.
	 * ids "9" and "10" give "11".
	 */
	private String getNextId() {
		if(DB.getSize("checkins") == 0) {
			return "1";
		}

		// "+0" makes the id sort numerically so the highest id comes first
		int i = Integer.valueOf(DB.getFirstObject("checkins", "id +0 DESC").get("id"));
		return String.valueOf(++i);
	}

	public static class Checkin {

		public String attendeeid;
		public long time;
		public boolean ischeckin;

		/**
		 * time is a decimal string of epoch milliseconds; ischeckin "1" means true and any other
		 * value means false.
		 */
		public Checkin(String attendeeid, String time, String ischeckin) {
			this.attendeeid = attendeeid;
			this.time = Long.valueOf(time);
			this.ischeckin = ischeckin.equals("1");
		}

		/**
		 * Chooses the checked-in or checked-out string resource and fills it with the time
		 * formatted by Dateparser.
		 */
		public String getCheckinString(Context context) {
			Date date = new Date(time);
			int string = ischeckin ? R.string.Checked_in_at : R.string.Checked_out_at;
			return context.getString(string, Dateparser.toDateTime(context, date));
		}

	}

}
