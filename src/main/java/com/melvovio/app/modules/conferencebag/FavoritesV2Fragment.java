/*
 * Lists the favorites saved for one event, reading them from FavoriteV2DBHelper and rebuilding the
 * list on every resume. A floating add button starts a code scan, and the scanned text is stored
 * as an "other" favorite in "favoritesv2"; the next resume picks it up. Tapping an item opens a
 * web view for "other" entries or a detail screen chosen by the table prefix of the id. Two
 * action-bar items let the user change the email address or mail themselves the list as HTML. The
 * eventid comes from the fragment arguments in onCreateView and is used for loading, scanning and
 * mailing.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.modules.conferencebag.util.FavoriteV2DBHelper;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.IntentIntegrator;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;

public class FavoritesV2Fragment extends BaseListFragment {

	private TCListObject.TCListObjectAdapter adapter;
	/**
	 * Menu item ids; they only need to differ from each other and from ids added by the SearchBar.
	 */
	private final int CHANGE = 234;
	private final int RECEIVE = 649;
	private String eventid;

	public void onCreate(Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu would not be invoked for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.add(0, CHANGE, 0,
				getString(R.string.change_email));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_at,
				LO.getLo("navigationColor")));

		// The second item's label ends with the screen title, so its wording follows whatever the
		// module is called.
		item = menu.add(0, RECEIVE, 0, getString(R.string.receive) + " "
				+ getTitle());
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_email,
				LO.getLo("navigationColor")));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case CHANGE:
			new EmailDialog(getActivity(), null,
					"general_alert_label_need_email_confbag").show();
			break;
		case RECEIVE:
			sendMail();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The add button is set up only on a freshly inflated view. A reused view keeps the
		// visibility, background and listener it already has, and retained was set in
		// onCreateView, which runs before this.
		if (!retained) {
			View add = getView().findViewById(R.id.add_button);
			add.setVisibility(View.VISIBLE);

			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			drawable.getPaint().setColor(LO.getLo("navbarColor"));
			add.setBackgroundDrawable(drawable);

			add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentIntegrator.initiateScan(FavoritesV2Fragment.this,
							getActivity());
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only results for request code 1612 that carry data are handled. The scan text from
		// SCAN_RESULT becomes the tableid of a new row with table_value "other", flagged as not
		// deleted and not synced.
		if (requestCode == IntentIntegrator.REQUEST_CODE && data != null) {
			String website = data.getStringExtra("SCAN_RESULT");

			ContentValues cv = new ContentValues();
			cv.put("tableid", website);
			cv.put("eventid", eventid);
			cv.put("table_value", "other");
			cv.put("isDeleted", "0");
			cv.put("isSynced", "0");

			DB.insert("favoritesv2", cv);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The arguments must contain "eventid"; it is read again each time the view is created.
		eventid = getArguments().getString("eventid");

		if (v == null) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is rebuilt from the database on each resume, so rows added by a scan or
		// changed on another screen appear without any manual refresh.
		adapter = new TCListObject.TCListObjectAdapter(getActivity(),
				FavoriteV2DBHelper.getListItems(getActivity(), eventid), 1);
		setListAdapter(adapter);

		final View emptycontainer = v.findViewById(R.id.emptycontainer);

		// The empty container is toggled both ways because the reused view may still hold the
		// state from a previous resume.
		if (adapter.getCount() == 0) {
			emptycontainer.setVisibility(View.VISIBLE);
			final ImageView emptyImg = (ImageView) getView().findViewById(R.id.emptyimg);
			emptyImg.setImageResource(R.drawable.no_favorites);
			((TextView) getView().findViewById(R.id.empty))
					.setText(R.string.no_favorites);

		} else {
			emptycontainer.setVisibility(View.GONE);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long rowId) {
		final Object o = l.getItemAtPosition(position);
		if (o instanceof TCListObject) {
			final TCListObject tlo = ((TCListObject) o);
			// An id of exactly "other" marks a scanned entry; its text holds the URL to open.
			if (tlo.getId().equals("other")) {
				Intent intent = new Intent();
				intent.putExtra("url", tlo.getText());
				Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);
			} else {
				// Every other id is expected to look like "<table>:<id>" and must contain a colon.
				// The prefix picks the detail screen, and an unrecognised prefix does nothing.
				final String type = tlo.getId().split(":")[0];
				final String id = tlo.getId().split(":")[1];

				if (type.equals(ModuleUtil.TABLE_EXHIBITORS)) {
					final Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent,
							Navigation.EXHIBITOR_DETAIL, getString(R.string.detail));
				} else if (type.equals(ModuleUtil.TABLE_SESSIONS)) {
					final Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent,
							Navigation.SESSION_DETAIL, getString(R.string.detail));
				} else if (type.equals(ModuleUtil.TABLE_CATALOG)) {
					final Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent,
							Navigation.CATALOG_DETAIL, getString(R.string.detail));
				} else if (type.equals(ModuleUtil.TABLE_ATTENDEES)) {
					final Intent intent = new Intent();
					intent.putExtra("id", id);
					Navigation.open(getActivity(), intent,
							Navigation.ATTENDEE_DETAIL, getString(R.string.detail));
				}

			}

		}
	}

	// Mail the list of favorites
	private void sendMail() {
		// Each item becomes a paragraph with its text in bold at 120% size, followed by sub1 on a
		// new line when sub1 is not empty. Entries that are not TCListObject are skipped.
		String html = "";
		final ArrayList<Object> items = FavoriteV2DBHelper.getListItems(
				getActivity(), eventid);
		for (Object o : items) {
			if (o instanceof TCListObject) {
				TCListObject tlo = (TCListObject) o;
				html += "<p>";
				html += "<span style=\"font-size:120%;\"><b>"
						+ tlo.getText() + "</b></span><br/>";
				if (tlo.getSub1() != null && !tlo.getSub1().equals("")) {
					html += tlo.getSub1() + "<br/>";
				}
				html += "</p>";
			}
		}

		final ArrayList<Uri> uris = new ArrayList<Uri>();

		// The HTML is turned into styled text with Html.fromHtml and passed on with an empty
		// recipient and an empty attachment list.
		Actions.doMail(this, "", Html.fromHtml(html), uris);
	}


}
