/*
 * Builds and maintains a local SQLite schema from one static table-to-column map. createTables
 * runs the handwritten statements first and then issues one CREATE TABLE IF NOT EXISTS per map
 * entry, while updateTables compares each existing table with its entry and adds any absent
 * column. The same map drives the row-clearing methods: drop empties every listed table, logout
 * empties all but three, and clearTimestamp empties just events, venues and app. Every method is
 * static and acts on the database passed in, and none starts a transaction. No table is ever
 * dropped, so a column removed from the map stays in existing databases.
 */
package com.melvovio.app.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionHelper {

	/**
	 * Maps each table name to its extra columns, beyond the id, appid, eventid, venueid and
	 * loggingpath columns that createTables gives every table. A name listed here is created by
	 * createTables and migrated by updateTables. Its rows are emptied by drop, and by logout
	 * unless it is one of the three tables logout keeps. An empty array, as for securedmodules,
	 * yields a table with just those five base columns.
	 */
	public static Map<String, String[]> tables = new HashMap<String, String[]>() {
		private static final long serialVersionUID = -4407912935431819791L;

		{
			put("activityfeedsettings", new String[] { "disable_leaderboard","disable_likes","disable_comments","disable_socialfeeds" });
			put("ad", new String[] { "name","image","image_ipad","order_value","time","website","paths","type","interval" });
			put("app", new String[] { "datetimeformat","apptypeid","info","timestamp","name","apptype","lat","lon","visibleintapcrowd","website","category","address","email","defaultlanguage","telephone","subdomain","channel","aboutbuttonkey","aboutbuttonurl","launcherview","bundle","token","privacyurl","cookiedomain" });
			put("apps", new String[] { "apptypeid","info","timestamp","name","apptype","lat","lon","visibleintapcrowd","website","category","address","email","defaultlanguage","telephone","subdomain" });
			put("appearance", new String[] { "value","controlid","controlname","image_name","type" });
			put("artists", new String[] { "name","description","imageurl","order_value","number","imagethumb" });
			put("attendees", new String[] { "name","firstname","company","function","email","linkedin","phonenr","description","order_value","imageurl","country","allowmessaging","facebook","twitter","scancode","barcode","registrationstatus","address" });
			put("attendeessettings", new String[] { "offlineattendees" });
			put("basket", new String[] { "externalvenueid", "send_order_to_api"});
			put("catalog", new String[] { "cataloggroupid","pdf","order_value","price","externalid","url","urltitle","description","name","sourceid","image320","imageurl","type","date","imagethumb" });
			put("cataloggroups", new String[] { "image","order_value","name" });
			put("confbag", new String[] { "itemtable","tableid","documentlink" });
			put("coupons", new String[] { "title","content","image","order_value" });
			put("checkins", new String[] { "ischeckin","time","attendeeid","parenttype","parentid","synced","deleted","server_id" });
			put("checkinsettings", new String[] { "launcherid","selfserviceeventcheckin","selfservicesessioncheckin","disableeventcheckin","disablecheckout" });
			put("eventappearance", new String[] { "controlid","controlname","image_name","type","value"});
			put("eventlanguages", new String[] { "language" });
			put("events", new String[] { "datetimeformat","homescreenurl","defaultlanguage","phonenr","parentid","eventlogobig","website","eventtypename","ticketlink","eventlogo","eventtypeid","timestamp","datefrom","order_value","email","description","name","imageurl","dateto","thumblogo" });
			put("exhibitors", new String[] { "image_large","mapid","tel","y1","y2","web","code","x2","password","booth","exhibitorcategoryid","x1","username","address","email","description","name","shortname","imageurl","order_value" });
			put("favorites", new String[] { "imageid","sessionid","exhibitorid","attendeeid" });
			put("favoritesv2", new String[] { "tableid","table_value","isDeleted","isSynced" });
			put("fieldsettings", new String[] { "launcherid","parenttype","fieldname","metaid","show","editable" });
			put("formfieldoptions", new String[] { "formfieldid","value","isdefault","formflow_nextscreenid" });
			put("formfields", new String[] { "formscreenid","formfieldtypeid","label","possiblevalues","required","defaultvalue","order_value","name","customproperty","fontsize" });
			put("forms", new String[] { "displaytype","launcherid","title","label","order_value","email","submissionbuttonlabel","submissionconfirmationtext","emailsendresult","allowmutliplesubmissions","singlescreen","getgeolocation" });
			put("formscreens", new String[] { "formid","title","order_value","visible" });
			put("formsubmission", new String[] { "formid","json","leadcode" });
			put("geofences", new String[] { "lat","lon","radius","inside" });
			put("groups", new String[] { "name","parentid","imageurl","displaytype","tree","order_value" });
			put("groupitems", new String[] { "groupid","itemtable","itemid","displaytype" });
			put("image", new String[] { "url", "description","tableName","tableId"});
			put("launchers", new String[] { "locationservicesrequired","bluetoothrequired","internetrequired","splashscreenurl","description","icon","module","tag","moduletypeid","url","title","order_value","active","displaytype","groupid","extragetparams","mobileurl","allowaddtoconfbag" });
			put("launcher", new String[] {"icon", "module"});
			put("languages", new String[] { "language" });
			put("leads", new String[] { "guid","userid","scannedcode","scannedregistrantid","synced","deleted","timestamp","timestampcreated" });
			put("linkedobject", new String[] { "originaltable","originitemid","destinationtable","destinationitemid" });
			put("logscores", new String[] { "path","score" });
			put("map", new String[] { "timestamp","image2","image1","imageurl","image4","image3","width","height","parentId","x","y","title" });
			put("maps", new String[] { "parentType", "parentId", "url" });
			put("mapv2", new String[] { "timestamp","width","height","maptype","imageurl","zoomlevel","mapid" });
			put("indoor_routing_points", new String[] { "mapid","x","y" });
			put("indoor_routing_paths", new String[] { "mapid","map_routingpointid_start","map_routingpointid_end","length" });
			put("messages", new String[] { "senderuserid","timestampcreated","userid","recipientuserid","title","description","senderattendeeid","senderusername","payload","meetingpoiid","meetingpoiname","meetingconfirmed","meetingdatetime","read","deleted" });
			put("metadata", new String[] { "value","table_value","identifier","key" });
			put("metavalues", new String[] { "metaId","parentType","parentId","type","name","value","sortorder" });
			put("news", new String[] { "title","name","sourceid","image","imageurl","datum","txt","htmltext","url" });
			put("note", new String[] { "type","typeid","text","title","moduletypeid","guid" });
			put("notes", new String[] { "launcherid" });
			put("personal", new String[] { "email","table_value","tableid","extra","type","deleted","synced" });
			put("personalsettings", new String[] { "launcherid","notallowparallelsessions","myagendareadonly","storelocally" });
			put("persprog", new String[] { "origin","imageid","sessionid","exhibitorsid","attendeeid","speakerid","catalogid","mandatory","meetingstatus","meetingrole" });
			put("places", new String[] { "parentType","parentId","sortorder","status","lat","lng","addr","title","info","imageurl" });
			put("poi", new String[] { "name","addres","description","order_value" });
			put("posts", new String[] { "liked","postid","sessionid","parentpostid","type","subtype","source","text","timestampcreated","url","username","attendeeid","firstname","name","imageurl","numberoflikes","numberofcomments" });
			put("premium", new String[] { "tablename","tableId","extraline","ispremium","sortorder","title","groupid"});
			put("push", new String[] { "message","read" });
			put("registrant", new String[] { "external_id","scancode","name","firstname","imageurl","email","phonenr","function","company","address","country","description" });
			put("registrantmetavalue", new String[] { "registrantmetaid","registrantid","value","sortorder","type","name" });
			put("scanner", new String[] { "userid","username","attendeeid","firstname","name","imageurl" });
			put("scavengerhunt", new String[] { "launcherid","congratulationsurl","congratulationstext" });
			put("scavengerhunt_queue", new String[] { "userid","email","catalogid" });
			put("sessiongroups", new String[] { "name","order_value" });
			put("securedmodules", new String[] {  });
			put("sessions", new String[] { "allowSessionRating","allowQandA","meeting","name","order_value","description","starttime","endtime","speaker","location","sessiongroupid","mapid","xpos","ypos","imageurl","allowAddToAgenda","url","twitter","date","conferencebag","imagethumb","startdate","enddate","parentid","allowAddToConfbag","registrationrequired","maximumcapacity","isfull","isclosed" });
			put("schedules", new String[] { "caption", "date","key","sortorder" });
			put("schedule", new String[] {"date", "key", "caption"});
			put("social", new String[] { "twitter","twithash","attribute","facebookappid","RSS","facebookid","postorwall","twitfrom","photostreamurl","twittersearchurl","instagramsearchurl" });
			put("socialshare", new String[] { "launcherid" });
			put("speakers", new String[] { "sessionid","name","imagethumb","imageurl","company","function","description","order_value" });
			put("speaker_session", new String[] { "speakerid","sessionid" });
			put("sponsors", new String[] { "sponsorgroupid","name","description","image","website","order_value","x","y","imagethumb","mapid","imageurl" });
			put("sponsorgroups", new String[] { "name","order_value" });
			put("spotlightapps", new String[] { "apptypeid","name","info","category","app_icon","homescreen","subdomain" });
			put("tags", new String[] { "tag","color","image","sessionid","sessiongroupid","catalogitemid","newsitemid","exhibitorid","sponsorid","cataloggroupid","artistid","citycontentid", "active"});
			put("tagsv2", new String[] { "itemtype","itemid","tag" });
			put("userscore", new String[] { "score","username","attendeeid","firstname","name","imageurl" });
			put("tc_metadata", new String[] { "parentType", "parentId", "type", "name", "value", "sortorder"});
			put("venues", new String[] { "info","timestamp","order_value","address","name","facebookurl","travelinfo","openinghours","toururl","lat","telephone","lon","email","fax","website","twitterurl","image1","image_thumb1","image2","image3","image4","image5","active","deleted", "vimeourl", "imageurl", "homescreenurl" });
		}
	};

	/**
	 * These statements run verbatim before the generated ones. Here metavalues gets a composite
	 * primary key on parentType, parentId and metaId, which the generator in createTables never
	 * produces, since it always keys on id.
	 */
	private static ArrayList<String> createQueries = new ArrayList<String>() {
		private static final long serialVersionUID = 4861245001979548501L;
		{
			add("CREATE TABLE IF NOT EXISTS metavalues (id VARCHAR, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR,parentType VARCHAR,parentId VARCHAR,name VARCHAR,type VARCHAR,value VARCHAR, sortorder VARCHAR, metaId VARCHAR, PRIMARY KEY (parentType, parentId, metaId))");
		}
	};

	/**
	 * Must run before updateTables, which only adds columns to tables that already exist. Because
	 * the handwritten queries go first, metavalues is created with its composite key, and the
	 * later generated CREATE for metavalues is skipped by IF NOT EXISTS. Reversing the two loops
	 * would give metavalues the generated id key instead.
	 */
	public static void createTables(SQLiteDatabase db) {
		for (String query : createQueries) {
			db.execSQL(query);
		}

		// HashMap iteration order is unspecified, so tables are created in no fixed order. No
		// statement here depends on another table.
		for (String table : tables.keySet()) {
			String[] fields = tables.get(table);
			// Names are spliced into the SQL unquoted. For notes the finished statement is CREATE
			// TABLE IF NOT EXISTS notes (id PRIMARY KEY, appid VARCHAR, eventid VARCHAR, venueid
			// VARCHAR, loggingpath VARCHAR, launcherid VARCHAR); and the id column carries no
			// declared type.
			String qry = "CREATE TABLE IF NOT EXISTS " + table + " (id PRIMARY KEY, appid VARCHAR, eventid VARCHAR, venueid VARCHAR, loggingpath VARCHAR";
			for (String s : fields) {
				qry += ", " + s + " VARCHAR";
			}
			qry += ");";
			
			db.execSQL(qry);
		}
	}

	/**
	 * Moves existing databases forward by adding columns that appear in the map but not in the
	 * table. It never removes or retypes a column. The base columns (appid and the rest) are not
	 * checked, and added columns are declared TEXT rather than VARCHAR. Each table is expected to
	 * exist already, so createTables must run first.
	 */
	public static void updateTables(SQLiteDatabase db) {
		for (String table : tables.keySet()) {
			String[] fields = tables.get(table);

			Cursor c = db.rawQuery(String.format("PRAGMA table_info(%1$s)", table), null);
			List<String> columns = new ArrayList<String>();
			if (c.moveToFirst()) {
				do {
					columns.add(c.getString(c.getColumnIndex("name")));
				} while (c.moveToNext());
			}
			c.close();

			// Does a linear search per field, matched case-sensitively with equals. Example: if
			// launchers lacks only allowaddtoconfbag, just that one ALTER TABLE runs and the other
			// seventeen fields are left alone.
			for (String field : fields) {
				boolean hasField = false;
				for (String column : columns) {
					if (column.equals(field)) {
						hasField = true;
					}
				}

				if (!hasField) {
					// ALTER TABLE ADD gives no default here, so existing rows hold NULL in the new
					// column.
					db.execSQL(String.format("ALTER TABLE %1$s ADD %2$s TEXT", table, field));
				}
			}
		}
	}

	/**
	 * Empties every table in the map, appearance and checkins included, but keeps the tables and
	 * their columns, because delete with a null where clause removes rows only. metavalues is in
	 * the map, so it is emptied too, whatever schema createQueries gave it.
	 */
	public static void drop(SQLiteDatabase db) {
		for (String table : tables.keySet()) {
			db.delete(table, null, null);
		}
	}

	/**
	 * Works like drop but keeps the rows of appearance, eventappearance and checkins, so those
	 * three survive a logout while every other listed table is emptied.
	 */
	public static void logout(SQLiteDatabase db) {
		for (String table : tables.keySet()) {
			// Uses exact, case-sensitive name matches. Any further table whose rows must outlive a
			// logout has to be added to this condition.
			if (!table.equals("appearance") && !table.equals("eventappearance") && !table.equals("checkins")) {
				db.delete(table, null, null);
			}
		}
	}

	/**
	 * Empties just events, venues and app, leaving their schemas and all other tables' rows in
	 * place. The names are hard-coded rather than read from the map, so a renamed map entry would
	 * not be followed here.
	 */
	public static void clearTimestamp(SQLiteDatabase db) {
		db.delete("events", null, null);
		db.delete("venues", null, null);
		db.delete("app", null, null);
	}

}
