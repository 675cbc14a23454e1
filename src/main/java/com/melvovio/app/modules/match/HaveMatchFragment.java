/*
 * Result screen shown after another attendee's badge is scanned: a message for the scan status,
 * the attendee's photo, name, function and company, and a button that adds the attendee to the
 * user's conference bag. Bag entries are rows of type confbag in the personal table, written by
 * addToConferenceBag, which then syncs the bag. The button needs an email in the app's shared
 * preferences first. When none is stored, ConfDialog asks for one, saves it and then adds the entry.
 */
package com.melvovio.app.modules.match;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.List;

public class HaveMatchFragment extends BaseFragment implements View.OnClickListener {
	private String attendeeid;
	private MatchUtil.ScanStatus status;
	private TCObject attendee;
	
	/**
	 * The view is kept across recreation: a second call detaches it from its old parent and sets
	 * retained, so onActivityCreated skips rebuilding its contents.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_have_match, container, false);
		}
		else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments must hold attendeeid and a non-null status, because a switch on a null enum
		// throws NullPointerException.
		Bundle b = getArguments();
		attendeeid = b.getString("attendeeid");
		status = (MatchUtil.ScanStatus) b.getSerializable("status");
		
		if (!retained) {
			TextView description = (TextView) v.findViewById(R.id.description);
			ImageView image = (ImageView) v.findViewById(R.id.image);
			TextView info = (TextView) v.findViewById(R.id.info);
			TextView button = (TextView) v.findViewById(R.id.button);

			// Loaded here and reused by addToConferenceBag for the event id and attendee id.
			attendee = DB.getFirstObject("attendees", "id", attendeeid);
			
			switch (status) {
			case Match:
				description.setText(Localization.getStringByName(getActivity(), "match_label_you_match", R.string.congrats_you_match));
				break;
			case ExistingMatch:
				description.setText(Localization.getStringByName(getActivity(), "match_label_already_scanned", R.string.you_have_allready_scanned));
				break;
			case NoMatch:
				description.setText(Localization.getStringByName(getActivity(), "match_label_no_match", R.string.to_bad_no_match));
				break;				
			// Any other status leaves the description as the layout provides it.
			default:
				break;
			}
			
			if (attendee.has("imageurl")) {
				FastImageLoader loader = new FastImageLoader(getActivity());
				loader.DisplayImage(attendee.get("imageurl"), image);
			}

			info.setText(attendee.get("name") + "\n" + attendee.get("function") + "\n" + attendee.get("company"));
			
			button.setTextColor(LO.getLo("textcolorButtons"));
			button.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
			button.setOnClickListener(this);
			
			String moduleid = "42";
			
			// Finds the launcher whose moduletypeid equals moduleid; the column argument puts an
			// eventid condition in front, which limits the match to the attendee's event. The
			// launcher's title goes into the button label.
			String modulename = DB.getFirstObject("launchers", "eventid == " + quote(attendee.get("eventid")) + " AND moduletypeid", moduleid).get("title");
			
			button.setText(String.format(Localization.getStringByName(getActivity(), "gamification_label_add_to_android", R.string.addtopersprog), modulename));
		}
	}

	@Override
	public void onClick(View v) {
		// A null result from the default means no email was ever saved, and only then does the
		// email dialog open; otherwise the entry is added at once.
		String email = getActivity().getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE).getString("email", null);
		if(email == null) {
			new ConfDialog(getActivity(), email).show();
		} else {
			addToConferenceBag();
		}
	}
	
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private void addToConferenceBag() {
		String moduleid = "42";
		String modulename = DB.getFirstObject("launchers",
				"eventid == " + quote(attendee.get("eventid")) + " AND moduletypeid", moduleid).get("title");

		String email = getActivity().getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE)
				.getString("email", "");
		// The new row holds a generated id, the app id, the attendee's event, an empty venue and
		// extra, the saved email (empty string if none), table attendees, the attendee id as
		// tableid, type confbag, and deleted and synced both '0'.
		String query = "INSERT INTO personal(id, appid, eventid, venueid, email, table_value, tableid, extra, type, deleted, synced) "
				+ "VALUES('"
				+ Utils.generateId()
				+ "', '"
				+ App.id
				+ "', "
				+ quote(attendee.get("eventid"))
				+ ", '', "
				+ quote(email)
				+ ", 'attendees', "
				+ quote(attendee.get("id")) + ", '', 'confbag', '0', '0')";

		// The insert runs only when no undeleted confbag row exists for this attendee id, so
		// repeated taps add nothing; the check filters by neither email nor event.
		List<TCObject> objects = DB
				.getQueryFromDb("SELECT * FROM personal WHERE type == 'confbag' AND tableid == "
						+ quote(attendee.get("id"))
						+ " AND table_value == 'attendees' AND deleted == '0'");

		if (objects.size() == 0) {
			DB.getQueryFromDb(query);
		}

		// Synch conference bag to backend
		Internet.synchConferencebag(getActivity(), null);

		// The confirmation is shown whether or not a row was inserted.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		alertbox.setMessage(String.format(Localization.getStringByName(getActivity(), "gamification_label_add_to_android", R.string.addedtoconferencebag), modulename));
		alertbox.setPositiveButton(android.R.string.ok, null);
		alertbox.show();
	}
	
	private class ConfDialog extends Dialog implements View.OnClickListener {
		Context context;
		TextView title;
		Button ok;
		EditText email;
		String emailStr;
		
		public ConfDialog(Context context, String email) {
			super(context, R.style.transparentDialogTheme);
			// Requested in the constructor, before onCreate sets the content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.context = context;
			this.emailStr = email;
		}
		
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			View v = getLayoutInflater().inflate(R.layout.confbag_dialog, null);
			title = (TextView) v.findViewById(R.id.title);
			ok = (Button) v.findViewById(R.id.ok);
			email = (EditText) v.findViewById(R.id.email);
			
			// Cancel is hidden, which leaves OK as the only button.
			v.findViewById(R.id.cancel).setVisibility(View.GONE);
			Localization.setText(v, R.id.title, "general_dialog_title_enter_email", R.string.conf_des);
			Localization.setHint(v, R.id.email, "general_label_email", R.string.your_email);
			
			// Prefills the field when an email is passed; the fragment passes null here, so the
			// field starts empty.
			if (emailStr != null) {
				email.setText(emailStr);
			}
			
			v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
			
			// This title lookup matches the moduletypeid across all launchers, without the event
			// filter that the fragment's lookups use.
			title.setText(DB.getFirstObject("launchers",
					"moduletypeid", "42").get("title").toUpperCase());
			title.setTextColor(LO.getLo("titleFontColor"));
			title.setBackgroundColor(LO.getLo("titleBackgroundColor"));
			
			ok.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
			ok.setTextColor(LO.getLo("topTabTextColor"));
			ok.setOnClickListener(this);
			
			// The context must be an Activity. Division comes before multiplication: a 1080 px
			// display gives 1080 / 5 = 216, which is 864 px on phones (times 4) and 648 px on
			// tablets (times 3).
			int width = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth() / 5 * (App.tablet ? 3 : 4);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					width, ViewGroup.LayoutParams.MATCH_PARENT);
			setContentView(v, lp);
		}
		
		public void onClick(View v) {
			if(Utils.isValidEmail(email.getText().toString())){
				// Runs only for a valid email, and commit writes the email synchronously before
				// the analytics log and the sync.
				SharedPreferences pref = context.getSharedPreferences("melvovio" + App.id, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("email", email.getText().toString());
				editor.commit();
				TCAnalytics.log(context, "/email/" + email.getText().toString(), "", Event.getInstance().getId());
				
				// Marks every personal row unsynced, not only this event's, before the conference
				// bag sync starts.
				DB.getQueryFromDb("UPDATE personal SET synced = 0");
				
				// The new row is inserted and the bag synced, then the dialog closes; an invalid
				// email leaves the dialog open and shows a toast.
				addToConferenceBag();
				dismiss();
			} else {
				Toast.makeText(context, Localization.getStringByName(getActivity(), "match_alert_message_provide_valid_email", R.string.invalidemail), Toast.LENGTH_LONG).show();
			}
		}
	}
}
