package com.melvovio.app.modules.exhibitors;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;

/**
 * Picks a route's start or end for the floor plan (MapFragment.pickMarker): the exhibitors of the event
 * (extra eventid) that lie on one of its maps, with that map's title. A tap returns RESULT_OK with the
 * exhibitor's id.
 */
public class ExhibitorPickerFragment extends BaseListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ArrayList<Object> rows = new ArrayList<Object>();
		String query = "SELECT exhibitors.id, exhibitors.name, map.title FROM exhibitors INNER JOIN map ON map.id = exhibitors.mapid " +
				"WHERE exhibitors.eventid = ? AND exhibitors.x1 != 0 AND exhibitors.y1 != 0 ORDER BY exhibitors.name COLLATE NOCASE";
		for (TCObject exhi : DB.getQueryFromDb(query, getArguments().getString("eventid"))) {
			rows.add(new TCListObject(exhi.get("id"), exhi.get("name"), exhi.get("title"), null, null));
		}
		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), rows));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("id", ((TCListObject) l.getItemAtPosition(position)).getId());
		setResult(Activity.RESULT_OK, data);
		Navigation.finish(this);
	}
}
