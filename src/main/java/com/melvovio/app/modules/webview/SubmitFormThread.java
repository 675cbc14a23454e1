/*
 * Uploads form submissions queued in the local "formsubmission" table, one request per row, and
 * deletes each row the server accepts. Rows with a lead code go to "leadform/submit" and count as
 * accepted only on status "200"; on rejection an error toast shows when an Activity was given.
 * Rows without a lead code go to "submitForm", and a failure there ends the whole run.
 */
package com.melvovio.app.modules.webview;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFormThread extends Thread {

	private Context context;
	private Activity activity;

	/**
	 * With only a Context, lead-form errors are never shown, because the toast needs the activity.
	 */
	public SubmitFormThread (Context c) {
		this.context = c;
	}

	public SubmitFormThread (Activity a) {
		this.activity = a;
		// The application context serves requests and lookups; the activity is kept for UI-thread
		// toasts.
		this.context = a.getApplicationContext();
	}

	@Override
	public void run() {
		super.run();
		
		final List<TCObject> list = DB.getListFromDb("formsubmission");
		
		// sends the stored submissions and removes the accepted ones
		for(TCObject o : list) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("appid", App.id)); 
			nvps.add(new BasicNameValuePair("formid", o.get("formid")));
			nvps.add(new BasicNameValuePair("deviceid", User.getDeviceId(context)));
			nvps.add(new BasicNameValuePair("fields", o.get("json")));
			if (UserModule.isLoggedIn(context)) {
				nvps.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			}
			
			// Defaults to an empty string, which marks a plain form submission.
			final String leadcode = o.get("leadcode", "");
			if(!leadcode.equals("")) {
				nvps.add(new BasicNameValuePair("leadcode", leadcode));
				
				String response = Internet.request("leadform/submit", nvps, context);
				
				try {
					final JSONObject json = new JSONObject(response);
					// Rejected lead forms stay in the table and are sent again on the next run.
					if (json.getString("status").equals("200")) {
						DB.remove("formsubmission", "id", o.get("id"));
					} else if(activity != null) {
						
						try {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String response = Internet.request("submitForm", nvps, context);
				// Accepted when non-empty and not starting with "ERROR" after trimming; on
				// failure, return leaves this row and every later row queued.
				if (!response.trim().startsWith("ERROR") && !response.equals("")) {
					DB.remove("formsubmission", "id", o.get("id"));
				} else {
					return;
				}
			}
		}
	}

}
