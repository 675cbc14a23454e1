/*
 * Tracks the logged-in user in the "usermodule" preferences. Logging in takes two calls in order:
 * getLoginResponse sends the hashed credentials and remembers them in static fields.
 * handleResponse then parses the reply and, if the login is accepted, stores those credentials
 * with the user keys. A user counts as logged in only while stayloggedin is true and a userid is
 * stored, and logout clears both.
 */
package com.melvovio.app.utils.usermodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, kept in the "usermodule" preferences (AppParser.checkLogin writes the same
 * keys on every sync).
 */
public class UserModule {

    /**
     * The settings keys copied from an accepted login and removed on logout, except permissions,
     * which logout keeps.
     */
    private static final String[] USER_KEYS = {"userid", "attendeeid", "leadformid", "permissions", "externaluserid", "role"};

    // credentials of the last getLoginResponse, stored by handleResponse when the login is accepted
    private static String pendingLogin, pendingPassword;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return getUserId(context) != null;
    }

    /** The user id, or null when nobody is logged in. */
    public static String getUserId(Context context) {
        SharedPreferences p = prefs(context);
        // Returns userid only while stayloggedin is set, so clearing that flag alone logs the user
        // out even if a userid remains.
        return p.getBoolean("stayloggedin", false) ? p.getString("userid", null) : null;
    }

    public static String getAttendeeId(Context context) {
        return prefs(context).getString("attendeeid", null);
    }

    public static String getLeadFormId(Context context) {
        return prefs(context).getString("leadformid", null);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("login", "");
    }

    public static String getUserRole(Context context) {
        return prefs(context).getString("role", "");
    }

    public static String getPermissions(Context context) {
        return prefs(context).getString("permissions", "");
    }

    /** True when the launcher is listed in table securedmodules and nobody is logged in. */
    public static boolean doLogin(Context context, String launcherid) {
        // A null launcherid matches no row in DB.getSize, so it never asks for a login.
        return DB.getSize("securedmodules", "id", launcherid) > 0 && !isLoggedIn(context);
    }

    public static void login(FragmentActivity act, Fragment fragment, String launcherid, String title) {
        new LoginDialog(act, fragment, launcherid, title).show();
    }

    /** POSTs getApp with the login and its time-bound hash; returns the response text ("" on failure). */
    public static String getLoginResponse(Context context, String login, String password) {
        // Static and overwritten on each call, so handleResponse stores the credentials of the
        // latest call, whichever reply it is given.
        pendingLogin = login;
        pendingPassword = password;
        String salt = "SALT_PLACEHOLDER";
        // Whole seconds since the epoch as a decimal string; for example, 1234567890123 ms gives
        // "1234567890". The same value goes into the request and into the hash.
        String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
        List<NameValuePair> postparams = new ArrayList<NameValuePair>();
        postparams.add(new BasicNameValuePair("appid", App.id));
        postparams.add(new BasicNameValuePair("bundleid", context.getPackageName()));
        // With a null event id, the event lookups in User.getLanguage match no row, so it falls
        // back to the app's languages table and default language.
        postparams.add(new BasicNameValuePair("lang", User.getLanguage(context, null)));
        postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
        postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
        postparams.add(new BasicNameValuePair("login", login));
        // The hash is md5 of login, timestamp, md5 of password plus salt, and salt, concatenated
        // in that order, so the password itself is not among the parameters.
        postparams.add(new BasicNameValuePair("hash", Converter.md5(login + curtime + Converter.md5(password + salt) + salt)));
        return Internet.request("getApp", postparams, context, false);
    }

    /** Stores the user of an accepted login; false when the server refused it. */
    public static boolean handleResponse(Context context, String response) throws JSONException {
        // Throws JSONException when the reply isn't JSON or lacks checklogin, for example the ""
        // that getLoginResponse returns on failure.
        JSONObject checklogin = new JSONObject(response).getJSONObject("checklogin");
        JSONObject settings = checklogin.optJSONObject("settings");
        // Refused when the message contains "NOT OK", settings is missing, or userid is null or
        // "0".
        if (checklogin.optString("message").contains("NOT OK") || settings == null
                || settings.isNull("userid") || settings.getString("userid").equals("0"))
            return false;

        SharedPreferences.Editor edit = prefs(context).edit();
        edit.putBoolean("stayloggedin", true);
        edit.putString("login", pendingLogin);
        edit.putString("password", pendingPassword);
        // Only keys present in settings are written, so absent ones keep their old values. A JSON
        // null becomes putString(key, null), which removes the key.
        for (String key : USER_KEYS) {
            if (settings.has(key))
                edit.putString(key, settings.isNull(key) ? null : settings.getString(key));
        }
        // commit writes synchronously, so isLoggedIn sees the user as soon as this returns.
        edit.commit();
        return true;
    }

    public static void logout(Context context) {
        SharedPreferences.Editor edit = prefs(context).edit();
        edit.putBoolean("stayloggedin", false);
        edit.remove("login");
        edit.remove("password");
        for (String key : USER_KEYS) {
            // permissions survives logout, so getPermissions still returns the last user's value.
            if (!key.equals("permissions"))
                edit.remove(key);
        }
        edit.commit();
    }
}
