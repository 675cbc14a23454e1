/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver: hands RECEIVE and REGISTRATION
 * intents to the app's <package>.GCMIntentService, as the library does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
