/*
 * One query picks the fields together with the attendee's current values. onCreateView turns each
 * field into a checkbox or a labelled text input, keeping fields and inputs in the same order.
 * save walks both lists by index, so the i-th input belongs to the i-th field. It turns each input
 * into a string value and collects the entries built by UI.storeMetavalue into one request.
 */
package com.melvovio.app.modules.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseSaveFragment;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Edits the attendee's (extra attendeeid) values of the attendee fields (tc_metadata of the attendees
 * launcher) that the profile launcher's fieldsettings mark editable. Save stores them in metavalues and
 * sends them with ProfileRequest.updateMetavalues, as the profile's checkboxes do.
 */
public class EditProfileFragment extends BaseSaveFragment {

	/**
	 * Set in onCreateView and used again in save for every entry.
	 */
	private String attendeeid;
	private List<TCObject> fields;
	/**
	 * Parallel to fields: a CheckBox for checkbox fields, else the field's EditText.
	 */
	private List<View> inputs = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.layout_scrollview, container, false);
		ViewGroup content = (ViewGroup) v.findViewById(R.id.content);

		attendeeid = getArguments().getString("attendeeid");
		// The attendee's event narrows both launcher subqueries.
		String eventid = DB.getFirstObject("attendees", "id", attendeeid).get("eventid");
		// The placeholders take eventid, attendeeid and eventid, in this order. The inner join
		// keeps only fields marked editable, and the left join leaves value null where the
		// attendee has no stored value.
		fields = DB.getQueryFromDb(
				"SELECT tc_metadata.id, tc_metadata.name, tc_metadata.type, tc_metadata.sortorder, metavalues.value " +
				"FROM tc_metadata " +
				"INNER JOIN fieldsettings ON tc_metadata.id == fieldsettings.metaid AND fieldsettings.editable == '1' " +
				"AND fieldsettings.launcherid IN (SELECT id FROM launchers WHERE moduletypeid == '90' AND eventid == ?) " +
				"LEFT OUTER JOIN metavalues ON tc_metadata.id == metavalues.metaId AND metavalues.parentType == 'attendees' AND metavalues.parentId == ? " +
				"WHERE tc_metadata.parentType == 'launcher' AND tc_metadata.parentId IN (SELECT id FROM launchers WHERE moduletypeid == '14' AND eventid == ?) " +
				"ORDER BY tc_metadata.sortorder +0", eventid, attendeeid, eventid);

		for (TCObject field : fields) {
			// Any type other than "checkbox", including a missing one, becomes a text input.
			if (field.get("type", "").equals("checkbox")) {
				CheckBox box = new CheckBox(getActivity());
				box.setText(field.get("name", ""));
				box.setTextColor(LO.getLo("textcolor"));
				// Only "1" checks the box; null, "0" or any other value leaves it clear.
				box.setChecked("1".equals(field.get("value")));
				content.addView(box);
				inputs.add(box);
			} else {
				View input = inflater.inflate(R.layout.form_textinput, content, false);
				((TextView) input.findViewById(R.id.label)).setText(field.get("name", ""));
				EditText edit = (EditText) input.findViewById(R.id.edittext);
				edit.setText(field.get("value", ""));
				content.addView(input);
				// The EditText itself is stored, not its row, so save can read its text directly.
				inputs.add(edit);
			}
		}
		return v;
	}

	@Override
	protected void save() {
		JSONArray values = new JSONArray();
		for (int i = 0; i < fields.size(); i++) {
			TCObject field = fields.get(i);
			View input = inputs.get(i);
			// A checkbox maps to "1" or "0", the same codes onCreateView reads back.
			String value = input instanceof CheckBox ? (((CheckBox) input).isChecked() ? "1" : "0") : ((EditText) input).getText().toString();
			// UI.storeMetavalue gets the field, its raw type and the string value.
			values.put(UI.storeMetavalue(attendeeid, field, field.get("type"), value));
		}
		ProfileRequest.updateMetavalues(getActivity(), values);
	}
}
