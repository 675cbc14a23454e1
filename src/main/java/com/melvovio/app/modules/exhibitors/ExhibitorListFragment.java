/*
 * Lists the event's exhibitors from the local database and opens the detail screen for a tapped
 * row, passing its id.
 */
package com.melvovio.app.modules.exhibitors;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;

/**
 * The exhibitors of the event (extra eventid) by name, with booth and logo; a tap opens the exhibitor.
 */
public class ExhibitorListFragment extends BaseListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ArrayList<Object> rows = new ArrayList<Object>();
		// order_value +0 makes SQLite compare the values as numbers, so "10" sorts before "9" in
		// this descending order. Ties fall back to the name, ignoring case.
		for (TCObject exhi : DB.getQueryFromDb("SELECT id, name, booth, imageurl FROM exhibitors WHERE eventid = ? ORDER BY order_value +0 DESC, name COLLATE NOCASE", getArguments().getString("eventid"))) {
			// A missing image URL becomes an empty string rather than null.
			rows.add(new TCListObject(exhi.get("id"), exhi.get("name"), exhi.get("booth"), null, exhi.get("imageurl", "")));
		}
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), rows, R.drawable.l_def_exhibitors);
		adapter.setLayout(R.layout.cell_tcobject_rectangle);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped row is fetched from the list by position, and only its id goes into the
		// intent.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("id", tlo.getId());
		Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL, Localization.getStringByName(getActivity(), "exhibitor_title_detail", R.string.detail));
	}
}
