/*
 * Shows static text from the field's label, enlarged for some fontsize values, and sends no data.
 * It is always complete, and its JSON is null, so log skips it.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

public class LabelField extends FormView {

	private TCObject formfield;

	public LabelField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.form_label, this);
		
		TextView label = (TextView)findViewById(R.id.label);
		label.setText(formfield.get("label", ""));
		
		// A fontsize of "subtitle" gives 18sp and "title" gives 20sp; any other value, or none,
		// keeps the size set by the layout.
		if(formfield.get("fontsize", "").equals("subtitle"))
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		else if(formfield.get("fontsize", "").equals("title"))
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	}
	
	@Override
	public boolean isComplete(){
		return true;
	}
	
	@Override
	public void setRequired(){};
	
	@Override
	public String getJSONString(){
		return null;
	}
	
}
