package com.melvovio.app.modules.map.util;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;

import java.util.ArrayList;

/** A sub floor plan (a map row whose parentId is the map shown) at its x, y; a tap opens it. */
public class MapMarker extends Marker {

	public String mapid;
	private final String eventid, title;

	public MapMarker(BaseFragment fragment, TCObject map, String xKey, String yKey, float scaleFactor) {
		super(fragment, map, xKey, yKey, scaleFactor);
		mapid = map.get("id");
		eventid = map.get("eventid");
		title = map.get("title");
	}

	/** Opens the sub floor plan, keeping the category selection and showing the given categories' exhibitors. */
	public void click(ArrayList<String> groups) {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		intent.putExtra("mapid", mapid);
		intent.putExtra("doNotRemoveSelection", true);
		if (groups != null)
			intent.putStringArrayListExtra("groupid", groups);
		Navigation.open(fragment.getActivity(), intent, Navigation.MAP, title);
	}
}
