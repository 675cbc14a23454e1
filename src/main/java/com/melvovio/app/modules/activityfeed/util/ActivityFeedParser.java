/*
 * Writes server JSON arrays into the local "posts" and "userscore" tables, replacing the rows that
 * an earlier fetch stored for the same scope. Each method first removes the old rows and then
 * inserts one row per array element. Nested author fields are flattened into the post row, and
 * every value is stored as the string that optString yields.
 */
package com.melvovio.app.modules.activityfeed.util;

import android.content.ContentValues;

import com.melvovio.app.utils.database.DB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFeedParser {
	public static void parsePosts(JSONArray data,String eventid, String sessionid, String parentpostid, boolean isActivityfeed) throws JSONException {
		// The source filter keeps feed posts and other-source posts apart: a feed refresh touches
		// only rows whose source is 'activityfeed', and any other call touches only rows without
		// it.
		String deletequery = "source != 'activityfeed' AND ";
		if(isActivityfeed)
			deletequery = "source == 'activityfeed' AND ";
		
		// The scope is the most specific id given: parentpostid, else sessionid, else eventid. For
		// example, isActivityfeed true with parentpostid "7" removes by "source == 'activityfeed'
		// AND parentpostid" with value "7", whatever session or event is also passed.
		if(parentpostid != null)
			DB.remove("posts", deletequery+"parentpostid", parentpostid);
		else if(sessionid != null)
			DB.remove("posts", deletequery+"sessionid", sessionid);
		else 
			DB.remove("posts", deletequery+"eventid", eventid);
		
		int len = data.length();
		for (int i = 0; i < len; i++) {
			JSONObject post = data.getJSONObject(i);

			ContentValues cv = new ContentValues();
			// optString yields an empty string for a missing key, so absent fields are stored as
			// "" rather than null.
			cv.put("postid", post.optString("postid"));
			cv.put("eventid", post.optString("eventid"));
			cv.put("sessionid", post.optString("sessionid"));
			cv.put("parentpostid", post.optString("parentpostid"));
			cv.put("type", post.optString("type"));
			cv.put("subtype", post.optString("subtype"));
			cv.put("source", post.optString("source"));
			cv.put("timestampcreated", post.optString("timestampcreated"));
			
			cv.put("url", post.optString("url"));
			cv.put("text", post.optString("text"));
			
			cv.put("numberofcomments", post.optString("numberofcomments"));
			cv.put("numberoflikes", post.optString("numberoflikes"));

			cv.put("liked", post.optString("liked"));
			// Unlike the other fields, author is required: getJSONObject throws JSONException when
			// it is absent. That aborts the loop after the old rows were removed and earlier
			// elements were inserted.
			JSONObject author = post.getJSONObject("author");

			cv.put("username", author.optString("username"));
			cv.put("attendeeid", author.optString("attendeeid"));
			cv.put("firstname", author.optString("firstname"));
			cv.put("name", author.optString("name"));
			cv.put("imageurl", author.optString("imageurl"));

			DB.insert("posts", cv);
		}
	}
	
	public static void parseLeaderboard(JSONArray data) throws JSONException {
		// Both filter arguments are null, so, in contrast with parsePosts, no event or other scope
		// limits this removal before the fresh rows go in.
		DB.remove("userscore", null, null);
		int len = data.length();
		for (int i = 0; i < len; i++) {
			JSONObject post = data.getJSONObject(i);

			ContentValues cv = new ContentValues();
			cv.put("score", post.optString("score"));
			cv.put("username", post.optString("username"));
			cv.put("attendeeid", post.optString("attendeeid"));
			cv.put("firstname", post.optString("firstname"));
			cv.put("name", post.optString("name"));
			cv.put("imageurl", post.optString("imageurl"));

			DB.insert("userscore", cv);
		}
	}

}
