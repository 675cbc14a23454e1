/*
 * Hosts the lead-tracking tabs for an event. The user's own leads are always shown, and a second
 * all-leads tab is added only for the "exhibitor admin" role. Child tabs call
 * triggerOnResumeForAllTabs after a sync so that every tab rebuilds its list.
 */
package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;

import com.melvovio.app.BaseTabbedFragment;
import com.melvovio.app.utils.classes.FragmentWithTitle;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;

public class LeadTabsFragment extends BaseTabbedFragment {
    private boolean shouldShowAllLeads = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The role match is exact and case-sensitive; any other role gets only the own-leads tab.
        if (UserModule.getUserRole(getContext()).equals("exhibitor admin")){
            shouldShowAllLeads = true;
        }

        fragments.add(new FragmentWithTitle(LeadTrackingFragment.newInstance(eventid, false), Localization.getStringByName(getActivity(), "leadtracking_label_your_leads")));
        if (shouldShowAllLeads) {
            fragments.add(new FragmentWithTitle(LeadTrackingFragment.newInstance(eventid, true), Localization.getStringByName(getActivity(), "leadtracking_label_all_leads")));
        }

        setupAdapterAndViewpager();
    }

    /**
     * Calls onResume directly on each tab fragment, which makes LeadTrackingFragment re-run
     * setupList. Its sync listener calls this method through getParentFragment.
     */
    protected void triggerOnResumeForAllTabs() {
        for (FragmentWithTitle fwt : fragments) {
            fwt.fr.onResume();
        }
    }
}
