/*
 * Stand-in for the GCM client library's GCMRegistrar (push registration, a platform service that
 * cannot be had here). It keeps the registration id that GCMIntentService stores when a
 * REGISTRATION intent arrives; no push server is contacted, so an app starts unregistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

    static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    public static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).apply();
    }

    /** Asks the push service for an id; the answer comes back as a REGISTRATION broadcast. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("sender", senderIds.length > 0 ? senderIds[0] : "");
        intent.putExtra("app", context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void onDestroy(Context context) {
    }
}
