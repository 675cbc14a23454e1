/*
 * Shows a check-in dashboard for one parent object within an event. It has counters for total,
 * currently-in and checked-out attendees, round buttons that open the attendee search or the badge
 * scanner, and a tabbed pager of check-in lists. When the event's settings disable check-out, only
 * the checked-in tab remains, the other counters and the tab strip are hidden, and no "check out
 * all" menu item is offered. The menu action checks out everyone through CheckinUtil after
 * confirmation, then re-runs onResume on the tab fragments and on this fragment so lists and
 * counters reload. Counters are recomputed from CheckinUtil on every resume.
 */
package com.melvovio.app.modules.checkin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinDetailFragment extends BaseFragment implements View.OnClickListener {

	private String eventid, parenttype, parentid;
	private TextView checkins, currently, checkouts;
	private List<FragmentWithTitle> fragments;
	private boolean disableCheckout;
	/**
	 * Request code used for the camera permission, matched again in onRequestPermissionsResult.
	 */
	private final int REQUEST_PERMISSIONS = 185;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(v==null){
			v = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
		}
		else{
			((ViewGroup)v.getParent()).removeView(v);
			// The already-inflated view is detached from its previous parent before being
			// returned, since a view can belong to only one parent.
			retained = true;
		}
		return v;
	}
	
	/**
	 * Menu item id that onOptionsItemSelected uses to recognise the "check out all" action.
	 */
	private static final int CHECKOUT_ALL	= 43;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// disableCheckout is set in onActivityCreated from the event's checkin settings.
		if(!disableCheckout)
			menu.add(Menu.NONE, CHECKOUT_ALL, Menu.NONE, Localization.getStringByName(getActivity(), "checkin_action_check_out_all_attendees", R.string.Checkout_all_attendees)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == CHECKOUT_ALL){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure_check_out_all_attendees", R.string.Are_you_sure_you_want_to_checkout_all_attendees)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A fresh util is built from the current parent type and id each time, so it
					// always targets the object this screen shows.
					CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
					util.checkoutAllAttendees();
					// Only tab fragments already added are refreshed; the others load fresh data
					// when they are first created.
					for(FragmentWithTitle fr : fragments) {
						if(fr.fr.isAdded())
							fr.fr.onResume();
					}
					// Re-running onResume recomputes the three counters after the bulk check-out.
					onResume();
				}
			}).setNegativeButton(android.R.string.no, null);
			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Localization.setText(getView(), R.id.currentTxt, "checkin_label_currently_in", R.string.Currently_in);
		Localization.setText(getView(), R.id.checkinsTxt, "checkin_label_checked_in", R.string.Checked_in);
		Localization.setText(getView(), R.id.checkoutsTxt, "checkin_label_checked_out", R.string.Checked_out);
		
		eventid = getArguments().getString("eventid");
		parenttype = getArguments().getString("parenttype");
		parentid = getArguments().getString("parentid");
		
		// A missing setting counts as "0", meaning check-out stays enabled.
		if(DB.getFirstObject("checkinsettings", "eventid", eventid).get("disablecheckout", "0").equals("0"))
			disableCheckout = false;
		else
			disableCheckout = true;
		
		checkins = (TextView) getView().findViewById(R.id.checkins);
		currently = (TextView) getView().findViewById(R.id.current);
		checkouts = (TextView) getView().findViewById(R.id.checkouts);
		
		ImageView scan = (ImageView) getView().findViewById(R.id.scan);
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.getPaint().setColor(LO.getLo("navbarColor"));
		// On a white navbar the white circle would hide the icon, so the icon is tinted with the
		// navigation colour instead.
		if(LO.getLo("navbarColor") == Color.WHITE)
			scan.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_barcode, LO.getLo("navigationColor")));
		scan.setBackgroundDrawable(drawable);
		scan.setOnClickListener(this);
		
		ImageView search = (ImageView) getView().findViewById(R.id.search);
		ShapeDrawable drawable1 = new ShapeDrawable(new OvalShape());
		drawable1.getPaint().setColor(LO.getLo("navbarColor"));
		if(LO.getLo("navbarColor") == Color.WHITE)
			search.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_search, LO.getLo("navigationColor")));
		search.setBackgroundDrawable(drawable1);
		search.setOnClickListener(this);
		
		fragments = new ArrayList<FragmentWithTitle>();
		// The boolean flag true selects the checked-in list; the checked-out tab below passes
		// false.
		fragments.add(new FragmentWithTitle(CheckinFragment.newInstance(parenttype, parentid, true), Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in)));
		if(disableCheckout){
			// These counters are looked up on the activity's views, not on this fragment's view.
			getActivity().findViewById(R.id.checkoutCounter).setVisibility(View.GONE);
			getActivity().findViewById(R.id.currentlyInCounter).setVisibility(View.GONE);
		}else{
			fragments.add(new FragmentWithTitle(CurrentlyInFragment.newInstance(parenttype, parentid), Localization.getStringByName(getActivity(), "checkin_label_currently_in", R.string.Currently_in)));
			fragments.add(new FragmentWithTitle(CheckinFragment.newInstance(parenttype, parentid, false), Localization.getStringByName(getActivity(), "checkin_label_checked_out", R.string.Checked_out)));
		}
		
		// Pages are nested inside this fragment, so they are managed by its child fragment
		// manager.
		SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());
		ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);
		
		View container = getView().findViewById(R.id.tabscontainer);
		container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		
		tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabs.setTextColor(LO.getLo("topTabTextColor"));
		
		// With a single tab the strip serves no purpose, so its container is hidden.
		if(disableCheckout)
			container.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CheckinUtil util = new CheckinUtil(getActivity(), parenttype, parentid);
		int in = util.getCurrentlyIn();
		int out = util.getCheckout();
		// Example: 7 currently in and 3 checked out gives 10 shown as checked in.
		int total = in + out;
		
		checkins.setText(""+total);
		currently.setText(""+in);
		checkouts.setText(""+out);
	}

	@Override
	public void onClick(View v) {
		// Both destinations receive the same event, parent type and parent id extras.
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		intent.putExtra("parenttype", parenttype);
		intent.putExtra("parentid", parentid);
		
		switch(v.getId()){
		case R.id.search:
			Navigation.open(getActivity(), intent, Navigation.CHECKIN_ATTENDEELIST, Localization.getStringByName(getActivity(), "checkin_action_search", R.string.search));
			break;
		case R.id.scan:
			// Without camera permission the scanner is not opened; a permission request is made
			// instead, tagged with REQUEST_PERMISSIONS.
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS);
			} else {
				Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan", R.string.scan_now));
			}
			break;
		}
	}

	/**
	 * Serves the tab fragments and their titles in list order, so tab order follows the order they
	 * were added in onActivityCreated.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		private List<FragmentWithTitle> fragments;
		
		public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position).fr;
		}
		
		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).title;
		}
	}

	/**
	 * Pairs a tab's fragment with the localized title shown in the tab strip.
	 */
	private class FragmentWithTitle{
		public Fragment fr;
		public String title;
		
		public FragmentWithTitle(Fragment fr, String title){
			this.fr = fr;
			this.title = title;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				Intent intent = new Intent();
				intent.putExtra("eventid", eventid);
				intent.putExtra("parenttype", parenttype);
				intent.putExtra("parentid", parentid);
				// The permission is checked again directly rather than by reading grantResults,
				// and the scanner opens only if it is now granted.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					Navigation.open(getActivity(), intent, Navigation.CHECKIN_SCAN, Localization.getStringByName(getActivity(), "checkin_action_scan", R.string.scan_now));
				break;
		}
	}
}
