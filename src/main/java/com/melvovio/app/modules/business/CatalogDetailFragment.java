package com.melvovio.app.modules.business;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;

/**
 * One catalog item (Navigation.CATALOG_DETAIL, extra id): its image, name, price and description, its web page
 * and PDF, the favourites cell and the items linked to it.
 */
public class CatalogDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject item = load("catalog");
		setHeader(view, item.get("name"), item.get("price"), item.get("imageurl"));
		addText(view, item.get("description"));
		addAction(view, WEB, item.get("url"));
		addAction(view, PDF, item.get("pdf"));
		addFavoriteAndLinks(view, ModuleUtil.TABLE_CATALOG);
	}
}
