/*
 * Streams the JSON answers of the getApp and getEvent calls and turns them into database rows and
 * login state. Keys that name a table in VersionHelper.tables become rows, which are gathered in a
 * list first. Control keys (message, settings, error, checklogin) are folded into an Action
 * result, and login details are written to the "usermodule" preferences. After a complete parse, a
 * single transaction deletes the old app or event data and inserts the new rows. If parsing
 * throws, the collected rows are dropped, so stored data stays as it was.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonReader;
import android.util.JsonToken;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppParser {

	private Context context;
	
	public AppParser(Context context) {
		this.context = context;
	}
	
	// user data tables, which are not deleted when refreshing app or event data
	private ArrayList<String> userDataTables = new ArrayList<String>() {
		private static final long serialVersionUID = -5255909993118458933L;

		{
			add("personal");
			add("note");
			add("tag");
			add("favorites");
			add("push");
			add("messages");
			add("persprog");
			add("favoritesv2");
			add("checkins");
			add("userscore");
			add("posts");
			add("formsubmission");
			add("leads");
			add("scavengerhunt_queue");
		}
	};

	// the following tables are not deleted when calling getEvent
	private ArrayList<String> notInGetEventTables = new ArrayList<String>() {
		private static final long serialVersionUID = -5255909993118458934L;

	{
			add("appearance");
			add("forms");
			add("formscreens");
			add("formfields");
			add("formfieldoptions");
			add("eventappearance");
			add("tags");
		}
	};
	
	/**
	 * Continue is the default; LoginText and LoginPincode ask for a login screen, and NoAccess
	 * means the user may not open the event.
	 */
	public static enum Action {
	    Continue, LoginText, LoginPincode, NoAccess;
	}

	public Action parseGetApp(InputStream json) {
		return parseGetApp(json, false);
	}
	
	/* parse json response from getApp method */
	public Action parseGetApp(InputStream json, boolean checklogin) {
		Action action = Action.Continue;

        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();

		try {
			JsonReader reader = new JsonReader(new InputStreamReader(json,
					"UTF-8"));
			reader.setLenient(true);
	        reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				/* the timestamp is not used */
				if (name.equals("timestamp")) {
					reader.skipValue();

				} else if (name.equals("message") || name.equals("settings")) {
					// check if login is not ok, or which login the settings ask for
					action = checkSettings(reader, name, action);

				} else if (name.equals("checklogin")) {
					// check if userdata is ok
					Action checkLoginAction = checkLogin(reader);
					
					if (checklogin) {
						action = checkLoginAction;
					}

				} else if (VersionHelper.tables.containsKey(name)) {
					cvs.addAll(parseTable(name, reader, null));
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
	        reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			// a broken response keeps the stored data as it is
			cvs.clear();
		}
		
		/* clear user data (userid, attendeeid and leadformid) */
		if (action == Action.LoginText || action == Action.LoginPincode) {
			clearUserData();
		}

		/* delete all app/event data and insert data from API */
		if (cvs.size() > 0) {
			DB.openDataBase(context);
			DB.beginTransaction();
			deleteOldDataFromGetApp();
			insertBulkData(cvs);
			DB.setTransactionSuccessful();
			DB.endTransaction();
		}

		return action;
	}

	public Action parseGetEvent(InputStream json, String eventid) {
		return parseGetEvent(json, eventid, false);
	}
	
	/**
	 * An "error" key sets the result on its own: only the exact no-access text gives NoAccess, and
	 * any other text resets the result to Continue. The checklogin result is ignored here, and
	 * login details are stored for this event.
	 */
	public Action parseGetEvent(InputStream json, String eventid, boolean deleteAllEventData) {
		Action action = Action.Continue;

        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();

		try {
			JsonReader reader = new JsonReader(new InputStreamReader(json,
					"UTF-8"));
			reader.setLenient(true);
	        reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();

				/* the timestamp is not used */
				if (name.equals("timestamp")) {
					reader.skipValue();

				} else if (name.equals("message") || name.equals("settings")) {
					// check if login is not ok, or which login the settings ask for
					action = checkSettings(reader, name, action);

				} else if (name.equals("error")) {
					// check if user has no access to the event
					action = checkError(reader);

				} else if (name.equals("checklogin")) {
					// check if userdata is ok
					checkLogin(reader, eventid);

				} else if (VersionHelper.tables.containsKey(name)) {
					cvs.addAll(parseTable(name, reader, eventid));
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
	        reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			// a broken response keeps the stored data as it is
			cvs.clear();
		}

		/* delete all app/event data and insert data from API */
		if (cvs.size() > 0) {
			DB.openDataBase(context);
			DB.beginTransaction();
			deleteOldDataFromGetEvent(eventid, deleteAllEventData);
			insertBulkData(cvs);
			DB.setTransactionSuccessful();
			DB.endTransaction();
		}

		return action;
	}
	
	// check if the message is OK or NOT OK, or which login the settings ask for
	private Action checkSettings(JsonReader reader, String name, Action action) throws IOException {
		if(name.equals("message")) {
			return reader.nextString().contains("NOT OK") ? Action.LoginText : Action.Continue;
		}

		JsonToken token = reader.peek();

		if (token == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			while(reader.hasNext()) {
				if (reader.nextName().equals("pincodes")) {
					if (reader.nextString().equals("1")) {
						action = Action.LoginPincode;
					} else {
						action = Action.LoginText;
					}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} else {
			reader.skipValue();
		}

		return action;
	}
	
	// check if the user has no access to the event
	private Action checkError(JsonReader reader) throws IOException {
		Action action = Action.Continue;

		if(reader.nextString().equals("User has no access to this event")) {
			action = Action.NoAccess;
		}

		return action;
	}
	
	// read the login settings and store them in the sharedpreferences
	private Action checkLogin(JsonReader reader) throws IOException {
		return checkLogin(reader, "");
	}
	
	// read the login settings and store them in the sharedpreferences
	private Action checkLogin(JsonReader reader, String eventid) throws IOException {
		Action action = Action.Continue;
		
		String attendeeid = null, leadformid = null, userid = null, permissions = null, externaluserid = null, role = null;
		
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
				
			if (name.equals("settings")) {
				
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
	
					if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
							
					} else if (name.equals("attendeeid")) {
						attendeeid = reader.nextString();
	
					} else if (name.equals("leadformid")) {
						leadformid = reader.nextString();
						
					} else if (name.equals("permissions")) {
						permissions = reader.nextString();
						
					} else if (name.equals("externaluserid")) {
						externaluserid = reader.nextString();
							
					} else if (name.equals("userid")) {
						userid = reader.nextString();
						if (userid != null && userid.equals("0"))
							userid = null;
						
					} else if (name.equals("role")) {
						role = reader.nextString();

					} else {
						reader.skipValue();
					}
	
				}
				reader.endObject();
	
			} else if(name.equals("message")) {
				if(reader.nextString().contains("NOT OK")) {
					action = Action.LoginText;
				}
			} else {
				reader.skipValue();
			}
			
		}
		reader.endObject();

		SharedPreferences pref = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		
		if (action == Action.Continue) {
			edit.putBoolean("stayloggedin", true);
			
			if (eventid.isEmpty()) {
				edit.putString("userid", userid);
				edit.putString("attendeeid", attendeeid);
				edit.putString("leadformid", leadformid);
				edit.putString("externaluserid", externaluserid);
				edit.putString("role", role);
			}
		}
		
		edit.putString("permissions", permissions);
		edit.commit();
		
		// put it also in the event preferences
		if (!eventid.isEmpty()) {
			String prefName = "usermodule";
			if (!eventid.equals(""))
				prefName = prefName + "_"+eventid;
			
			SharedPreferences eventPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE); 
			SharedPreferences.Editor eventEdit = eventPref.edit();
			if (action == Action.Continue) {
				eventEdit.putString("userid", userid);
				eventEdit.putString("attendeeid", attendeeid);
				eventEdit.putString("leadformid", leadformid);
				eventEdit.putString("externaluserid", externaluserid);
				eventEdit.putString("role", role);
			}
			eventEdit.commit();
		}
		
		return action;
	}
	
	/**
	 * Only the login flag and these three ids are cleared; externaluserid, role and permissions
	 * stay stored.
	 */
	private void clearUserData() {
		SharedPreferences pref = context.getSharedPreferences("usermodule", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=pref.edit();
		
		edit.putBoolean("stayloggedin", false);
		edit.putString("userid", null);
		edit.putString("attendeeid", null);
		edit.putString("leadformid", null);
		edit.commit();
	}
	
	/**
	 * Reads an array of objects and makes one row per object. A field is kept if it is a known
	 * column of the table, or one of id, loggingpath, appid or venueid. "eventid" from the JSON is
	 * kept only for app answers, where eventid is null; for event answers the given eventid is
	 * always set on each row.
	 */
	private ArrayList<NamedContentValues> parseTable(String table, JsonReader reader, String eventid) throws IOException {
        ArrayList<NamedContentValues> cvs = new ArrayList<NamedContentValues>();

		List<String> columns = Arrays.asList(VersionHelper.tables.get(table));

		reader.beginArray();

		boolean imgadd=false;
		while(reader.hasNext()) {
			reader.beginObject();
			NamedContentValues cv = new NamedContentValues(table);

			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("table") || name.equals("order")) {
					// The JSON keys "table" and "order" are stored under the column names
					// table_value and order_value.
					name = name + "_value";
				}

				if (!(columns.contains(name)) && !name.equals("id") && !name.equals("loggingpath") && !name.equals("appid") && (eventid != null || !name.equals("eventid")) && !name.equals("venueid")) {
					reader.skipValue();
				} else {
					// JSON null values are left out of the row instead of being stored.
					if(reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					} else {
						String value = reader.nextString();
						cv.put(name, value);
						if (name.equals("imageurl")) {
							imgadd = true;
						}
						if (name.equals("title") && columns.contains("name")) {
							cv.put("name", value);
						}
						// image, image_thumb1, imagethumb or thumblogo fill imageurl until an
						// imageurl field has been read; the last such field wins. An imageurl that
						// comes later overwrites the copied value, because put replaces an
						// existing key.
						if (columns.contains("imageurl")
								&& (name.equals("image")
										|| name.equals("image_thumb1")
										|| name.equals("imagethumb") || name
											.equals("thumblogo")) && !imgadd) {
							cv.put("imageurl", value);
						}
					}
				}
			}

			if (eventid != null) {
				cv.put("eventid", eventid);
			}

			cvs.add(cv);

			reader.endObject();
		}
		reader.endArray();

		return cvs;
	}
	
	/**
	 * Session rows are removed only where meeting is "0", so any other sessions are kept on an app
	 * refresh.
	 */
	private void deleteOldDataFromGetApp() {
		// delete all app data, except user data
		Iterator<String> iterator = VersionHelper.tables.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!(userDataTables.contains(key))) {								
				if (key.equals("sessions")) {
					DB.remove(key, "meeting", "0");
				} else {
					DB.remove(key, null, null);
				}				
			}			
		}
	}
	
	/**
	 * For the events table only this event's row is removed. When deleteAllEventData is set, the
	 * timestamp of every remaining event is also reset to "0", and the other tables get null as
	 * the match value instead of the event id.
	 */
	private void deleteOldDataFromGetEvent(String eventid, boolean deleteAllEventData) {
		// delete all event data, except user data
		Iterator<String> iterator = VersionHelper.tables.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			if (!(userDataTables.contains(key)) && !(notInGetEventTables.contains(key))) {
				if (key.equals("events")) {
					DB.remove(key, "id", eventid);
					
					// reset the timestamp of all events
					if (deleteAllEventData) {
						ContentValues cv = new ContentValues();
						cv.put("timestamp", "0");
						DB.update("events", cv);						
					}
				}
				else
				{
					if (key.equals("sessions")) {
						DB.remove(key, "meeting == '0' AND eventid", deleteAllEventData ? null : eventid);
					} else {
						DB.remove(key, "eventid", deleteAllEventData ? null : eventid);
					}					
			    }
			}			
		}
	}
    
	/**
	 * Rows are inserted one by one in parse order and must run inside the caller's transaction.
	 */
	private void insertBulkData(ArrayList<NamedContentValues> cvs) {
        for (NamedContentValues cv : cvs) {
			DB.insert(cv.table, cv.cv);
		}
	}
	
	/**
	 * Pairs a row with its table name so rows for many tables can be held in one list until all
	 * input is read.
	 */
	private static class NamedContentValues {
        public String table;
		public ContentValues cv = new ContentValues();

		public NamedContentValues(String table) {
            this.table = table;
        }

		public void put(String key, String value) {
            cv.put(key, value);
        }
	}
}
