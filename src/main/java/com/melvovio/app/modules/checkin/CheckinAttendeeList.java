/*
 * Lists every attendee of an event, filtered live by a search bar over name and scan code. Each
 * row has check-in and check-out buttons and a status line. A CheckinUtil bound to the parent type
 * and id from the arguments records each click and supplies the status text, which is refreshed in
 * place on that row only. The adapter keeps the full list and a filtered view of it, and all row
 * lookups go through the filtered view. The event's checkin settings decide whether the check-out
 * button appears.
 */
package com.melvovio.app.modules.checkin;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinAttendeeList extends BaseListFragment implements SearchBar.TextChangedListener{
	
	private CheckinUtil checkinutil;
	private CheckinAttendeeAdapter adapter;
	private String eventid;
	private boolean disableCheckout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(v==null)
			v = inflater.inflate(R.layout.listview, container, false);
		else{
			retained = true;
			((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The fragment registers itself as the search listener, so every text change reaches
		// textChanged and from there the adapter's filter.
		SearchBar searchBar = new SearchBar((SearchBar.TextChangedListener) this);
		searchBar.onCreateOptionsMenu(menu, inflater);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// checkinutil must exist before the adapter is set, because every row binding and click
		// calls into it.
		checkinutil = new CheckinUtil(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
		eventid = getArguments().getString("eventid");
		// The setting defaults to "0" when absent, and any value other than "0" disables
		// check-out.
		if(DB.getFirstObject("checkinsettings", "eventid", eventid).get("disablecheckout", "0").equals("0"))
			disableCheckout = false;
		else
			disableCheckout = true;
		
		// The query returns the first and last name already joined into one "name" column and
		// sorts by first name, then last name, using locale-aware collation.
		String query = String.format("SELECT id, firstname || ' ' || name AS name, imageurl, order_value, scancode FROM attendees WHERE eventid == %1$s ORDER BY firstname COLLATE LOCALIZED, name COLLATE LOCALIZED",DatabaseUtils.sqlEscapeString(String.valueOf(eventid)));
		List<TCObject> listitems = DB.getQueryFromDb(query);
		List<Object> list = new ArrayList<Object>();
		for(TCObject tco : listitems){
			// A missing image URL becomes "", which getView tests to decide between the image and
			// the initial.
			TCListObject tlo = new TCListObject(tco.get("id"), tco.get("name"), null, null, tco.get("imageurl", ""));
			// The scan code is included in the search text, so typing part of a badge code also
			// finds the attendee.
			tlo.setSearch(tco.get("firstname", "") + " " + tco.get("name", "") + " " + tco.get("scancode", ""));
			list.add(tlo);
		}
		adapter = new CheckinAttendeeAdapter(getActivity(), list);
		setListAdapter(adapter);
	}
	
	/**
	 * Holds the unfiltered attendees in items and the rows currently visible in filtered; getItem
	 * and getCount read only filtered.
	 */
	private class CheckinAttendeeAdapter extends ArrayAdapter<Object>{
				
		private Filter filter;
		private List<Object> items = new ArrayList<Object>();
		private List<Object> filtered = new ArrayList<Object>();
		private FastImageLoader fil;
		
		public CheckinAttendeeAdapter(Context context, List<Object> objects) {
			super(context, 0, objects);
			
			// Both lists start as copies of the same objects, so the whole list is visible until a
			// search is typed.
			items.addAll(objects);
			filtered.addAll(objects);
			
			fil = new FastImageLoader(context);
		}
		
		@Override
		public Object getItem(int position) {
			return filtered.get(position);
		}
		
		@Override
		public int getCount() {
			return filtered.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// Button borders and colours are set only when a row is first inflated; recycled rows
			// keep that styling.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_checkin_out, parent, false);
				UI.setFont((ViewGroup) convertView);
				
				GradientDrawable drawable = (GradientDrawable) convertView.findViewById(R.id.checkin).getBackground();
				// The stroke is 1dp converted to pixels and uses the theme's navbar colour.
				drawable.setStroke(Converter.convertDpToPixel(1, getContext()), LO.getLo("navbarColor"));
				convertView.findViewById(R.id.checkin).setBackgroundDrawable(drawable);
				drawable = (GradientDrawable) convertView.findViewById(R.id.checkout).getBackground();
				drawable.setStroke(Converter.convertDpToPixel(1, getContext()), LO.getLo("navbarColor"));
				convertView.findViewById(R.id.checkout).setBackgroundDrawable(drawable);
				
				((TextView)convertView.findViewById(R.id.checkin)).setTextColor(LO.getLo("navbarColor"));
				((TextView)convertView.findViewById(R.id.checkout)).setTextColor(LO.getLo("navbarColor"));
			}
			
			final TCListObject tlo = (TCListObject) getItem(position);
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView initial = (TextView) convertView.findViewById(R.id.initial);
			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
			TextView checkin = (TextView) convertView.findViewById(R.id.checkin);
			TextView checkout = (TextView) convertView.findViewById(R.id.checkout);
			Localization.setText(checkin, "checkin_label_check_in", R.string.Check_in);
			Localization.setText(checkout, "checkin_label_check_out", R.string.Check_out);
			
			// disableCheckout does not change while the fragment lives, so hiding the button here
			// without ever re-showing it keeps recycled rows consistent.
			if(disableCheckout)
				checkout.setVisibility(View.GONE);
			
			if(tlo.getImg().equals("")){
				initial.setVisibility(View.VISIBLE);
				icon.setVisibility(View.GONE);
				// Example: text "anna smith" gives the initial that Converter derives from it,
				// shown in upper case.
				initial.setText(Converter.getInitial(tlo.getText()).toUpperCase());
			}
			else{
				initial.setVisibility(View.GONE);
				icon.setVisibility(View.VISIBLE);
				fil.DisplayImage(tlo.getImg(), icon);
			}
			
			text.setText(tlo.getText());
			// The status line comes from the check-in state for this attendee id, not from the
			// cached row object.
			sub1.setText(checkinutil.getCheckinString(tlo.getId()));
			
			// New listeners are made on every bind, so a recycled row always acts on the attendee
			// it is currently showing.
			checkin.setOnClickListener(new CheckinClickListener(tlo, convertView));
			checkout.setOnClickListener(new CheckoutClickListener(tlo, convertView));
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			if(filter == null)
				filter = new AttendeeFilter();
			
			return filter;
		}
		
		private class AttendeeFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				CharSequence sequence = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				List<Object> filt = new ArrayList<Object>();
				// An empty search restores the full items list rather than an empty result.
				if(sequence != null && sequence.toString().length() > 0)	{
					int l = items.size();
					for(int i = 0;i<l;i++)	{
						// Only objects whose class is exactly TCListObject are tested; anything
						// else in items is left out of search results.
						if(items.get(i).getClass() == TCListObject.class){
							TCListObject tlo = (TCListObject) items.get(i);
							String text = tlo.getSearch().toLowerCase();
							// Matching is a case-insensitive substring test, so "ann" matches
							// search text starting "Anna Smith".
							if(text.contains(sequence))
								filt.add(tlo);
						}
					}
					result.count = filt.size();
					result.values = filt;
				}
				else	{
					result.count = items.size();
					result.values = items;
				}
				return result;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The published list replaces filtered wholesale, and both notifications make the
				// list redraw from the new data.
				filtered = (List<Object>) results.values;
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void textChanged(CharSequence s, int count) {
		// Filter runs performFiltering off the UI thread and then delivers publishResults on it.
		adapter.getFilter().filter(s);
	}
	
	private class CheckinClickListener implements View.OnClickListener{
		
		private TCListObject tlo;
		private View view;
		
		public CheckinClickListener(TCListObject tlo, View view) {
			this.tlo = tlo;
			this.view = view;
		}
		
		@Override
		public void onClick(View v) {
			// Only this row's status line is re-read after recording, instead of rebinding the
			// whole list.
			checkinutil.checkin(tlo.getId());
			TextView sub1 = (TextView) view.findViewById(R.id.sub1);
			sub1.setText(checkinutil.getCheckinString(tlo.getId()));
		}
	}
	private class CheckoutClickListener implements View.OnClickListener{
		
		private TCListObject tlo;
		private View view;
		
		public CheckoutClickListener(TCListObject tlo, View view) {
			this.tlo = tlo;
			this.view = view;
		}
		
		@Override
		public void onClick(View v) {
			// Check-out follows the same pattern as check-in: record through checkinutil, then
			// refresh this row's status.
			checkinutil.checkout(tlo.getId());
			TextView sub1 = (TextView) view.findViewById(R.id.sub1);
			sub1.setText(checkinutil.getCheckinString(tlo.getId()));
		}
	}
}
