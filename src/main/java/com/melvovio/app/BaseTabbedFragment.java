/*
 * This is the base for tabbed screens. It inflates the tab layout once, with the add button and
 * FAB hidden, and reuses it when the view is recreated. A subclass fills fragments and then calls
 * setupAdapterAndViewpager, which binds them to a ViewPager and tab strip, marks each tab as a
 * child so it leaves the action bar alone, and applies configured colors. A 415 result arriving
 * without data finishes the activity with a 415 result that links back to this screen's launcher.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.classes.FragmentWithTitlePagerAdapter;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTabbedFragment extends BaseFragment {
	
	public List<FragmentWithTitle> fragments = new ArrayList<FragmentWithTitle>();
    public String eventid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// On reuse, the view is detached from its old parent because a view can only have one
		// parent. retained then lets subclasses skip one-time setup.
		if (v==null) {
			v = inflater.inflate(R.layout.fragment_tabs, container, false);

            v.findViewById(R.id.add_button).setVisibility(View.GONE);
            v.findViewById(R.id.fab).setVisibility(View.GONE);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		
		return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment requires arguments; eventid is null when the "eventid" key is missing.
        eventid = getArguments().getString("eventid");
    }

    /**
     * This must run after the view exists and after fragments is filled, because the adapter
     * receives the list as it stands.
     */
    protected void setupAdapterAndViewpager(){
		FragmentWithTitlePagerAdapter adapter = new FragmentWithTitlePagerAdapter (fragments, getChildFragmentManager());
		
		ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
		mViewPager.setAdapter(adapter);
		
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);

		View container = getView().findViewById(R.id.tabscontainer);
		
		// With only one tab the whole tab bar is hidden, so a single fragment shows without a
		// strip.
		if (fragments.size() < 2) 
			container.setVisibility(View.GONE);
		
		// make child fragment without toolbar
		for (FragmentWithTitle fragmentWithTitle : fragments) 
			fragmentWithTitle.fr.markAsChildFragment();
		
		
		container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
		tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
		tabs.setTextColor(LO.getLo("topTabTextColor"));
	}
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The link has the form "/launcherId:" followed by this fragment's "launcherid" argument.
        // Results with data are left for the normal activity path.
        if(resultCode == BaseLauncher.RESTART && data == null){
            Intent linkIntent = new Intent();
            linkIntent.putExtra("eventid",eventid);
            linkIntent.putExtra("linktomodule", "/launcherId:"+getArguments().getString("launcherid"));
            getActivity().setResult(BaseLauncher.RESTART, linkIntent);
            getActivity().finish();

        }
    }
}
