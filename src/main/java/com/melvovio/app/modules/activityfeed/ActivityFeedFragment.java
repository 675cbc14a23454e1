/*
 * Shows an event's activity feed in a swipeable tab pager, and adds a leaderboard tab unless the
 * event's activityfeedsettings row disables it. Both child fragments get the same loading dialog.
 * The leaderboard's data is requested through ActivityFeedRequest only when its tab is selected.
 * The tab strip is tinted from LO colours and is hidden when there is only one tab. A 415 result
 * with no data closes the host activity and passes the event and launcher back to the caller.
 */
package com.melvovio.app.modules.activityfeed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.classes.FragmentWithTitlePagerAdapter;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityFeedFragment extends BaseFragment {
    /**
     * Read from the arguments in onActivityCreated and reused later by the page listener and by
     * onActivityResult.
     */
    private String eventid;
    private boolean leaderboardActive = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept when the view is recreated. On a later call it is first
        // detached from its previous parent, because a view can have only one parent, and retained
        // is set.
        if (v == null){
            v = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            ((ViewGroup)v.getParent()).removeView(v);
            retained=true;
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        eventid = getArguments().getString("eventid");
        // A missing setting defaults to "0", so the leaderboard is shown; any other value, such as
        // "1", hides it.
        if (DB.getFirstObject("activityfeedsettings", "eventid", eventid).get("disable_leaderboard", "0").equals("0")) leaderboardActive = true;
        else leaderboardActive = false;

        List<FragmentWithTitle> fragments = new ArrayList<>();
        // The feed is always the first page. Titles come from Localization, with the bundled
        // string resource as fallback.
        fragments.add(new FragmentWithTitle(FeedFragment.newInstance(eventid, loading), Localization.getStringByName(getActivity(), "activityfeed_label_activity_feed", R.string.Activity_feed)));

        if (leaderboardActive) {
            fragments.add(new FragmentWithTitle(LeaderbordFragment.newInstance(eventid, loading), Localization.getStringByName(getActivity(), "activityfeed_label_leadboard", R.string.Leaderbord)));
        }

        // make child fragment without toolbar
        for (FragmentWithTitle fragmentWithTitle : fragments)
            fragmentWithTitle.fr.markAsChildFragment();

        final FragmentWithTitlePagerAdapter adapter = new FragmentWithTitlePagerAdapter(fragments, getChildFragmentManager());
        ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mViewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // load the leaderboard when its tab is selected
                Fragment f = adapter.getItem(position);
                // The exact class comparison means only the leaderboard page triggers a fetch, and
                // it fetches again each time that tab is selected.
                if(f.getClass() == LeaderbordFragment.class){
                    if (loading != null && !loading.isShowing()) loading.show();
                    ActivityFeedRequest.getLeaderboard(getActivity(), (LeaderbordFragment)f, eventid);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        View container = getView().findViewById(R.id.tabscontainer);

        // When the feed is the only page, the whole tab container is hidden and only the pager
        // remains.
        if(fragments.size() < 2){
            container.setVisibility(View.GONE);
        }

        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 415 result with no data intent is handled. It is re-sent with the event id and a
        // link of the form "/launcherId:" plus the launcherid argument, so "12" gives
        // "/launcherId:12", and then the activity finishes.
        if (resultCode == BaseLauncher.RESTART && data == null){
            Intent resultData = new Intent();
            resultData.putExtra("eventid", eventid);
            resultData.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(BaseLauncher.RESTART, resultData);
            getActivity().finish();
        }
    }
}
