/*
 * Shows the launcher modules as a list at the left of the screen and opens the chosen module into
 * the content box beside it. onCreate fills the list with launcher rows that can be shown as
 * fragments, then calls onItemClick for position 0 so the first module opens at start. A settings
 * menu item appears under the same language, module-type and profile conditions as in the drawer
 * launcher.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class LauncherListLeft extends BaseLauncher implements AdapterView.OnItemClickListener {
    /**
     * Menu item id for the settings entry added in onCreateOptionsMenu.
     */
    private final int SETTINGS = 415;
    private ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_list_left);

        listview = (ListView) findViewById(android.R.id.list);
        listview.setOnItemClickListener(this);
        // Only the list gets the launcher background colour.
        listview.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

        setupList();

        onItemClick(null, null, 0, -1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((DB.getSize("languages") > 1 || DB.getSize("launchers", "moduletypeid", "49") > 0) && !ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE))
            menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "settings_title_page", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SETTINGS) {
            Navigation.open(this, new Intent(), Navigation.SETTINGS, Localization.getStringByName(this, "settings_title_page", R.string.settings));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupList() {
        // Same query as the other launchers: numeric order_value descending, then id. Launchers
        // that cannot be shown as a fragment are then removed.
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<TCObject>();
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item)) {
                toRemove.add(item);
            }
        }
        for (TCObject remove : toRemove) {
            list.remove(remove);
        }


        ListAdapter adapter = new ListAdapter(this, list);

        listview.setAdapter(adapter);
    }


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // only open when the list has a row at this position
        if (listview.getCount() > position) {
            // With a null name and the inclusive flag, every back-stack entry is popped, so the
            // chosen module replaces the previous module's screens instead of stacking on them.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            LauncherUtil.open(this, ((TCObject) listview.getItemAtPosition(position)).get("id"), Navigation.OpenType.ContextBox, true);
        }

    }


    /**
     * Every row has the same square layout, so recycled views are reused. sub1 and sub2 are hidden
     * again on each bind.
     */
    private class ListAdapter extends ArrayAdapter<TCObject> {
        private LayoutInflater li;
        private FastImageLoader fil;

        public ListAdapter(Context contxt, List<TCObject> rows) {
            super(contxt, 0, rows);
            li = LayoutInflater.from(contxt);
            fil = new FastImageLoader(contxt);
        }


        @Override
        public View getView(int position, View v, ViewGroup parent) {


            TCObject current = getItem(position);

            if (v == null)
                v = li.inflate(R.layout.cell_tcobject_square, parent, false);


            v.findViewById(R.id.sub1).setVisibility(View.GONE);
            v.findViewById(R.id.sub2).setVisibility(View.GONE);


            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView text = (TextView) v.findViewById(R.id.text);

            String url = current.get("icon");

            // The icon view's current size is passed as the image loader's size limits.
            int maxheight = icon.getHeight();
            int maxwidth = icon.getWidth();

            fil.DisplayImage(url, icon, maxheight, maxwidth);

            text.setText(current.get("title"));
            text.setTextColor(LO.getLo("launcherTextColor"));

            return v;
        }

    }
}
