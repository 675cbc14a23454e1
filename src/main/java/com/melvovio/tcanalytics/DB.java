package com.melvovio.tcanalytics;

import android.content.Context;
import android.provider.Settings;

/** The analytics module's own store: the app id and the app's bundle id that hits are reported under, and the device's id. */
public class DB {

    private static final String PREFS = "tcanalytics";

    public static void setTapcreatorAppid(Context context, String appid) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("appid", appid).apply();
    }

    public static String getTapcreatorAppid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("appid", "");
    }

    public static void setTapTargetBundleid(Context context, String bundleid) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("bundleid", bundleid).apply();
    }

    /** The bundle id that the session was started under, or the package name before that. */
    public static String getTapTargetBundleid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("bundleid", context.getPackageName());
    }

    public static String getDeviceId(Context context) {
        return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
