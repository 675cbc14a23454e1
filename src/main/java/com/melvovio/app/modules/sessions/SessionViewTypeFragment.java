/*
 * Shows the event's sessions by hosting a timeline child fragment in this screen's layout.
 * onCreateView reuses an earlier view when one exists and sets retained. onActivityCreated reads
 * retained, so it relies on running after onCreateView, and only on a first inflation does it
 * place the timeline for the eventid argument.
 */
package com.melvovio.app.modules.sessions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.globalequityorganization5855.R;

/**
 * The sessions module (Navigation.SESSION_VIEWTYPE): the event's sessions in the app's one session view,
 * the EventTimelineFragment.
 */
public class SessionViewTypeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (v == null)
            v = inflater.inflate(R.layout.fragment_session_viewtype, container, false);
        else {
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (retained)
            return;
        String eventid = getArguments().getString("eventid");
        // replace() keeps at most one timeline in the sessionview container; the second argument
        // is passed empty.
        getChildFragmentManager().beginTransaction().replace(R.id.sessionview, EventTimelineFragment.newInstance(eventid, "")).commit();
    }
}
