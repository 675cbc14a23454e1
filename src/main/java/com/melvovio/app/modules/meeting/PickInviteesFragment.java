/*
 * Lets the user tick attendees to invite and hands the chosen ids back as one comma-joined string
 * when leaving. The incoming "invitees" argument seeds the ids list. The adapter reads that list
 * to draw each checkbox, and row clicks toggle entries in it. When the event uses online-only
 * search, the list starts empty. A submitted query first deletes cached attendees who are not
 * already invited, then fetches matches on a background thread and stores them in the attendees
 * table. It then messages the handler so setupList rebuilds the list from the database on the main
 * thread. Otherwise setupList runs at once from cached data.
 */
package com.melvovio.app.modules.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PickInviteesFragment extends BaseListFragment {

	/**
	 * Menu item id for the Done action, matched again in onOptionsItemSelected.
	 */
	private final int DONE = 584;
	
	private String eventid;
	private String invitees;
	/**
	 * Ids of the currently selected attendees. The click handler edits it, the adapter reads it
	 * for checkbox state, and onBackPressed joins it into the result.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	
	/**
	 * Stays true until the first query is submitted, so that in online-only mode setupList shows
	 * nothing instead of stale cached rows.
	 */
	private boolean firstSearch = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across recreations. When it is reused it must be detached from
		// its old parent before being returned, and retained tells onActivityCreated not to reset
		// the fields.
		if (v == null) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	private SearchBar searchBar;

	/**
	 * Shows or hides every item except exception; passing null affects all items. Items are hidden
	 * while the user types and restored when the query is submitted.
	 */
	private void setItemsVisibility(Menu menu, MenuItem exception, boolean visible) {
		for (int i = 0; i < menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			if (item != exception)
				item.setVisible(visible);
		}
	}
	
	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, DONE, 0, Localization.getStringByName(getActivity(), "meetingrequest_action_done", R.string.done)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		if (ModuleUtil.searchOnlineOnly(eventid)) {
			searchBar = new SearchBar(this);
			searchBar.onCreateOptionsMenu(menu, inflater);
			searchBar.getSearch().setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(final String query) {
					setItemsVisibility(menu, null, true); 
					firstSearch = false;
					loading.show();
					
					// Drop cached attendees except the ones already invited
					if (!invitees.isEmpty()) {
						// For example, invitees "a,b" builds "'a','b'", so only those two attendee
						// rows survive the delete.
						String inInvitees = "";
						for (String i : invitees.split(",")) {
							if (!inInvitees.isEmpty())
								inInvitees += ",";
							inInvitees += "'" + sqlEscape(i) + "'";
						}
						DB.getQueryFromDb("DELETE FROM attendees WHERE id NOT IN (" + inInvitees + ");");
					} else
						DB.remove("attendees", null, null);
					
					// The network call must not run on the main thread; the handler message below
					// hands control back to it.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							List<NameValuePair> postparams = new ArrayList<NameValuePair>();
							postparams.add(new BasicNameValuePair("eventid", eventid));
							postparams.add(new BasicNameValuePair("search", query));
							postparams.add(new BasicNameValuePair("lang", User.getLanguage(getContext(), eventid)));
							postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(getContext())));
							
							String response = Internet.request("attendees/search", postparams, getContext());
							
							try {
								// An empty response skips parsing but still falls through to the
								// refresh message.
								if (!response.isEmpty()) {
									JSONObject search = new JSONObject(response);
									JSONArray attendees = search.getJSONObject("data").getJSONArray("attendees");
									for(int i=0;i<attendees.length();++i){
										// Each attendee is parsed in its own try, so one bad entry
										// does not stop the rest from being stored.
										try {
											JSONObject attendee = attendees.getJSONObject(i);
											Parser.attendeeJSONToDb(attendee);
										} catch (Exception ee) {
											ee.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sent whether the request succeeded or failed, so setupList runs
							// (while the view is there) and dismisses the loading dialog.
							handler.sendEmptyMessage(1);
						}
					}).start();
					
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					setItemsVisibility(menu, null, false);
					return false;
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case DONE:
			// Leaving through back triggers onBackPressed below, which publishes the selection as
			// the result.
			getActivity().onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the view was retained, the fields still hold the earlier state. Re-reading the
		// arguments here would discard the user's current ticks.
		if (!retained) {
			eventid = getArguments().getString("eventid");
			invitees = getArguments().getString("invitees");
			// TextUtils.split returns an empty array for an empty string, so no invitees yields an
			// empty list rather than one blank id.
			ids = new ArrayList<String>(Arrays.asList(TextUtils.split(invitees, ",")));
			
			if (ModuleUtil.searchOnlineOnly(eventid)) {
				getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
				((TextView)getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
				((TextView)getView().findViewById(R.id.empty)).setTextSize(30);
			} else {
				setupList();
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The checkbox is updated directly, because the adapter applies ids only when a row is
		// redrawn.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		CheckBox box = (CheckBox) v.findViewById(R.id.checkbox);
		if (ids.contains(tlo.getId())) {
			ids.remove(tlo.getId());
			box.setChecked(false);
		} else {
			ids.add(tlo.getId());
			box.setChecked(true);
		}
	}
	
	private class AttendeesAdapter extends ArrayAdapter<TCListObject> {

		public AttendeesAdapter(Context context, List<TCListObject> objects) {
			super(context, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when none is recycled. The unused fields are hidden once and
			// stay hidden on reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_checkbox, parent, false);
				convertView.findViewById(R.id.initial).setVisibility(View.GONE);
				convertView.findViewById(R.id.icon).setVisibility(View.GONE);
				convertView.findViewById(R.id.sub1).setVisibility(View.GONE);
				convertView.findViewById(R.id.sub2).setVisibility(View.GONE);
			}
			
			TCListObject tlo = getItem(position);
			TextView text = (TextView)convertView.findViewById(R.id.text);
			CheckBox box = (CheckBox)convertView.findViewById(R.id.checkbox);
			text.setText(tlo.getText());
			// The box is not clickable, so taps reach onListItemClick. Its state is reset from ids
			// on every bind because a recycled row may still show another attendee's state.
			box.setClickable(false);
			box.setChecked(ids.contains(tlo.getId()));
			
			return convertView;
		}
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the search thread's message 1 rebuilds the list, while the view is there.
			if (msg.what == 1 && getView() != null) {
				setupList();
			}
		}
	};
	
	private void setupList() {
		List<TCObject> attendees;
		// Before the first submitted search in online-only mode, the list is deliberately empty.
		if (ModuleUtil.searchOnlineOnly(eventid) && firstSearch) {
			attendees = new ArrayList<TCObject>();
		} else {
			String attendeeId = UserModule.getAttendeeId(getContext());
			if (attendeeId != null) {
				// Names are built as "firstname name" and sorted case-insensitively; the query
				// also excludes the current user's attendee id.
				attendees = DB.getQueryFromDb(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == '%1$s' AND id != '%2$s' ORDER BY name COLLATE NOCASE", sqlEscape(eventid), sqlEscape(attendeeId)));
			} else {
				attendees = DB.getQueryFromDb(String.format("SELECT id, firstname || ' ' || name AS name FROM attendees WHERE eventid == '%1$s' ORDER BY name COLLATE NOCASE", sqlEscape(eventid)));
			}
			
		}
		List<TCListObject> list = new ArrayList<TCListObject>();
		
		String activeUserAttendeeId = UserModule.getAttendeeId(getContext());
		
		// The current user is filtered out again here, so the list excludes them whichever query
		// ran.
		for (TCObject attendee : attendees) {
			if (!attendee.get("id").equals(activeUserAttendeeId)) {
				list.add(new TCListObject(attendee.get("id"), attendee.get("name"), null, null, null));
			}
		}
		
		setListAdapter(new AttendeesAdapter(getActivity(), list));

		// The empty-state text depends on the mode: a typing prompt for online-only search,
		// otherwise a no-items label.
		if (list.size() == 0)
		{
			getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
			
			if (ModuleUtil.searchOnlineOnly(eventid)) {
				((TextView)getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
				((TextView)getView().findViewById(R.id.empty)).setTextSize(30);
			} else {
				((TextView)getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendee_label_no_items", R.string.no_items));
			}
		}
		else
		{
			getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);
		}
		
		// Loading is shown only by the search path, so it is checked before being dismissed.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		Intent data = new Intent();
		// For example, ids [a, c] becomes "a,c". It is stored back in invitees and returned as the
		// result extra.
		invitees = TextUtils.join(",", ids);
		data.putExtra("invitees", invitees);
		setResult(Activity.RESULT_OK, data);
		return super.onBackPressed();
	}
	
}
