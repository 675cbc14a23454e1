/*
 * Builds the form in code from two inflated input rows inside a scroll layout. The title is filled
 * in from the item's row in the table named by the type argument. save writes one note row with
 * the next numeric id and a fresh GUID, then reads that row back by its GUID and hands it, with
 * the user id, to NotesSync.add.
 */
package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseSaveFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.UUID;

/**
 * A new note on an item (extras type, the item's table, and typeid) of the event: a title, the item's name
 * to begin with, and a text. Save stores it in table note and sends it with NotesSync.add.
 */
public class AddNoteFragment extends BaseSaveFragment {

	/**
	 * Set in onCreateView; save reads them, so save relies on the view having been created.
	 */
	private EditText title, text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.layout_scrollview, container, false);
		ViewGroup content = (ViewGroup) v.findViewById(R.id.content);

		View titleview = inflater.inflate(R.layout.form_textinput, content, false);
		((TextView) titleview.findViewById(R.id.label)).setText(Localization.getStringByName(getActivity(), "notes_label_title", R.string.note_title));
		title = (EditText) titleview.findViewById(R.id.edittext);
		content.addView(titleview);

		View textview = inflater.inflate(R.layout.form_textinput_multi, content, false);
		((TextView) textview.findViewById(R.id.label)).setText(Localization.getStringByName(getActivity(), "notes_label_note", R.string.note_text));
		text = (EditText) textview.findViewById(R.id.edittext);
		content.addView(textview);

		TCObject item = DB.getFirstObject(getArguments().getString("type"), "id", getArguments().getString("typeid"));
		// Missing parts become "", and trim drops the space left over, so an item with only name
		// "Hall A" gives "Hall A".
		title.setText((item.get("firstname", "") + " " + item.get("name", "")).trim());
		return v;
	}

	@Override
	protected void save() {
		String type = getArguments().getString("type");
		ContentValues cv = new ContentValues();
		// The new id is one more than the highest id in numeric order, since "id +0" turns the
		// text into a number; ids "9" and "10" lead to "11". An empty table starts at "1".
		cv.put("id", DB.getSize("note") == 0 ? "1" : String.valueOf(Integer.valueOf(DB.getFirstObject("note", "id +0 DESC").get("id")) + 1));
		cv.put("eventid", getArguments().getString("eventid"));
		cv.put("type", type);
		cv.put("typeid", getArguments().getString("typeid"));
		cv.put("title", title.getText().toString());
		cv.put("text", text.getText().toString());
		cv.put("moduletypeid", ModuleUtil.getModuleTypeId(type));
		// The GUID is the value used below to find the row just inserted.
		cv.put("guid", UUID.randomUUID().toString());
		DB.insert("note", cv);

		// The row is read back by guid, the one value that is sure to be unique to this insert, so
		// the sync gets the stored row.
		NotesSync.add(getActivity(), UserModule.getUserId(getActivity()), DB.getFirstObject("note", "guid", cv.getAsString("guid")));
	}
}
