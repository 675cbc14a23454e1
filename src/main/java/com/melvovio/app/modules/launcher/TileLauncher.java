/*
 * Shows the tile launcher by passing type, typeid, an optional event id and any linktomodule extra
 * as arguments to a TileLauncherFragment, installed beside the ad fragment.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.globalequityorganization5855.R;

public class TileLauncher extends BaseLauncher {

    String eventid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra("eventid")){
            eventid = getIntent().getStringExtra("eventid");
            // The extra is dropped once read, so later reads of this activity's intent miss it and
            // only the field keeps the value.
            getIntent().removeExtra("eventid");
        }

        setup();

    }

    private void setup() {

        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putString("typeid", typeid);
        if(eventid != null)
            arguments.putString("eventid", eventid);
        if(getIntent().hasExtra("linktomodule"))
            arguments.putString("linktomodule", getIntent().getStringExtra("linktomodule"));
        arguments.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false);

        BaseFragment fr = new TileLauncherFragment();
        fr.setArguments(arguments);

        // Both containers are replaced in one committed transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment()).commit();
    }


}
