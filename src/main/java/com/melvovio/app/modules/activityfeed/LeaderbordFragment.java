/*
 * Shows a ranked list of attendees' scores read from the local "userscore" table, highest first,
 * with a gold, silver or bronze icon for the first three rows. newInstance keeps the event id and
 * an optional progress dialog in fields. onCreateView inflates the root view once and reuses it
 * later, setting retained, so onActivityCreated builds the list only on first creation. The
 * activity-feed listener callbacks rebuild the list on success, and both of them close the dialog.
 * Tapping a row opens the attendee detail screen only when that attendee exists locally.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class LeaderbordFragment extends BaseListFragment implements ActivityFeedRequest.ActivityFeedListener {

	/**
	 * May be null; every use checks for null before showing or dismissing it.
	 */
	private ProgressDialog loading;
	private View rootView;
	/**
	 * Becomes true once onCreateView hands back an already inflated view, so the list is not
	 * rebuilt on re-creation.
	 */
	private boolean retained;
	private String eventid;

	/**
	 * The values are held only in this instance's fields, not in an arguments bundle.
	 */
	public static LeaderbordFragment newInstance(String eventid, ProgressDialog loading) {
		LeaderbordFragment fragment = new LeaderbordFragment();
		fragment.eventid = eventid;
		fragment.loading = loading;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.listview, container, false);
		} else {
			// A view can have only one parent, so the reused view is detached from its old
			// container before it is returned.
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
			retained = true;
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupList reads the database synchronously, so the dialog only covers that build and is
		// dismissed right after it.
		if (loading != null && !retained) loading.show();
		if (!retained) {
			setupList();

			if (loading != null && loading.isShowing())
				loading.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSucces() {
		setupList();

		if (loading != null && loading.isShowing())
			loading.dismiss();
	}

	@Override
	public void onFail() {
		if (loading != null && loading.isShowing())
			loading.dismiss();
	}

	private void setupList() {
		// The "+0" turns the sort key into a number, so a score of 10 ranks above 9 instead of
		// below it as text.
		final List<TCObject> feeditems = DB
				.getListFromDb("userscore", "score +0 DESC");

		final List<Object> newitems = new ArrayList<Object>();
		TCListObject li;
		for (TCObject o : feeditems) {
			String name;
			// Only the exact string "0" (or a missing score) is skipped; a value such as "00"
			// would still be listed.
			if (!o.get("score", "0").equals("0")) {
				// The literal "null" marks a missing first name; the row then shows the username,
				// or an empty name if that is missing too.
				if (o.get("firstname", "null").equals("null")) {
					name = o.get("username", "");
				} else {
					name = o.get("firstname") + " " + o.get("name");
				}

				// The subtitle is the score joined to the localized short points label with no
				// space, e.g. "42" plus the label.
				li = new TCListObject(o.get("attendeeid"), name, o.get("score")
						+ Localization.getStringByName(getActivity(), "general_label_points_short",
								R.string.pts), null, o.get("imageurl", ""));
				newitems.add(li);
			}
		}

		Activity a = getActivity();
		// getActivity() is null once the fragment is detached, which can happen when onSucces
		// arrives late.
		if (a != null) setListAdapter(new LeaderbordAdapter(a, newitems));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Every adapter item is a TCListObject created in setupList, so the cast holds.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);

		if (tlo.getId() != null) {
			TCObject tco = DB.getFirstObject("attendees", "id", tlo.getId());
			if (tco.has("id")) {
				Intent i = new Intent();
				i.putExtra("id", tlo.getId());
				Navigation.open(getActivity(), i, Navigation.ATTENDEE_DETAIL,
						Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
			}
		}
	}

	/**
	 * Resource id 0 is passed because getView inflates its own cell layout.
	 */
	private class LeaderbordAdapter extends ArrayAdapter<Object> {

		private FastImageLoader fil;

		public LeaderbordAdapter(Context context, List<Object> newitems) {
			super(context, 0, newitems);
			fil = new FastImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Font and text colours are applied only to newly inflated cells; recycled cells keep
			// them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.cell_leaderboard, parent, false);
				UI.setFont((ViewGroup) convertView);

				UI.setTextColor(R.id.text, LO.getLo("textcolor"), convertView);
				UI.setTextColor(R.id.sub1, LO.getLo("textcolor"), convertView);
			}

			final TextView initial = (TextView) convertView.findViewById(R.id.initial);
			final ImageView image = (ImageView) convertView.findViewById(R.id.icon);
			final TextView name = (TextView) convertView.findViewById(R.id.text);
			final TextView score = (TextView) convertView.findViewById(R.id.sub1);
			final ImageView icon = (ImageView) convertView
					.findViewById(R.id.leaderboardicon);

			TCListObject tlo = (TCListObject) getItem(position);

			// An empty image URL means no photo, so the name's initial is shown in its place.
			if (tlo.getImg().equals("")) {
				initial.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
				initial.setText(Converter.getInitial(tlo.getText()));
			} else {
				initial.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				int height = image.getLayoutParams().height;
				int width = image.getLayoutParams().width;
				fil.DisplayImage(tlo.getImg(), image, height, width);
			}

			name.setText(tlo.getText());
			score.setText(tlo.getSub1());

			// The icon follows the row position, so tied scores still get different medals.
			switch (position) {
				case 0:
					icon.setImageResource(R.drawable.leaderboard_gold);
					break;
				case 1:
					icon.setImageResource(R.drawable.leaderboard_silver);
					break;
				case 2:
					icon.setImageResource(R.drawable.leaderboard_bronze);
					break;
				default:
					icon.setImageResource(R.drawable.leaderboard_neutral);
					break;
			}

			return convertView;
		}
	}
}
