/*
 * Fetches the attendee list for an event on a new background thread. It posts the event id, plus
 * latitude and longitude when a last known location exists, to "aroundme/getAttendees". A status
 * of "200" turns the "data" array into list rows, with letter headers for long lists, and upserts
 * each attendee into the local "attendees" table. The result goes to the AroundMeListener through
 * the activity's UI thread. Any other status or a parse failure goes to onError through the same
 * path.
 */
package com.melvovio.app.modules.aroundme.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AroundMeRequest {
	private static final String GET_ATTENDEES = "aroundme/getAttendees";
	
	/**
	 * Each call starts its own thread. Earlier requests are not cancelled, so two loads can both
	 * deliver callbacks.
	 */
	public static void get(Activity act, AroundMeListener listener, String eventid){
		new GetThread(act, listener, eventid).start();
	}

	private static class GetThread extends Thread{
		private Activity act;
		private AroundMeListener listener;
		private List<Object> listitems;
		private String eventid;
		
		public GetThread(Activity act, AroundMeListener listener, String eventid){
			this.act = act;
			this.listener = listener;
			this.eventid = eventid;
		}

		@Override
		public void run() {
			super.run();
			
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("eventid", eventid));
			Location location = getLocation();
			if (location != null) {
				postparams.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
				postparams.add(new BasicNameValuePair("lon", String.valueOf(location.getLongitude())));
			}
			
			// A response that can't be parsed, or that has no "status", throws into the catch
			// below and reports error(null).
			String response = Internet.request(GET_ATTENDEES, postparams, act);
			
			try{
				JSONObject json = new JSONObject(response);
				// getString turns a numeric status 200 into "200" as well, so either form passes.
				if(json.getString("status").equals("200")){
					JSONArray attendees = json.getJSONArray("data");
					listitems = new ArrayList<Object>();
					
					final String message = json.optString("message");
					
					// The length is cached once because it also decides whether section headers
					// are added.
					for(int i = 0, len = attendees.length(); i < len; i++){
						JSONObject attendee = attendees.getJSONObject(i);
						// Long lists get first-letter section headers
						if (len >= 20) {
							String firstname = attendee.optString("firstname", " ");
							// An empty first name falls under a " " header.
							String sep = firstname.isEmpty() ? " " : firstname.substring(0,1);
							if (!listitems.contains(sep))
								listitems.add(sep);
						}
						
						// The row title is "firstname name" and the subtitle is the company.
						listitems.add(new TCListObject(attendee.getString("id"), attendee.optString("firstname", "")+" "+attendee.optString("name", ""), attendee.optString("company", ""), null, attendee.optString("imageurl")));
						
						ContentValues contentValues = new ContentValues();
						contentValues.put("id", attendee.optString("id"));
						contentValues.put("eventid", attendee.optString("eventid"));
						contentValues.put("name", attendee.optString("name"));	
						contentValues.put("loggingpath", attendee.optString("loggingpath"));	
						contentValues.put("firstname", attendee.optString("firstname"));
						contentValues.put("company", attendee.optString("company"));
						contentValues.put("function", attendee.optString("function"));
						contentValues.put("email", attendee.optString("email"));
						contentValues.put("linkedin", attendee.optString("linkedin"));
						contentValues.put("phonenr", attendee.optString("phonenr"));
						contentValues.put("description", attendee.optString("description"));
						contentValues.put("order_value", attendee.optString("order_value"));
						contentValues.put("imageurl", attendee.optString("imageurl"));
						
						// This is an upsert by id. Any single quote in the id is doubled so the id
						// stays inside the SQL string literal, and when no row is updated a new
						// row is inserted.
						int rows = DB.update("attendees", contentValues, "id == '"+attendee.optString("id").replace("'", "''")+"'");
						if(rows == 0){
							DB.insert("attendees", contentValues);
						}
					}
					
					// Callbacks run only through runOnUiThread, so listeners always get them on
					// the main thread.
					if(act != null){
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(listener != null)
									listener.succes(listitems, message);
							}
						});
					}
				} else {
					final String message = json.optString("message");
					error(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				error(null);
			}
		}
		/** The device's last known position, or null (none yet, or no location permission). */
		private Location getLocation(){
			LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
			try {
				// The first enabled provider with a cached fix wins, whether or not it is the
				// newest. No new location is requested.
				for (String provider : lm.getProviders(true)) {
					Location location = lm.getLastKnownLocation(provider);
					if (location != null)
						return location;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			return null;
		}

		private void error(final String message){
			// A null message tells AroundMeFragment to show its own connection-error text.
			if(act != null){
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(listener != null)
							listener.onError(message);
					}
				});
			}
		}
	}

	/**
	 * Both methods are called on the UI thread, and exactly one of them runs per request.
	 */
	public interface AroundMeListener{
		void succes(List<Object> listitems, String message);
		void onError(String message);
	}
}
