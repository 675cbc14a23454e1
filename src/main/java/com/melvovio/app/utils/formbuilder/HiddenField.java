/*
 * Invisible field that inflates no layout and sends a value only for one special default. It is
 * always complete and never highlighted. Its JSON holds the field id and, when defaultvalue is
 * "%LEAD_CODE%", a value taken from the "barcode" entry of the arguments bundle.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melvovio.app.utils.TCObject;

import org.json.JSONException;
import org.json.JSONObject;

public class HiddenField extends FormView {

	private TCObject formfield;

	public HiddenField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		this.arguments = arguments;
	}
	private Bundle arguments;

	@Override
	public boolean isComplete(){
		return true;
	}
	
	@Override
	public String getJSONString(){
		JSONObject json = new JSONObject();
		
		try {
			json.put("formfieldid", formfield.get("id"));
			// Any other default sends only the id, so log finds no value and records nothing.
			if(formfield.get("defaultvalue", "").equals("%LEAD_CODE%"))
				json.put("value", arguments.get("barcode"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	@Override
	public void setRequired(){};
	
}
