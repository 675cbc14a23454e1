/*
 * Collects the request's fields from the layout and from the invitee picker, and on the send
 * action passes them to MeetingRequestRequest.create while a loading indicator shows. The start
 * and end fields are filled only through a date dialog followed by a time dialog. The invitee row
 * opens a picker screen for a result and is relabelled from the attendee table when ids come back.
 * The inflated view is kept when the fragment is re-created and re-attached to its new parent, and
 * the retained flag marks that reuse.
 */
package com.melvovio.app.modules.meeting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A new meeting request (Navigation.MEETING_REQ_ADD, extra eventid): title, message, start and end time,
 * location and the invitees picked in PickInviteesFragment, sent with MeetingRequestRequest.create.
 * The screen closes when the request is stored and tells the user the error otherwise.
 */
public class AddMeetingRequestFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Menu item id of the send action; it differs from INVITEES, so the two codes cannot be
	 * confused.
	 */
	private final int SEND = 585;
	/** Request code of the invitees picker. */
	private final int INVITEES = 586;

	/**
	 * Read from the arguments in onActivityCreated, then passed both to the invitee picker and to
	 * the request.
	 */
	private String eventid;
	/** Comma-separated attendee ids, as PickInviteesFragment takes and returns them. */
	private String invitees = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// v and retained belong to BaseFragment. A kept view is first detached from its old
		// parent, since a view can have only one parent.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_add_meeting_request, container, false);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must be present and carry eventid.
		eventid = getArguments().getString("eventid");
		v.findViewById(R.id.starttime).setOnClickListener(this);
		v.findViewById(R.id.endtime).setOnClickListener(this);
		// Any view other than invitees that clicks into onClick is cast to EditText there, so only
		// EditText fields may be registered here besides invitees.
		v.findViewById(R.id.invitees).setOnClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// SHOW_AS_ACTION_ALWAYS keeps Send in the action bar instead of the overflow menu.
		menu.add(0, SEND, 0, getString(R.string.send_now)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SEND) {
			// super is still called for the send item too.
			send();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.invitees) {
			Intent intent = new Intent();
			intent.putExtra("eventid", eventid);
			intent.putExtra("invitees", invitees);
			// The request code INVITEES ties the answer back to onActivityResult. The current ids
			// are passed along with the request.
			Navigation.openForResult(getActivity(), intent, Navigation.MEETING_REQ_ADD_INVITEES, getString(R.string.meeting_invitees), INVITEES);
		} else {
			pickTime((EditText) view);
		}
	}

	/** Asks for a date, then a time, and writes them into the field as "yyyy-MM-dd HH:mm". */
	private void pickTime(final EditText field) {
		// c holds the current moment and only seeds the two dialogs with today's date and the
		// present time.
		final Calendar c = Calendar.getInstance();
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// DatePicker months are zero-based, hence month + 1, and Locale.US keeps
						// ASCII digits. For example, month 0, day 5 and 9:07 give "-01-05 09:07"
						// after the year.
						field.setText(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute));
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result keeps the earlier invitees and label.
		if (requestCode == INVITEES && resultCode == Activity.RESULT_OK && data != null) {
			invitees = data.getStringExtra("invitees");
			List<String> names = new ArrayList<String>();
			// TextUtils.split returns an empty array for "", so no selection gives no names and
			// the placeholder label. "12,7" gives two attendee lookups.
			for (String id : TextUtils.split(invitees, ",")) {
				TCObject attendee = DB.getFirstObject("attendees", "id", id);
				names.add(attendee.get("firstname") + " " + attendee.get("name"));
			}
			((TextView) v.findViewById(R.id.invitees)).setText(names.isEmpty() ? getString(R.string.meeting_pick_invitees) : getString(R.string.meeting_invitees) + ": " + TextUtils.join(", ", names));
		}
	}

	/**
	 * Returns the current text of the view with that id inside the root view, as typed.
	 */
	private String text(int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void send() {
		// loading comes from BaseFragment and is dismissed on both outcomes.
		loading.show();
		// The activity is captured here so the error toast still has a context if the fragment has
		// left it when the callback runs.
		final Activity act = getActivity();
		MeetingRequestRequest.create(act, new MeetingRequestRequest.MeetingRequestRequestListener() {
			@Override
			public void onComplete() {
				loading.dismiss();
				// The screen closes only on success; on error the form stays filled for another
				// try.
				Navigation.finish(AddMeetingRequestFragment.this);
			}

			@Override
			public void onError(String error) {
				loading.dismiss();
				Toast.makeText(act, error, Toast.LENGTH_LONG).show();
			}
		}, eventid, text(R.id.title), text(R.id.message), text(R.id.starttime), text(R.id.endtime), text(R.id.location), invitees);
	}
}
