/*
 * Shows one attendee's header (photo or initial, full name, and a function/company line) above a
 * list of that attendee's check-in and check-out records that are not marked deleted, newest
 * first. Each row is titled with the name of the object the record belongs to and labelled with a
 * localized "checked in/out at" time. Swiping a row away deletes that record through CheckinUtil
 * and drops it from the adapter.
 */
package com.melvovio.app.modules.checkin;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.SwipeDismissListViewTouchListener;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckinAttendeeDetail extends BaseListFragment implements SwipeDismissListViewTouchListener.DismissCallbacks{

	private String attendeeid;
	private TCListObject.TCListObjectAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only on the first call. Later calls detach the existing view from
		// its old parent before returning it, because a view can have only one parent and adding
		// it again would throw.
		if(v==null)
			v = inflater.inflate(R.layout.fragment_checkin_attendee_detail, container, false);
		else{
			retained = true;
			((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fragment must be opened with an "attendeeid" argument; both the header lookup and
		// the checkins query depend on it.
		attendeeid = getArguments().getString("attendeeid");
		
		TCObject tco = DB.getFirstObject("attendees", "id", attendeeid);
		
		RoundedImageView iv  = (RoundedImageView) v.findViewById(R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView sub = (TextView) v.findViewById(R.id.sub);

		// Either the remote image or a text initial is shown, never both.
		if(tco.has("imageurl")){
			FastImageLoader fil = new FastImageLoader(getActivity());
			fil.DisplayImage(tco.get("imageurl"), iv);
		}
		else{
			iv.setVisibility(View.GONE);
			TextView initial = (TextView) v.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			// The initial is built from the same "firstname name" string that is shown as the
			// title.
			initial.setText(Converter.getInitial(tco.get("firstname") + " " + tco.get("name")));
		}

		name.setText(tco.get("firstname") + " " + tco.get("name"));

		// Example: with function "Manager" and company "Acme" this gives "Manager, Acme". With no
		// function it gives " Acme", and with neither it stays empty.
		String subTxt = tco.get("function","");
		if(tco.has("company"))
			subTxt += (subTxt.length()>0?", ":" ") + tco.get("company");
		sub.setText(subTxt);
		
		// The id is passed through sqlEscapeString, so it enters the query as a quoted SQL
		// literal.
		String query = String.format("SELECT * FROM checkins WHERE attendeeid == %1$s AND deleted != '1' ORDER BY time DESC",DatabaseUtils.sqlEscapeString(String.valueOf(attendeeid)));
		List<TCObject> checkins = DB.getQueryFromDb(query);
		List<Object> listitems = new ArrayList<Object>();
		for(TCObject checkin : checkins){
			//To get a name of the parent object
			TCObject item = DB.getFirstObject(checkin.get("parenttype") + "s", "id", checkin.get("parentid"));
			// The stored time is passed straight to Date, which reads it as milliseconds since the
			// epoch.
			long time = Long.valueOf(checkin.get("time"));
			boolean ischeckin = checkin.get("ischeckin").equals("1");
			String s = String.format(
					ischeckin?Localization.getStringByName(getActivity(), "checkin_label_checked_in_at_android", R.string.Checked_in_at):Localization.getStringByName(getActivity(), "checkin_label_checked_out_at_android", R.string.Checked_out_at),
							Dateparser.toDateTime(getActivity(), new Date(time)));
			// The row id is the checkin id, which lets onDismiss delete the right record from a
			// list row.
			listitems.add(new TCListObject(checkin.get("id"), item.get("name"), s, null, null));
		}
		
		adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems);
		setListAdapter(adapter);
		// One listener instance handles both touches and scrolling, so swipe state and scroll
		// state stay shared.
		SwipeDismissListViewTouchListener sdlvtl = new SwipeDismissListViewTouchListener(getListView(), this);
		getListView().setOnTouchListener(sdlvtl);
		getListView().setOnScrollListener(sdlvtl.makeScrollListener());
	}

	@Override
	public boolean canDismiss(int position) {
		// Every row can be swiped away, whether it is a check-in or a check-out.
		return true;
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		// Positions arrive sorted from highest to lowest, so removing a later row never shifts the
		// index of a row still waiting to be handled.
		for(int position : reverseSortedPositions){
			TCListObject tlo = (TCListObject) listView.getItemAtPosition(position);
			// The stored record is deleted first, then the row is removed from the adapter so the
			// list matches the database.
			CheckinUtil.delete(getActivity(), tlo.getId());
			adapter.remove(tlo);
		}
	}
	
}
