/*
 * Sends profile requests to the server on background threads: a profile update with an optional
 * image upload first, turning push notifications on or off, and sending the user's meta values.
 * Each public static method only builds and starts a Thread subclass and returns at once, so
 * callers must not expect the request to have run when it returns. Every thread except the
 * meta-value one reports back by posting to its listener on the activity's UI thread through
 * runOnUiThread. The update path uploads the image first, sends the profile with the returned
 * image URL, and then copies the server's echoed attendee fields into the local attendees table.
 */
package com.melvovio.app.modules.profile.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.UrlUtil;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.GCMIntentService;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileRequest {
	/**
	 * Upload path template filled by String.format with the positional values App.id, event id and
	 * user id; for example 12, 34 and 56 turn the template into "app_12/event_34/user_56/".
	 */
	private static final String IMAGE_UPLOAD = "app_%1$s/event_%2$s/user_%3$s/";
	/**
	 * Endpoint name appended to the base_api_url string resource when the profile update is
	 * posted.
	 */
	private static final String UPDATE_USER = "updateUser";
	
	
	/**
	 * Update the profile, uploading the image file first if it exists
	 */
	public static void update(ProfileRequestListener listener, Activity act, String eventid, String firstname,
			String name, String company, String function, String email,
			String phonenr, String description, String country,
			String imageurl, File file) {
		// The result arrives later as exactly one listener call on the UI thread: onComplete on
		// success, onError if any step throws.
		new UpdateThread(listener, act, eventid, firstname, name, company, function, email, phonenr, description, country, imageurl, file).start();
	}

	/**
	 * Enable push
	 */
	public static void enablePush(ProfileRequestListener listener, Activity act) {
		// The listener gets onComplete once Internet.request returns; this thread has no onError
		// path.
		new EnablePushThread(listener, act).start();
	}
	
	/**
	 * Disable push
	 */
	public static void disablePush(ProfileRequestListener listener, Activity act) {
		new DisablePushThread(listener, act).start();
	}
	
	/**
	 * Send the metavalues of the current user
	 */
	public static void updateMetavalues(Context context, JSONArray metavalues) {
		// Fire and forget: no listener is given, so the caller learns nothing about the outcome.
		new UpdateMetavaluesThread(context, metavalues).start();
	}
	
	private static class UpdateMetavaluesThread extends Thread {
		private Context context;
		private JSONArray metavalues;
		
		public UpdateMetavaluesThread(Context context, JSONArray metavalues) {
			this.context = context;
			this.metavalues = metavalues;
		}
		
		@Override
		public void run() {
			super.run();
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			// The whole array is sent as its JSON text in a single form field.
			nvp.add(new BasicNameValuePair("metavalues", metavalues.toString()));
			
			Internet.request("updateMetavalues", nvp, context);
			
		}
	}
	
	private static class DisablePushThread extends Thread {
		private Activity act;
		private ProfileRequestListener listener;
		
		public DisablePushThread(ProfileRequestListener listener, Activity act) {
			this.act = act;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			super.run();
			String environment = "melvovio_demo";
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("appid", App.id));
			nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
			nvp.add(new BasicNameValuePair("environment", environment));
			nvp.add(new BasicNameValuePair("os", "android"));

			// Blocks this background thread until the request returns, so the callback below only
			// runs after it.
			Internet.request("disablePush", nvp, act);
			
			// The listener is called on the UI thread so it can touch views directly.
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete();
				}
			});
		}
	}
	
	private static class EnablePushThread extends Thread {
		private Activity act;
		private ProfileRequestListener listener;
		
		public EnablePushThread(ProfileRequestListener listener, Activity act) {
			this.act = act;
			this.listener = listener;
		}
		
		public void run() {
			super.run();
			String environment = "melvovio_demo";
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// The key is the MD5 of a fixed prefix joined to App.id, so it differs per app id.
			nvp.add(new BasicNameValuePair("key", Converter.md5("tcadm" + App.id)));
			// Push registration id as kept by GCMIntentService, sent together with the device id.
			nvp.add(new BasicNameValuePair("phoneid", GCMIntentService.getRegid(act)));
			nvp.add(new BasicNameValuePair("appid", App.id));
			nvp.add(new BasicNameValuePair("deviceid", User.getDeviceId(act)));
			nvp.add(new BasicNameValuePair("environment", environment));

			Internet.request("activatePushAndroid", nvp, act);
		
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onComplete();
				}
			});
		}
	}
	
	
	/**
	 * Runs the two-step profile update; imageurl is overwritten in run when an image is uploaded,
	 * so the field holds the URL that is finally sent.
	 */
	private static class UpdateThread extends Thread {
		private Activity act;
		private String eventid, firstname, name, company, function, email, phonenr, description, country, imageurl;
		private File file;
		private ProfileRequestListener listener;
		
		public UpdateThread(ProfileRequestListener listener, Activity act, String eventid, String firstname,
				String name, String company, String function, String email,
				String phonenr, String description, String country,
				String imageurl, File file) {
			this.listener = listener;
			this.act = act;
			this.eventid = eventid;
			this.firstname = firstname;
			this.name = name;
			this.company = company;
			this.function = function;
			this.email = email;
			this.phonenr = phonenr;
			this.description = description;
			this.country = country;
			this.imageurl = imageurl;
			this.file = file;
		}
		
		public void run() {
			super.run();
				try {
					// file must not be null: a null file throws here and ends in onError; a file
					// that does not exist skips the upload.
					if(file.exists()) {
						MultipartEntity entity = new MultipartEntity();
						entity.addPart("file", new FileBody(file));

						HttpPost post = new HttpPost(String.format(UrlUtil.streamUrl(act, IMAGE_UPLOAD), App.id, eventid, UserModule.getUserId(act)));
						post.setEntity(entity);
						post.addHeader("Accept","text/plain");

						HttpClient client = new DefaultHttpClient();
						HttpResponse httpResponse = client.execute(post);
						// The plain-text response body becomes the new imageurl; without an upload
						// the caller's imageurl is sent unchanged.
						imageurl = EntityUtils.toString(httpResponse.getEntity());
					}

					// All profile fields go as text parts of one multipart form, along with the
					// current user id.
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("firstname", new StringBody(firstname));
					entity.addPart("name", new StringBody(name));
					entity.addPart("company", new StringBody(company));
					entity.addPart("function", new StringBody(function));
					entity.addPart("email", new StringBody(email));
					entity.addPart("phonenr", new StringBody(phonenr));
					entity.addPart("description", new StringBody(description));
					entity.addPart("country", new StringBody(country));
					entity.addPart("imageurl", new StringBody(imageurl));
					entity.addPart("userid", new StringBody(UserModule.getUserId(act)));

					HttpPost post = new HttpPost(act.getString(R.string.base_api_url) + UPDATE_USER);
					post.setEntity(entity);

					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(post);
					String response = EntityUtils.toString(httpResponse.getEntity());

					// The response must be a JSON object whose "data" object holds every field
					// read below; a missing key throws JSONException, and the local row is then
					// not updated.
					JSONObject data = new JSONObject(response);
					JSONObject attendee = data.getJSONObject("data");
					ContentValues cv = new ContentValues();
					cv.put("firstname", attendee.getString("firstname"));
					cv.put("name", attendee.getString("name"));
					cv.put("company", attendee.getString("company"));
					cv.put("function", attendee.getString("function"));
					cv.put("email", attendee.getString("email"));
					cv.put("phonenr", attendee.getString("phonenr"));
					cv.put("description", attendee.getString("description"));
					cv.put("country", attendee.getString("country"));
					cv.put("imageurl", attendee.getString("imageurl"));
					// The row is matched on the id the server returns; sqlEscapeString quotes and
					// escapes it for the WHERE clause.
					DB.update("attendees", cv, "id == " + DatabaseUtils.sqlEscapeString(attendee.getString("id")));
					
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onComplete();
						}
					});
					
				} catch (final Exception e) {
					e.printStackTrace();
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onError();
						}
					});
				}
		}
	}


	/**
	 * Callbacks are always invoked on the activity's UI thread.
	 */
	public interface ProfileRequestListener {
		public void onComplete();
		public void onError();
	}
}
