/*
 * Moves notes between the local "note" table and a remote service, running each operation on its
 * own background thread. The outbound paths (add, remove, send and sync) read TCObject notes and
 * post name-value parameters through Internet.request. The inbound path (get) fetches a user's
 * notes and turns each JSON entry into a row, inserting it only if no stored row has the same
 * guid. Stored types usually end in "s" while server object names drop it, so each direction
 * converts the name. sync re-sends every stored note one after another on a single thread.
 */
package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotesSync {

	private static final String ADD_NOTES = "addNote";
	private static final String GET_NOTES = "getNotes";
	private static final String SEND_NOTE = "sendNote";
	private static final String REMOVE_NOTES = "removeNote";

	public static void sync(Context context) {
		new SyncThread(context).start();
	}

	public static void add(Context context, String userid, TCObject note) {
		new AddThread(context, userid, note).start();
	}

	public static void remove(Context context, TCObject note) {
		new RemoveThread(context, note).start();
	}

	/**
	 * Fetches without a completion callback.
	 */
	public static void get(Context context, String userid) {
		get(context, userid, null);
	}

	public static void get(Context context, String userid, GetNotesListener listener) {
		// With a null userid no thread starts, so a supplied listener is never called.
		if (userid != null) {
			new GetThread(context, userid, listener).start();
		}
	}

	public static void sendNotes(Context context) {
		new SendThread(context).start();
	}

	private static class SendThread extends Thread{

		private Context context;

		public SendThread(Context context){
			this.context = context;
		}

		@Override
		public void run() {
			super.run();
			List<TCObject> notes = DB.getListFromDb("note");
			JSONArray notesArr = new JSONArray();

			// One try wraps the whole loop, so an exception on any note stops the loop. The
			// request is still sent with only the notes collected before that point.
			try {

				for(TCObject note:notes){
					// A missing type defaults to "note". A trailing "s" is stripped, for example
					// "sessions" becomes "session", but "attendees" is sent unchanged.
					String type = note.get("type", "note");
					if (type.endsWith("s") && !type.equals("attendees")) {
						type = type.substring(0, type.length() - 1);
					}

					JSONObject noteObj = new JSONObject();
					noteObj.put("noteDescription", note.get("text"));
					noteObj.put("noteTitle", note.get("title"));
					noteObj.put("object", type);
					noteObj.put("objectid", note.get("typeid", "0"));

					notesArr.put(noteObj);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("email", EmailDialog.getEmail(context)));
			parameters.add(new BasicNameValuePair("appid", App.id));
			parameters.add(new BasicNameValuePair("notes", notesArr.toString()));
			Internet.request(SEND_NOTE, parameters, context);
		}
	}

	private static class GetThread extends Thread {

		private Context context;
		private String userid;
		private GetNotesListener listener;

		public GetThread(Context context, String userid,
				GetNotesListener listener) {
			this.context = context;
			this.userid = userid;
			this.listener = listener;
		}

		@Override
		public void run() {
			super.run();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appid", App.id));
			parameters.add(new BasicNameValuePair("userid", userid));
			// A null or non-JSON response throws inside the try, so nothing is stored, but the
			// listener below is still notified.
			String response = Internet.request(GET_NOTES, parameters, context);
			try {
				JSONObject json = new JSONObject(response);
				JSONArray notes = json.getJSONArray("notes");
				int len = notes.length();
				for (int i = 0; i < len; i++) {
					addNote(notes.getJSONObject(i));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on this background thread after success or failure alike, so callers can't tell
			// the two apart from this callback.
			if (listener != null) {
				listener.onComplete();
			}
		}

		private void addNote(JSONObject json) {
			ContentValues cv = new ContentValues();
			String id;

			// Ids are assigned locally. An empty table starts at "1"; otherwise the next id is the
			// highest existing id plus one. "id +0" forces a numeric sort, so ids 2 and 10 give 11
			// rather than 3.
			if (DB.getSize("note") == 0) {
				id = "1";
			} else {
				TCObject row = DB.getFirstObject("note", "id +0 DESC");
				int i = Integer.valueOf(row.get("id"));
				id = String.valueOf(i + 1);
			}

			String type = json.optString("object");
			// Converts server names back to the stored plural form, for example "session" becomes
			// "sessions". "catalog" and names already ending in "s" are kept as they are.
			if (!type.equals("catalog") && !type.endsWith("s")) {
				type += "s";
			}

			cv.put("id", id);
			cv.put("type", type);
			cv.put("typeid", json.optString("objectid"));
			cv.put("guid", json.optString("guid"));
			cv.put("eventid", json.optString("eventid"));
			cv.put("venueid", json.optString("venueid"));
			cv.put("title", json.optString("title"));
			cv.put("text", json.optString("message"));

			// Types not listed below keep module type "0".
			String moduletypeid = "0";

			if (type != null) {
				if (type.equals("exhibitors")) {
					moduletypeid = "2";
				} else if (type.equals("sessions")) {
					moduletypeid = "10";
				} else if (type.equals("sponsors")) {
					moduletypeid = "19";
				} else if (type.equals("speakers")) {
					moduletypeid = "40";
				} else if (type.equals("attendees")) {
					moduletypeid = "14";
				}
			}

			cv.put("moduletypeid", moduletypeid);

			// escape quotes so the guid can't break out of the SQL literal
			String guid = cv.getAsString("guid").replace("'", "''");
			// The guid is the de-duplication key, so a note already fetched earlier is not
			// inserted a second time.
			List<TCObject> existingNote = DB.getQueryFromDb("SELECT * FROM note WHERE guid == '" + guid + "'");
			if (existingNote.size() == 0) {
				DB.insert("note", cv);
			}

		}
	}


	private static class RemoveThread extends Thread {

		private Context context;
		private TCObject note;

		public RemoveThread(Context context, TCObject note) {
			this.context = context;
			this.note = note;
		}

		@Override
		public void run() {
			super.run();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appid", App.id));
			// The server identifies the note to remove by its guid alone.
			parameters.add(new BasicNameValuePair("guid", note.get("guid")));
			Internet.request(REMOVE_NOTES, parameters, context);
		}
	}

	private static class AddThread extends Thread {
		private Context context;
		private String userid;
		private TCObject note;

		public AddThread(Context context, String userid, TCObject note) {
			this.context = context;
			this.userid = userid;
			this.note = note;
		}

		@Override
		public void run() {
			super.run();
			// Applies the same singular conversion as SendThread, so "speakers" is sent as
			// "speaker" and a note without a type is sent as "note".
			String type = note.get("type", "note");
			if (type.endsWith("s") && !type.equals("attendees")) {
				type = type.substring(0, type.length() - 1); // Strip 's'
			}

			if (type.equals("notes")) {
				type = "note";
			}

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("appid", App.id));
			parameters.add(new BasicNameValuePair("objectid", note.get("typeid", "0")));
			parameters.add(new BasicNameValuePair("object", type));
			parameters.add(new BasicNameValuePair("title", note.get("title")));
			parameters.add(new BasicNameValuePair("message", note.get("text")));
			parameters.add(new BasicNameValuePair("guid", note.get("guid")));
			parameters.add(new BasicNameValuePair("userid", userid));
			parameters.add(new BasicNameValuePair("email", EmailDialog.getEmail(context)));
			// Missing event and venue ids are sent as "0".
			parameters.add(new BasicNameValuePair("eventid", note.get("eventid", "0")));
			parameters.add(new BasicNameValuePair("venueid", note.get("venueid", "0")));
			Internet.request(ADD_NOTES, parameters, context);
		}

	}

	private static class SyncThread extends Thread {

		private Context context;

		public SyncThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			super.run();
			// The same userid, as returned, is attached to every note sent in this pass.
			String userid = UserModule.getUserId(context);
			List<TCObject> notes = DB.getListFromDb("note");
			for (TCObject note : notes) {
				// Calling run() directly sends each request on this sync thread, so notes go out
				// strictly in order, each waiting for the previous request to finish.
				new AddThread(context, userid, note).run();// run here, don't spawn threads
			}
		}
	}

	/**
	 * Invoked on the fetching background thread, not on the UI thread.
	 */
	public interface GetNotesListener {
		public void onComplete();
	}

}
