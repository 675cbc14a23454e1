/*
 * A list screen of database rows. It takes a query and column mapping from its arguments, builds
 * TCListObject rows from the local database and shows them with an optional custom row layout. The
 * inflated view is kept between calls, so a re-created view is not filled again. A tap reads the
 * row id as "table:id" and opens the matching detail screen for attendees, sessions, exhibitors or
 * catalog entries; a search bar is added to the options menu.
 */
package com.melvovio.app.modules;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;

public class LinkedFragment extends BaseListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the search bar would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchBar searchBar = new SearchBar(this);
        searchBar.onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is detached from its old parent before reuse, and
        // retained stops onActivityCreated from rebuilding the adapter.
        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {

            // Arguments must be set; missing "defaultimage" or "layout" read as 0.
            Bundle arguments = getArguments();

            String query = arguments.getString("query");
            String text = arguments.getString("text");
            String sub1 = arguments.getString("sub1");
            String sub2 = arguments.getString("sub2");
            String image = arguments.getString("image");
            int defaultimage = arguments.getInt("defaultimage");
            int layout = arguments.getInt("layout");


            // Runs the query on the local database and maps the named columns to the title, two
            // subtitles and image of each row.
            List<Object> listitems = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject(text, sub1, sub2, image, true), true);

            TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, defaultimage, true);

            // 0 keeps the adapter's own layout.
            if (layout != 0) {
                adapter.setLayout(layout);
            }

            setListAdapter(adapter);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long lid) {
        Object obj = l.getItemAtPosition(position);
        // Items of any other type are ignored.
        if (obj instanceof TCListObject) {

            // The id must contain a colon: "t:42" gives table "t" and id "42".
            String info = ((TCListObject) obj).getId();
            String table = info.split(":")[0];
            String id = info.split(":")[1];

            Intent intent = new Intent();

            intent.putExtra("id", id);

            // the detail screen of the row's table
            String clazz = null;
            // Tables other than these four leave clazz null, so the tap opens nothing.
            if (table.equals(ModuleUtil.TABLE_ATTENDEES))
                clazz = Navigation.ATTENDEE_DETAIL;
            else if (table.equals(ModuleUtil.TABLE_SESSIONS))
                clazz = Navigation.SESSION_DETAIL;
            else if (table.equals(ModuleUtil.TABLE_EXHIBITORS))
                clazz = Navigation.EXHIBITOR_DETAIL;
            else if (table.equals(ModuleUtil.TABLE_CATALOG))
                clazz = Navigation.CATALOG_DETAIL;
            if (clazz != null)
                Navigation.open(getActivity(), intent, clazz, getString(R.string.detail));
        }
    }

}
