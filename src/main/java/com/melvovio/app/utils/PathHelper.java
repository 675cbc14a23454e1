/*
 * Resolves slash-separated path strings into NavigationObjects, each holding an intent, a target
 * screen name and a title. A leading slash is stripped and the rest is split on "/". The segments,
 * either prefixed with "launcherId:", "detailId:" or "groupId:" or given as bare ids, pick one of
 * three lookups: a launcher through LauncherUtil, a detail screen chosen by the launcher's
 * moduletypeid, or a group list. getNavigationObject opens the database before the lookups read
 * the "launchers" and "groups" tables. isLauncher and getLauncherId apply the same prefix test
 * without using the database.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.Navigation.NavigationObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class PathHelper {

	public static Navigation.NavigationObject getNavigationObject(Context context, String path) {
		NavigationObject result = null;
		// A lone "/" is kept, so it later splits into no segments and yields null. For example,
		// "/launcherId:7/news" becomes "launcherId:7/news".
		if (path.startsWith("/") && !(path.length() <= 1)) {
			path = path.substring(1);
		}
		DB.openDataBase(context);
		String[] segments = getSegments(path);
		// Any colon anywhere selects the prefixed form, in which a first segment without
		// "launcherId:" yields null. Otherwise the segments are read as a bare launcher id
		// followed by a detail id.
		if (path.contains(":")) {
			if (segments.length < 2 && segments.length > 0) {
				if (segments[0].startsWith("launcherId:")) {
					String launcherid = segments[0].replace("launcherId:", "");
					result = LauncherUtil.getNavigationObject(context, launcherid);
				}
			} else if (segments.length >= 2) {
				// For example, "launcherId:7/news" gives launcher 7 with the extra tab="news".
				// Segments after the second are ignored.
				if (segments[0].startsWith("launcherId:") && !segments[1].contains(":")) {
					String launcherid = segments[0].replace("launcherId:", "");
					result = LauncherUtil.getNavigationObject(context, launcherid);
					if (result != null)
						result.intent.putExtra("tab", segments[1]);
				} else if (segments[0].startsWith("launcherId:") && segments[1].startsWith("detailId:")) {
					String launcherid = segments[0].replace("launcherId:", "");
					String detailid = segments[1].replace("detailId:", "");
					result = getDetail(context, launcherid, detailid);
				} else if (segments[0].startsWith("launcherId:") && segments[1].startsWith("groupId:")) {
					String launcherid = segments[0].replace("launcherId:", "");
					String groupid = segments[1].replace("groupId:", "");
					result = getGroup(context, launcherid, groupid);
				}
			}
		} else {
			// only 1 segment = 1 launcher
			if (segments.length < 2 && segments.length > 0) {
				// For example, "7" gives launcher 7, and "7/42" goes to detail 42 under launcher
				// 7.
				result = LauncherUtil.getNavigationObject(context, segments[0]);

			} 
			else if (segments.length >= 2) {
				result = getDetail(context, segments[0], segments[1]);
			}
		}
		// Null when no branch matched or when the chosen lookup returned null.
		return result;
	}

	/**
	 * Is url a launcher?
	 */
	public static boolean isLauncher(String path) {
		// True only for a single prefixed segment such as "launcherId:7". Both "launcherId:7/news"
		// and a bare "7" give false.
		boolean result = false;
		if (path.startsWith("/") && !(path.length() <= 1)) {
			path = path.substring(1);
		}
		String[] segments = getSegments(path);
		if (path.contains(":")) {
			if (segments.length < 2 && segments.length > 0) {
				if (segments[0].startsWith("launcherId:")) {
					result = true;
				}
			}
		}
		return result;
	}

	public static String getLauncherId(String path) {
		String result = null;
		if (path.startsWith("/") && !(path.length() <= 1)) {
			path = path.substring(1);
		}
		String[] segments = getSegments(path);
		if (path.contains(":")) {
			if (segments.length < 2 && segments.length > 0) {
				if (segments[0].startsWith("launcherId:")) {
					// Gives "7" for "launcherId:7", and null in every case where isLauncher
					// returns false.
					result = segments[0].replace("launcherId:", "");
				}
			}
		}
		return result;
	}

	private static String[] getSegments(String path) {
		// String.split drops trailing empty strings, so "7/" gives one segment and "/" gives none.
		return path.split("/");
	}

	private static NavigationObject getDetail(Context c, String launcherid, String detailid) {
		Intent i = null;
		String cls = null;
		String title = null;
		NavigationObject navobject = null;
		// Empty ids skip the database lookup and return null.
		if (!launcherid.equals("") && !detailid.equals("")) {
			TCObject launcherOb = DB.getFirstObject("launchers", "id", launcherid);
			// A missing moduletypeid becomes "", which matches no branch below.
			String m = launcherOb.get("moduletypeid", "");
			i = new Intent();
			i.putExtra("id", detailid);
			title = Localization.getStringByName(c, "exhibitor_title_detail", R.string.detail);
			if (m.equals("1"))
				cls = Navigation.NEWS_DETAIL;
			else if (m.equals("2"))
				cls = Navigation.EXHIBITOR_DETAIL;
			else if (m.equals("10"))
				cls = Navigation.SESSION_DETAIL;
			else if (m.equals("14"))
				cls = Navigation.ATTENDEE_DETAIL;
			else if (m.equals("15"))
				cls = Navigation.CATALOG_DETAIL;
			else if (m.equals("19"))
				cls = Navigation.SPONSOR_DETAIL;
			else if (m.equals("21")) {
				if (launcherOb.has("eventid"))
					cls = Navigation.INFO_EVENT;
				else
					cls = Navigation.INFO_VENUE;
			} else if (m.equals("24"))
				cls = Navigation.CATALOG_DETAIL;
			else if (m.equals("25"))
				cls = Navigation.CATALOG_DETAIL;
			else if (m.equals("26"))
				cls = Navigation.INFO_EVENT;
			else if (m.equals("27"))
				cls = Navigation.CATALOG_DETAIL;
			else if (m.equals("30"))
				cls = Navigation.INFO_EVENT;
			else if (m.equals("31"))
				cls = Navigation.INFO_VENUE;
			else if (m.equals("40"))
				cls = Navigation.SPEAKER_DETAIL;
			else if (m.equals("50") && DB.getSize("launchers", "moduletypeid", "48") == 0 || m.equals("51")
					|| m.equals("52"))
				cls = Navigation.CATALOG_DETAIL;
			else if (m.equals("54")) {
				cls = Navigation.PLACES_DETAIL;
			} else if (m.equals("94")) {
				i.putExtra("eventid", launcherOb.get("eventid"));
				i.putExtra("parentpostid", detailid);
				cls = Navigation.ACTIVITY_DETAIL;
			}
			// An unlisted module type returns null instead of an intent with no target.
			if (cls != null) {
				navobject = new NavigationObject(i, cls, title);
			}
		}
		return navobject;
	}

	private static NavigationObject getGroup(Context c, String launcherid, String groupid) {
		NavigationObject navobject = null;
		TCObject launcherOb = DB.getFirstObject("launchers", "id", launcherid);
		String m = launcherOb.get("moduletypeid", "");
		Intent i = new Intent();
		String cls = null;
		String title = Localization.getStringByName(c, "exhibitor_action_categories", R.string.categorieen);
		// Only module types 54, 2 and 15 produce a result. Types 2 and 15 replace the localized
		// default title with the group's name when it has one.
		if (m.equals("54")) {
			i.putExtra("eventid", launcherOb.get("eventid"));
			i.putExtra("groupid", groupid);
			cls = Navigation.PLACES_LIST;
		}
		if (m.equals("2") || m.equals("15")) {
			TCObject grpOb = DB.getFirstObject("groups", "id", groupid);
			title = grpOb.get("name", title);
			i.putExtra("type", "parentid");
			i.putExtra("typeid", groupid);
			i.putExtra("eventid", launcherOb.get("eventid"));
			// Resolving such a group path also logs an analytics event when the group has a
			// loggingpath.
			if (grpOb.has("loggingpath")) {
				TCAnalytics.log(c, grpOb.get("loggingpath"), "", grpOb.get("eventid"));
			}
			cls = Navigation.GROUP_LIST;
		}
		if (cls != null) {
			navobject = new NavigationObject(i, cls, title);
		}
		return navobject;

	}

}
