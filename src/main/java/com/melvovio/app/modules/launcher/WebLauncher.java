/*
 * Shows the home-screen web page of the current event or venue in a WebViewFragment, with an
 * optional settings entry in the options menu. On creation, setup reads the homescreenurl for
 * type/typeid from the local DB, adds a showads=0 query parameter and places the web fragment in
 * contentbox1 and an ad fragment in the ads slot. Choosing the settings action opens the settings
 * screen through Navigation.
 */
package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.webview.WebViewFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

public class WebLauncher extends BaseLauncher {
    /** ACTION IDS */
    private final int SETTINGS = 415;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings action appears only when there is more than one language or a launcher with
        // moduletypeid 49 exists, and no my-profile launcher module is present.
        if ((DB.getSize("languages") > 1 || DB.getSize("launchers", "moduletypeid", "49") > 0) && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SETTINGS) {
            Navigation.open(this, new Intent(), Navigation.SETTINGS,Localization.getStringByName(this, "settings_title_page", R.string.settings));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setup(){
        WebViewFragment fr=new WebViewFragment();
        Bundle args=new Bundle();

        // The type field picks the table: "eventid" reads from events, anything else from venues.
        // The row must have a homescreenurl, because the next line calls contains on the value.
        String url=DB.getFirstObject((type.equals("eventid")?"events":"venues"), "id", typeid).get("homescreenurl");
        // Uses "&" when a query string already exists. For example, "page" becomes
        // "page?showads=0" and "page?a=1" becomes "page?a=1&showads=0".
        url+=url.contains("?")?"&":"?";
        url+="showads=0";
        args.putString("url", url);
        args.putString("adpath", "");
        if(getIntent().hasExtra("title")){
            args.putString("title", getIntent().getStringExtra("title"));
        }

        // Passes the caller's up-navigation flag through to the fragment, defaulting to false.
        args.putBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP,getIntent().getBooleanExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false));
        fr.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.contentbox1, fr).replace(R.id.ads, getAdFragment()).commit();
    }
}
