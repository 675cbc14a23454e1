/*
 * Hosts the camera scanner above a pager of one or two CheckinScannerFragments, for check-in and
 * check-out, and routes each scan result to the fragment on the current page. The check-out page
 * is left out, and the tab strip hidden, when the current event's checkinsettings row sets
 * disablecheckout to anything but "0". The camera runs between onResume and onPause and is started
 * again shortly after each result. Switching tabs by hand asks for confirmation, and declining
 * switches back.
 */
package com.melvovio.app.modules.checkin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler, ViewPager.OnPageChangeListener {

	private CheckinScannerFragment checkinFragment,checkoutFragment;
	private ViewPager mViewPager;
	private ZXingScannerView scanner;
	private boolean codeChange;
	private boolean disableCheckout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// v and retained belong to BaseFragment; when the fragment is recreated, the cached view
		// is detached from its old parent and retained is set.
		if(v == null){
			v = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
		}else{
			((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A missing field falls back to "0", so checkout stays enabled unless the setting holds
		// some other value.
		if(DB.getFirstObject("checkinsettings", "eventid", Event.getInstance().getId()).get("disablecheckout", "0").equals("0"))
			disableCheckout=false;
		else
			disableCheckout=true;

		// Both scanner fragments share parenttype and parentid and differ only in direction;
		// checkoutFragment stays null when checkout is disabled.
		checkinFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), true);
		
		if(!disableCheckout)
			checkoutFragment = CheckinScannerFragment.newInstance(getArguments().getString("parenttype"), getArguments().getString("parentid"), false);
		
		List<FragmentWithTitle> fragments = new ArrayList<CheckinScanFragment.FragmentWithTitle>();
		fragments.add(new FragmentWithTitle(checkinFragment, Localization.getStringByName(getActivity(), "checkin_label_check_in", R.string.Check_in)));
		if(!disableCheckout)
			fragments.add(new FragmentWithTitle(checkoutFragment, Localization.getStringByName(getActivity(), "checkin_label_check_out", R.string.Check_out)));
		// Uses the child fragment manager so the scanner fragments become children of this one;
		// CheckinScannerFragment reaches this view through getParentFragment to find its popup
		// container.
		SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments,getChildFragmentManager());

		mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);		
		
		View container = getView().findViewById(R.id.tabscontainer);
		// With a single tab there is nothing to switch, so the whole strip is hidden.
		if(disableCheckout)
			container.setVisibility(View.GONE);
		
		container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		
		tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabs.setTextColor(LO.getLo("topTabTextColor"));
		
		tabs.setOnPageChangeListener(this);
		
		scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
		scanner.setAutoFocus(true);
		scanner.setResultHandler(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		scanner.startCamera();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		scanner.stopCamera();
	}
	
	/**
	 * The page index follows the list order: 0 is check-in and 1 is check-out. With checkout
	 * disabled only page 0 exists, so the null checkoutFragment is never reached.
	 */
	@Override
	public void handleResult(Result rawResult) {
		int page = mViewPager.getCurrentItem();
		switch (page) {
		case 0:
			checkinFragment.handleResult(rawResult);
			break;
		case 1:
			checkoutFragment.handleResult(rawResult);
			break;
		}
		
		// Calls startCamera again after 250 ms, skipped once the fragment has lost its activity.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(getActivity() != null && scanner != null)
					scanner.startCamera();
			}
		}, 250);
	}

	
	/**
	 * Serves the scanner fragments in list order, and the tab strip shows their titles.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		private List<FragmentWithTitle> fragments;
		
		public SectionsPagerAdapter(List<FragmentWithTitle> fragments,FragmentManager fm) {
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

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	/**
	 * A tab change not made by the dialog itself asks for confirmation. Choosing No moves to the
	 * other page with codeChange set, so the onPageSelected call this triggers only clears the
	 * flag instead of opening a second dialog. For example, a swipe from 0 to 1 shows the dialog,
	 * No calls setCurrentItem(0), and onPageSelected(0) finds codeChange true and resets it.
	 */
	@Override
	public void onPageSelected(final int position) {
		if(codeChange){
			codeChange = false;
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(Localization.getStringByName(getActivity(), "checkin_alert_message_are_you_sure", R.string.Are_you_sure))
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					codeChange = true;
					mViewPager.setCurrentItem(position==1?0:1);
				}
			}).show();
		}
	}
	
	/**
	 * Pairs a page's fragment with its tab title for SectionsPagerAdapter.
	 */
	private class FragmentWithTitle{
		public Fragment fr;
		public String title;
		
		public FragmentWithTitle(Fragment fr,String title){
			this.fr = fr;
			this.title = title;
		}
	}
}
