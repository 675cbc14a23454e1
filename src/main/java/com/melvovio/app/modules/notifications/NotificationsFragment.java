package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the sync of the user's messages. The inbox screen that Navigation.NOTI_LIST names is not
 * part of the app, so this is no BaseFragment and the messages launcher stays off the launchers.
 */
public class NotificationsFragment {

    /** Downloads the logged-in user's messages into table messages. Runs on a worker thread. */
    public static void sync(Context context) {
        String userid = UserModule.getUserId(context);
        if (userid == null)
            return;

        List<NameValuePair> postparams = new ArrayList<NameValuePair>();
        postparams.add(new BasicNameValuePair("appid", App.id));
        postparams.add(new BasicNameValuePair("userid", userid));
        postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
        postparams.add(new BasicNameValuePair("lang", User.getLanguage(context, Event.getInstance().getId())));

        try {
            JSONArray messages = new JSONObject(Internet.request("getMessages", postparams, context)).getJSONArray("messages");
            List<String> columns = Arrays.asList(VersionHelper.tables.get("messages"));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                ContentValues cv = new ContentValues();
                Iterator<String> keys = message.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if ((key.equals("id") || columns.contains(key)) && !message.isNull(key))
                        cv.put(key, message.getString(key));
                }
                // a stored message keeps its local read flag
                ContentValues update = new ContentValues(cv);
                update.remove("read");
                if (DB.getDatabase().update("messages", update, "id = ?", new String[]{message.getString("id")}) == 0)
                    DB.insert("messages", cv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
