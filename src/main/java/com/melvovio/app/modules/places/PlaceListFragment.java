package com.melvovio.app.modules.places;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The list tab of the places: the same places as the map tab, by title, with their address;
 * without a filter those under parentid, else those in the groups named in checkeditems, in the
 * order of the names, each place once. A tap opens the place.
 */
public class PlaceListFragment extends ListFragment {

	private String parentid;
	private ArrayList<String> checkeditems;

	public static PlaceListFragment newInstance(String parentid, ArrayList<String> checkeditems) {
		PlaceListFragment fr = new PlaceListFragment();
		Bundle args = new Bundle();
		args.putString("parentid", parentid);
		args.putStringArrayList("checkeditems", checkeditems);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentid = getArguments().getString("parentid");
		checkeditems = getArguments().getStringArrayList("checkeditems");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load();
	}

	/** Shows the places of the new filter (null: no filter). */
	public void update(ArrayList<String> results) {
		checkeditems = results;
		if (getActivity() != null)
			load();
	}

	private void load() {
		List<Object> rows = new ArrayList<Object>();
		HashSet<String> ids = new HashSet<String>();
		String select = "SELECT id, title, addr, imageurl FROM places WHERE ";
		if (checkeditems == null)
			add(rows, ids, select + "parentId = ? ORDER BY title", parentid);
		else
			for (String name : checkeditems)
				add(rows, ids, select + "id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE name = ?)) ORDER BY title", name);
		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), rows));
	}

	private void add(List<Object> rows, HashSet<String> ids, String sql, String arg) {
		Cursor c = DB.getDatabase().rawQuery(sql, new String[] {String.valueOf(arg)});
		while (c.moveToNext())
			if (ids.add(c.getString(0)))
				rows.add(new TCListObject(c.getString(0), c.getString(1), c.getString(2), null, c.getString(3)));
		c.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("id", ((TCListObject) l.getItemAtPosition(position)).getId());
		Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL, Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));
	}
}
