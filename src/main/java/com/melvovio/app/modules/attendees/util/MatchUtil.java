/*
 * Keeps a small QR-based matching state in private SharedPreferences: the user's own attendee id,
 * the ids they may match, and the ids already matched by scanning. setMe reads the user's own code
 * and stores both "me" and the candidate list, and addAttendee then checks scanned codes against
 * that list. Lists are stored as JSON array strings and read back into new ArrayLists on each
 * call. One shared instance is used, so all callers see the same preferences.
 */
package com.melvovio.app.modules.attendees.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

public class MatchUtil {

	/**
	 * Outcome of one scan; created only by addAttendee, with a null id when the code was not an
	 * attendee code.
	 */
	public class AddResult {

		public String id;
		public ScanStatus status;

		public AddResult(String id, ScanStatus status) {
			this.id = id;
			this.status = status;
		}
	}

	public enum ScanStatus {
		Match, NoMatch, ExistingMatch;
	}

	/**
	 * Built from the class name and used as the preferences file name.
	 */
	private final String TAG;
	private final String TAG_ME = "ME";
	private final String TAG_ATTENDEES = "ATTENDEES";
	private final String TAG_MATCHES = "MATCHES";

	/**
	 * Used only by getMatchesLeft.
	 */
	private final int MAX_MATCHES = 3;

	private static MatchUtil util;

	// SharedPreferences
	private SharedPreferences pref;

	private MatchUtil(Context context) {
		TAG = MatchUtil.class.toString();
		pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * The first Context passed fixes the preferences used by every later caller.
	 */
	public static MatchUtil getInstance(Context context) {
		if (util == null) {
			util = new MatchUtil(context);
		}
		return util;
	}

	/**
	 * 
	 * @param qr
	 * @return false if not an attendee qr code
	 */
	public boolean setMe(String qr) {
		// Codes are split on "/", e.g. "/attendees/12/34/56" gives
		// ["","attendees","12","34","56"], so me is "12".
		String[] segments = qr.split("/");
		if (segments.length > 2 && segments[1].equals("attendees")) {
			pref.edit().putString(TAG_ME, segments[2]).commit();
			savePossibleMatches(segments);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Everything after the own id becomes the candidate list, e.g. ["34","56"]; an earlier list is
	 * overwritten.
	 */
	private void savePossibleMatches(String[] segments) {
		JSONArray jArr = new JSONArray();
		int len = segments.length;
		for (int i = 3; i < len; i++) {
			jArr.put(segments[i]);
		}
		pref.edit().putString(TAG_MATCHES, jArr.toString()).commit();
	}

	public String getMe() {
		return pref.getString(TAG_ME, null);
	}

	public AddResult addAttendee(String qr) {
		AddResult result;
		String[] segments = qr.split("/");
		if (segments.length > 2 && segments[1].equals("attendees")) {
			String attendeeId = segments[2];
			ArrayList<String> scannedIds = getAttendees();
			// A repeat scan returns ExistingMatch and leaves the stored list as it is.
			if (scannedIds.contains(attendeeId)) {
				result = new AddResult(attendeeId, ScanStatus.ExistingMatch);
			} else {
				ArrayList<String> possibleMatches = getPossibleMatches();
				// Only ids from the list saved by setMe count as a match and are saved.
				if (possibleMatches.contains(attendeeId)) {
					scannedIds.add(attendeeId);
					addAttendeeToPref(scannedIds);
					result = new AddResult(attendeeId, ScanStatus.Match);
				} else {
					result = new AddResult(attendeeId, ScanStatus.NoMatch);
				}
			}
		} else {
			result = new AddResult(null,ScanStatus.NoMatch);
		}

		return result;
	}

	/**
	 * The whole list is rewritten, not appended.
	 */
	private void addAttendeeToPref(ArrayList<String> ids) {
		JSONArray jArr = new JSONArray();
		for (String string : ids) {
			jArr.put(string);
		}
		pref.edit().putString(TAG_ATTENDEES, jArr.toString()).commit();
	}

	public ArrayList<String> getAttendees() {
		ArrayList<String> ids = new ArrayList<String>();
		String json = pref.getString(TAG_ATTENDEES, null);

		// Nothing stored, or unparseable JSON, gives an empty or partial list rather than an
		// exception.
		if (json != null) {
			try {
				JSONArray jArr = new JSONArray(json);
				int len = jArr.length();
				for (int i = 0; i < len; i++) {
					ids.add(jArr.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ids;
	}

	public ArrayList<String> getPossibleMatches() {
		ArrayList<String> ids = new ArrayList<String>();
		String json = pref.getString(TAG_MATCHES, null);

		if (json != null) {
			try {
				JSONArray jArr = new JSONArray(json);
				int len = jArr.length();
				for (int i = 0; i < len; i++) {
					ids.add(jArr.getString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ids;
	}

	public int getMatchesLeft() {
		// E.g. two stored matches leave 3 - 2 = 1.
		return MAX_MATCHES - getAttendees().size();
	}

	public void clear() {
		// Removes the own id, candidates and matches together.
		pref.edit().clear().commit();
	}

}
