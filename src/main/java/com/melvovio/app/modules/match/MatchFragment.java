/*
 * Badge-scan matching screen. The first valid scan registers the user's own badge through
 * MatchUtil.setMe. Each later scan goes to MatchUtil.addAttendee and, when it returns an id, opens
 * the match result screen with that attendee id and the scan status. setupView redraws the
 * description and image from the stored own id and the number of matches left, and a delete menu
 * item clears MatchUtil after confirmation.
 */
package com.melvovio.app.modules.match;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.utils.IntentIntegrator;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

public class MatchFragment extends BaseFragment implements
		View.OnClickListener {
	private TextView description;
	private ImageView image;
	private String eventid;
	private MatchUtil util;
	/**
	 * Cached copy of util.getMe(); null means the own badge has not been scanned yet, which routes
	 * the next scan to setMe in onActivityResult.
	 */
	private String me;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A reused view is detached from its old parent and retained is set, so onActivityCreated
		// skips reading arguments and calling setupView.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_match, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Enables onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 15 is the value onOptionsItemSelected matches to show the restart confirmation.
		MenuItem item = menu.add(0, 15, 0,
				Localization.getStringByName(getActivity(), "match_action_delete", R.string.delete));
		item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_delete,
				LO.getLo("navigationColor")));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 15) {
			new AlertDialog.Builder(getActivity())
					.setMessage(Localization.getStringByName(getActivity(), "match_alert_message_are_you_sure_restart", R.string.are_you_sure_restart))
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// After util.clear the view is redrawn, which reads me and the
									// count again.
									util.clear();
									setupView();
								}
							}).show();
		}

		// The superclass is called for every item, including 15.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set on every call, including for a retained view.
		Localization.setText(getView(), R.id.scan, "match_action_scan", R.string.scan_now);
		
		if (!retained) {
			eventid = getArguments().getString("eventid");
			
			description = (TextView) getView()
					.findViewById(R.id.description);
			image = (ImageView) getView().findViewById(R.id.image);
			util = MatchUtil.getInstance(getActivity());
			setupView();
		}
	}

	/**
	 * Three states: without an own badge the scan-your-badge prompt shows; a nonzero count, e.g.
	 * 3, is filled into the lets-talk text; zero clears the text and shows the last image.
	 * Negative counts also take the nonzero branch.
	 */
	private void setupView() {
		me = util.getMe();
		int count = util.getMatchesLeft();

		if (me == null) {
			description.setText(Localization.getStringByName(getActivity(), "match_label_scan_your_badge", R.string.scan_first_qrcode));
			image.setImageResource(R.drawable.do_we_match_1);
		} else {
			if (count != 0) {
				description.setText(String.format(Localization.getStringByName(getActivity(), "match_label_lets_talk_android", R.string.lets_talk_talk_to_attendees), String.valueOf(count)));
				image.setImageResource(R.drawable.do_we_match_2);
			} else {
				description.setText("");
				image.setImageResource(R.drawable.do_we_match_4);
			}
		}

		// Styling and the click listener are applied again on every call.
		TextView scan = (TextView) getView().findViewById(R.id.scan);
		scan.setTextColor(LO.getLo("textcolorButtons"));
		scan.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
		scan.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan:
			IntentIntegrator.initiateScan(this, getActivity());

			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every result, before the request code is checked.
		TCApplication.updatelanguage(getActivity(), eventid);
		
		// Only request code 1612 with data is handled; resultCode is not checked, and null data is
		// ignored.
		if (requestCode == IntentIntegrator.REQUEST_CODE && data != null) {
			String result = data.getStringExtra("SCAN_RESULT");

			if (me == null) {
				// A failed setMe leaves me null, so the next scan again tries to set the own
				// badge.
				if (util.setMe(result)) {
					me = util.getMe();
					setupView();

					TCObject attendee = DB.getFirstObject("attendees", "id", me);

					showDialog(String.format(Localization.getStringByName(getActivity(), "match_label_hi_android", R.string.hi__), attendee.get("name")), Localization.getStringByName(getActivity(), "match_alert_message_your_badge_scanned", R.string.your_badge_was_scanned));
				} else {
					Toast.makeText(
							getActivity(),
							Localization.getStringByName(getActivity(), "match_alert_message_scan_valid_badge", R.string.please_scan_a_valid_badge),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				MatchUtil.AddResult addResult = util.addAttendee(result);
				
				// A null id means the scanned code was not accepted, and nothing is opened.
				if (addResult.id == null) {
					Toast.makeText(
							getActivity(),
							Localization.getStringByName(getActivity(), "match_alert_message_scan_valid_badge", R.string.please_scan_a_valid_badge),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("attendeeid", addResult.id);
					// The keys attendeeid and status match what the result screen reads from its
					// arguments; status is put as a Serializable enum value.
					intent.putExtra("status", addResult.status);
					Navigation.open(getActivity(), intent,
							Navigation.MATCH_HAVE, getTitle());
					// Redraws so the matches-left count reflects this scan.
					setupView();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showDialog(String title, String text) {
		new AlertDialog.Builder(getActivity()).setTitle(title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
