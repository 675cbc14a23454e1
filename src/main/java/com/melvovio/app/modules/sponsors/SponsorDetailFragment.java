/*
 * Fills the generic detail screen with one sponsor row and adds a web action for its website.
 */
package com.melvovio.app.modules.sponsors;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/** One sponsor (Navigation.SPONSOR_DETAIL, extra id): logo, name, sponsor group, description and website. */
public class SponsorDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject sponsor = load("sponsors");
		// The subtitle is the name of the sponsorgroups row matching sponsorgroupid, which is
		// looked up with "" when that id is absent.
		setHeader(view, sponsor.get("name"), DB.getFirstObject("sponsorgroups", "id", sponsor.get("sponsorgroupid", "")).get("name"),
				sponsor.get("imageurl"));
		addText(view, sponsor.get("description"));
		addAction(view, WEB, sponsor.get("website"));
	}
}
