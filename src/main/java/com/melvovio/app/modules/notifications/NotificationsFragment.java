/*
 * Hosts a MessageListFragment built with QUERY and refreshes it after a background sync. A
 * retained view skips both, so re-creation neither adds a second child nor syncs again. sync posts
 * the app id, user id, device id and language to getMessages and keeps only keys that are id or
 * columns of the messages table. It then upserts each message by id, and a stored row keeps its
 * local read flag.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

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
 * The inbox (Navigation.NOTI_LIST): the logged-in user's messages in a MessageListFragment, synced with the
 * backend when the screen opens. sync also runs when an event opens and after a login.
 */
public class NotificationsFragment extends BaseFragment {

    /** The user's messages that are not deleted, newest first; name is the sending attendee's name. */
    static final String QUERY = "SELECT messages.*, NULLIF(TRIM(IFNULL(attendees.firstname, '') || ' ' || IFNULL(attendees.name, '')), '') AS name"
            + " FROM messages LEFT JOIN attendees ON attendees.id = messages.senderattendeeid"
            + " WHERE messages.deleted == '0' AND messages.userid == ? ORDER BY datetime(messages.timestampcreated) DESC";

    /**
     * Set only on the first creation; a retained view returns early in onActivityCreated and keeps
     * the earlier child.
     */
    private MessageListFragment list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null)
            v = inflater.inflate(R.layout.fragment_notifications, container, false);
        else {
            // The kept view is detached from its former parent so it can be returned again.
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained view already has its list child and a sync behind it, so returning here
        // avoids a second of each.
        if (retained)
            return;
        list = MessageListFragment.newInstance(QUERY);
        getChildFragmentManager().beginTransaction().replace(R.id.messagelist, list).commit();
        // The application context is used, so the thread holds no reference to the activity while
        // the request runs.
        final Context context = getActivity().getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                sync(context);
                // getActivity is null once the user has left; the refresh is then skipped,
                // otherwise setupList runs on the UI thread.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            list.setupList();
                        }
                    });
            }
        }.start();
    }

    /** Downloads the logged-in user's messages into table messages. Runs on a worker thread. */
    public static void sync(Context context) {
        String userid = UserModule.getUserId(context);
        // With no logged-in user there is nothing to fetch.
        if (userid == null)
            return;

        List<NameValuePair> postparams = new ArrayList<NameValuePair>();
        postparams.add(new BasicNameValuePair("appid", App.id));
        postparams.add(new BasicNameValuePair("userid", userid));
        postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
        // The language is chosen per event, so Event.getInstance() must hold the current event.
        postparams.add(new BasicNameValuePair("lang", User.getLanguage(context, Event.getInstance().getId())));

        try {
            // The reply must be an object with a "messages" array. Any JSON failure jumps to the
            // catch, and messages written before it stay stored.
            JSONArray messages = new JSONObject(Internet.request("getMessages", postparams, context)).getJSONArray("messages");
            // The column names of table messages; keys outside them are dropped below.
            List<String> columns = Arrays.asList(VersionHelper.tables.get("messages"));
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                ContentValues cv = new ContentValues();
                Iterator<String> keys = message.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Null values are skipped, so they never insert null or overwrite a stored
                    // value with null; a key that is not a column, other than id, is dropped.
                    if ((key.equals("id") || columns.contains(key)) && !message.isNull(key))
                        cv.put(key, message.getString(key));
                }
                // a stored message keeps its local read flag
                ContentValues update = new ContentValues(cv);
                update.remove("read");
                // update returns the count of changed rows, and 0 means no row has this id. A new
                // message "42" therefore fails the update and is inserted with the server's read
                // value.
                if (DB.getDatabase().update("messages", update, "id = ?", new String[]{message.getString("id")}) == 0)
                    DB.insert("messages", cv);
            }
        } catch (JSONException e) {
            // Errors are only logged. sync returns normally, and callers refresh from what is
            // stored.
            e.printStackTrace();
        }
    }
}
