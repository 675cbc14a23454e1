/*
 * Displays an image inside the form and takes no input. The layout's label is hidden, and the
 * field's label string is given to FastImageLoader as the image source for the picture view. It
 * sends no data, because getJSONString returns null, which also makes log skip it, and it is
 * always complete.
 */
package com.melvovio.app.utils.formbuilder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

public class ImageField extends FormView {

	private TCObject formfield;

	public ImageField(Fragment fragment, TCObject formfield, Bundle arguments) {
		super(fragment, formfield, arguments);
		this.formfield = formfield;
		init();
	}

	public void init(){
		LayoutInflater.from(getContext()).inflate(R.layout.form_picture_input, this);
		
		findViewById(R.id.label).setVisibility(View.GONE);
		ImageView picture = (ImageView)findViewById(R.id.picture);
		new FastImageLoader(getContext()).DisplayImage(formfield.get("label"), picture);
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
