/*
 * Holds one translated string row (event, language, key, value, update time) and gives static
 * lookups over the Localizations table of LocalizationDatabase. Rows come either from a Cursor or
 * from server JSON, and save upserts them keyed by language, key and event. Lookups take the
 * current event and its language code, prefer an event-specific row and fall back to any row with
 * the same key and language. The setText, setHint and getText helpers then put the found value, or
 * a fallback, onto views.
 */
package com.melvovio.app.utils.localization;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {
	public String event_id, language_id, key, value, timestampupdated;
	
	public Localization(Cursor c) {
		event_id = c.getString(c.getColumnIndex("event_id"));
		language_id = c.getString(c.getColumnIndex("language_id"));
		key = c.getString(c.getColumnIndex("key"));
		value = c.getString(c.getColumnIndex("value"));
		timestampupdated = c.getString(c.getColumnIndex("timestampupdated"));
	}
	
	/**
	 * A JSON event_id holding the literal text "null" is stored as an empty string, so such rows
	 * match the event_id = '' lookups.
	 */
	public Localization(JSONObject loc) throws JSONException {
		event_id = loc.getString("event_id");
		if(event_id != null && event_id.equals("null"))
			event_id = "";
		
		language_id = loc.getString("language_id");
		key = loc.getString("key");
		value = loc.getString("value");
		timestampupdated = loc.getString("timestampupdated");
	}
	
	public void save(LocalizationDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("event_id", event_id);
		cv.put("language_id", language_id);
		cv.put("key", key);
		cv.put("value", value);
		cv.put("timestampupdated", timestampupdated);
		
		// A null event_id is matched against rows whose event_id is empty.
		if(event_id == null)
			db.insertOrUpdate("Localizations", cv, "language_id = ? AND key = ? AND event_id = ''", new String[]{language_id, key});
		else
			db.insertOrUpdate("Localizations", cv, "language_id = ? AND key = ? AND event_id = ?", new String[]{language_id, key, event_id});
	}
	
	public static List<Localization> getAll(Context context) {
		List<Localization> list = new ArrayList<Localization>();
		
		LocalizationDatabase db = LocalizationDatabase.getInstance(context);
		Cursor cursor = db.rawQuery("SELECT * FROM Localizations", new String[0]);
		
		if (cursor.moveToFirst()) {
			do {
				Localization localization = new Localization(cursor);
				
				list.add(localization);
			} while (cursor.moveToNext());
		}
		
		return list;
	}
	
	/**
	 * Runs up to two queries: first the exact key, language and event (a null event id is searched
	 * as ""), then, if nothing matched, key and language alone, taking the first row of whichever
	 * event. Returns null when neither query finds a row.
	 */
	public static Localization getByName(Context context, String key) {
		String langname = User.getLanguageCode(context, Event.getInstance().getId());
		Localization loc = null;
		
		String event_id = Event.getInstance().getId();
		LocalizationDatabase instance = LocalizationDatabase.getInstance(context);
		
		String[] selectionArgs = new String[]{key, langname, event_id == null ? "" : event_id};
		Cursor c = instance.rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ? AND event_id = ?", selectionArgs);
		if(c.moveToFirst()) {
			loc = new Localization(c);
		}
		c.close();
		
		if(loc == null) {
			c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE key = ? AND language_id = ?", new String[]{key, langname});
			if(c.moveToFirst()) {
				loc = new Localization(c);
			}
			c.close();
		}
		
		return loc;
	}
	
	public static String getStringByName(Context context, String key) {
		return getStringByName(context, key, -1);
	}
	
	public static String getStringByName(Context context, String key, int fallbackId) {
		Localization loc = getByName(context, key);
		// Result order is stored value, else the fallback resource when fallbackId is not -1, else
		// the key itself; e.g. key "login_title" with no row and no fallback returns
		// "login_title".
		String value = key;
		if(loc == null) {
			if(fallbackId != -1)
				value = context.getString(fallbackId);
		} else {
			value = loc.value;
		}
		
		return value;
	}
	
	/**
	 * Picks the newest timestampupdated among all rows of the event's language, ignoring event_id;
	 * returns "" when no row exists or the query throws.
	 */
	public static String getLastTimestamp(Context context, String event_id) {
		String langname = User.getLanguageCode(context, event_id);

		try {
			Cursor c = LocalizationDatabase.getInstance(context).rawQuery("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC", new String[]{langname});
			if(c.moveToFirst()) {
				return c.getString(c.getColumnIndex("timestampupdated"));
			}
		} catch(Exception e) {}
		
		return "";
	}
	
	public static void setText(Activity act, int id, String name, int default_id) {
		TextView tv = (TextView) act.findViewById(id);
		setText(tv, name, default_id);
	}
	
	public static void setText(View v, int id, String name) {
		setText(v, id, name, -1);
	}
	
	public static void setText(View v, int id, String name, int default_id) {
		TextView tv = (TextView) v.findViewById(id);
		setText(tv, name, default_id);
	}
	
	public static void setText(TextView tv, String name) {
		setText(tv, name, -1);
	}
	
	/**
	 * Stored values are rendered as HTML; without a row the key is shown when default_id is -1,
	 * else the resource text. A null view is ignored.
	 */
	public static void setText(TextView tv, String name, int default_id) {
		if(tv != null) {
			Localization loc = getByName(tv.getContext(), name);
			if(loc != null) {
				tv.setText(Html.fromHtml(loc.value));
			} else {
				if(default_id == -1) {
					tv.setText(name);
				} else {
					tv.setText(default_id);
				}
			}
		}
	}
	
	public static void setHint(Activity act, int id, String name, int default_id) {
		EditText et = (EditText) act.findViewById(id);
		setHint(et, name, default_id);
	}
	
	public static void setHint(View v, int id, String name, int default_id) {
		EditText et = (EditText) v.findViewById(id);
		setHint(et, name, default_id);
	}
	
	/**
	 * Same order as setText, but the stored value is set as plain text, not parsed as HTML.
	 */
	public static void setHint(EditText et, String name, int default_id) {
		if(et != null) {
			Localization loc = getByName(et.getContext(), name);
			if(loc != null) {
				et.setHint(loc.value);
			} else {
				if(default_id == -1) {
					et.setHint(name);
				} else {
					et.setHint(default_id);
				}
			}
		}
	}
	
	/**
	 * Unlike getStringByName, a missing row always falls back to default_id, with no -1 check.
	 */
	public static String getText(Context context, String name, int default_id) {
		Localization loc = getByName(context, name);
		return loc != null ? loc.value : context.getString(default_id);
	}
}
