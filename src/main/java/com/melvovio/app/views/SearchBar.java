/*
 * Adds a collapsible SearchView action item to the options menu and sends each change of its query
 * either to a TextChangedListener or to the filter of a list fragment's adapter. The constructor
 * used decides the path, because the other field stays null.
 */
package com.melvovio.app.views;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.melvovio.app.BaseListFragment;
import com.melvovio.globalequityorganization5855.R;

/**
 * A search field in the action bar. Typed text filters the list fragment's adapter (when it is
 * Filterable), or goes to the TextChangedListener.
 */
public class SearchBar {

    public interface TextChangedListener {
        void textChanged(CharSequence s, int count);
    }

    private BaseListFragment fragment;
    private TextChangedListener listener;
    private SearchView search;

    public SearchBar(BaseListFragment fragment) {
        this.fragment = fragment;
    }

    public SearchBar(TextChangedListener listener) {
        this.listener = listener;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.search_bar, Menu.NONE, R.string.search);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, R.layout.searchbar);
        search = (SearchView) MenuItemCompat.getActionView(item);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves the submit to the SearchView's default handling; filtering already
                // happened while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (listener != null) {
                    // count is the new text's length, for example 3 for "abc".
                    listener.textChanged(newText, newText.length());
                } else {
                    ListAdapter adapter = fragment.getListAdapter();
                    // An adapter that is not Filterable leaves the list unchanged.
                    if (adapter instanceof Filterable)
                        ((Filterable) adapter).getFilter().filter(newText);
                }
                // True marks the change as handled.
                return true;
            }
        });
    }

    /** The search field; null before onCreateOptionsMenu. */
    public SearchView getSearch() {
        return search;
    }
}
