package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a row of table launchers to the screen (a Navigation class name) that opens it, with the
 * arguments that screen reads.
 */
public class LauncherUtil {

    /** True when the launcher's screen is in the app, so the launcher can show the row. */
    public static boolean hasFragment(TCObject launcher) {
        return isScreen(getClazz(launcher));
    }

    public static void open(FragmentActivity act, String launcherid) {
        open(act, launcherid, Navigation.OpenType.Activity, false);
    }

    public static void open(FragmentActivity act, String launcherid, Navigation.OpenType type, boolean isRoot) {
        Navigation.NavigationObject navObj = getNavigationObject(act, launcherid);
        if (navObj != null)
            Navigation.open(act, navObj.intent, navObj.clazz, navObj.title, type, isRoot);
    }

    /** The screen of the launcher with its arguments, or null when the app has no screen for it. */
    public static Navigation.NavigationObject getNavigationObject(Context context, String launcherid) {
        TCObject launcher = DB.getFirstObject("launchers", "id", launcherid);
        String clazz = getClazz(launcher);
        if (!isScreen(clazz))
            return null;

        // scope of the launcher, as BaseLauncher works it out: event, venue or app
        String scope = launcher.has("eventid") ? "eventid" : launcher.has("venueid") ? "venueid" : "appid";
        Intent intent = new Intent();
        intent.putExtra("launcherid", launcherid);
        intent.putExtra("eventid", launcher.get("eventid"));
        intent.putExtra("type", scope);
        intent.putExtra("typeid", launcher.get(scope, App.id));
        intent.putExtra("loggingpath", launcher.get("loggingpath"));

        if (clazz.equals(Navigation.GROUP_LIST)) {
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", launcher.get("groupid"));
            // the exhibitors module's categories offer the list of all its exhibitors
            intent.putExtra("showExhiMenu", launcher.get("moduletypeid", "").equals("2"));
        } else if (clazz.equals(Navigation.SCAVANGER_HUNT)) {
            intent.putExtra("groupid", launcher.get("groupid"));
        } else if (clazz.equals(Navigation.PLACES_LIST)) {
            intent.putExtra("parentid", launcherid);
        } else if (clazz.equals(Navigation.FORM) || clazz.equals(Navigation.FORM_OLD)) {
            intent.putExtra("formid", DB.getFirstObject("forms", "launcherid", launcherid).get("id"));
            intent.putExtra("url", handleUrl(context, launcher, false));
        } else if (clazz.equals(Navigation.WEBVIEW)) {
            intent.putExtra("url", handleUrl(context, launcher, false));
        }
        return new Navigation.NavigationObject(intent, clazz, launcher.get("title"));
    }

    /** Starts the launcher of the event for a result from the caller. */
    public static void openEvent(Fragment caller, String eventid) {
        Intent i = AppLauncherUtil.getEventLauncherIntent(caller.getActivity(),
                DB.getFirstObject("app").get("launcherview", ""), eventid);
        i.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, DB.getSize("events") > 1);
        i.putExtra("title", DB.getFirstObject("events", "id", eventid).get("name"));
        caller.startActivityForResult(i, 0);
    }

    /** The launcher's web address with the app, event, language and device parameters. */
    public static String handleUrl(Context context, TCObject launcher, boolean datacapture) {
        String key = launcher.has("mobileurl") ? "mobileurl" : "url";
        String url = launcher.has(key) ? launcher.get(key, false) : "";
        url += (url.contains("?") ? "&" : "?") + "appid=" + App.id
                + "&eventid=" + launcher.get("eventid", "")
                + "&lang=" + User.getLanguage(context, launcher.get("eventid"))
                + "&devicetype=android";
        if (launcher.has("extragetparams"))
            url += "&" + launcher.get("extragetparams", false).replaceFirst("^[?&]", "");
        if (datacapture)
            url += "&datacapture=1";
        return url;
    }

    /** Names of the groups picked in the multiple-choice filter, or "" when none are picked. */
    public static String getFilterTitle(Context context) {
        List<String> names = new ArrayList<String>();
        String ids = context.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE).getString("selecteditems", "");
        for (String id : ids.split(",")) {
            if (!id.isEmpty())
                names.add(DB.getFirstObject("groups", "id", id.replace("group:", "")).get("name", ""));
        }
        return TextUtils.join(", ", names);
    }

    private static String getClazz(TCObject launcher) {
        TCObject form = DB.getFirstObject("forms", "launcherid", launcher.get("id", ""));
        if (form.has("id"))
            return form.get("displaytype", "").equals("native") ? Navigation.FORM : Navigation.FORM_OLD;

        boolean hasGroup = launcher.has("groupid");
        switch (launcher.get("moduletypeid", "")) {
            case "1": return Navigation.NEWS_LIST;
            case "2": return hasGroup ? Navigation.GROUP_LIST : Navigation.EXHIBITOR_LIST;
            case "10": return Navigation.SESSION_VIEWTYPE;
            case "14": return Navigation.ATTENDEE_LIST;
            case "15": return hasGroup ? Navigation.GROUP_LIST : Navigation.CATALOG_THUMBS;
            case "19": return Navigation.SPONSOR_LIST;
            case "35": return Navigation.NOTES_LIST;
            case "40": return Navigation.SPEAKER_LIST;
            case "42": return Navigation.FAVORITES;
            case "49": return Navigation.SETTINGS;
            case "54": return Navigation.PLACES_LIST;
            case "65": return Navigation.NOTI_LIST;
            case "5":
            case "72": return Navigation.MAP;
            case "74": return Navigation.FAVORITES_V2;
            case "90": return Navigation.PROFILE;
            case "91": return Navigation.LEAD_TRACKING;
            case "93": return Navigation.CHECKIN_TYPE;
            case "94": return Navigation.ACTIVITY_FEED;
            case "95": return Navigation.MEETING_REQ_ADD;
        }
        // modules without a type id of their own are named by their package
        switch (launcher.get("module", "")) {
            case "aroundme": return Navigation.AROUND_ME;
            case "belvomex": return Navigation.SOCKET_MOBILE;
            case "conferencebag": return Navigation.PERSONAL_PROGRAM;
            case "findmy": return Navigation.FIND_MY_BLANK;
            case "groups": return Navigation.GROUP_LIST;
            case "match": return Navigation.MATCH;
            case "scavengerhunt": return Navigation.SCAVANGER_HUNT;
        }
        return launcher.has("url") || launcher.has("mobileurl") ? Navigation.WEBVIEW : null;
    }

    /** A screen is a BaseFragment class compiled into the app. */
    private static boolean isScreen(String clazz) {
        try {
            return clazz != null && BaseFragment.class.isAssignableFrom(Class.forName(clazz, false, LauncherUtil.class.getClassLoader()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
