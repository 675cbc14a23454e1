/*
 * Hosts a single ListLauncherFragment in the content box, together with the ad fragment. It passes
 * on type and typeid, whether to show home-as-up, and a non-empty title from the launching intent.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import com.melvovio.globalequityorganization5855.R;

public class LauncherList extends BaseLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        Bundle extras = getIntent().getExtras();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("typeid", typeid);

        b.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, extras.getBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, false));
        // An empty or absent title is not copied, so the fragment never receives an empty title.
        if (!extras.getString("title", "").equals("")) {
            b.putString("title", extras.getString("title", ""));
        }

        BaseFragment fr = new ListLauncherFragment();
        fr.setArguments(b);

        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment()).commit();
    }
}
