/*
 * Activity that picks the launcher's root fragment and places it, together with the ad fragment,
 * in its layout. The event list fragment is used when the app typeid is "3", there is more than
 * one event and type is not "eventid"; otherwise the grid is used.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class Launcher extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle arguments;
        // Empty extras get a fresh bundle with home-as-up turned off; otherwise the intent's
        // extras are reused, and both get type and typeid.
        if (getIntent().getExtras().isEmpty()) {
            arguments = new Bundle();
            arguments.putString("type", type);
            arguments.putString("typeid", typeid);
            arguments.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
        } else {
            arguments = getIntent().getExtras();
            arguments.putString("type", type);
            arguments.putString("typeid", typeid);
        }
        
        BaseFragment fragment;
        if (App.typeid.equals("3") 
                && DB.getSize("events") > 1
                && !type.equals("eventid")) {
            fragment = new EventLauncherListFragment();
            // The list title comes from the first "app" row's name.
            arguments.putString("title", DB.getFirstObject("app").get("name"));
        } else {
            fragment = new GridLauncherFragment();
        }
        fragment.setArguments(arguments);
        
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.contentbox1, fragment)
            .replace(R.id.ads, getAdFragment())
            .commit();
    }
}
