/*
 * Downloads localization changes for the app on a background thread and stores them in
 * LocalizationDatabase. Each run sends the app id, language and newest stored timestamp, then
 * upserts every returned row in a single transaction.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.User;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizationRequest {
	
	public static void update(Context context) {
		update(context, null);
	}
	
	public static void update(Context context, String eventid) {
		new UpdateThread(context, eventid).start();
	}
	
	private static class UpdateThread extends Thread {
		private Context context;
		private String eventid;
		
		public UpdateThread(Context context, String eventid) {
			this.context = context;
			this.eventid = eventid;
		}
		
		public void run() {
			super.run();
			
			String lang = User.getLanguage(context, eventid);
			{
				// Chinese locale codes are rewritten to script tags before sending; replace works
				// on substrings anywhere in the value.
				lang = lang.replace("zh_TW", "zh-Hant");
				lang = lang.replace("zh_CN", "zh-Hans");
			}
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			
			parameters.add(new BasicNameValuePair("appid", App.id));
			parameters.add(new BasicNameValuePair("lang", lang));
			// The timestamp is "" when no row of this language is stored.
			parameters.add(new BasicNameValuePair("lastsynctimestamp", Localization.getLastTimestamp(context, eventid)));
			String response = Internet.request("getApplocalizations", parameters, context);
			
			LocalizationDatabase dbInstance = LocalizationDatabase.getInstance(context);
			// The transaction is committed only after every row is saved; any parse or save
			// exception leaves it uncommitted, so endTransaction rolls back the whole batch.
			dbInstance.beginTransaction();
			
			try {
				JSONObject json = new JSONObject(response);
				JSONArray data = json.getJSONObject("data").getJSONArray("localization");
				
				int len = data.length();
				for(int i = 0; i < len; i++) {
					JSONObject item = data.getJSONObject(i);
					Localization loc = new Localization(item);
					loc.save(dbInstance);
				}
				dbInstance.setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				dbInstance.endTransaction();
			}
		}
	}
}
