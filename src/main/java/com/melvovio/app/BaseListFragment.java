package com.melvovio.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melvovio.globalequityorganization5855.R;

/**
 * A BaseFragment whose list is the android.R.id.list ListView in its view, if it has one. An
 * adapter set before the view exists is attached once the view is created.
 */
public class BaseListFragment extends BaseFragment {

    private ListAdapter adapter;

    /** Subclasses without a layout of their own get a plain list. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.listview, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = getListView();
        if (list == null)
            return;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        if (adapter != null && list.getAdapter() != adapter)
            list.setAdapter(adapter);
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        ListView list = getListView();
        if (list != null)
            list.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    /** The list in the fragment's view (or in v before the view is attached), or null. */
    public ListView getListView() {
        View root = getView() != null ? getView() : v;
        return root == null ? null : (ListView) root.findViewById(android.R.id.list);
    }

    /** Called when a list row is tapped. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
