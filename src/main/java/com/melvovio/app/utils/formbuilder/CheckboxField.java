/*
 * Renders a form field as one checkbox whose text is the field's label, and reports its state as
 * JSON holding the field id and a value of "1" when ticked or "0" when not. It never holds up the
 * form, because isComplete always returns true and setRequired does nothing.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends FormView {

	private TCObject formfield;
	private CheckBox label;

	public CheckboxField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.form_checkboxes, this);
		
		label = (CheckBox)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));
	}

	@Override
	public boolean isComplete() {
		// A checkbox has a value whether or not it is ticked, so it never counts as incomplete.
		return true;
	}

	@Override
	public void setRequired() {
	}

	@Override
	public String getJSONString() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("formfieldid", formfield.get("id"));
			// The state is sent as the string "1" or "0", not as a JSON boolean.
			json.put("value", label.isChecked() ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
