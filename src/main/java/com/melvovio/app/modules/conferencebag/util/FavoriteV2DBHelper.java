/*
 * Keeps the user's favourites in the favoritesv2 table, one row per table name and record id,
 * using soft deletion. Removals set isDeleted to 1 instead of deleting the row, and every change
 * sets isSynced to 0. As a result, getUnsyncedItems also returns removed rows, so removals still
 * reach synchronisation. setSynced then marks everything synced and passes rows flagged as deleted
 * to DB.remove. The read methods isItemFavorite, getAllIds and getListItems filter on isDeleted
 * being 0, and getListItems joins favourites back to the exhibitors, sessions, catalog and
 * attendees tables to build a grouped list.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteV2DBHelper {

	/**
	 * Tries to revive an existing row first. A new row is inserted only when the update matched no
	 * row (result 0), so adding the same item twice never creates two rows. The item must carry an
	 * id, and a new row takes the item's eventid and venueid.
	 */
	public static void add(String table, TCObject item) {
		ContentValues cv = new ContentValues();
		cv.put("isDeleted", "0");
		cv.put("isSynced", "0");
		
		int result = DB.getDatabase().update("favoritesv2", cv, 
								"table_value == ? AND tableid == ?", 
								new String[]{table, item.get("id")});
		if(result==0){
			ContentValues cv1 = new ContentValues();
			cv1.put("tableid", item.get("id"));
			cv1.put("eventid", item.get("eventid"));
			cv1.put("venueid", item.get("venueid"));
			cv1.put("table_value", table);
			cv1.put("isDeleted", "0");
			cv1.put("isSynced", "0");
			DB.insert("favoritesv2", cv1);
		}
	}

	public static void remove(String table, TCObject item) {
		remove(table, item.get("id"));
	}
	
	/**
	 * Soft delete: the row stays but is hidden from reads and flagged for sync. If no row matches,
	 * nothing changes.
	 */
	public static void remove(String table, String id) {
		ContentValues cv = new ContentValues();
		cv.put("isDeleted", "1");
		cv.put("isSynced", "0");
		
		DB.getDatabase().update("favoritesv2", cv, 
				"table_value == ? AND tableid == ?", new String[]{table, id});
	}

	/**
	 * Applies the deleted and unsynced flags through DB.update, with no condition given here.
	 */
	public static void removeAll() {
		ContentValues cv = new ContentValues();
		cv.put("isDeleted", "1");
		cv.put("isSynced", "0");
		DB.update("favoritesv2", cv);
	}

	public static int getSize(){
		return DB.getSize("favoritesv2", "isDeleted", "0");
	}
	
	/**
	 * Returns a flat list that mixes String section headers and TCListObject rows, in the fixed
	 * order exhibitors, sessions, catalog, attendees, other. A header is added only when its query
	 * returned rows and the same header text is not already in the list. Row ids are the module's
	 * table constant, a colon and the record id; for example, session id 12 becomes TABLE_SESSIONS
	 * + ":12".
	 */
	public static ArrayList<Object> getListItems(Context context, String eventid) {
		ArrayList<Object> items = new ArrayList<Object>();
		List<TCObject> tcos;
		
		String query = String.format(""
				+ "SELECT t.id, t.name, t.booth "
				+ "FROM exhibitors t "
				+ "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'exhibitors' WHERE favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' "
				+ "ORDER BY t.name COLLATE NOCASE", 
				eventid);
		
		tcos = DB.getQueryFromDb(query, eventid);
		
		String title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_EXHIBITORS, eventid);
        if(tcos.size()>0&&!items.contains(title))items.add(title);
        for(TCObject tco : tcos){
        	// The subtitle shows the booth through the location string when the row has one, and
        	// is empty otherwise.
        	items.add(new TCListObject(
        			ModuleUtil.TABLE_EXHIBITORS+":"+tco.get("id"), 
        			tco.get("name"), 
        			tco.has("booth")?context.getString(R.string.location, tco.get("booth")):"", 
        			null, 
        			null));
        }
		
        
        
        
		// Sessions are ordered by start date rather than by name. Their subtitle is "starttime -
		// endtime", for example "09:00 - 10:00".
		query = String.format(""
				+ "SELECT t.id, t.name, t.starttime, t.endtime "
				+ "FROM sessions t "
				+ "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'sessions' WHERE favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' "
				+ "ORDER BY DATETIME(t.startdate)", 
				eventid);

		tcos = DB.getQueryFromDb(query, eventid);
		
		title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_SESSIONS, eventid);
        if(tcos.size()>0&&!items.contains(title))items.add(title);
        for(TCObject tco : tcos){
        	items.add(new TCListObject(
        			ModuleUtil.TABLE_SESSIONS + ":" + tco.get("id"), 
        			tco.get("name"), 
        			tco.get("starttime")+" - "+tco.get("endtime"), 
        			null, 
        			null));
        }
        
        
        
        
		query = String.format(""
				+ "SELECT t.id, t.name "
				+ "FROM catalog t "
				+ "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'catalog' WHERE favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' "
				+ "ORDER BY t.name COLLATE NOCASE", 
				eventid);

		tcos = DB.getQueryFromDb(query, eventid);
		
		title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_CATALOG, eventid);
        if(tcos.size()>0&&!items.contains(title))items.add(title);
        for(TCObject tco : tcos){
        	items.add(new TCListObject(
        			ModuleUtil.TABLE_CATALOG + ":" + tco.get("id"), 
        			tco.get("name"), 
        			"", 
        			null, 
        			null));
        }
        

        
        
        
		query = String.format(""
				+ "SELECT t.id, t.name, t.company "
				+ "FROM attendees t "
				+ "INNER JOIN favoritesv2 ON favoritesv2.tableid == t.id AND favoritesv2.table_value == 'attendees' WHERE favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0' "
				+ "ORDER BY t.name COLLATE NOCASE", 
				eventid);

		tcos = DB.getQueryFromDb(query, eventid);
		
		title = ModuleUtil.getTitleByModuleType(ModuleUtil.TABLE_ATTENDEES, eventid);
        if(tcos.size()>0&&!items.contains(title))items.add(title);
        for(TCObject tco : tcos){
        	items.add(new TCListObject(
        			ModuleUtil.TABLE_ATTENDEES + ":" + tco.get("id"), 
        			tco.get("name"), 
        			tco.get("company"), 
        			null, 
        			null));
        }
        

        
        
		// Favourites of table 'other' have no source table to join. The stored tableid itself
		// becomes the row text, and every such row gets the id "other".
		query = String.format(""
				+ "SELECT * "
				+ "FROM favoritesv2 "
				+ "WHERE favoritesv2.table_value == 'other' AND favoritesv2.eventid == ? AND favoritesv2.isDeleted == '0'",
				eventid);

		tcos = DB.getQueryFromDb(query, eventid);
		
		// The header for this group comes from a string resource, not from a module title.
		if(tcos.size()>0 && !items.contains(context.getString(R.string.other)))items.add(context.getString(R.string.other));
        for(TCObject tco : tcos){
        	items.add(new TCListObject(
        			"other",
        			tco.get("tableid"), 
        			null, 
        			null, 
        			null));
        }
        
		
		return items;
	}


	/**
	 * True when at least one non-deleted row matches both the table name and the item's id.
	 */
	public static boolean isItemFavorite(String table, TCObject item) {
		String query = ""
				+ "SELECT * "
				+ "FROM favoritesv2 "
				+ "WHERE table_value == ? AND tableid == ? AND isDeleted == '0'";
		
		Cursor c = DB.getDatabase().rawQuery(query, new String[]{table, item.get("id")});
		int count = c.getCount();
		c.close();
		return count>0;
	}

	public static List<String> getAllIds(String eventid) {
        List<String> ids = new ArrayList<String>();
        
        // SQLite's || operator builds keys such as "sessions:12" from the table name and the
        // record id.
        String query = "SELECT table_value || ':' || tableid AS id FROM favoritesv2 WHERE eventid == ? AND isDeleted == '0'";
        Cursor c = DB.getDatabase().rawQuery(query, new String[]{eventid});
        if(c.moveToFirst()){
        	do{
        		ids.add(c.getString(0));
        	}while(c.moveToNext());
        }
        
        c.close();
        return ids;
	}
	
	public static List<TCObject> getAll(){
		return DB.getQueryFromDb("SELECT * FROM favoritesv2");
	}

	/**
	 * Includes soft-deleted rows, because remove leaves them with isSynced set to 0.
	 */
	public static List<TCObject> getUnsyncedItems() {
		return DB.getQueryFromDb("SELECT * FROM favoritesv2 WHERE isSynced == '0'");
	}

	/**
	 * Marks every favourite synced through DB.update, then passes rows flagged as deleted to
	 * DB.remove. Removals are therefore kept only until a sync has picked them up.
	 */
	public static void setSynced() {
		ContentValues cv = new ContentValues();
		cv.put("isSynced", "1");
		DB.update("favoritesv2", cv);
		DB.remove("favoritesv2", "isDeleted", "1");
	}
	
	/**
	 * Flags favourites as unsynced again, so the next getUnsyncedItems call returns them.
	 */
	public static void unSynced(){
		ContentValues cv = new ContentValues();
		cv.put("isSynced", "0");
		DB.update("favoritesv2", cv);
	}
	
}
