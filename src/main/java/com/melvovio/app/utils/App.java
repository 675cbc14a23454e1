/*
 * Holds process-wide static settings shared by the app, and caches the auth token read from the
 * first row of the app table.
 */
package com.melvovio.app.utils;

import android.graphics.Color;
import android.hardware.Camera;

import com.melvovio.app.utils.database.DB;

public class App {
	public static String id = "6274";
	public static String typeid = id;
	public static String notify = "";
	public static int accessId;
	private static String token;
	public static boolean tablet = false;
	public static Camera camera;
	public static int notifycolor = Color.WHITE;
	/**
	 * A dark grey at alpha 170 of 255.
	 */
	public static int defaultnoticolor = Color.argb(170, 34, 34,34);

	/**
	 * The first call reads the token from the database and later calls return the cached value; if
	 * the read yields null, token stays null and the next call reads again.
	 */
	public static String getToken() {
		if(token==null) {
			token = DB.getFirstObject("app").get("token");
		}
		return token;
	}

	public static class Dev {
		private static final String TAG = "FRD";
        public static boolean logRequests = true;

		public static void log(String t, String s) {
		}

		public static void log(String s) {
		}
	}
}
