package com.melvovio.app.modules.places;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.TCObject;

/** One place (Navigation.PLACES_DETAIL, extra id): image, title, information and its address, shown in the maps app. */
public class PlaceDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject place = load("places");
		setHeader(view, place.get("title"), null, place.get("imageurl"));
		addText(view, place.get("info"));
		addAction(view, NAVIGATE, place.get("addr"));
	}
}
