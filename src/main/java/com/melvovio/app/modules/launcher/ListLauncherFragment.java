/*
 * A list fragment that shows the launcher modules for the type and typeid in its arguments. A tap
 * on a row opens that module through LauncherUtil. onCreateView can reuse a view kept from an
 * earlier creation. In that case the retained flag makes onActivityCreated skip the background,
 * argument and list setup, so type and typeid are only read on a fresh view. An optional settings
 * menu item opens the settings screen with the event id.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class ListLauncherFragment extends BaseListFragment {

    /**
     * Copied from the arguments in onActivityCreated; they are used by setupList and by the
     * settings menu.
     */
    private String type;
    private String typeid;

    /**
     * Menu item id for this fragment's settings entry.
     */
    private final int SETTINGS = 416;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When Check.inflateView rejects inflating, the kept view is detached from its old parent
        // so it can be returned again, and retained is set so onActivityCreated leaves it as it
        // is.
        if(!Check.inflateView(v))
        {
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }
        else
        {
            v = inflater.inflate(R.layout.listview, container, false);
        }
        // Without this call, onCreateOptionsMenu would never run for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {
            //drawing the ListLauncherFragment

            if (LO.getLoUrl("launcherBackground") == null )
            {
                getView().setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            } else {
                new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {

                    @Override
                    public void bitmapLoaded(Bitmap bm) {
                        View v = getView();
                        // The fragment may have lost its view by the time the bitmap arrives, so a
                        // null view is skipped.
                        if(v != null) v.setBackgroundDrawable(new BitmapDrawable(bm));
                    }
                }, getActivity());
            }

            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
            setupList();
        }


    }

    public void setupList() {
        // Sorted numerically by order_value, highest first, then by id. Launchers without a
        // fragment are dropped, so every row can be opened.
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

        ListAdapter adapter = new ListAdapter(getActivity(), list);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        TCObject clicked = (TCObject) l.getItemAtPosition(position);
        // Opens by launcher id using LauncherUtil's default open type, unlike the activity
        // launchers, which open into the content box.
        LauncherUtil.open(getActivity(), clicked.get("id"));
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Whether settings appears depends on Check.showSettingsOnLauncher for this typeid, not on
        // the language and module counts the activity launchers check.
        if (Check.showSettingsOnLauncher(typeid)) {
            menu.add(0, SETTINGS, 0, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == SETTINGS) {
            Intent i = new Intent();
            // The settings screen receives the event id through the "eventid" extra.
            i.putExtra("eventid", typeid);
            Navigation.open(getActivity(), i, Navigation.SETTINGS, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings));
            return true;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * All rows share one layout, so recycled views are rebound instead of inflated again. Each
     * bind sets the icon, title, colour and font.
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
                v = li.inflate(R.layout.cell_listlauncher, parent, false);

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            TextView text = (TextView) v.findViewById(R.id.text);

            String url = current.get("icon");

            int maxheight = icon.getHeight();
            int maxwidth = icon.getWidth();

            fil.DisplayImage(url, icon, maxheight, maxwidth);

            text.setText(current.get("title"));
            text.setTextColor(LO.getLo("launcherTextColor"));
            UI.setFont(text);

            return v;
        }

    }
}
