/*
 * Base activity for the app's screens. setContentView installs an optional toolbar as the action
 * bar, and onCreate locks phones to portrait and opens the local database. onResume runs a
 * throttled background sync: it posts getApp, has AppParser parse the reply, and then, if an event
 * is selected, posts getEvent with the event id and timestamps. The home button goes back unless
 * the intent carries "isChildActivity".
 */
package com.melvovio.app;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TCActivity extends ActionBarActivity {

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Layouts without a toolbar view skip this, and any failure from setSupportActionBar is
        // ignored.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable e) {
            }
        }
    }

    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.tablet = getResources().getBoolean(R.bool.tablet);
        if (App.tablet){
            // Tablets follow the sensor; phones are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        DB.openDataBase(this);
    }

    /**
     * Per-instance time of the last sync in milliseconds; 0 means the first resume.
     */
    long prevSync = 0;
    @Override
    protected void onResume() {
        super.onResume();
        App.tablet = getResources().getBoolean(R.bool.tablet);

        long now = System.currentTimeMillis();
        long interval = 1000 * 60 * 5;
        // The first resume sets prevSync 5 minutes ahead, so no sync happens then. First resume at
        // t: the next sync needs a resume after t + 10 min, then each later one needs more than 5
        // minutes since the last sync.
        if (prevSync == 0)
            prevSync = now + interval;
        if (now - prevSync > interval) {
            prevSync = now;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Unix time in seconds; it is also mixed into the login hash.
                    String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
                    String eventid = Event.getInstance().getId();
                    List<NameValuePair> postparams = new ArrayList<>();
                    postparams.add(new BasicNameValuePair("appid", App.id));
                    postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
                    postparams.add(new BasicNameValuePair("lang", User.getLanguage(TCActivity.this, eventid)));
                    postparams.add(new BasicNameValuePair("currenttimestamp", curtime));

                    // Kept as a reference so indexOf can find this entry and replace it before the
                    // getEvent request.
                    BasicNameValuePair bnvpTime = new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp"));
                    postparams.add(bnvpTime);

                    SharedPreferences pref = getSharedPreferences("usermodule", MODE_PRIVATE);
                    boolean stayLogged = pref.getBoolean("stayloggedin", false);
                    // Sends the login and a hash instead of the password: md5(password + salt),
                    // then md5(login + curtime + passhash + salt).
                    if (stayLogged) {
                        String salt = "SALT_PLACEHOLDER";
                        String login = pref.getString("login", "");
                        String password = pref.getString("password", "");
                        String passhash = Converter.md5(password + salt);
                        String hash = Converter.md5(login + curtime + passhash + salt);

                        postparams.add(new BasicNameValuePair("login", login));
                        postparams.add(new BasicNameValuePair("hash", hash));
                    }

                    AppParser parser = new AppParser(TCActivity.this);

                    parser.parseGetApp(Internet.requestInputstream("getApp", postparams, TCActivity.this, true), true);

                    if(Event.getInstance().getId() != null){
                        postparams.add(new BasicNameValuePair("eventid", eventid));

                        // Re-reads the app timestamp after the getApp parse; the list then holds
                        // two "timestamp" entries, the app's followed by the event's.
                        postparams.set(postparams.indexOf(bnvpTime), new BasicNameValuePair("timestamp", DB.getFirstObject("app", "id", App.id).get("timestamp") ));
                        postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp") ));
                        parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, TCActivity.this, false), eventid, false);
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With "isChildActivity" set, home is left to the superclass and no back
                // navigation is triggered here.
                if(!getIntent().hasExtra("isChildActivity")){
                    onBackPressed();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
