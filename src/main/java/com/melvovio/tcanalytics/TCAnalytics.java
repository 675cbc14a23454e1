/*
 * Reports analytics to the service whose base URL is the api_url string. startSession saves the
 * bundle id, posts it, and keeps the sessionid from the reply in a static field. Each later log
 * call posts the app id, that bundle id, the session id and the event's path, value and event id.
 * Every post runs on its own new thread, so callers never wait and get nothing back; a failure
 * only writes a warning to the log.
 */
package com.melvovio.tcanalytics;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

/** Sends the session and each logged path to the analytics service at R.string.api_url. */
public class TCAnalytics {

    /**
     * Set only by a startSession reply, on that post's thread; until the reply arrives it stays
     * null, so a log made earlier sends no sessionid pair.
     */
    private static String sessionid;

    public static void startSession(final Context context, final String bundleid) {
        DB.setTapTargetBundleid(context, bundleid);
        post(context, "1.0/analyticsservice/startSession", new String[] { "bundle", bundleid }, true);
    }

    public static void log(Context context, String path, String value, String eventid) {
        post(context, "1.0/analyticsservice/log", new String[] { "appid", DB.getTapcreatorAppid(context),
                "bundle", DB.getTapTargetBundleid(context), "sessionid", sessionid,
                "path", path, "value", value, "eventid", eventid }, false);
    }

    public static String getSessionid() {
        return sessionid;
    }

    /**
     * params alternate name and value, e.g. {"bundle", "x"}; the URL and device id are read from
     * the context here, before the thread starts.
     */
    private static void post(Context context, final String endpoint, final String[] params, final boolean session) {
        final String url = context.getString(R.string.api_url) + endpoint;
        final String deviceid = DB.getDeviceId(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder("deviceid=").append(URLEncoder.encode(deviceid, "UTF-8"));
                    for (int i = 0; i < params.length; i += 2) {
                        // A null value drops its pair, so a log before any session posts
                        // deviceid=...&appid=...&bundle=...&path=... with no sessionid.
                        if (params[i + 1] != null)
                            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                    }
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = con.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    InputStream in = con.getInputStream();
                    // The \A delimiter reads the whole reply as one token; an empty reply makes
                    // next() throw, which ends in the warning below.
                    String response = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    in.close();
                    // A session reply without a sessionid sets the field back to null.
                    if (session)
                        sessionid = new JSONObject(response).optString("sessionid", null);
                } catch (Exception e) {
                    Log.w("TCAnalytics", endpoint + ": " + e);
                }
            }
        }).start();
    }
}
