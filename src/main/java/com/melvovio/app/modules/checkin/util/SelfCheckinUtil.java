/*
 * Adds a self-service check-in/check-out control for the signed-in attendee to an event or session
 * screen, either as a list cell or as an options menu item, and toggles that attendee's state when
 * it is used. Both controls appear only when the check-in module is enabled for the event and the
 * "checkinsettings" row allows self service for the event or the session; a null sessionid means
 * the event itself. A tap by a user who is not logged in opens Login instead. Otherwise a
 * CheckinUtil for the parent toggles the state, a thank-you dialog names the event or session, and
 * the label switches between Check in and Check out.
 */
package com.melvovio.app.modules.checkin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.globalequityorganization5855.R;

public class SelfCheckinUtil {

	/**
	 * Item id set in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int CHECKIN = 68434;

	public static void addCell(ViewGroup parent, String eventid, String sessionid, FragmentActivity act) {
		if(ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid)) {
			// Stays null when logged out; isCheckedIn(null) returns false, so the label reads
			// Check in. A logged-in user without an attendee id gets no control.
			String attendeeid = null;
			if(UserModule.isLoggedIn(act)) {
				attendeeid = UserModule.getAttendeeId(act);
				if(attendeeid == null) {
					return;
				}
			}

			TCObject settings = DB.getFirstObject("checkinsettings", "eventid", eventid);
			// A missing flag defaults to "0", which hides the control.
			if(settings.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
				return;
			}

			CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);
			Cell c = UI.addCell(parent,
					act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in),
					null,
					UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("actionImageOverlayColor")));
			c.setOnClickListener(new CellClickListener(c, eventid, sessionid, act));

			c.setBackgroundDrawable(UI.getBackground());
		}
	}

	public static void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater, String eventid, String sessionid, FragmentActivity act) {
		// The menu item is also left out when the LAUNCHER_MY_PROFILE module is present.
		if(ModuleUtil.hasModule(ModuleUtil.LAUNCHER_CHECKIN, eventid) && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE)) {
			String attendeeid = null;
			if(UserModule.isLoggedIn(act)) {
				attendeeid = UserModule.getAttendeeId(act);
				if(attendeeid == null) {
					return;
				}
			}

			TCObject settings = DB.getFirstObject("checkinsettings", "eventid", eventid);
			if(settings.get(sessionid == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin", "0").equals("0")) {
				return;
			}

			// The size is read before adding so the code knows whether other items already exist;
			// sessions with meeting "1" get no item.
			int size = menu.size();
			if(sessionid != null && DB.getFirstObject("sessions", "id", sessionid).get("meeting", "").equals("1")) {
				return;
			}
			CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid != null ? sessionid : eventid);
			MenuItem item = menu.add(0, CHECKIN, 0, act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in));
			// If this is the only item, it is shown as an icon in the action bar when there is
			// room; otherwise it goes to the overflow menu with text.
			if(size == 0) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(UI.getColorOverlay(act, R.drawable.icon_checkin, LO.getLo("navigationColor")));
			} else {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

		}
	}

	public static void onOptionsItemSelected(MenuItem item, String eventid, String sessionid, FragmentActivity act) {
		switch (item.getItemId()) {
		case CHECKIN:
			if(!UserModule.isLoggedIn(act)) {
				doLogin(act);
			} else {
				doCheckin(item, eventid, sessionid, act);
			}
			break;

		default:
			break;
		}
	}

	private static void doLogin(Activity act) {
		Intent intent = new Intent(act, Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		// Opens Login with "homebutton" and "restart" flags, using request code 0.
		act.startActivityForResult(intent, 0);
	}

	private static void doCheckin(MenuItem item, String eventid, String sessionid, FragmentActivity act) {
		String attendeeid = UserModule.getAttendeeId(act);
		CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);
		// checkin and checkout update the util's cached list, so the isCheckedIn calls below
		// already return the new state for the message and title.
		if(util.isCheckedIn(attendeeid)) {
			util.checkout(attendeeid);
		} else {
			util.checkin(attendeeid);
		}

		String name = DB.getFirstObject(sessionid == null ? "events" : "sessions", "id", sessionid != null ? sessionid : eventid).get("name");
		String message = act.getString(util.isCheckedIn(attendeeid) ? R.string.Thanks_checkin : R.string.Thanks_checkout, name);
		new AlertDialog.Builder(act).setMessage(message).setPositiveButton(android.R.string.ok, null).show();

		item.setTitle(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in);
	}

	/**
	 * Keeps the cell so onClick can relabel it after toggling; the flow otherwise matches
	 * doCheckin.
	 */
	private static class CellClickListener implements View.OnClickListener {

		private Cell c;
		private String eventid;
		private String sessionid;
		private FragmentActivity act;

		public CellClickListener(Cell c, String eventid, String sessionid, FragmentActivity act) {
			this.c = c;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			if(!UserModule.isLoggedIn(act)) {
				doLogin(act);
			} else {
				String attendeeid = UserModule.getAttendeeId(act);
				CheckinUtil util = new CheckinUtil(act, sessionid == null ? "event" : "session", sessionid == null ? eventid : sessionid);
				if(util.isCheckedIn(attendeeid)) {
					util.checkout(attendeeid);
				} else {
					util.checkin(attendeeid);
				}

				String name = DB.getFirstObject(sessionid == null ? "events" : "sessions", "id", sessionid == null ? eventid : sessionid).get("name");
				String message = act.getString(util.isCheckedIn(attendeeid) ? R.string.Thanks_checkin : R.string.Thanks_checkout, name);
				new AlertDialog.Builder(act).setMessage(message).setPositiveButton(android.R.string.ok, null).show();

				c.setText(act.getString(util.isCheckedIn(attendeeid) ? R.string.Check_out : R.string.Check_in));
			}
		}

	}

}
