/*
 * Sends the typed login to the backend off the UI thread, optionally downloads one event for the
 * new user, then restarts the app or leaves the restart to the caller. onClick starts an AsyncTask
 * whose background step runs the login and then the event load. onPostExecute either finishes
 * through loggedIn or shows a failure dialog.
 */
package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvovio.app.Splash;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Login screen for apps and events that need a user. Extras: homebutton (show Up), isPincode (one
 * pincode field, sent as the login with an empty password), eventid (load that event after the
 * login, with deleteAllEventData as in AppParser.parseGetEvent) and restart. With restart the caller
 * gets RESTART and restarts the app itself; otherwise this screen restarts the app through Splash.
 */
public class Login extends TCActivity implements View.OnClickListener {

    private EditText etLogin, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.Log_in);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("homebutton", false));

        etLogin = (EditText) findViewById(R.id.login);
        etPassword = (EditText) findViewById(R.id.password);
        // In pincode mode the hidden password field stays empty, so onClick sends an empty
        // password.
        if (getIntent().getBooleanExtra("isPincode", false)) {
            etLogin.setHint(R.string.pincode);
            etPassword.setVisibility(View.GONE);
        }
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    public void onClick(final View button) {
        // The field values and the event id are read on the UI thread before the task starts; the
        // background code uses only these copies.
        final String login = etLogin.getText().toString();
        final String password = etPassword.getText().toString();
        final String eventid = getIntent().getStringExtra("eventid");
        // The button stays disabled until onPostExecute, so repeated taps cannot start a second
        // login while one is running.
        button.setEnabled(false);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // A failed login, or a response that cannot be parsed as JSON, ends the task
                    // with false, and the event is not loaded.
                    if (!UserModule.handleResponse(Login.this, UserModule.getLoginResponse(Login.this, login, password)))
                        return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                // The event is fetched in the same background step, after the login has succeeded,
                // so loggedIn runs only once both are done.
                if (eventid != null)
                    loadEvent(eventid);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                button.setEnabled(true);
                if (ok)
                    loggedIn(eventid);
                else
                    new AlertDialog.Builder(Login.this).setMessage(R.string.login_failed)
                            .setPositiveButton(android.R.string.ok, null).show();
            }
        }.execute();
    }

    /** getEvent with the new user's credentials, which Internet adds now that the user is stored. */
    private void loadEvent(String eventid) {
        List<NameValuePair> postparams = new ArrayList<NameValuePair>();
        postparams.add(new BasicNameValuePair("appid", App.id));
        postparams.add(new BasicNameValuePair("eventid", eventid));
        postparams.add(new BasicNameValuePair("lang", User.getLanguage(this, eventid)));
        postparams.add(new BasicNameValuePair("bundleid", getPackageName()));
        postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(this)));
        // deleteAllEventData defaults to false when the extra is missing.
        new AppParser(this).parseGetEvent(Internet.requestInputstream("getEvent", postparams, this, false),
                eventid, getIntent().getBooleanExtra("deleteAllEventData", false));
    }

    private void loggedIn(String eventid) {
        // RESTART is the result in both cases; the caller only has to act on it when it asked for
        // restart.
        setResult(BaseLauncher.RESTART);
        if (!getIntent().getBooleanExtra("restart", false)) {
            Intent splash = new Intent(this, Splash.class);
            if (eventid != null)
                splash.putExtra("eventid", eventid);
            // NEW_TASK together with CLEAR_TASK clears the app's existing activities, so Splash
            // starts as the only one.
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splash);
        }
        finish();
    }
}
