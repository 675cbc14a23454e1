package com.melvovio.app.modules.notes;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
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
public class AddNoteFragment extends BaseFragment {

	private final int SAVE = 4711;
	private EditText title, text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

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
		title.setText((item.get("firstname", "") + " " + item.get("name", "")).trim());
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, SAVE, 0, Localization.getStringByName(getActivity(), "notes_action_save", R.string.save_edit)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SAVE) {
			save();
			Navigation.finish(this);
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		String type = getArguments().getString("type");
		ContentValues cv = new ContentValues();
		cv.put("id", DB.getSize("note") == 0 ? "1" : String.valueOf(Integer.valueOf(DB.getFirstObject("note", "id +0 DESC").get("id")) + 1));
		cv.put("eventid", getArguments().getString("eventid"));
		cv.put("type", type);
		cv.put("typeid", getArguments().getString("typeid"));
		cv.put("title", title.getText().toString());
		cv.put("text", text.getText().toString());
		cv.put("moduletypeid", ModuleUtil.getModuleTypeId(type));
		cv.put("guid", UUID.randomUUID().toString());
		DB.insert("note", cv);

		NotesSync.add(getActivity(), UserModule.getUserId(getActivity()), DB.getFirstObject("note", "guid", cv.getAsString("guid")));
	}
}
