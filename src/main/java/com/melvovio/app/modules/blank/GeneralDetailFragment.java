package com.melvovio.app.modules.blank;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LinkedObjects;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

/**
 * A detail screen (Navigation.GENERAL_DETAIL): an image, a title and a subtitle, and cells under them. Opened as
 * it is (a lead whose code is neither a registrant nor a vCard) it shows the text of its "description" extra; the
 * detail screens of the app's tables extend it and fill it from the row whose "id" they are given.
 */
public class GeneralDetailFragment extends BaseFragment {

	/** Kinds of action cell: call, mail, web view, maps app, PDF viewer (the index of its icon). */
	protected static final int CALL = 0, MAIL = 1, WEB = 2, NAVIGATE = 3, PDF = 4;
	private static final int[] ICONS = { R.drawable.icon_tel, R.drawable.icon_email, R.drawable.icon_at,
			R.drawable.icon_navigate_white, R.drawable.icon_file };

	/** The row shown (empty for a plain description); its loggingpath is logged on each resume. */
	protected TCObject tco = new TCObject();
	private FavoritesV2Util favorite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.detail, container, false);
		fill(v);
		return v;
	}

	/** Adds the screen's contents to view. */
	protected void fill(View view) {
		addText(view, getArguments().getString("description"));
	}

	/** Loads the row of table whose id the screen was given. */
	protected TCObject load(String table) {
		tco = DB.getFirstObject(table, "id", getArguments().getString("id"));
		return tco;
	}

	/** Shows the title, the subtitle (hidden when there is none) and the image (hidden when there is none). */
	protected void setHeader(View view, String title, String sub, String imageurl) {
		((TextView) view.findViewById(R.id.name)).setText(title);
		TextView subView = (TextView) view.findViewById(R.id.sub);
		subView.setText(sub);
		subView.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
		if (imageurl != null) {
			ImageView image = (ImageView) view.findViewById(R.id.image);
			image.setVisibility(View.VISIBLE);
			new FastImageLoader(getActivity()).DisplayImage(imageurl, image);
		}
	}

	/** A cell of plain text, when there is text. */
	protected void addText(View view, String text) {
		if (text != null)
			UI.addCell(view, text);
	}

	/** A cell that shows value and calls, mails, opens or shows it (action), when there is a value. */
	protected void addAction(View view, final int action, final String value) {
		if (value == null)
			return;
		addCell(view, value, ICONS[action], new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (action == CALL)
					Actions.doCall(getActivity(), value, GeneralDetailFragment.this);
				else if (action == MAIL)
					Actions.doMail(getActivity(), value);
				else if (action == WEB)
					Actions.openWebview(GeneralDetailFragment.this, value);
				else if (action == NAVIGATE)
					Actions.doNavigate(getActivity(), value);
				else
					Actions.openPDF(getActivity(), value);
			}
		});
	}

	/** A cell that opens the screen clazz with the intent's extras. */
	protected void addScreen(View view, String text, int icon, final Intent intent, final String clazz, final String title) {
		addCell(view, text, icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigation.open(getActivity(), intent, clazz, title);
			}
		});
	}

	/** A cell for each row of the query (one parameter, id) that opens the detail screen clazz of the row. */
	protected void addRows(View view, String sql, String id, int icon, String clazz) {
		for (TCObject row : DB.getQueryFromDb(sql, id))
			addScreen(view, row.get("name", ""), icon, new Intent().putExtra("id", row.get("id")), clazz, getString(R.string.detail));
	}

	/**
	 * A cell that opens the row's floor plan (its mapid) with the row's pin, passed as key (exhibitorid or
	 * sessionid), when the row lies on a floor plan of the app at (xKey, yKey).
	 */
	protected void addFloorplan(View view, String key, String xKey, String yKey) {
		TCObject map = DB.getFirstObject("map", "id", tco.get("mapid", ""));
		if (!map.has("id") || tco.get(xKey, "0").equals("0") && tco.get(yKey, "0").equals("0"))
			return;
		Intent intent = new Intent().putExtra("eventid", tco.get("eventid")).putExtra("mapid", map.get("id")).putExtra(key, tco.get("id"));
		String title = map.get("title", "");
		addScreen(view, getString(R.string.showfloorplan) + " " + title, R.drawable.icon_floorplan, intent, Navigation.MAP, title);
	}

	/** The add to / remove from favourites cell (when the event has the module) and the items linked to the row. */
	protected void addFavoriteAndLinks(View view, String table) {
		if (!tco.has("id"))
			return;
		favorite = new FavoritesV2Util(this, tco, table);
		favorite.addCell(view);
		LinkedObjects.add(this, view, table, tco.get("id", ""));
	}

	/** The parts that are there, joined by separator. */
	protected static String join(String separator, String... parts) {
		String joined = "";
		for (String part : parts)
			if (part != null && !part.isEmpty())
				joined += (joined.isEmpty() ? "" : separator) + part;
		return joined;
	}

	private void addCell(View view, String text, int icon, View.OnClickListener listener) {
		UI.addCell(view, text, listener, UI.getColorOverlay(getActivity(), icon, LO.getLo("actionImageOverlayColor")))
				.setBackgroundDrawable(UI.getBackground());
	}

	@Override
	public void onResume() {
		super.onResume();
		// the favourite may have been removed in the favourites list meanwhile
		if (favorite != null)
			favorite.updateCell();
		if (tco.has("loggingpath"))
			TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
	}
}
