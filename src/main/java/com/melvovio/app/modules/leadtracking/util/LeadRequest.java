/*
 * Sends and fetches event leads on background threads and mirrors them in the local "leads" table.
 * addLead posts one scan and stores the result whether or not the post succeeds, getLeads replaces
 * all synced rows with the server's list, sendLeads asks the server to email the leads, and sync
 * resends unsynced rows and then fetches. Each thread reports through LeadRequestListener on the
 * UI thread, but only if given an Activity and a listener.
 */
package com.melvovio.app.modules.leadtracking.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeadRequest {
	public static final int FROM_LEAD_SCREEN = 64;
	/**
	 * With this status, sync only resends unsynced leads and skips the fetch.
	 */
	public static final int FROM_WAKE = 65;
	
	public static void getLeads(Context context, LeadRequestListener listener){
		new GetThread(context, listener).start();
	}
	
	public static void addLead(Context context, LeadRequestListener listener, TCObject lead){
		new AddThread(context, listener, lead).start();
	}
	
	public static void sendLeads(Context context, LeadRequestListener listener, String email){
		new SendThread(context, listener, email).start();
	}
	
	public static void sync(Context context, LeadRequestListener listener, int status){
		new SyncThread(context, listener, status).start();
	}
	
	/**
	 * Resends every undeleted lead whose synced flag is "0", then refreshes the list from the
	 * server.
	 */
	private static class SyncThread extends Thread{
		private Context context;
		private LeadRequestListener listener;
		
		private int status;
		
		public SyncThread(Context context, LeadRequestListener listener, int status) {
			this.context = context;
			this.listener = listener;
			
			this.status = status;
		}
		
		@Override
		public void run() {
			super.run();
			
			List<TCObject> list = DB.getListFromDb("leads", "synced == '0' AND deleted", "0");
			for (TCObject tcObject : list) {
				// run() is called directly instead of start(), so each add and the fetch run one
				// after another on this thread, with no listener of their own.
				new AddThread(context, null, tcObject).run();
			}
			
			// The fetch happens only when a launcher of module type "91" exists and the status is
			// not FROM_WAKE.
			if(status != FROM_WAKE && DB.getSize("launchers", "moduletypeid", "91") > 0)
				new GetThread(context, null).run();
			
			// Called with null once the resends and the optional fetch are done.
			if(context instanceof Activity && listener != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(null);
					}
				});
			}
		}
		
	}
	
	private static class SendThread extends Thread{
		private Context context;
		private LeadRequestListener listener;
		private String email;
		
		public SendThread(Context context, LeadRequestListener listener, String email) {
			this.context = context;
			this.listener = listener;
			this.email = email;
		}
		
		@Override
		public void run() {
			super.run();

			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
			postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			postparams.add(new BasicNameValuePair("email", email));
			// The raw server response is handed to the listener, which then has to read it.
			final String response = Internet.request("lead/mail", postparams, context);
			
			if(context instanceof Activity && listener != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(response);
					}
				});
			}
			
		}
		
	}
	
	/**
	 * Posts one lead and writes it to the local table, marked synced only if the server answered
	 * status "200".
	 */
	private static class AddThread extends Thread{
		private Context context;
		private TCObject lead;
		private LeadRequestListener listener;
		
		public AddThread(Context context, LeadRequestListener listener, TCObject lead) {
			this.lead = lead;
			this.listener = listener;
			this.context = context;
		}
		
		@Override
		public void run() {
			super.run();
			
			// A lead from the table keeps its stored guid, so a resend updates the same row; a new
			// scan gets a random UUID.
			String guid = lead.get("guid", UUID.randomUUID().toString());
			
			String userid = UserModule.getUserId(context);
			
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("guid", guid));
			postparams.add(new BasicNameValuePair("appid", App.id));
			postparams.add(new BasicNameValuePair("eventid", lead.get("eventid", "0")));
			postparams.add(new BasicNameValuePair("venueid", lead.get("venueid", "0")));
			postparams.add(new BasicNameValuePair("leadcode", lead.get("scannedcode")));
			postparams.add(new BasicNameValuePair("userid", userid));

			String response = Internet.request("lead/add", postparams, context);
			
			ContentValues cv = new ContentValues();
			String synced = "0";
			String scannedcode = lead.get("scannedcode");
			
			try {
				JSONObject json = new JSONObject(response);
				// Any failure to parse leaves synced at "0", and the row is still saved so
				// SyncThread can resend it later.
				if(json.getString("status").equals("200"))
					synced = "1";
				
				try{
					JSONObject data = json.getJSONObject("data");
					// When the server reports table "other" with a non-empty "extra", that value
					// is stored as the scanned code.
					if(data.getString("table").equals("other") && data.has("extra") && !data.getString("extra").isEmpty()){
						scannedcode = data.getString("extra");
					}
				}catch(Exception ee){
					ee.printStackTrace();
				}
				
				try{
					// The registrant is saved through Parser, and its id links the lead to it;
					// ScanLeadFragment reads that link to show a name.
					JSONObject registrant = json.getJSONObject("data").getJSONObject("registrant");
					Parser.registrantJSONToDb(registrant);
					if(registrant.has("id"))
						cv.put("scannedregistrantid", registrant.getString("id"));
				}catch(Exception ee){
					ee.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			cv.put("guid", guid);
			cv.put("userid", userid);
			cv.put("scannedcode", scannedcode);
			cv.put("appid", App.id);
			cv.put("deleted", "0");
			cv.put("eventid", lead.get("eventid"));
			cv.put("synced", synced);
			
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
			cv.put("timestampcreated", sdf.format(new Date()));
			
			// Update by guid first and insert only if no row matched, so one guid keeps one row.
			if(DB.update("leads", cv, "guid == '" + guid +"'") == 0){
				DB.insert("leads", cv);
			}
			
			if(context instanceof Activity && listener != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The listener gets the code as it was scanned, even when "extra" replaced
						// the stored one.
						listener.onComplete(lead.get("scannedcode"));
					}
				});
			}
		}
	}
	
	private static class GetThread extends Thread{
		private Context context;
		private LeadRequestListener listener;
		
		public GetThread(Context context, LeadRequestListener listener) {
			this.context = context;
			this.listener = listener;
		}
		
		@Override
		public void run() {
			super.run();
			Log.v("FRD_LEAD", "Get leads call");
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			final String eventid = Event.getInstance().getId();
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(context)));
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(context, eventid)));
			
			final String response = Internet.request("lead/get", postparams, context);
			
			try {
				JSONObject json = new JSONObject(response);
				// On any status other than "200" the thread returns here, the local table is left
				// alone and the listener is not called.
				if(!json.getString("status").equals("200")){
					return;
				}
				// Only synced rows are cleared, so leads still waiting to be sent survive the
				// refresh.
				DB.getDatabase().delete("leads", "synced = ?", new String[] { "1" });
				
				JSONArray data = json.getJSONArray("data");
				int len = data.length();
				for(int i=0;i<len;i++){
					JSONObject lead = data.getJSONObject(i);
					// Leads flagged as deleted on the server are not stored locally.
					if(lead.getString("isdeleted").equals("1"))
						continue;
					Parser.leadJSONToDb(lead);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			if(context instanceof Activity && listener != null){
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onComplete(null);
					}
				});
			}
		}
	}
	
	public interface LeadRequestListener{
		/**
		 * scannedcode holds the scanned code after an add, the server response after a send, and
		 * null after a fetch or sync.
		 */
		public void onComplete(String scannedcode);
	}
}
