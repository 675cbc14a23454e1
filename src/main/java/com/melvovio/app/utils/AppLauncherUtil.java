/*
 * Picks and starts the first screen after startup, based on how many events are stored and on the
 * app's launcher view setting. open either shows a launcher for one event, the events list, or
 * hands over to openEvent when at most one event exists. openEvent first tries
 * openDataCaptureIfNeeded, which shows a data capture form for the event while it is still
 * pending. Only if no form is shown does it build the event launcher with getEventLauncherIntent.
 * Each path that starts a screen finishes the calling activity, and extras from the caller intent
 * are copied onto the new intent.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.modules.launcher.LauncherList;
import com.melvovio.app.modules.launcher.TileLauncher;
import com.melvovio.app.modules.launcher.WebLauncher;
import com.melvovio.app.modules.wizard.WizardActivity;
import com.melvovio.app.utils.database.DB;

public class AppLauncherUtil {
	public static void open(Activity act, Intent caller) {

		// Event counts other than 0 or 1 take the multi-event path; with 0 or 1 stored events,
		// openEvent is used directly with the first event's id.
		if (DB.getSize("events") != 1 && DB.getSize("events") != 0) {

			TCObject app = DB.getFirstObject("app");

			// Without an apptypeid in the app row nothing is started and the caller is not
			// finished.
			if (app.has("apptypeid")) {
				App.typeid = app.get("apptypeid");
				Intent i;
				// open the launcher of the given event, otherwise the events list
				if (caller.hasExtra("eventid")) {
					String launchtype = app.get("launcherview", "");
					i = getEventLauncherIntent(act, launchtype,
							caller.getStringExtra("eventid"));
					i.putExtra("type", "eventid");
					i.putExtra("typeid", caller.getStringExtra("eventid"));
				} else {
					i = new Intent(act, EventsLauncher.class);
				}
				if (caller.hasExtra("eventid"))
					i.putExtra("eventid", caller.getStringExtra("eventid"));
				if (caller.hasExtra("linktomodule"))
					i.putExtra("linktomodule",
							caller.getStringExtra("linktomodule"));
				if (caller.hasExtra("notification"))
					i.putExtra("notification",
							caller.getStringExtra("notification"));
				// With several events the launcher shows an up button, and a given event id also
				// sets the title to that event's name.
				if (DB.getSize("events") > 1) {
					i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);
					if (caller.hasExtra("eventid"))
						i.putExtra(
								"title",
								DB.getFirstObject("events", "id",
										caller.getStringExtra("eventid")).get(
										"name"));
				}
				act.startActivity(i);
				act.finish();
			}

		} else {
			openEvent(act, caller, DB.getFirstObject("events").get("id"));
		}
	}

	/**
	 * Checks run in a fixed order, so an earlier match wins. A pending wizard (a module type 76
	 * launcher and a "first" flag that is true or not yet stored) beats every launcher view. On a
	 * tablet, "web" and "tile" still get their own launchers, while "list" and any other value
	 * give LauncherDrawer; for example "list" on a tablet opens LauncherDrawer, not LauncherList.
	 * Unknown or empty values on a phone fall back to Launcher.
	 */
	public static Intent getEventLauncherIntent(Activity act, String launchtype,
			String eventid) {

		Intent i;

		if (DB.getSize("launchers", "moduletypeid", "76") > 0
				&& act.getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("first",
						true)) {
			i = new Intent(act, WizardActivity.class);
		} else if (launchtype.equals("web")) {
			i = new Intent(act, WebLauncher.class);
		} else if (launchtype.equals("tile")) {
			i = new Intent(act, TileLauncher.class);
		} else if (launchtype.equals("slidein") || App.tablet) {
			i = new Intent(act, LauncherDrawer.class);
		} else if (launchtype.equals("list")) {
			i = new Intent(act, LauncherList.class);
		} else {
			i = new Intent(act, Launcher.class);
		}

		i.putExtra("eventid", eventid);

		return i;
	}

	/**
	 * Returns true only when a form screen was opened. This needs a module type 99 launcher for
	 * the event and a "datacapturemodulecompleted" flag in the event's user preferences that is
	 * still "0"; a flag that was never stored also reads as "0".
	 */
	public static boolean openDataCaptureIfNeeded(Activity act, String eventid) {

		boolean opened = true;

		if (DB.getSize("launchers", "moduletypeid = \"99\" AND eventid",
				eventid) > 0
				&& act.getSharedPreferences("usermodule_" + eventid, Context.MODE_PRIVATE)
						.getString("datacapturemodulecompleted", "0")
						.equals("0")) {
			TCObject dataCaptureLauncher = DB.getFirstObject("launchers",
					"moduletypeid = \"99\" AND eventid", eventid);
			TCObject dataCaptureForm = DB.getFirstObject("forms", "launcherid",
					dataCaptureLauncher.get("id"));

			Intent intent = new Intent();
			boolean datacapture = true;
			String url = LauncherUtil.handleUrl(act, dataCaptureLauncher,
					datacapture);
			// The device id is appended as an extra query parameter to the URL built for the
			// launcher.
			url = url + "&udid=" + User.getDeviceId(act);

			intent.putExtra("launcherid", dataCaptureLauncher.get("id"));
			intent.putExtra("formid", dataCaptureForm.get("id"));
			intent.putExtra("url", url);
			if (DB.getSize("events") == 1)
				intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

			// Forms with displaytype "native" use the newer FORM screen; any other value,
			// including none, uses FORM_OLD.
			if (dataCaptureForm.get("displaytype", "").equals("native")) {
				Navigation
						.open((FragmentActivity) act, intent, Navigation.FORM,
								dataCaptureForm.get("title"));
			} else {
				intent.putExtra("url", url);
				Navigation.open((FragmentActivity) act, intent,
						Navigation.FORM_OLD, dataCaptureForm.get("title"));
			}

		} else {
			opened = false;
		}
		return opened;
	}

	public static void openEvent(Activity act, Intent caller, String eventid) {
		/* datacapture module */
		boolean dataCaptureModuleOpened = openDataCaptureIfNeeded(act, eventid);
		// While the data capture form is shown the event launcher is not started; only the calling
		// activity is finished.
		if (dataCaptureModuleOpened) {
			act.finish();
		} else {

			TCObject app = DB.getFirstObject("app");

			if (app.has("apptypeid")) {
				App.typeid = app.get("apptypeid");

				String launchtype = app.get("launcherview", "");

				Intent i = getEventLauncherIntent(act, launchtype, eventid);

				if (DB.getSize("events") == 1)
					i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
				else
					i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);

				// These flags clear the existing task, so the launcher becomes the root screen and
				// back does not return to the caller.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.putExtra("eventid", eventid);

				// App type "4" also receives the id of the first stored venue.
				if (App.typeid.equals("4"))
					i.putExtra("venueid", DB.getFirstObject("venues").get("id"));

				// pass on the module link and notification of the caller
				if (caller.hasExtra("linktomodule"))
					i.putExtra("linktomodule",
							caller.getStringExtra("linktomodule"));
				if (caller.hasExtra("notification"))
					i.putExtra("notification",
							caller.getStringExtra("notification"));

				act.startActivity(i);
				act.finish();
			}
		}
	}
}
