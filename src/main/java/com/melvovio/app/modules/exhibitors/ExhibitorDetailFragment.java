package com.melvovio.app.modules.exhibitors;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

/**
 * One exhibitor (Navigation.EXHIBITOR_DETAIL, extra id): its logo, name, booth and description, its phone,
 * e-mail, website and address, its stand on the floor plan, the favourites cell and the items linked to it.
 */
public class ExhibitorDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject exhibitor = load("exhibitors");
		setHeader(view, exhibitor.get("name"), exhibitor.has("booth") ? getString(R.string.location, exhibitor.get("booth")) : null,
				exhibitor.get("imageurl"));
		addText(view, exhibitor.get("description"));
		addAction(view, CALL, exhibitor.get("tel"));
		addAction(view, MAIL, exhibitor.get("email"));
		addAction(view, WEB, exhibitor.get("web"));
		addAction(view, NAVIGATE, exhibitor.get("address"));
		addFloorplan(view, "exhibitorid", "x1", "y1");
		addFavoriteAndLinks(view, ModuleUtil.TABLE_EXHIBITORS);
	}
}
