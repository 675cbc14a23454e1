/*
 * Maps module and metadata type names to launcher moduletypeid strings, then queries the
 * "launchers" table through DB to find a module's launcher id or title, or to check whether it
 * exists, globally or for one event. The two static maps are fixed when the class loads and are
 * only read afterwards. One method also checks the "socialshare" table, and another reads the
 * "attendeessettings" table.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

import java.util.HashMap;

public class ModuleUtil {
	/**
	 * The TABLE_ and LAUNCHER_ values are the keys of typeid, so callers pass these constants
	 * rather than literal names.
	 */
	public static String TABLE_NEWS = "news";
	public static String TABLE_EXHIBITORS = "exhibitors";
	public static String TABLE_SESSIONS = "sessions";
	public static String TABLE_ATTENDEES = "attendees";
	public static String TABLE_CATALOG = "catalog";
	public static String TABLE_SPONSORS = "sponsors";
	public static String TABLE_NOTES = "notes";
	public static String TABLE_SPEAKERS = "speakers";
	public static String TABLE_PLACES = "places";

	public static String LAUNCHER_FAVORITES = "favorites";
	public static String LAUNCHER_FAVORITESV2 = "favoritesv2";
	public static String LAUNCHER_MY_PROFILE = "myprofile";
	public static String LAUNCHER_ACTIVITY_FEED = "activityfeed";
	public static String LAUNCHER_MEETING_REQUEST = "meetingrequest";
	public static String LAUNCHER_CHECKIN = "checkin";

	// module name -> moduletypeid of its launcher
	@SuppressWarnings("serial")
	private static HashMap<String, String> typeid = new HashMap<String, String>() {
		{
			put(TABLE_NEWS, "1");
			put(TABLE_EXHIBITORS, "2");
			put(TABLE_SESSIONS, "10");
			put(TABLE_ATTENDEES, "14");
			put(TABLE_CATALOG, "15");
			put(TABLE_SPONSORS, "19");
			put(TABLE_NOTES, "35");
			put(TABLE_SPEAKERS, "40");

			put(TABLE_PLACES, "54");

			put(LAUNCHER_FAVORITES, "42");
			put(LAUNCHER_FAVORITESV2, "74");
			put(LAUNCHER_MY_PROFILE, "90");
			put(LAUNCHER_CHECKIN, "93");
			put(LAUNCHER_ACTIVITY_FEED, "94");
			put(LAUNCHER_MEETING_REQUEST, "95");

		}
	};

	// metadata type name -> moduletypeid of its launcher
	@SuppressWarnings("serial")
	private static HashMap<String, String> metavalueTypeid = new HashMap<String, String>() {
		{
			// Keys here are metadata type names such as "newsitem", not the TABLE_ names. "event"
			// maps to "21", which has no entry in typeid.
			put("newsitem", "1");
			put("exhibitor", "2");
			put("session", "10");
			put("attendees", "14");
			put("catalog", "15");
			put("sponsor", "19");
			put("event", "21");
			put("speaker", "40");
			put("place", "54");
		}
	};

	/**
	 * An unknown type makes typeid return null, and that null is passed on as the moduletypeid.
	 */
	public static String getTitleByModuleType(String type, String eventid){
		return getTitleByModuleId(typeid.get(type), eventid);
	}

	/** The moduletypeid of a module (ModuleUtil.TABLE_ or LAUNCHER_ constants), "0" for none. */
	public static String getModuleTypeId(String module){
		// For example, "sessions" gives "10", and a name that is not in typeid gives "0" instead
		// of null.
		return typeid.containsKey(module) ? typeid.get(module) : "0";
	}

	public static String getIdByModuleType(String type, String eventid){
		// The event filter is joined into the condition string, and the mapped moduletypeid is the
		// value it is compared against. The id of the first matching launcher is returned, with ""
		// as the fallback given to get.
		return DB.getFirstObject("launchers", "eventid == '" + eventid + "' AND moduletypeid", typeid.get(type)).get("id", "");
	}


	public static String getIdByMetaType(String type, String eventid){
		// This works like getIdByModuleType but looks the type up in metavalueTypeid, so "session"
		// gives the launcher with moduletypeid "10".
		return DB.getFirstObject("launchers", "eventid == '" + eventid + "' AND moduletypeid", metavalueTypeid.get(type)).get("id", "");
	}

	/**
	 * 
	 * @param moduletypeid
	 * @param eventid
	 * @return Module name <String> e.g. Exhibitors
	 */
	public static String getTitleByModuleId(String moduletypeid, String eventid){
		return DB.getFirstObject("launchers", "eventid == '" + eventid + "' AND moduletypeid", moduletypeid).get("title", "");
	}

	/**
	 * 
	 * @param module
	 *            use ModuleUtil.TABLE_ or ModuleUtil.LAUNCHER_ constants
	 * @return boolean
	 */
	public static boolean hasModule(String module) {
		// This counts launchers of that type across all events and returns true if there is at
		// least one.
		return DB.getSize("launchers", "moduletypeid", typeid.get(module)) > 0;
	}
	
	public static boolean hasModule(String module, String eventid) {
		return DB.getSize("launchers", "eventid == '" + eventid + "' AND moduletypeid", typeid.get(module)) > 0;
	}
	
	public static boolean hasSocialShareForModule(String module, String eventid){
		DB.getListFromDb("socialshare");
		// First the module's launcher in this event is found. Then the method checks whether any
		// socialshare row in the same event points at that launcher's id.
		return DB.getSize("socialshare", "eventid == '" + eventid + "' AND launcherid", DB.getFirstObject("launchers", "moduletypeid = '" + typeid.get(module) + "' AND eventid", eventid).get("id")) > 0;
	}
	

	public static boolean searchOnlineOnly(String eventid) {
		TCObject settings = DB.getFirstObject("attendeessettings", "eventid",
				eventid);
		// The result is true only if the setting is present and not "1". With no setting it is
		// false, so offline search stays on.
		return settings.has("offlineattendees")
				&& !settings.get("offlineattendees", "1").equals("1");
	}

}
