/*
 * Copies server JSON records for attendees, leads, scanners, registrants and registrant metavalues
 * into local database tables. Every public entry point funnels into the three-argument
 * parseAndStore, which keeps only the table's known columns plus id, eventid, appid and
 * loggingpath, then updates the row by id or inserts it when no row matched. Exceptions are caught
 * and printed at each level, so a bad record is skipped rather than aborting its caller.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.database.VersionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parser {

	public static void attendeeJSONToDb(JSONObject attendee){

		try {
			parseAndStore("attendees", attendee);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void leadJSONToDb(JSONObject lead){
		try {

			// The preset flags travel in the same ContentValues, so the stored lead row carries
			// them alongside its JSON columns.
			ContentValues mcv = new ContentValues();
			mcv.put("deleted", "0");
			mcv.put("synced", "1");
			parseAndStore("leads", lead, mcv);
			
			if(lead.has("scanner")){
				parseAndStore("scanner", lead.getJSONObject("scanner"));
			}
			if(lead.has("registrant")){
				registrantJSONToDb(lead.getJSONObject("registrant"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void registrantJSONToDb(JSONObject registrant){
		try {
			parseAndStore("registrant", registrant);
			if(registrant.has("metavalues")) parseAndStore("registrantmetavalue", registrant.getJSONArray("metavalues"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parseAndStore(String table, JSONArray jArray){

		// Each element is stored on its own; one that fails is logged and the loop moves on.
		for(int i=0; i<jArray.length(); i++){
			try {
				JSONObject jo = jArray.getJSONObject(i);
				parseAndStore(table, jo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void parseAndStore(String table, JSONObject jObject){
		parseAndStore(table, jObject, null);
	}

	private static void parseAndStore(String table, JSONObject jObject, ContentValues values){

		try {

			if(values == null) values = new ContentValues();
			String[] commonColumns = {"id", "eventid", "appid", "loggingpath"};
			List<String> fields = new ArrayList<>(Arrays.asList(VersionHelper.tables.get(table)));
			fields.addAll(Arrays.asList(commonColumns));

			for(String field : fields){
				// Absent or JSON-null keys are left out, so an update keeps that column's existing
				// value.
				if(jObject.has(field) && !jObject.isNull(field))
					values.put(field, jObject.getString(field));
			}

			// The id comes from the server, so it is escaped before it goes into the where clause
			int updated = DB.update(table, values, "id = "+DatabaseUtils.sqlEscapeString(String.valueOf(values.get("id"))));

			if(updated==0){
				DB.insert(table, values);
			}




		} catch (Exception ee) {
			ee.printStackTrace();
		}


	}
}
