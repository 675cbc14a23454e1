/*
 * Lists attendees for an event, loaded by AroundMeRequest on a background thread and delivered
 * back through succes or onError on the UI thread. A non-cancelable progress dialog covers the
 * first load, and pull-to-refresh reloads the list. Both callbacks stop the refresh spinner,
 * dismiss the dialog and update the empty-list description. The launcher's "splashscreenurl" opens
 * in Gallery on first run and again from an info menu item. Tapping an attendee row opens the
 * attendee detail screen.
 */
package com.melvovio.app.modules.aroundme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.aroundme.util.AroundMeRequest;
import com.melvovio.app.modules.aroundme.util.AroundMeRequest.AroundMeListener;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListObject.TCListObjectAdapter;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;

public class AroundMeFragment extends BaseListFragment implements AroundMeListener{
	/**
	 * This is the menu item id for the info action, matched in onOptionsItemSelected.
	 */
	private final int INFO = 16;
	private String eventid;
	private String launcherid;
	private TCObject launcher;
	private ProgressDialog dialog;
	private SwipeRefreshLayout swipeContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across calls. A view can have only one parent, so a reused
		// view is first detached from its old container.
		if(v == null)
			v = inflater.inflate(R.layout.listview_refresh, container, false);
    	else {
    		if (v.getParent() != null)
    			((ViewGroup)v.getParent()).removeView(v);
    		// Marks that the existing view was reused rather than inflated again.
    		retained = true;
    	}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		eventid = getArguments().getString("eventid");
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers", "id", launcherid);
		
		swipeContainer = (SwipeRefreshLayout)getView().findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				getData();
			}
		});
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		// The user can't dismiss the dialog. Only succes or onError closes it.
		dialog.setCancelable(false);
		dialog.show();
		getData();
		firstRun();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);
		
		// The launcher is read again here rather than taken from the field set in
		// onActivityCreated.
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers", "id", launcherid);
		// The info item is added only when the launcher has splash screen URLs to show.
		if(launcher.has("splashscreenurl")){
			MenuItem item = menu.add(0, INFO, 0, Localization.getStringByName(getActivity(), "aroundme_label_info", R.string.info));
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_question_nav, LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == INFO){
			Intent i = new Intent(getActivity(), Gallery.class);
			i.putExtra("urls", launcher.get("splashscreenurl"));
			i.putExtra("showClose", true);
			startActivity(i);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object o = l.getItemAtPosition(position);
		// The exact class check skips the String section headers that AroundMeRequest puts between
		// attendees in long lists.
		if(o.getClass() == TCListObject.class){
			TCListObject tlo = (TCListObject)o;
			Intent i = new Intent();
			i.putExtra("id", tlo.getId());
			Navigation.open(getActivity(), i, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
		}
	}
	
	private void setMessage(){
		TextView description = (TextView)getView().findViewById(R.id.description);
		ListAdapter adapter = getListAdapter();
		// When there is no adapter or no rows, the launcher's description fills the empty space.
		// Otherwise the description is cleared.
		if(adapter == null || adapter.getCount() == 0){
			TCObject lo = DB.getFirstObject("launchers", "id", launcherid);
			description.setText(lo.get("description", ""));
		} else {
			description.setText("");
		}
	}
	
	private void firstRun(){
		// The preferences file is named after the class's toString, so the flag is shared by every
		// launcher using this fragment.
		SharedPreferences pref = getActivity().getSharedPreferences(AroundMeFragment.class.toString(), Context.MODE_PRIVATE);
		// The flag defaults to true and is cleared only when the splash is actually shown. A
		// launcher without "splashscreenurl" therefore leaves it set.
		if (pref.getBoolean("first", true) && launcher.has("splashscreenurl")) {
			Intent i = new Intent(getActivity(), Gallery.class);
			i.putExtra("urls", launcher.get("splashscreenurl"));
			i.putExtra("showClose", true);
			startActivity(i);
			
			pref.edit().putBoolean("first", false).commit();
		}
	}
	
	public void getData(){
		// The event id is read from the arguments on every call, including refreshes.
		AroundMeRequest.get(getActivity(), this, getArguments().getString("eventid"));
	}

	@Override
	public void succes(List<Object> listitems, String message) {
		// The response can arrive after the view is destroyed, and in that case it is dropped.
		if (getView() == null)
			return;
    	swipeContainer.setRefreshing(false);
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    	// An optional message from the server is shown in an alert alongside the list.
    	if(message != null && !message.equals(""))
			new AlertDialog.Builder(getActivity()).setMessage(message)
			.setPositiveButton(android.R.string.ok, null).show();
		// A new adapter replaces the old list on every successful load.
		TCListObjectAdapter adapter = new TCListObjectAdapter(getActivity(), listitems, R.drawable.icon_attendee);
		setListAdapter(adapter);
		setMessage();
	}
	
	@Override
	public void onError(String message) {
		if (getView() == null)
			return;
    	swipeContainer.setRefreshing(false);
    	if(dialog != null && dialog.isShowing())
    		dialog.dismiss();
    	// A null message means the response couldn't be parsed, so a localized connection message
    	// is shown instead.
    	new AlertDialog.Builder(getActivity()).setMessage((message != null) ? message : Localization.getStringByName(getActivity(), "general_alert_message_please_check_your_connection", R.string.nointernetanddb)).setPositiveButton(android.R.string.ok, null).show();
    	setMessage();
	}
}
