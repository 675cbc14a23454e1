/*
 * Shows a read-only text box that is filled through a date picker dialog, and reports the box's
 * text as JSON with the field id. A tap opens the picker at the current date. The chosen day,
 * month and year are joined into a day/month/year string, which Dateparser.toDate converts using
 * the pattern "dd/MM/yyyy". The result is both what the box shows and what getJSONString sends.
 * Completeness and the red highlight follow the "required" flag and whether the box holds text.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DatepickerInputField extends FormView implements View.OnClickListener {

	private TCObject formfield;
	private EditText et;

	public DatepickerInputField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);
		
		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));
		
		et = (EditText)findViewById(R.id.edittext);
		// With focus off the keyboard never opens, so the text can only come from the picker.
		et.setFocusable(false);
		et.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Use the current date as the default date in the picker
	    final Calendar c = Calendar.getInstance();
		
	    // Show a DatePickerDialog that writes the chosen date into the field
	    new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based, the "MM" pattern is one-based
				String dateStr = dayOfMonth +"/"+(monthOfYear + 1)+"/"+year;
				// For example, day 5 with monthOfYear 2 builds "5/3/" followed by the year, with
				// no zero padding, before Dateparser formats it.
				et.setText(Dateparser.toDate(getContext(), dateStr, "dd/MM/yyyy"));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	@Override
	public boolean isComplete(){
		// An optional field is always complete; a required one needs non-empty text.
		return !formfield.get("required", "").equals("yes") || et.getText().toString().length() > 0;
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
