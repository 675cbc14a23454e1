package com.melvovio.app.modules.map;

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
import java.util.Arrays;

/**
 * The maps on which the exhibitors of a group (extra groupid) lie, for the group list's "show on floor plan"
 * when there are several; a tap opens that map with the group's exhibitors, as the group list does for one.
 */
public class MapListFragment extends BaseListFragment {

	private String groupid, eventid;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		groupid = getArguments().getString("groupid");
		eventid = getArguments().getString("eventid");

		// the filter of GroupListFragment's map action
		String query = "SELECT DISTINCT map.id, map.title FROM map " +
				"INNER JOIN exhibitors ON exhibitors.mapid == map.id " +
				"INNER JOIN groupitems ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' " +
				"WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == ? ORDER BY map.title COLLATE NOCASE";
		ArrayList<Object> rows = new ArrayList<Object>();
		for (TCObject map : DB.getQueryFromDb(query, groupid)) {
			rows.add(new TCListObject(map.get("id"), map.get("title"), null, null, null));
		}
		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), rows));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putStringArrayListExtra("groupid", new ArrayList<String>(Arrays.asList(groupid)));
		intent.putExtra("mapid", tlo.getId());
		intent.putExtra("eventid", eventid);
		Navigation.open(getActivity(), intent, Navigation.MAP, tlo.getText());
	}
}
