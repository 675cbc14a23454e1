package com.melvovio.app.modules.info;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.TCObject;

/**
 * A venue's information (Navigation.INFO_VENUE, extra id: the venue): image, name, information, opening hours,
 * travel information and contacts.
 */
public class VenueInfoFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject venue = load("venues");
		setHeader(view, venue.get("name"), null, venue.get("imageurl"));
		addText(view, venue.get("info"));
		addText(view, venue.get("openinghours"));
		addText(view, venue.get("travelinfo"));
		addAction(view, CALL, venue.get("telephone"));
		addAction(view, MAIL, venue.get("email"));
		addAction(view, WEB, venue.get("website"));
		addAction(view, NAVIGATE, venue.get("address"));
	}
}
