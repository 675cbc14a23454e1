/*
 * Event-list launcher: it removes an incoming eventid before BaseLauncher sees it, so the scope
 * stays at the app or venue level. It then hands that id, with any module link, to
 * EventLauncherListFragment, which opens the event.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class EventsLauncher extends BaseLauncher {

    private String eventid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra must be removed before super.onCreate; otherwise BaseLauncher would scope this
        // launcher to that event.
        if (getIntent().hasExtra("eventid")) {
            eventid = getIntent().getStringExtra("eventid");
            getIntent().removeExtra("eventid");
        }

        super.onCreate(savedInstanceState);

        setup();
    }

    private void setup() {
        Bundle arguments = new Bundle();

        arguments.putString("type", type);
        arguments.putString("typeid", typeid);

        if(eventid!=null)
            arguments.putString("eventid", eventid);

        if(getIntent().hasExtra("linktomodule"))
            arguments.putString("linktomodule", getIntent().getStringExtra("linktomodule"));

        arguments.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
        BaseFragment fr = new EventLauncherListFragment();
        arguments.putString("title",  DB.getFirstObject("app").get("name"));
        fr.setArguments(arguments);
        // One transaction puts the list in contentbox1 and the ad fragment in the ads container.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment()).commit();
    }

}
