package com.melvovio.app.modules.map.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;

/**
 * An arrow where a route leaves the map shown; a tap opens the map the route goes on to, which
 * draws the same route again from startId and endId.
 */
public class NextPageMarker extends Marker implements View.OnClickListener {

	private final String mapid, eventid, startId, endId;

	public NextPageMarker(BaseFragment fragment, float x, float y, float scaleFactor, String mapid, String eventid, String startId, String endId) {
		super(fragment, x, y, scaleFactor);
		this.mapid = mapid;
		this.eventid = eventid;
		this.startId = startId;
		this.endId = endId;
	}

	@Override
	public void addMarker(ViewGroup parent, Bitmap bitmap, Matrix floorplanMatrix) {
		super.addMarker(parent, bitmap, floorplanMatrix);
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		intent.putExtra("mapid", mapid);
		intent.putExtra("startId", startId);
		intent.putExtra("endId", endId);
		intent.putExtra("doNotRemoveSelection", true);
		Navigation.open(fragment.getActivity(), intent, Navigation.MAP, DB.getFirstObject("map", "id", mapid).get("title"));
	}
}
