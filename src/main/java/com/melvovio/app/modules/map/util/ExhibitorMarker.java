package com.melvovio.app.modules.map.util;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.TCObject;

/**
 * An exhibitor's stand (x1, y1). A tap shows the selection pin on it; the exhibitor's own screen
 * (Navigation.EXHIBITOR_DETAIL) is not part of this app, so it is not opened.
 */
public class ExhibitorMarker extends Marker {

	public ExhibitorMarker(BaseFragment fragment, TCObject exhibitor, String xKey, String yKey, float scaleFactor) {
		super(fragment, exhibitor, xKey, yKey, scaleFactor);
	}
}
