/*
 * Builds a tabbed news screen for one type/typeid pair, with a tab for stored news and one for
 * each social feed set in the matching social record. onActivityCreated reads the arguments,
 * collects child fragments with their localized titles, and hands them to a pager adapter that the
 * sliding tab strip follows. The inflated view is kept across view recreation, and the retained
 * flag makes the tab setup run only on the first creation. An options menu item opens a system
 * share chooser when social sharing is enabled for the news module.
 */
package com.melvovio.app.modules.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class NewsTabsFragment extends BaseFragment{

	private String type;
	private String typeid;
	/**
	 * Item id for the share menu entry; onOptionsItemSelected matches on this value.
	 */
	private final int SHARE = 434;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fields are restored from saved state only when both are still unset, so values already
		// held by a kept instance win over the bundle.
		if(type==null && typeid==null && savedInstanceState != null){
			type = savedInstanceState.getString("type");
			typeid = savedInstanceState.getString("typeid");
		}
		
		// A view kept from an earlier creation is detached from its old parent before being
		// returned, since a view can have only one parent; retained then tells onActivityCreated
		// not to rebuild the tabs.
		if(v==null){
			v = inflater.inflate(R.layout.fragment_tabs, container, false);
		}else{
			if(v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("type", type);
		outState.putString("typeid", typeid);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The share item is added only when ModuleUtil reports social share for the news table and
		// the typeid argument; its icon is tinted with the layout navigationColor.
		if(ModuleUtil.hasSocialShareForModule(ModuleUtil.TABLE_NEWS, getArguments().getString("typeid"))){
			MenuItem item = menu.add(Menu.NONE, SHARE, Menu.NONE, Localization.getStringByName(getActivity(), "news_action_share", R.string.share));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_share, LO.getLo("navigationColor")));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case SHARE:
				share();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void share() {
		// The text comes from the first stored social record: its twithash field, with its twitter
		// field passed as the second argument to get; the subject is the app name.
		TCObject social = DB.getFirstObject("social");
		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, social.get("twithash", social.get("twitter")));
		startActivity(Intent.createChooser(shareIntent, "Share"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!retained){
			// Setup runs only for a freshly inflated view, because a retained view already has its
			// adapter and tab strip wired.
			AdHelper.showAds(this, AdHelper.buildPath("1", "list", null));


			final Bundle arguments = getArguments();
			type = arguments.getString("type");
			typeid = arguments.getString("typeid");
			final String tab = arguments.getString("tab");
			
			// Tabs are added in fixed order news, Twitter, Facebook, Instagram: news needs at
			// least one stored row for this type and typeid, and the others need their key in the
			// social record. For example, news rows plus facebookid and instagramsearchurl give
			// three tabs at indices 0, 1 and 2.
			TCObject social = DB.getFirstObject("social", type, typeid);
			final List<FragmentWithTitle> fragments = new ArrayList<FragmentWithTitle>();

			if(DB.getSize("news", type, typeid)>0) fragments.add(new FragmentWithTitle(NewsListFragment.newInstance(type, typeid), Localization.getStringByName(getActivity(), "news_label_news", R.string.cell_news)));
			if(social.has("twittersearchurl"))fragments.add(new FragmentWithTitle(TwitterListFragment.newInstance(type, typeid), Localization.getStringByName(getActivity(), "news_label_twitter", R.string.Twitter)));
			if(social.has("facebookid"))fragments.add(new FragmentWithTitle(FacebookFragment.newInstance(type, typeid),Localization.getStringByName(getActivity(), "news_label_facebook", R.string.Facebook)));
			if(social.has("instagramsearchurl"))fragments.add(new FragmentWithTitle(InstagramFragment.newInstance(type, typeid), Localization.getStringByName(getActivity(), "news_label_instagram", R.string.Instagram)));

			// With no tabs the pager gets no adapter and the tab strip is left unset.
			if(fragments.size()==0)return;

			// The child fragment manager is used because the pages are nested inside this
			// fragment.
			SectionsPagerAdapter adapter = new SectionsPagerAdapter(fragments, getChildFragmentManager());

			ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
			mViewPager.setAdapter(adapter);

			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
			tabs.setShouldExpand(true);
			tabs.setViewPager(mViewPager);
			
			View container = getView().findViewById(R.id.tabscontainer);
			// A single tab hides the whole tab bar, leaving only its page visible.
			if(fragments.size()<2) container.setVisibility(View.GONE);
			container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
			
			tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
			tabs.setTextColor(LO.getLo("topTabTextColor"));

			// Instagram is always appended last when present, so the last index opens it; with
			// news and Instagram only, getCount is 2 and page 1 is selected.
			if(tab!=null&&tab.equals("instagram")){
				mViewPager.setCurrentItem(adapter.getCount()-1);
			}
		}
	}

	/**
	 * Pages come straight from the list built in onActivityCreated, so positions follow its
	 * insertion order.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private List<FragmentWithTitle> fragments;

		public SectionsPagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position).fr;
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragments.get(position).title;
		}
	}

	/**
	 * Pairs a page fragment with the tab title that the adapter returns from getPageTitle.
	 */
	private class FragmentWithTitle{
		public Fragment fr;
		public String title;

		public FragmentWithTitle(Fragment fr, String title) {
			this.fr = fr;
			this.title = title;
		}
	}
}
