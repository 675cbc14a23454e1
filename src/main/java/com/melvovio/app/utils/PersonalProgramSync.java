/*
 * Keeps the event's personal programme in step with the server, off the UI thread. search posts to
 * personalprogram/search. On status "200" it replaces the event's persprog rows with the returned
 * objects, then calls the listener on the UI thread, whatever the outcome. remove posts the item's
 * type and id to personalprogram/remove and ignores the answer. Both requests carry getParameters'
 * app id, event id, attendee id and email.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's personal programme on the server: search fetches an event's programme into table
 * persprog, remove takes one item out of it.
 */
public class PersonalProgramSync {

    /**
     * Called on the UI thread once search has ended, whether the request worked or not.
     */
    public interface onFinishedListener {
        void onFinish();
    }

    /** Replaces the event's persprog rows with the server's, then calls the listener on the UI thread. */
    public static void search(final Activity act, final String eventid, final onFinishedListener listener) {
        final Context context = act.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = Internet.request("personalprogram/search", getParameters(context, eventid), context);
                try {
                    JSONObject json = new JSONObject(response);
                    // Any other status leaves the stored programme as it was.
                    if (json.getString("status").equals("200")) {
                        JSONArray rows = json.getJSONArray("data");
                        // The delete runs only after "data" has been read as an array, so a
                        // response without it keeps the old rows.
                        DB.remove("persprog", "eventid", eventid);
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            for (Iterator<String> keys = row.keys(); keys.hasNext();) {
                                String key = keys.next();
                                // Null JSON values are skipped, leaving the column at its default;
                                // other values are stored as text via getString, so numbers become
                                // strings.
                                if (!row.isNull(key))
                                    cv.put(key, row.getString(key));
                            }
                            DB.insert("persprog", cv);
                        }
                    }
                } catch (Exception e) {
                    // Network, parse and database errors are only logged; execution continues to
                    // the listener call below.
                    e.printStackTrace();
                }
                // Outside the try, so the listener runs even after an error; the activity must
                // still accept UI work at that point.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }

    /** Removes the item (type e.g. "session", id its row id) from the user's programme of the event. */
    public static void remove(Context context, final String eventid, final String type, final String id) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getParameters builds a new list on each call, so adding the item's fields here
                // affects only this request.
                List<NameValuePair> pars = getParameters(app, eventid);
                pars.add(new BasicNameValuePair("type", type));
                pars.add(new BasicNameValuePair("id", id));
                // The answer is not read, and local persprog rows are not touched here.
                Internet.request("personalprogram/remove", pars, app);
            }
        }).start();
    }

    private static List<NameValuePair> getParameters(Context context, String eventid) {
        List<NameValuePair> pars = new ArrayList<NameValuePair>();
        pars.add(new BasicNameValuePair("appid", App.id));
        pars.add(new BasicNameValuePair("eventid", eventid));
        pars.add(new BasicNameValuePair("attendeeid", UserModule.getAttendeeId(context)));
        pars.add(new BasicNameValuePair("email", EmailDialog.getEmail(context)));
        return pars;
    }
}
