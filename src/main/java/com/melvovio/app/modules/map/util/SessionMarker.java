/*
 * Map marker for one session; tapping it opens a dialog listing every top-level session of the
 * same event held at the same location as that session. The constructor reads the session id and
 * event id from the TCObject, and addMarker makes this marker the click listener of the inherited
 * view. Both click paths build a fresh SessionDialog, whose onCreate queries the database, groups
 * the rows under date headers and fills a list. Tapping a session row in that list opens the
 * session detail screen.
 */
package com.melvovio.app.modules.map.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionMarker extends Marker implements View.OnClickListener{
	/**
	 * Read once in the constructor and used by the dialog's SQL; if the TCObject lacks a value,
	 * quote turns it into the literal 'null'.
	 */
	private String id, eventid;
	
	public SessionMarker(BaseFragment fragment, TCObject tco, String xKey,
			String yKey, float scaleFactor) {
		super(fragment, tco, xKey, yKey, scaleFactor);
		this.id		 = tco.get("id");
		this.eventid = tco.get("eventid");
	}
	
	@Override
	public void addMarker(ViewGroup parent, Bitmap bitmap, Matrix floorplanMatrix) {
		super.addMarker(parent, bitmap, floorplanMatrix);
		// Registers this marker on the inherited view after the base addMarker has run, so taps on
		// that view reach onClick(View).
		view.setOnClickListener(this);
	}
	
	@Override
	public void onClick() {
		// The no-argument callback and view taps share one path, and each creates a new dialog, so
		// the query runs again on every tap.
		onClick(null);
	}
	
	public void onClick(View v){
		new SessionDialog(fragment.getActivity()).show();
	}
	
	private static String quote(String value) {
		// String.valueOf turns null into the text null before escaping, so the result is always a
		// single-quoted SQL literal, e.g. abc'd becomes 'abc''d'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Non-static inner class: it reads the outer marker's id, eventid and fragment.
	 */
	private class SessionDialog extends Dialog  implements AdapterView.OnItemClickListener {
		View.OnClickListener close = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};
		
		public SessionDialog(Context context){
			super(context);
		}
		
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The title feature must be requested before any content is added; content is added
			// only at the end of onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			View v = getLayoutInflater().inflate(R.layout.sessionlist, null);
			
			// Selects the sessions with parentid '0' in the marker's event whose location equals
			// that of the marker's session. GROUP BY gives one row per session, with tags joined
			// by spaces and speaker names joined by comma and space, sorted by date, start time
			// and end time.
			String query = "SELECT sessions.*, sessions.starttime, sessions.endtime, (SELECT GROUP_CONCAT(tagsv2.tag, ' ') FROM tagsv2 WHERE tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session') AS tag, GROUP_CONCAT(sp.name , ', ') AS speakernames" +
							" FROM sessions" +
							" LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid" +
							" LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid" +
							" WHERE location IN (SELECT location FROM sessions WHERE id ==" + quote(id) + ")" +
							" AND sessions.parentid == '0' AND sessions.eventid == " + quote(eventid) +
							" GROUP BY sessions.id ORDER BY sessions.date, sessions.starttime, sessions.endtime";
			
			final List<TCObject> sessions = DB.getQueryFromDb(query);
			
			// With no rows the dialog is dismissed and returns before any layout is attached.
			if(sessions.size() == 0) {
				dismiss();
				return;
			}
			
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			String lang = User.getLanguage(fragment.getActivity(), Event.getInstance().getId());
			
			// Holds String date headers and TCListObject rows in display order; the adapter
			// receives this mixed list.
			List<Object> listitems = new ArrayList<Object>();
			for(TCObject ses : sessions){
				try {
					String dateStr = ses.get("date");
					Date date;
					date = sdf.parse(dateStr);
					String s = Dateparser.toDate(fragment.getActivity(), date , lang);
					// A header is added only the first time a formatted date appears, so two
					// sessions with the same date give one header and two rows. If the date does
					// not parse as dd/MM/yyyy, the exception is printed and the row is still
					// added, without a header.
					if(listitems.contains(s) == false) {
						listitems.add(s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Times stored with an h separator become colon form, e.g. 09h30 becomes 09:30,
				// before being formatted as HH:mm.
				String starttime = ses.get("starttime").replace("h", ":");
				String endtime = ses.get("endtime").replace("h", ":");
				// The row's second line is start - end and its third is the speaker names; the
				// tags feed setSearch, with an empty string when there are none.
				listitems.add(new TCListObject(ses.get("id"), ses.get("name"), Dateparser.toTime(fragment.getActivity(), starttime, "HH:mm", lang) + " - " + Dateparser.toTime(fragment.getActivity(), endtime, "HH:mm", lang), ses.get("speakernames"), null).setSearch(ses.get("tag","")));
			}
			
			TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(
					fragment.getActivity(), listitems, 0, false);
			adapter.setLayout(R.layout.cell_session);
			
			((ListView) v.findViewById(R.id.list)).setAdapter(adapter);
			((ListView) v.findViewById(R.id.list)).setOnItemClickListener(this);
			
			v.findViewById(R.id.close).setOnClickListener(close);
			
			((TextView) v.findViewById(R.id.location)).setText(sessions.get(0).get("location"));
			
			UI.getColorOverlay(fragment.getActivity(), R.drawable.popupclose, LO.getLo("seperatorBackgroundColor"));
			
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addContentView(v, lparams);
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object o = parent.getItemAtPosition(position);
			
			// The exact class check skips the date header Strings, so only session rows open the
			// detail screen with their id.
			if(o.getClass() == TCListObject.class){
				TCListObject tco = (TCListObject) o;
				
				Intent intent = new Intent();
				intent.putExtra("id", tco.getId());
				Navigation.open(fragment.getActivity(), intent, Navigation.SESSION_DETAIL, fragment.getString(R.string.detail));
			}
		}
	}
}
