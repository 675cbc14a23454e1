/*
 * Lists the check-in choices for an event: check-in for the whole event, unless the event's
 * check-in settings disable it, and session check-in when the event has a launcher of module type
 * 10 with a title. Tapping the session entry opens the per-day session pager, and tapping the
 * event entry opens the check-in detail with the event as parent.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinTypeFragment extends BaseListFragment{

	private String eventid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Reuses the inherited view, detaching it from its old parent first because a view can
		// have only one parent.
		if(v == null){
			v = inflater.inflate(R.layout.listview, container, false);
		} else{
			retained = true;
			((ViewGroup)v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The "typeid" argument carries the event id used by every lookup below.
		eventid = getArguments().getString("typeid");
		
		TCObject event = DB.getFirstObject("events", "id", eventid) ;
		TCObject sessionsLauncher = DB.getFirstObject("launchers", "moduletypeid == '10' AND eventid", eventid) ;
		
		List<Object> listitems = new ArrayList<Object>();
		
		String value = DB.getFirstObject("checkinsettings", "eventid", eventid).get("disableeventcheckin", "0");
		// Event check-in is listed only when the setting reads "0".
		if(value.equals("0"))
			listitems.add(new TCListObject("event", event.get("name"), null, null, null));
		
		// The session entry's label is the launcher's title, and it is listed only when that title
		// exists.
		if(sessionsLauncher.has("title")){
			listitems.add(new TCListObject("session", sessionsLauncher.get("title"), null, null, null));
		}
		
		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), listitems));

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		TCListObject tlo = (TCListObject)l.getItemAtPosition(position);
		
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		
		// The list item ids "event" and "session" pick which screen opens; only the event entry
		// passes parent type and id itself.
		if(tlo.getId().equals("session")){
			Navigation.open(getActivity(), intent, Navigation.CHECKIN_SUBTYPE, tlo.getText());
		}else{
			intent.putExtra("parenttype", "event");
			intent.putExtra("parentid", eventid);
			Navigation.open(getActivity(), intent, Navigation.CHECKIN_DETAIL, tlo.getText());
		}
	}

}
