/*
 * Map pin for one exhibitor, placed by Marker using the given coordinate keys.
 */
package com.melvovio.app.modules.map.util;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;

/** An exhibitor's stand (x1, y1); a tap opens the exhibitor. */
public class ExhibitorMarker extends Marker {

	private final String id, name;

	public ExhibitorMarker(BaseFragment fragment, TCObject exhibitor, String xKey, String yKey, float scaleFactor) {
		super(fragment, exhibitor, xKey, yKey, scaleFactor);
		id = exhibitor.get("id");
		name = exhibitor.get("name");
	}

	/**
	 * Opens the exhibitor's detail screen using the id and name read at construction, passing the
	 * name to Navigation.open.
	 */
	@Override
	public void onClick() {
		Intent intent = new Intent();
		intent.putExtra("id", id);
		Navigation.open(fragment.getActivity(), intent, Navigation.EXHIBITOR_DETAIL, name);
	}
}
