/*
 * Shows a read-only text box whose value is picked from the rows of a database query, and reports
 * the chosen name as JSON with the field id. The query is the "query" string from the arguments
 * bundle, falling back to the field's customproperty. init fills the box at once when the query
 * returns exactly one row. Otherwise a tap runs the query again and lists the names in a dialog,
 * and picking one writes it into the box and closes the dialog. Completeness and the red highlight
 * depend on the "required" flag and on whether the box holds text.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasourceField extends FormView implements View.OnClickListener {

	private TCObject formfield;
	private EditText et;
	private AlertDialog dialog;
	private Bundle arguments;

	public DatasourceField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		// This must be stored before init runs, because init reads the query from it.
		this.arguments = arguments;
		init();
	}

	public void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
		
		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));
		
		et = (EditText)findViewById(R.id.edittext);
		// With focus off, a tap opens the picker instead of the keyboard, so the value can only
		// come from the query results.
		et.setFocusable(false);
		et.setOnClickListener(this);
		
		List<TCObject> formfieldoptions = DB.getQueryFromDb(arguments.getString("query", formfield.get("customproperty")));
		
		// A query that returns a single row is preselected, so the user need not open the dialog.
		if(formfieldoptions.size() == 1)
			et.setText(formfieldoptions.get(0).get("name"));
	}
	
	@Override
	public void onClick(View v) {
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.select_dialog_singlechoice);
		
		// The query runs again on each tap, so the list shows the current database rows rather
		// than what init saw.
		List<TCObject> formfieldoptions = DB.getQueryFromDb(arguments.getString("query", formfield.get("customproperty")));
		for(final TCObject object : formfieldoptions)
			arrayAdapter.add(object.get("name"));
		
		ListView listview = new ListView(getContext());
		listview.setAdapter(arrayAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				et.setText(arrayAdapter.getItem(position));
				// dialog is assigned below, before the dialog is shown, so it is set by the time
				// any item can be tapped.
				dialog.dismiss();
			}
		});
		
		// With a single row, the box is filled even if the dialog is then closed without a choice.
		if(formfieldoptions.size() == 1)
			et.setText(formfieldoptions.get(0).get("name"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(listview);
		dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean isComplete(){
		// An optional field is always complete; a field whose required value is "yes" needs at
		// least one character.
		return !formfield.get("required", "").equals("yes") || et.getText().length() != 0; 
	}
	
	@Override
	public void setRequired(){
		if(formfield.get("required", "").equals("yes") && !isComplete()) 
			findViewById(R.id.parent).setBackgroundColor(red); 
		else 
			findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT); 
	};
	
	@Override
	public String getJSONString(){
		JSONObject json = new JSONObject();
		
		try {
			json.put("formfieldid", formfield.get("id"));
			json.put("value", et.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
}
