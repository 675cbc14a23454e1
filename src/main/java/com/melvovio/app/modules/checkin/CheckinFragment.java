/*
 * Shows the attendees who have checked in for one parent record, or checked out when the flag is
 * off, each with the time of their latest such entry, read from the local database. The arguments
 * from newInstance are read once in onCreate. The list is rebuilt from a fresh query in every
 * onResume, so entries recorded while the fragment was hidden appear when it returns. Tapping a
 * row opens the attendee detail screen for that attendee id.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinFragment extends ListFragment {

	private boolean ischeckin;
	private String parenttype,parentid;
	private View v;
	
	/**
	 * Stores the three values in the arguments bundle, which onCreate reads back; parenttype and
	 * parentid go into the query as text, and ischeckin picks the checkins rows stored as '1' or
	 * '0'.
	 */
	public static CheckinFragment newInstance(String parenttype,String parentid,boolean ischeckin){
		CheckinFragment fr = new CheckinFragment();
		Bundle args = new Bundle();
		args.putString("parenttype", parenttype);
		args.putString("parentid", parentid);
		args.putBoolean("ischeckin", ischeckin);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parenttype = getArguments().getString("parenttype");
		parentid = getArguments().getString("parentid");
		ischeckin = getArguments().getBoolean("ischeckin");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the view inflated earlier when it is still attached, detaching it from its old
		// parent so it can be returned for the new container.
		if (v == null || v.getClass() == ViewGroup.class || v.getParent() == null) {
			v = inflater.inflate(R.layout.listview, container,false);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupList();
	}
	
	private void setupList(){
		// Gives one row per attendee: the matching, non-deleted checkins rows are grouped by
		// attendee id and MAX(time) keeps the latest timestamp. Rows are ordered by first name,
		// then name, with localized collation.
		String query = String.format("SELECT attendees.id, attendees.firstname || ' ' || attendees.name AS name, attendees.imageurl, MAX(time) AS time, ischeckin " +
				"FROM attendees " +
				"INNER JOIN checkins ON checkins.attendeeid == attendees.id " +
				"WHERE checkins.parenttype == '%1$s' " +
				"AND checkins.parentid == '%2$s' " +
				"AND checkins.ischeckin == '%3$s' " +
				"AND checkins.deleted != '1' " +
				"GROUP BY attendees.id " +
				"ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED", parenttype,parentid,ischeckin?"1":"0");
		
		List<TCObject> attendees = DB.getQueryFromDb(query);
		List<Object> listitems = new ArrayList<Object>();
		for (TCObject attendee : attendees) {
			// time is parsed as epoch milliseconds; a non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			String sub1 = getString(ischeckin?R.string.Checked_in_at:R.string.Checked_out_at, Dateparser.toDateTime(getActivity(), new Date(Long.valueOf(attendee.get("time")))));
			listitems.add(new TCListObject(attendee.get("id"), attendee.get("name"), sub1, null, attendee.get("imageurl", "")));
		}
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, 1);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's display name becomes the title of the detail screen.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("attendeeid", tlo.getId());
		Navigation.open(getActivity(), intent, Navigation.CHECKIN_ATTENDEEDETAIL, tlo.getText());
	}
}
