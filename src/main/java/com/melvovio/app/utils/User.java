package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Resources;

import com.melvovio.app.utils.database.DB;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The user's language and stored preferences. */
public class User {

    // the language the user picked, else the device language when the event (or app) offers it, else the default
    public static String getLanguage(Context context, String eventid) {
        String lang = getPref(context, "language");
        if (lang != null)
            return lang;
        Locale device = Resources.getSystem().getConfiguration().locale;
        List<TCObject> langs = DB.getListFromDb("eventlanguages", "eventid", eventid);
        if (langs.isEmpty())
            langs = DB.getListFromDb("languages");
        for (TCObject l : langs) {
            String s = l.get("language");
            if (device.toString().equals(s) || device.getLanguage().equals(s))
                return s;
        }
        return DB.getFirstObject("events", "id", eventid).get("defaultlanguage",
                DB.getFirstObject("app").get("defaultlanguage", device.getLanguage()));
    }

    // the language_id of the Localizations table: the "lang" sent to getApplocalizations
    public static String getLanguageCode(Context context, String eventid) {
        return getLanguage(context, eventid).replace("zh_TW", "zh-Hant").replace("zh_CN", "zh-Hans");
    }

    public static String getPref(Context context, String key) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setPref(Context context, String key, String value) {
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    // a random id made on first use and kept
    public static String getDeviceId(Context context) {
        String id = getPref(context, "deviceid");
        if (id == null) {
            id = UUID.randomUUID().toString();
            setPref(context, "deviceid", id);
        }
        return id;
    }
}
