/*
 * Shows a read-only profile of one attendee, loaded by id from the local "attendees" table.
 * onCreateView builds the whole screen: a photo or generated initials, the name, a subtitle, and
 * then one tappable action cell for each field the record has (mail, call, web profiles, contacts,
 * navigation). The loaded record tco is shared by every click listener, by onResume analytics, by
 * the menu handlers and by onActivityResult, so they all depend on onCreateView having found a
 * record. When a child screen returns result code 415 with no data, a deep link to this detail is
 * set as the activity result and the activity closes.
 */
package com.melvovio.app.modules.attendees;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LinkedObjects;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class AttendeeReadOnlyDetailFragment extends BaseFragment {

	/**
	 * Item ids that onOptionsItemSelected checks for; NOTES opens note creation and SHARE calls
	 * share().
	 */
	private final int NOTES = 5333;
	private final int SHARE = 5346;
	private String id;
	/**
	 * The attendee record. It is assigned in onCreateView and again in onCreateOptionsMenu, and
	 * every listener reads it when tapped, not when built.
	 */
	TCObject tco;
	/**
	 * Id of the attendees module for the attendee's event, used only to build the link in
	 * onActivityResult.
	 */
	private String launcherid;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; the record is fetched again from the DB when the view is rebuilt.
		outState.putString("id", id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.attendee_detail, container,
				false);
		v = view;

		// An id in the arguments wins, and the saved state is read only when the arguments have
		// none.
		id = getArguments().getString("id");
		if (id != null)
			tco = DB.getFirstObject("attendees", "id", id);

		if (savedInstanceState != null && id == null) {
			id = savedInstanceState.getString("id");
			tco = DB.getFirstObject("attendees", "id", id);
		}

		AdHelper.showAds(this, AdHelper.buildPath("14","detail",id));
		
		
		RoundedImageView iv = (RoundedImageView) view
				.findViewById(R.id.image);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView sub = (TextView) view.findViewById(R.id.sub);

		// Reads tco directly, so the lookup above must have found a record.
		launcherid = ModuleUtil.getIdByModuleType(ModuleUtil.TABLE_ATTENDEES,
				tco.get("eventid"));

		if (tco.has("imageurl"))
			new FastImageLoader(getActivity()).DisplayImage(
					tco.get("imageurl"), iv);
		else {
			iv.setVisibility(View.GONE);
			TextView initial = (TextView) view.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);

			// Initials come from the first letter of the first two space-separated words of the
			// full name, e.g. "anna" + "de vries" gives ["anna","de","vries"], so "AD".
			String[] split = (tco.get("firstname") + " " + tco.get("name"))
					.trim().split("\\s+");
			initial.setText((split[0].substring(0, 1)
					+ ((split.length > 1) ? split[1].substring(0, 1) : ""))
							.toUpperCase());
		}

		name.setText(tco.get("firstname") + " " + tco.get("name"));

		// Subtitle joins function and company, e.g. "CEO" and "Acme" give "CEO, Acme"; with no
		// function it becomes " Acme".
		String subTxt = tco.get("function", "");
		if (tco.has("company"))
			subTxt = subTxt + ((subTxt.length() > 0) ? ", " : " ")
					+ tco.get("company");
		sub.setText(subTxt);

		if (tco.has("description")) {
			UI.addCell(view, tco.get("description"));
		}

		Cell c;
		if (tco.has("email")) {
		c = UI.addCell(view, tco.get("email"), new View.OnClickListener() {
			public void onClick(View v) {
				Actions.doMail(getActivity(), tco.get("email"));
			}
		}, UI.getColorOverlay(getActivity(), R.drawable.icon_email,
				LO.getLo("actionImageOverlayColor")));
		c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("phonenr")) {
			c = UI.addCell(view, tco.get("phonenr"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Actions.doCall(getActivity(), tco.get("phonenr"),AttendeeReadOnlyDetailFragment.this);
						}
					}, UI.getColorOverlay(getActivity(),
							R.drawable.icon_tel, LO
									.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("linkedin")) {
			c = UI.addCell(view,Localization.getStringByName(getActivity(), "attendee_action_show_linkedin", R.string.linkedinprofile), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
							tco.get("linkedin"));
				}
			}, UI.getColorOverlay(getActivity(),
					R.drawable.icon_linkedin, LO
							.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("twitter")) {
			c = UI.addCell(view, "Twitter",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
									tco.get("twitter"));
						}
					}, UI.getColorOverlay(getActivity(),
							R.drawable.sestwit, LO
									.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		if (tco.has("facebook")) {
			c = UI.addCell(view, "Facebook",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Actions.openWebview(AttendeeReadOnlyDetailFragment.this,
									tco.get("facebook"));
						}
					}, UI.getColorOverlay(getActivity(),
							R.drawable.sesfb, LO
									.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("country"))
			UI.addCell(view, tco.get("country"), null, UI.getColorOverlay(
					getActivity(), R.drawable.icon_flag, LO
							.getLo("actionImageOverlayColor")));

		// Offered when there is a phone number or an email; a missing email or address is passed
		// as "".
		if (tco.has("phonenr") || tco.has("email")) {
			c = UI
					.addCell(
							view,
							Localization.getStringByName(getActivity(),
									"attendee_action_add_to_contacts",
									R.string.add_to_contacts),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Actions.addToContacts(getActivity(),
											tco.get("firstname") + " "
													+ tco.get("name"),
											tco.get("phonenr"), 
											tco.get("email",""), 
											tco.get("address",""));
								}
							}, UI
									.getColorOverlay(
											getActivity(),
											R.drawable.icon_contact,
											LO
													.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("address")) {
			c = UI.addCell(view, tco.get("address"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Actions.doNavigate(getActivity(),
									tco.get("address"));
						}
					}, UI.getColorOverlay(getActivity(),
							R.drawable.icon_navigate_white, LO
									.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		new FavoritesV2Util(this, tco, ModuleUtil.TABLE_ATTENDEES).addCell(view);

		UI.AddMetaData(this, "attendees", id, view);

		LinkedObjects.add(this, view, "attendees", tco.get("id"));

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (ModuleUtil.hasModule(ModuleUtil.TABLE_NOTES)) {
			MenuItem item = menu.add(0, NOTES, 0, Localization.getStringByName(getActivity(), "attendee_action_notes", R.string.add_note));
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_notes, LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		// Reloads the id and record from the arguments, replacing what onCreateView set.
		id = getArguments().getString("id");
		tco = DB.getFirstObject("attendees", "id", id);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, only for records that carry a logging path.
		if(tco.has("loggingpath"))
			TCAnalytics.log(getActivity(), tco.get("loggingpath"),"",tco.get("eventid"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case NOTES:

			// The note screen is tied to this attendee through the type, typeid and eventid
			// extras.
			Intent intent = new Intent();
			intent.putExtra("type", "attendees");
			intent.putExtra("typeid", tco.get("id"));
			intent.putExtra("eventid", tco.get("eventid"));
			Navigation.open(getActivity(), intent, Navigation.NOTES_ADD, "");

			break;
		case SHARE:
			share();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void share() {
		// Only the full name is shared, as plain text, with the app name as subject.
		String fullName = tco.get("firstname") + " " + tco.get("name");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, fullName);
		startActivity(Intent.createChooser(shareIntent, "Share"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == BaseLauncher.RESTART && data == null){ // pass a link to this detail back and close the activity
			data = new Intent();
			data.putExtra("eventid", tco.get("eventid"));
			// The link combines module and record, e.g. launcherid "7" and id "42" give
			// "/launcherId:7/detailId:42".
			data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + id);
			getActivity().setResult(BaseLauncher.RESTART, data);
			getActivity().finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
