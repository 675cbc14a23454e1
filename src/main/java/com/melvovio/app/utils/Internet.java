/*
 * Sends conference-bag and favorite changes to a server with HTTP POST, and fetches raw server
 * responses. Worker threads in syncFavorites, updateFavorites and synchConferencebag read pending
 * rows from local storage, build form parameters and pass them to request. request adds the base
 * API URL when needed, may add a login hash, adds the device language and returns the body as
 * text. An empty string from request counts as a failed call, so the row or item is not marked
 * synced and is tried again later. requestInputstream and getApp instead return the response
 * stream, unwrapped from gzip when the server says so. The static sync flag is shared between
 * synchConferencebag calls and the thread it starts.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.melvovio.app.modules.conferencebag.util.FavoriteV2DBHelper;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * All the server interactions
 */
public class Internet {
    /**
     * Shows a long toast only when Check reports no connection; it never blocks the caller and
     * does nothing when connected.
     */
    public static void required(final Context context) {
        if (!Check.isConnectedToInternet(context))
            Toast.makeText(context, R.string.internetrequired, Toast.LENGTH_LONG).show();
    }


    /**
     * Does nothing offline; otherwise all work runs on a new thread, so the caller returns at once
     * and learns nothing about the result.
     */
    public static void syncFavorites(final Context context) {
        if (Check.isConnectedToInternet(context)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The preferences file name is built from App.id, so each app id keeps its own
                    // stored email.
                    SharedPreferences prefs = context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE);
                    String email = prefs.getString("email", "");
                    // An empty or missing email means there is no user to send for, so the thread
                    // ends with nothing sent and nothing marked synced.
                    if (email.equals(""))
                        return;

                    List<TCObject> items = FavoriteV2DBHelper.getUnsyncedItems();
                    // sent starts true and is ANDed with each result, so a single empty response
                    // makes it false; with no unsynced items it stays true.
                    boolean sent = true;

                    for (TCObject tco : items) {
                        // Favorites whose table_value is "other" are never sent to the server.
                        if (tco.get("table_value").equals("other"))
                            continue;

                        List<NameValuePair> pars = Internet.getFavParameters(tco, email);

                        // isDeleted defaults to "0" when absent, so an item without that field is
                        // sent as an addition.
                        if (tco.get("isDeleted", "0").equals("0")) {
                            // Only an empty body counts as failure; any non-empty body, even an
                            // error text, counts as success.
                            sent &= !request("addToPersonalProgramme", pars, context).isEmpty();
                        } else
                            sent &= !request("deleteFromPersonalProgramme", pars, context).isEmpty();
                    }

                    // a failed request leaves the items unsynced, to be sent again
                    if (sent)
                        FavoriteV2DBHelper.setSynced();
                }
            });
            thread.start();
        }
    }

    /**
     * Removes from the server every favorite stored under oldEmail, then sends them again under
     * the email now in preferences. The results of the delete requests are ignored, so a failed
     * delete does not stop the re-send.
     */
    public static void updateFavorites(final String oldEmail, final Context context) {
        if (Check.isConnectedToInternet(context)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Delete everything for oldEmail
                    List<TCObject> items = FavoriteV2DBHelper.getAll();

                    for (TCObject tco : items) {

                        List<NameValuePair> pars = Internet.getFavParameters(tco, oldEmail);
                        request("deleteFromPersonalProgramme", pars, context);
                    }

                    // Must run before syncFavorites, which sends only what getUnsyncedItems
                    // returns.
                    FavoriteV2DBHelper.unSynced();
                    // syncFavorites checks the connection again and starts its own thread, so the
                    // re-send runs on a second, nested thread.
                    syncFavorites(context);
                }
            });
            thread.start();
        }
    }

    /**
     * Builds the eight form fields shared by the add and delete calls. key is the md5 of "tcadm" +
     * id + table_value. For example, id "12" and table "session" hash "tcadm12session". A missing
     * id becomes "" in key but is passed as returned for the id field.
     */
    private static List<NameValuePair> getFavParameters(TCObject tco, String email) {
        List<NameValuePair> pars;
        pars = new ArrayList<NameValuePair>();
        // synchConferencebag builds its key from tableid instead, so the two paths sign different
        // values.
        pars.add(new BasicNameValuePair("key", Converter.md5("tcadm" + tco.get("id", "") + tco.get("table_value"))));
        pars.add(new BasicNameValuePair("id", tco.get("id")));
        pars.add(new BasicNameValuePair("appid", App.id));
        pars.add(new BasicNameValuePair("eventid", tco.get("eventid", "")));
        pars.add(new BasicNameValuePair("email", email));
        pars.add(new BasicNameValuePair("table", tco.get("table_value")));
        pars.add(new BasicNameValuePair("tableid", tco.get("tableid")));
        pars.add(new BasicNameValuePair("type", "confbag"));
        return pars;
    }

    /**
     * Set true when unsynced personal rows exist and reset only by the worker thread after its
     * loop. While offline it stays true, so later calls keep warning the user.
     */
    static boolean sync = false;

    /**
     * Any exception thrown on the calling thread is swallowed, so the call ends silently. Work
     * done on the started thread reports its outcome through a toast posted to a looper.
     */
    public static void synchConferencebag(final Context context,
            final android.os.Handler handler) {
        try {
            // Counts rows whose synced is not 1, while the loop below sends only rows whose synced
            // equals "0".
            if (DB.getSize("personal WHERE synced <> 1") > 0) {
                sync = true;
            }
            if (sync) {
                if (Check.isConnectedToInternet(context)) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads every personal row and filters in the loop, not in the query.
                            List<TCObject> list = DB.gets("personal");
                            for (TCObject tableobject : list) {
                                if (tableobject.get("synced").equals("0")) {
                                    String table = tableobject.get("table_value");
                                    String key = Converter.md5("tcadm"
                                            + tableobject.get("tableid")
                                            + table);
                                    // A deleted value of 1 sends a delete and removes the local
                                    // row; any other value sends an add that may carry notes data.
                                    int isDelete = tableobject.getInt("deleted");
                                    if (1 == isDelete) {
                                        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                                        pairs.add(new BasicNameValuePair("key",
                                                key));
                                        pairs.add(new BasicNameValuePair("id",
                                                tableobject
                                                        .get("tableid")));
                                        pairs.add(new BasicNameValuePair(
                                                "appid", App.id));
                                        pairs.add(new BasicNameValuePair(
                                                "email", tableobject
                                                        .get("email")));
                                        pairs.add(new BasicNameValuePair(
                                                "table",
                                                tableobject
                                                        .get("table_value")));
                                        pairs.add(new BasicNameValuePair(
                                                "eventid", tableobject
                                                        .get("eventid")));
                                        pairs.add(new BasicNameValuePair(
                                                "accessid",
                                                App.accessId + ""));

                                        // An empty response skips both the local delete and the
                                        // synced update, so the row is retried on the next sync.
                                        if (Internet.request("deleteFromPersonalProgrammeWithConfId", pairs,
                                                context).isEmpty())
                                            continue;

                                        // The row is identified by tableid plus table_value. After
                                        // this delete, the synced update below matches no row.
                                        DB.delete("personal",
                                                "tableid = ? AND table_value = ?",
                                                new String[] {
                                                        tableobject.get("tableid"),
                                                        tableobject.get("table_value")});
                                    } else {
                                        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                                        // If building these pairs throws, the whole row is
                                        // converted to pairs by Converter instead.
                                        try {
                                            pairs.add(new BasicNameValuePair("key", key));
                                            pairs.add(new BasicNameValuePair("id", tableobject.get("tableid")));
                                            pairs.add(new BasicNameValuePair("appid", App.id));
                                            pairs.add(new BasicNameValuePair("accessid", App.accessId + ""));
                                            pairs.add(new BasicNameValuePair("email", tableobject.get("email")));
                                            pairs.add(new BasicNameValuePair("table", tableobject.get("table_value")));
                                            pairs.add(new BasicNameValuePair("eventid", tableobject.get("eventid")));
                                            pairs.add(new BasicNameValuePair("meetingpoint", tableobject.get("meetingpoint_value")));
                                            pairs.add(new BasicNameValuePair("datetime", tableobject.get("datetime_value")));
                                            pairs.add(new BasicNameValuePair("message", tableobject.get("message_value")));
                                        } catch (Exception e) {
                                            pairs = Converter
                                                    .tableobjectToNameValuePairs(tableobject);
                                        }

                                        String response = Internet.request("addToPersonalProgrammeWithConfId",
                                                pairs, context);
                                        // As with deletes, an empty body leaves the row unsynced
                                        // for a later retry.
                                        if (response.isEmpty())
                                            continue;
                                        // "{}" means the server sent nothing back. Any other body
                                        // is read as JSON, and ic_meetingpoint and ic_notesid are
                                        // copied into meetingpoint_value and notesOnline. A parse
                                        // error is only printed, and the row is still marked
                                        // synced.
                                        if (!response.equals("{}")) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                String meetingpoint = jsonObject.getString("ic_meetingpoint");
                                                int notesid = jsonObject.getInt("ic_notesid");
                                                ContentValues cv = new ContentValues();
                                                cv.put("meetingpoint_value", meetingpoint);
                                                cv.put("notesOnline", notesid);
                                                DB.update("personal",
                                                        cv,
                                                        "tableid = ? AND table_value = ?",
                                                        new String[] {
                                                                tableobject
                                                                        .get("tableid"),
                                                                tableobject
                                                                        .get("table_value")});
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Reached only after a non-empty response. The row is marked
                                    // synced with the same tableid and table_value match used
                                    // above.
                                    ContentValues values = new ContentValues();
                                    values.put("synced", "1");
                                    DB.update("personal",
                                            values,
                                            "tableid = ? AND table_value = ?",
                                            new String[] {
                                                    tableobject.get("tableid"),
                                                    tableobject.get("table_value")});

                                }
                            }

                            // Cleared even when some requests failed. The toast below uses a fresh
                            // count of rows still at synced '0', so success is reported only when
                            // none are left.
                            sync = false;
                            // rows whose request failed are still unsynced
                            final boolean synced = DB.getSize("personal WHERE synced = '0'") == 0;
                            (handler != null ? handler : new android.os.Handler(android.os.Looper.getMainLooper())).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, synced ? "Conference bag synced successfully!" : "Connect to the internet to sync your conference bag...", Toast.LENGTH_SHORT).show();
                                }
                            });


                        }
                    });
                    thread.start();
                } else {
                    // Offline, the user is only told to connect; nothing is sent and sync keeps
                    // its value.
                    if (sync) {
                        Toast.makeText(context, "Connect to the internet to sync your conference bag...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * do a request to the server
     *
     * @param url        The url to request
     * @param parameters The parameters to send along
     * @param context    The current context
     * @return The response
     */
    public static String request(String url, List<NameValuePair> parameters, final Context context) {
        // Same as the four-argument form with addcredentials true, so a stored login is added when
        // the user chose to stay logged in.
        return request(url, parameters, context, true);
    }
    /**
     * Returns "" when context is null or any exception occurs. Callers treat "" as failure, so a
     * non-empty body is the only success signal.
     */
    public static String request(String url, List<NameValuePair> parameters, final Context context, boolean addcredentials) {

        if (context == null)
            return "";

        // A non-null list passed in is appended to in place, so the caller's list gains the login
        // and devicelang fields.
        if (parameters == null)
            parameters = new ArrayList<NameValuePair>();

        String val = "";
        // A URL without a scheme is a path under base_api_url. For example,
        // "addToPersonalProgramme" becomes base_api_url followed by that name.
        if (!url.contains("http://") && !url.contains("https://"))
            url = context.getString(R.string.base_api_url) + url;


        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            HttpEntity ent;
            if (parameters != null) {
                SharedPreferences prefs = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
                boolean stayLogged = prefs.getBoolean("stayloggedin", false);
                // Credentials are added only when both the stayloggedin preference and
                // addcredentials are true. hash is md5(login + curtime + md5(password + salt) +
                // salt), where curtime is the current time in whole seconds cast to int.
                if (stayLogged && addcredentials) {
                    String salt = "SALT_PLACEHOLDER";
                    String login = prefs.getString("login", "");
                    String password = prefs.getString("password", "");
                    String passhash = Converter.md5(password + salt);
                    String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
                    String hash = Converter.md5(login + curtime + passhash + salt);

                    // When the URL already has a query string, the credentials go onto the URL
                    // unencoded instead of into the form body.
                    if (url.contains("?")) {
                        url += "&login=" + login + "&hash=" + hash + "&currenttimestamp=" + curtime;
                    } else {
                        parameters.add(new BasicNameValuePair("login", login));
                        parameters.add(new BasicNameValuePair("hash", hash));
                        parameters.add(new BasicNameValuePair("currenttimestamp", curtime));
                    }
                }
				/*
				 * Add locale
				 */
                if (url.contains("?")) {
                    // getLanguage gives a code such as "en"; splitting on "_" keeps only the part
                    // before any underscore.
                    url += "&devicelang=" + Locale.getDefault().getLanguage().split("_")[0];
                } else {
                    parameters.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));
                }

                // The remaining parameters are form-encoded as UTF-8 into the POST body, even when
                // some fields went onto the URL.
                ent = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
                httpPost.setEntity(ent);
            }

            // Logs the final URL and the parameter list only when the developer flag is on.
            if (App.Dev.logRequests) {
                App.Dev.log("REQ", url);
                App.Dev.log("REQ", parameters.toString());
            }

            BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            // Reads the whole body into memory as one string.
            val = EntityUtils.toString(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;
    }

    /**
     * do a request to the server
     *
     * @param url        The url to request
     * @param parameters The parameters to send along
     * @param context    The current context
     * @return The response
     */
    public static InputStream requestInputstream(String url, List<NameValuePair> parameters, final Context context, boolean hasCredentials) {

        if (parameters == null)
            parameters = new ArrayList<NameValuePair>();

        SharedPreferences prefs = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
        boolean stayLogged = prefs.getBoolean("stayloggedin", false);
        if (stayLogged && !hasCredentials) {
            String salt = "SALT_PLACEHOLDER";
            String login = prefs.getString("login", "");
            String password = prefs.getString("password", "");
            String passhash = Converter.md5(password + salt);
            String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
            String hash = Converter.md5(login + curtime + passhash + salt);

            parameters.add(new BasicNameValuePair("login", login));
            parameters.add(new BasicNameValuePair("hash", hash));
            parameters.add(new BasicNameValuePair("currenttimestamp", curtime));
        }
		/*
		 * Add locale
		 */
        parameters.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));

        // The URL is resolved after the parameters are built, so a query string here does not move
        // any fields onto it.
        if (!url.contains("http://") && !url.contains("https://"))
            url = context.getString(R.string.base_api_url) + url;

        InputStream instream = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // Asks for gzip. The stream is wrapped in a GZIPInputStream only when Content-Encoding
            // says gzip, compared without regard to case.
            httpPost.addHeader("Accept-Encoding", "gzip");

            HttpEntity ent;
            if (parameters != null) {
                ent = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
                httpPost.setEntity(ent);
            }

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            instream = entity.getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                instream = new java.util.zip.GZIPInputStream(instream);

            // Logging happens after the request, so a request that throws is never logged here.
            if (App.Dev.logRequests) {
                App.Dev.log("REQ", url);
                App.Dev.log("REQ", parameters.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return instream;

    }

    /**
     * Always posts to base_api_url plus "getApp", with no login or locale fields, and always logs
     * regardless of the developer flag. It returns null on any exception; otherwise it returns the
     * possibly gunzipped stream, which the caller must close.
     */
    public static InputStream getApp(final Context context, List<NameValuePair> parameters) {

        if (parameters == null)
            parameters = new ArrayList<NameValuePair>();

        String url = context.getString(R.string.base_api_url) + "getApp";

        App.Dev.log("REQ", url);
        App.Dev.log("REQ", parameters.toString());

        InputStream instream = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            // The same gzip negotiation as requestInputstream: the stream is unwrapped only when
            // the response header says gzip.
            httpPost.addHeader("Accept-Encoding", "gzip");

            HttpEntity ent;
            if (parameters != null) {
                ent = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
                httpPost.setEntity(ent);
            }

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            instream = entity.getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
                instream = new java.util.zip.GZIPInputStream(instream);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return instream;

    }
}
