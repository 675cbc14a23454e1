/*
 * Runs the activity-feed server calls for posts, post detail, new posts, likes, leaderboard and
 * social media, each on its own background thread, and reports the outcome to a listener. Every
 * public method only starts a Thread subclass. Its run builds the name-value parameters, appends
 * login fields through addCredentials, sends them with Internet.request and checks for a "status"
 * of "200". Fetch threads hand the "data" array to ActivityFeedParser, which rewrites the local
 * tables, before success is posted. Both outcomes arrive on the UI thread through SuccesRunnable
 * or FailRunnable, and only when the context is an Activity.
 */
package com.melvovio.app.modules.activityfeed.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.usermodule.UserModule;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFeedRequest {
	private static final String GET_POSTS = "activity/getPosts";
	private static final String GET_POST_DETAIL = "activity/getPostDetail";
	private static final String ADD_POST = "activity/addPost";
	/**
	 * This is a format template, not an endpoint: String.format fills %1$s with App.id and %2$s
	 * with the event id. The formatting is applied to whatever string UrlUtil.streamUrl returns
	 * for it, so the placeholders are filled in the final address.
	 */
	private static final String IMAGE_UPLOAD = "app_%1$s/event_%2$s/activity_feed/";

	private static final String GET_LEADERBOARD = "activity/getLeaderBoard";

	private static final String GET_SOCIALMEDIA = "getSocialmedia/complete";

	private static final String ADD_LIKE = "activity/addLike";
	private static final String REMOVE_LIKE = "activity/removeLike";

	/**
	 * Returns at once, and the listener fires later on the UI thread. A null sessionid or
	 * parentpostid is left out of the request, and the non-null one also chooses which cached rows
	 * are replaced.
	 */
	public static void getPosts(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid) {
		new GetPostsThread(context, listener, eventid, sessionid, parentpostid).start();
	}
	
	public static void getSocialMedia(Context context, ActivityFeedListener listener, String eventid) {
		new GetSocialMediaThread(context, listener, eventid).start();
	}

	public static void getPostDetail(Context context, ActivityFeedListener listener, String parentpostid) {
		new GetPostDetailThread(context, listener, parentpostid).start();
	}
	
	public static void addPost(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text, File file) {
		new AddPostThread(context, listener, eventid, sessionid, parentpostid, text, file).start();
	}
	
	public static void getLeaderboard(Context context, ActivityFeedListener listener, String eventid) {
		new GetLeaderboardThread(context, listener, eventid).start();
	}
	
	/**
	 * isLike picks the endpoint: true sends to addLike and false to removeLike, both with the same
	 * eventid and postid parameters.
	 */
	public static void like(Context context, ActivityFeedListener listener, String eventid, String postid, boolean isLike) {
		new LikeThread(context, listener, eventid, postid, isLike).start();
	}

	// Signs the request with a hash of login, timestamp and salted password hash
	private static ArrayList<NameValuePair> addCredentials(Context context, ArrayList<NameValuePair> parameters) {
		// When no user is logged in, the list comes back unchanged and the request goes out with
		// no login, hash or timestamp.
		if (UserModule.isLoggedIn(context)) {
			SharedPreferences pref = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
			// Seconds since the epoch, truncated to int; for example, 12,345,678 ms gives "12345".
			// The same string is sent as both timestamp and currenttimestamp and also feeds the
			// hash.
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000L));
			String salt = "SALT_PLACEHOLDER";
			
			// Missing preferences default to empty strings, which still produce a hash.
			String login = pref.getString("login", "");
			String password = pref.getString("password", "");
			
			// The digest has two stages: the stored password is salted and hashed first, and only
			// that result enters the signature. The password itself is never added to the
			// parameters.
			String passhash = Converter.md5(password + salt);
			String hash = Converter.md5(login + curtime + passhash + salt);
			
			parameters.add(new BasicNameValuePair("login", login));
			parameters.add(new BasicNameValuePair("hash", hash));
			parameters.add(new BasicNameValuePair("timestamp", curtime));
			parameters.add(new BasicNameValuePair("currenttimestamp", curtime));
		}
		return parameters;
	}
	
	private static void runOnUiThread(Context context, Runnable run) {
		// Callbacks are delivered only for an Activity context; for any other Context the runnable
		// is dropped and the listener never learns the outcome.
		if(context instanceof Activity)
			((Activity)context).runOnUiThread(run);
	}

	/**
	 * Posts onSucces to the listener. A null listener makes it a no-op, so callers may pass null
	 * when they need no callback.
	 */
	private static class SuccesRunnable implements Runnable {
		private ActivityFeedListener listener;

		public SuccesRunnable(ActivityFeedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			if (listener != null)
				listener.onSucces();
		}

	}

	/**
	 * Failure counterpart of SuccesRunnable, with the same null check.
	 */
	private static class FailRunnable implements Runnable {
		private ActivityFeedListener listener;

		public FailRunnable(ActivityFeedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			if (listener != null)
				listener.onFail();
		}

	}
	
	/**
	 * Fields are captured at construction and read only by run on the new thread; the same pattern
	 * holds for every thread class below.
	 */
	private static class LikeThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String eventid;
		private String postid;
		private boolean isLike;

		public LikeThread(Context context, ActivityFeedListener listener, String eventid, String postid, boolean isLike) {
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.postid = postid;
			this.isLike = isLike;
		}

		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			parameters.add(new BasicNameValuePair("postid", postid));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(isLike ? ADD_LIKE : REMOVE_LIKE, parameters, context, false);
			
			// Any exception, including an unparsable response or a missing status key, falls
			// through to the fail callback.
			try {
				JSONObject json = new JSONObject(response);
				// Status is compared as the string "200"; any other value reports failure without
				// an exception.
				if (json.getString("status").equals("200")) {
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			runOnUiThread(context, new FailRunnable(listener));
		}
	}

	private static class GetLeaderboardThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String eventid;
		
		public GetLeaderboardThread(Context context,ActivityFeedListener listener, String eventid) {
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
		}

		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid",eventid));

			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_LEADERBOARD, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				if(json.getString("status").equals("200")) {
					// If data is missing, getJSONArray throws and failure is reported before the
					// table is touched.
					JSONArray data = json.getJSONArray("data");
					// The leaderboard table is rewritten before success is posted, so the listener
					// can read it as soon as it runs.
					ActivityFeedParser.parseLeaderboard(data);
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class AddPostThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String eventid;
		private String sessionid;
		private String parentpostid;
		private String text;
		private File file;

		public AddPostThread(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid, String text, File file) {
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.parentpostid = parentpostid;
			this.text = text;
			this.file = file;
		}

		@Override
		public void run() {
			super.run();
			
			String url = null;
			// The image is uploaded first in its own multipart POST, and the response body is
			// taken as the url of the picture. An exception here reports failure and returns, so
			// the post itself is never sent.
			if (file != null && file.exists()) {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("file", new FileBody(file));
				
				HttpPost post = new HttpPost(String.format(UrlUtil.streamUrl(context, IMAGE_UPLOAD), App.id, eventid));
				post.setEntity(entity);
				post.addHeader("Accept", "text/plain");
				
				HttpClient client = new DefaultHttpClient();

				try {
					HttpResponse httpResponse = client.execute(post);
					url = EntityUtils.toString(httpResponse.getEntity());
					
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(context, new FailRunnable(listener));
					return;
				}
			}
			
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid",eventid));
			if(sessionid != null)
				parameters.add(new BasicNameValuePair("sessionid", sessionid));
			if(parentpostid != null)
				parameters.add(new BasicNameValuePair("parentpostid", parentpostid));
			
			// The type repeats the file check: a file that is given but missing on disk yields a
			// text post with no url.
			parameters.add(new BasicNameValuePair("type",file != null && file.exists() ? "picture" : "text"));
			parameters.add(new BasicNameValuePair("text",text));
			
			if(url != null)
				parameters.add(new BasicNameValuePair("url",url));
			
			// The user id is added before addCredentials appends the login fields.
			parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			
			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(ADD_POST, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				// Unlike the fetches, nothing is stored locally on success; the new post reaches
				// the posts table only through a later getPosts or getSocialMedia call.
				if(json.getString("status").equals("200")) {
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}

	private static class GetPostDetailThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String parentpostid;
		
		public GetPostDetailThread(Context context, ActivityFeedListener listener, String parentpostid) {
			this.context = context;
			this.listener = listener;
			this.parentpostid = parentpostid;
		}

		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Only the parent post id is sent, with no eventid, and this is the one call using the
			// three-argument Internet.request.
			parameters.add(new BasicNameValuePair("parentpostid",parentpostid));

			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_POST_DETAIL, parameters, context);
			
			try {
				JSONObject json = new JSONObject(response);
				if(json.getString("status").equals("200")) {
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class GetSocialMediaThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String eventid;
		
		public GetSocialMediaThread(Context context, ActivityFeedListener listener, String eventid) {
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
		}

		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid",eventid));

			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_SOCIALMEDIA, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				if(json.getString("status").equals("200")) {
					JSONArray data = json.getJSONArray("data");
					// Passing false with null session and parent ids replaces only this event's
					// rows whose source is not 'activityfeed'. Social media items and feed posts
					// therefore share the posts table without overwriting each other.
					ActivityFeedParser.parsePosts(data, eventid, null, null, false);
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}
	
	private static class GetPostsThread extends Thread {
		private ActivityFeedListener listener;
		private Context context;
		private String eventid;
		private String sessionid;
		private String parentpostid;
		
		public GetPostsThread(Context context, ActivityFeedListener listener, String eventid, String sessionid, String parentpostid) {
			this.context = context;
			this.listener = listener;
			this.eventid = eventid;
			this.sessionid = sessionid;
			this.parentpostid = parentpostid;
		}

		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid",eventid));
			if(sessionid != null)
				parameters.add(new BasicNameValuePair("sessionid", sessionid));
			if(parentpostid != null)
				parameters.add(new BasicNameValuePair("parentpostid", parentpostid));

			parameters = addCredentials(context, parameters);
			
			String response = Internet.request(GET_POSTS, parameters, context, false);
			
			try {
				JSONObject json = new JSONObject(response);
				if(json.getString("status").equals("200")) {
					JSONArray data = json.getJSONArray("data");
					// Passing true scopes the replacement to 'activityfeed' rows of the most
					// specific id given, parentpostid before sessionid before eventid.
					ActivityFeedParser.parsePosts(data, eventid, sessionid, parentpostid, true);
					runOnUiThread(context, new SuccesRunnable(listener));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			runOnUiThread(context, new FailRunnable(listener));
		}
	}

	/**
	 * Callbacks for every request in this class, each run on the UI thread of the Activity passed
	 * in. With an Activity context, exactly one of the two fires per request.
	 */
	public interface ActivityFeedListener {
		public void onSucces();

		public void onFail();
	}
}
