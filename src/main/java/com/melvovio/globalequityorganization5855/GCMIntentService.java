package com.melvovio.globalequityorganization5855;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.receiver.NewMessageReceiver;
import com.melvovio.app.utils.database.DB;

/**
 * Push service: keeps the registration id. A push about a new inbox message (extra id) syncs the messages and
 * hands the id to NewMessageReceiver, which shows the popup; any other push text is stored in table "push".
 */
public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    public static String getRegid(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            if (intent.hasExtra("registration_id"))
                GCMRegistrar.setRegistrationId(this, intent.getStringExtra("registration_id"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && intent.hasExtra("id")) {
            DB.openDataBase(this);
            NotificationsFragment.sync(this);
            Intent message = new Intent(this, NewMessageReceiver.class);
            message.putExtra("package", getPackageName());
            message.putExtra("id", intent.getStringExtra("id"));
            sendBroadcast(message);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) && intent.hasExtra("message")) {
            DB.openDataBase(this);
            ContentValues cv = new ContentValues();
            cv.put("id", String.valueOf(System.currentTimeMillis()));
            cv.put("message", intent.getStringExtra("message"));
            cv.put("read", "0");
            DB.insert("push", cv);
        }
    }
}
