/*
 * Wraps an ActivityFeedView for one event in a SwipeRefreshLayout and gives logged-in users an
 * action that opens the add-post screen. Pull-to-refresh and normal resumes both go through
 * onResume, which passes the call on to the feed view. The view reports completion through
 * dataLoaded, which stops the refresh spinner and dismisses the shared loading dialog passed in by
 * newInstance.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

public class FeedFragment extends BaseFragment implements ActivityFeedView.FeedListener {
    /**
     * Menu item id of the add action, checked in onOptionsItemSelected.
     */
    private final static int NEW = 2016;
    private SwipeRefreshLayout swipeLayout;
    private ActivityFeedView afv;

    private String eventid;

    private ProgressDialog loading;


    /**
     * Sets eventid and the loading dialog directly on fields rather than through the arguments
     * bundle.
     */
    public static FeedFragment newInstance(String eventid, ProgressDialog loading){
        FeedFragment fr = new FeedFragment();
        fr.eventid = eventid;
        fr.loading = loading;

        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The dialog is shown here and again in onCreateView, and skipped when it is already
        // showing. dataLoaded is the only place that dismisses it.
        if(loading != null && !loading.isShowing()){
            loading.show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only logged-in users get the add action; its icon is tinted with navigationColor.
        if(UserModule.isLoggedIn(getActivity())){
            MenuItem item = menu.add(0, NEW, 0, Localization.getStringByName(getActivity(), "activityfeed_action_add", R.string.add));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_notes, LO.getLo("navigationColor")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == NEW){
            Intent i = new Intent();
            i.putExtra("eventid", eventid);
            i.putExtra("adjustResize", true);
            // Opens the add-post screen and passes it the event id and an adjustResize flag
            // through Navigation.
            Navigation.open(getActivity(), i, Navigation.ACTIVITY_ADD_POST, "");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and feed view are built once and reused when the view is recreated, after
        // being detached from any previous parent.
        if(swipeLayout == null){
            swipeLayout = new SwipeRefreshLayout(getActivity());
            afv = new ActivityFeedView(getActivity(), eventid, null, null, this);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh reuses the resume path, so a swipe and a return to the screen ask
                    // the feed view for the same work.
                    onResume();
                }
            });
            swipeLayout.addView(afv);
        } else {
            if (swipeLayout.getParent() != null) {
                ((ViewGroup)swipeLayout.getParent()).removeView(swipeLayout);
            }
        }

        if(loading != null && !loading.isShowing()){
            loading.show();
        }

        return swipeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        afv.onResume();
    }

    @Override
    public void dataLoaded() {
        // Called by the feed view as its FeedListener. It clears the refresh spinner no matter
        // which path started the load.
        swipeLayout.setRefreshing(false);
        if(loading != null && loading.isShowing())
            loading.dismiss();
    }
}
