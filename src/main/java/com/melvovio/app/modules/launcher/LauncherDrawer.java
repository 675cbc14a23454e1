/*
 * Builds the main launcher screen as a navigation drawer whose rows come from the launchers table,
 * and opens the chosen module into the content area. onCreate themes the header and ads, then
 * calls setupDrawer, setupList and a first onItemClick so a module is showing before the user taps
 * anything. setupDrawer runs again on every configuration change: tablets in landscape keep the
 * drawer locked open beside the content, and all other devices get a sliding drawer with a toolbar
 * toggle. The lockDrawer field is shared state: it decides whether row clicks close the drawer and
 * how back presses behave.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Separator;
import com.melvovio.app.views.TCDrawer;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherDrawer extends BaseLauncher implements AdapterView.OnItemClickListener {
    /**
     * Menu item id for the settings entry, matched in onOptionsItemSelected.
     */
    private final int SETTINGS = 415;


    private TCDrawer drawerLayout;
    private View drawer;
    /**
     * Recomputed on every setupDrawer call, so the initial value is replaced before onItemClick
     * reads it.
     */
    private boolean lockDrawer = true;
    private ListView listview;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_drawer);

        Log.v("FRD_ADS", "newInstance from LauncherDrawer");
        adFragment = AdFragment.newInstance();
        AdHelper.setType(type, typeid);

        // When ads are hidden in the drawer, the fragment is created but never attached.
        if (!AdHelper.hideAdsInDrawer()) {
            getSupportFragmentManager().beginTransaction().add(R.id.adsDrawer, adFragment).commit();
            AdHelper.showAds(LauncherDrawer.this, "drawer");
        }

        listview = (ListView) findViewById(android.R.id.list);
        listview.setOnItemClickListener(this);

        drawerLayout = (TCDrawer) findViewById(R.id.drawer_layout);

        drawer = findViewById(R.id.drawer);
        drawer.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
        findViewById(R.id.drawer_top).setBackgroundColor(LO.getLo("navbarColor"));


        // A configured navbar image replaces the text title in the drawer header; otherwise the
        // header shows the name of the event row whose id is typeid.
        Drawable navbarLogo = LO.getLoDrawable(getApplicationContext(), "navbarTitleImage");
        if (navbarLogo != null) {
            ImageView drawerLogo = (ImageView) findViewById(R.id.drawer_top_image);
            drawerLogo.setImageDrawable(navbarLogo);
            findViewById(R.id.drawer_top_text).setVisibility(View.GONE); //hide the title so it will not be visible
            drawerLogo.setVisibility(View.VISIBLE);
        } else {
            TCObject event = DB.getFirstObject("events", "id", typeid);
            TextView eventName = (TextView) findViewById(R.id.drawer_top_text);
            eventName.setText(event.get("name", ""));
            eventName.setTextColor(LO.getLo("navigationColor"));
        }


        // Check if landscape mode to lock the drawer
        setupDrawer();

        setupList();
        // Picks the first launcher row to open on start. With more than one event, positions 0 and
        // 1 hold the "EVENTS" back row and its separator, so the first module is at position 2.
        int itemToClick = 0;
        if (DB.getSize("events") > 1) {
            itemToClick = 2;
        }

        // Null view arguments are fine here because onItemClick reads rows through the listview
        // field, not through its AdapterView parameter.
        onItemClick(null, null, itemToClick, -1);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs setupDrawer again after rotation because the landscape resource and the lock state
        // may have changed.
        super.onConfigurationChanged(newConfig);

        if (!isFinishing()) {
            setupDrawer();
        }

    }

    /**
     * Locks the drawer open only when App.tablet is set and the landscape resource is true, then
     * sets the width, scrim, content padding and toggle to match.
     */
    private void setupDrawer() {
        boolean landscape = getResources().getBoolean(R.bool.landscape);
        lockDrawer = App.tablet && landscape;

        if (App.tablet) {
            ViewGroup.LayoutParams lp = drawer.getLayoutParams();
            // Fixed 400-pixel drawer on tablets; the locked layout pads the content by the same
            // 400 so the content sits beside the drawer instead of under it.
            lp.width = 400;
            drawer.setLayoutParams(lp);
        }

        if (lockDrawer) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            // A fully transparent scrim keeps the content undimmed while the drawer stays open
            // beside it; the unlocked branch uses a semi-transparent black scrim.
            drawerLayout.setScrimColor(0x00000000);
            findViewById(R.id.drawer_content).setPadding(400, 0, 0, 0);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setScrimColor(0x99000000);
            findViewById(R.id.drawer_content).setPadding(0, 0, 0, 0);
        }

        if (!landscape) {
            closeDrawer();
        }

        if (lockDrawer) {
            // A toggle exists only if an earlier unlocked setup created one, for example after
            // rotating into landscape; its indicator and listener are removed so the locked drawer
            // shows no hamburger.
            if (toggle != null) {
                toggle.setDrawerIndicatorEnabled(false);
                drawerLayout.removeDrawerListener(toggle);
                toggle.syncState();
            }
        } else {
            // A new toggle is built on each unlocked setup; setDrawerListener replaces whichever
            // listener was registered before.
            toggle = new ActionBarDrawerToggle(this, /* host Activity */
                    drawerLayout, /* DrawerLayout object */
                    getToolbar(), R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    invalidateOptionsMenu();
                    syncState();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Refreshing the adapter on open makes getView query the database again, so
                    // badge counts are current each time the drawer is shown.
                    invalidateOptionsMenu();
                    syncState();
                    ((ListAdapter) listview.getAdapter()).notifyDataSetChanged();
                }
            };
            toggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(toggle);

            toggle.syncState();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //add settings menu if there are multiple languages or a launcher of module type 49, unless there is a my profile module
        if ((DB.getSize("languages") > 1 || DB.getSize("launchers", "moduletypeid", "49") > 0) && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // SelfCheckinUtil may add its own items after the settings entry.
        SelfCheckinUtil.onCreateOptionsMenu(menu, null, typeid, null, this);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is consumed here; every other item goes to SelfCheckinUtil first and then to
        // the superclass.
        if (item.getItemId() == SETTINGS) {
            Intent i = new Intent();
            Navigation.open(this, i, Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            return true;
        } else {
            SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, this);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the mixed row list that ListAdapter and onItemClick understand: the strings "EVENTS"
     * and "SETTINGS" are action rows, an empty string is a separator, and a TCObject is a module.
     * For 2 events and 3 usable launchers, the rows are EVENTS, separator, three launchers,
     * separator, SETTINGS (positions 0 to 6).
     */
    public void setupList() {
        // The "+0" makes SQL compare order_value as a number, highest first, with ties ordered by
        // id.
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<>();

        List<Object> result = new ArrayList<>();


        if (DB.getSize("events") > 1) {
            result.add("EVENTS");
            result.add("");
        }
        // Launchers that LauncherUtil cannot show as a fragment are dropped, because the drawer
        // only opens modules into the content box.
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item)) {
                toRemove.add(item);
            }
        }
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }

        for (TCObject item : list) {
            result.add(item);
        }
        result.add("");
        result.add("SETTINGS");

        ListAdapter adapter = new ListAdapter(this, result);
        listview.setAdapter(adapter);
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

        showFullScreenAd();

        // The row type decides the action; exact class comparison is used because the list holds
        // only TCObject and String items.
        if (listview.getItemAtPosition(position).getClass() == TCObject.class) {
            LauncherUtil.open(this, ((TCObject) listview.getItemAtPosition(position)).get("id"), Navigation.OpenType.ContextBox, true);
            // The close is posted to run after the current work on the drawer's thread; a locked
            // drawer is never closed.
            if (!lockDrawer)
                drawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        closeDrawer();
                    }
                });

        } else if (listview.getItemAtPosition(position).getClass() == String.class) {
            String row = (String) listview.getItemAtPosition(position);
            if (row.equals("SETTINGS")) {
                Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            } else if (row.equals("EVENTS")) {
                //when there are multiple events we go back to the multievent page
                onBackPressed();
            }

        }
    }


    /**
     * Rows come in several shapes, so getView inflates a fresh view every time instead of reusing
     * the recycled one.
     */
    private class ListAdapter extends ArrayAdapter<Object> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(Context contxt, List<Object> rows) {
            super(contxt, 0, rows);
            li = LayoutInflater.from(contxt);
            fil = new FastImageLoader(contxt);
        }


        @Override
        public View getView(int position, View v, ViewGroup parent) {

            Object o = getItem(position);

            if (o.getClass() == String.class) {
                if (o.equals("SETTINGS")) {
                    v = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);

                    icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.more, LO.getLo("launcherTextColor")));
                    icon.setPadding(15, 15, 15, 15);

                    TextView text = (TextView) v.findViewById(R.id.text);
                    text.setText(Localization.getStringByName(LauncherDrawer.this, "general_alert_button_settings", R.string.settings));
                    text.setTextColor(LO.getLo("launcherTextColor"));

                    TextView number = (TextView) v.findViewById(R.id.number);
                    number.setVisibility(View.GONE);
                } else if (o.equals("EVENTS")) {
                    v = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                    ImageView icon = (ImageView) v.findViewById(R.id.icon);

                    icon.setImageDrawable(UI.getColorOverlay(LauncherDrawer.this, R.drawable.arrow_back, LO.getLo("launcherTextColor")));
                    icon.setPadding(15, 15, 15, 15);

                    TextView text = (TextView) v.findViewById(R.id.text);
                    // The back row uses its own localized label.
                    text.setText(Localization.getStringByName(LauncherDrawer.this, "general_label_back", R.string.back));
                    text.setTextColor(LO.getLo("launcherTextColor"));

                    TextView number = (TextView) v.findViewById(R.id.number);
                    number.setVisibility(View.GONE);
                } else {
                    v = new Separator(getContext(), "");
                }
            } else {
                TCObject current = (TCObject) o;

                v = li.inflate(R.layout.cell_launcher_drawer, parent, false);

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                TextView text = (TextView) v.findViewById(R.id.text);
                TextView number = (TextView) v.findViewById(R.id.number);// Unread messages / notifications


                String url = current.get("icon");

                // Image size limits come from the icon view's current measured size.
                if (icon != null) {
                    int maxheight = icon.getHeight();
                    int maxwidth = icon.getWidth();

                    fil.DisplayImage(url, icon, maxheight, maxwidth);
                }

                text.setText(current.get("title"));
                text.setTextColor(LO.getLo("launcherTextColor"));

                number.setVisibility(View.GONE);
                // Modules of type 65 show a badge: unread push rows, plus the logged-in user's
                // unread, non-deleted messages. The badge stays hidden when the total is zero or
                // below.
                if (current.get("moduletypeid").equals("65")) {
                    int noticount = DB.getSize("push", "read", "0");
                    String userid = UserModule.getUserId(getContext());
                    if (userid != null) {
                        noticount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getContext()) + "' AND read", "0");
                    }

                    if (noticount > 0) {
                        number.setVisibility(View.VISIBLE);
                        number.setText(String.valueOf(noticount));
                    }
                }
            }

            return v;
        }

    }


    public void openDrawer() {
        drawerLayout.openDrawer(drawer);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawer);
    }


    @Override
    public void onBackPressed() {


        BaseFragment fr = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        // The fragment in the content box gets first claim on back. If it does not handle it, a
        // closed drawer is opened; only a back press with the drawer already open reaches the
        // default handling. A locked drawer counts as open, so back goes straight to the default.
        if (!fr.onBackPressed()) {
            if (!drawerLayout.isDrawerOpen(drawer)) {
                openDrawer();
            } else {
                super.onBackPressed();
            }
        }
    }
}
