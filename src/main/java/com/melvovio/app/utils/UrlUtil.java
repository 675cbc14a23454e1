/*
 * Builds the app's API, upload, stream and web app addresses from string resources. Each
 * two-argument form joins a base with a path, and an address that is already absolute passes
 * through unchanged. A null context yields an empty base. The web app address also needs the
 * subdomain from the first "app" record in the local database.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class UrlUtil {
    public static String apiUrl(Context context) {
        return context == null ? "" : context.getString(R.string.api_url);
    }

    public static String apiUrl(Context context, String url) {
        return concatIfNeeded(apiUrl(context), url);
    }

    public static String uploadUrl(Context context) {
        return context == null ? "" : context.getString(R.string.base_upload_url);
    }

    public static String uploadUrl(Context context, String url) {
        return concatIfNeeded(uploadUrl(context), url);
    }

    public static String streamUrl(Context context) {
        return context == null ? "" : context.getString(R.string.base_stream_url);
    }

    public static String streamUrl(Context context, String url) {
        return concatIfNeeded(streamUrl(context), url);
    }

    public static String webappDomain(Context context) {
        // Getting the domain us a little bit hacky.
        return context == null ? "" : webappUrl(context).replace("http://", "")
                .replace("https://", "")
                .replace("/", "");
    }

    public static String webappUrl(Context context) {
        if (context == null)
            return "";

        String subdomain = DB.getFirstObject("app").get("subdomain");
        // The resource string is a format template whose placeholder takes the subdomain.
        return String.format(context.getString(R.string.webapp_url), subdomain);
    }

    public static String webappUrl(Context context, String url) {
        return concatIfNeeded(webappUrl(context), url);
    }

    private static String concatIfNeeded(String baseUrl, String url) {
        // A relative path is appended with no separator added, so the base or the path must supply
        // the slash.
        return (url.startsWith("http://") || url.startsWith("https://")) ? url : baseUrl + url;
    }
}
