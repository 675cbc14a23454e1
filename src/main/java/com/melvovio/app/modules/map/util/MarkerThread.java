/*
 * Runs three queries against the local database, one per kind of pin, and builds a marker from
 * each returned row. The markers are collected in one list and handed to the listener in a single
 * call once all three queries are done. The listener is called from run(), so it runs on the
 * thread running this one, and any view work it does must be moved to the UI thread.
 */
package com.melvovio.app.modules.map.util;

import android.database.Cursor;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the tappable pins of one map off the UI thread: its exhibitors, its sessions and its sub
 * floor plans, leaving out those at 0,0.
 */
public class MarkerThread extends Thread {

	public interface MarkerThreadListener {
		void onFinished(ArrayList<Marker> markers);
	}

	private final BaseFragment fragment;
	private final MarkerThreadListener listener;
	/**
	 * mapid and eventid fill, in this order, the two placeholders of every query below.
	 */
	private final String mapid, eventid;
	private final float scaleFactor;

	public MarkerThread(BaseFragment fragment, MarkerThreadListener listener, String mapid, String eventid, float scaleFactor) {
		this.fragment = fragment;
		this.listener = listener;
		this.mapid = mapid;
		this.eventid = eventid;
		this.scaleFactor = scaleFactor;
	}

	@Override
	public void run() {
		ArrayList<Marker> markers = new ArrayList<Marker>();
		// The coordinates are compared as text, and a row is dropped only when both are the string
		// '0', so a pin at x1 = '0', y1 = '120' is kept.
		for (TCObject o : query("SELECT * FROM exhibitors WHERE mapid = ? AND eventid = ? AND NOT (x1 = '0' AND y1 = '0')"))
			markers.add(new ExhibitorMarker(fragment, o, "x1", "y1", scaleFactor));
		for (TCObject o : query("SELECT * FROM sessions WHERE mapid = ? AND eventid = ? AND NOT (xpos = '0' AND ypos = '0')"))
			markers.add(new SessionMarker(fragment, o, "xpos", "ypos", scaleFactor));
		// Here mapid is matched against parentId, so these are the maps under this one, with no
		// 0,0 filter.
		for (TCObject o : query("SELECT * FROM map WHERE parentId = ? AND eventid = ?"))
			markers.add(new MapMarker(fragment, o, "x", "y", scaleFactor));
		// The list holds the exhibitors first, then the sessions, then the sub maps.
		listener.onFinished(markers);
	}

	private List<TCObject> query(String sql) {
		List<TCObject> rows = new ArrayList<TCObject>();
		// Each SQL string passed in must have exactly two placeholders, mapid first and eventid
		// second.
		Cursor c = DB.getDatabase().rawQuery(sql, new String[] {mapid, eventid});
		// moveToNext starts before the first row, so the loop reads every row, and an empty result
		// gives an empty list.
		while (c.moveToNext())
			rows.add(new TCObject(c));
		c.close();
		return rows;
	}
}
