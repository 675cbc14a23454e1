/*
 * Shows places in two tabs, a list and a map, inside a ViewPager with a sliding tab strip.
 * onActivityCreated reads the arguments, builds both child fragments with the same filter list,
 * styles the tabs and asks for location permissions. A filter action appears when category groups
 * exist and opens a filter screen. Its result reaches both children through update, and permission
 * results are forwarded to both.
 */
package com.melvovio.app.modules.places;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.filter.FilterFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends BaseFragment {

	private PlaceListFragment listFragment;
	private PlaceMapFragment mapFragment;

	/**
	 * parentid starts as "0" but is always replaced from the arguments in onActivityCreated.
	 */
	private String parentid = "0", exhibitorid;
	private double lat, lon;

	/**
	 * Menu item id checked in onOptionsItemSelected.
	 */
	private final int FILTER = 41;
	private final int REQUEST_PERMISSIONS = 185;
	/**
	 * Current group-name filter; null means no filter.
	 */
	private ArrayList<String> checkeditems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Counts only groups whose parent is the group named 'placescategories'; with none, no
		// filter action is shown.
		String query = "SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name";
		List<TCObject> filters = DB.getQueryFromDb(query);
		if(filters.size()>0){
			MenuItem item=menu.add(0, FILTER, 0, Localization.getStringByName(getActivity(), "place_action_filter", R.string.filter));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.filter, LO.getLo("navigationColor")));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case FILTER:
			filter();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sends every category name under the extra key "null" and, if any, the current selection. The
	 * chosen names come back in onActivityResult.
	 */
	public void filter(){
		ArrayList<String> categories = new ArrayList<String>();
		List<TCObject> placeCats = DB.getQueryFromDb("SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name");
		for(TCObject object:placeCats)
			categories.add(object.get("name"));

		Intent intent = new Intent();
		intent.putStringArrayListExtra("null", categories);

		if(checkeditems != null)
			intent.putStringArrayListExtra("checkeditems", checkeditems);

		Navigation.openForResult(getActivity(), intent, Navigation.FILTER, Localization.getStringByName(getActivity(), "place_action_filter", R.string.filter), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK updates the filter. The same list object goes to both children, and
		// PlaceMapFragment.update sorts it in place.
		if(resultCode == Activity.RESULT_OK){
			ArrayList<String> results = data.getStringArrayListExtra(FilterFragment.RESULTS);
			checkeditems = results;

			listFragment.update(results);
			mapFragment.update(results);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same reuse pattern as the map: the inflated view is kept and detached from its old
		// parent on later calls.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_tabs, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A retained fragment keeps its fields and child fragments from the first run, so nothing
		// is rebuilt.
		if (retained) return; // if retained fragment was detached

		Bundle arguments = getArguments();
		parentid = arguments.getString("parentid");

		// A groupid starts the filter as that group's name, so every group sharing the name is
		// matched.
		if(arguments.getString("groupid") != null){
			checkeditems = new ArrayList<String>();
			checkeditems.add(DB.getFirstObject("groups", "id", arguments.getString("groupid")).get("name"));
		}

		exhibitorid = arguments.getString("exhibitorid");

		lat = arguments.getDouble("lat");
		lon = arguments.getDouble("lon");

		listFragment = PlaceListFragment.newInstance(parentid, checkeditems);
		// Both children share the checkeditems object and the same coordinates.
		mapFragment = PlaceMapFragment.newInstance(parentid, exhibitorid, lat, lon, checkeditems);

		SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true); 

		tabs.setViewPager(mViewPager);
		View container = getView().findViewById(R.id.tabscontainer);
		
		// With an exhibitor, the map tab at index 1 opens first.
		if(exhibitorid != null)
			mViewPager.setCurrentItem(1);
		
        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        tabs.setIndicatorColor (LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));
        
        // Requests both permissions when either one is missing.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
        }
        
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both children get every result and re-check the permissions themselves.
		listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Returns the two prebuilt fragments instead of creating new ones, so update and permission
	 * calls reach the instances shown in the pager.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = listFragment;
				break;
			case 1:
				fragment = mapFragment;
				break;
			default: break;
			}
			
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A restored pager hands back its old children without getItem; they take the fields' place.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (position == 0)
				listFragment = (PlaceListFragment) fragment;
			else
				mapFragment = (PlaceMapFragment) fragment;
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Localized tab titles, with string resources as fallbacks; any position beyond 1 gets
			// null.
			String title = null;
			switch (position) {
			case 0: title = Localization.getStringByName(getActivity(), "place_label_list", R.string.venuetab1); break;
			case 1: title = Localization.getStringByName(getActivity(), "place_label_map", R.string.venuetab2); break;

			default: break;
			}

			return title;
		}
	}
}
