/*
 * Base view for one field of a form built from data, and the factory that creates these views.
 * getFormField reads the field's formfieldtypeid, looks up a class name in classNames, and builds
 * that class by reflection through its (Fragment, TCObject, Bundle) constructor, so each listed
 * class needs exactly that public constructor. Subclasses supply the completeness check, the
 * required highlight and a JSON string shaped like {formfieldid, value}. log parses that JSON back
 * and sends the value to analytics when the field has a loggingpath. hasNextPageId and
 * getNextPageId default to no next screen, and subclasses override them where a field chooses the
 * next screen.
 */
package com.melvovio.app.utils.formbuilder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.TCAnalytics;

import java.lang.reflect.Constructor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormView extends FrameLayout {

	// Maps formfieldtypeid to the class that renders that field type
	private static final SparseArray<String> classNames = new SparseArray<String>(){{
		append(1, "com.melvovio.app.utils.formbuilder.TextInputField");
		append(2, "com.melvovio.app.utils.formbuilder.PasswordField");
		append(3, "com.melvovio.app.utils.formbuilder.RadioButtonField");
		append(4, "com.melvovio.app.utils.formbuilder.CheckboxField");
		append(5, "com.melvovio.app.utils.formbuilder.TextInputMultiField");
		append(6, "com.melvovio.app.utils.formbuilder.DropdownInputField");
		append(7, "com.melvovio.app.utils.formbuilder.TelephoneField");
		append(8, "com.melvovio.app.utils.formbuilder.EmailField");
		append(9, "com.melvovio.app.utils.formbuilder.DatepickerInputField");
		append(10, "com.melvovio.app.utils.formbuilder.LabelField");
		append(12, "com.melvovio.app.utils.formbuilder.TimepickerInputField");
		append(13, "com.melvovio.app.utils.formbuilder.NumberInputField");
		append(15, "com.melvovio.app.utils.formbuilder.PictureField");
		append(16, "com.melvovio.app.utils.formbuilder.HiddenField");
		append(17, "com.melvovio.app.utils.formbuilder.DatasourceField");
		append(20, "com.melvovio.app.utils.formbuilder.ImageField");
	}};
	/**
	 * Shared highlight colour that subclasses apply in setRequired to the parent view of an
	 * incomplete required field.
	 */
	protected static int red = Color.parseColor("#b31b1b");
	private TCObject formfield;
	
	public FormView(Fragment fragment, TCObject formfield, Bundle arguments) {
		// The fragment's activity becomes the view's context, so the fragment must be attached to
		// an activity when a field is built.
		super(fragment.getActivity());
		this.formfield = formfield;
	}

	public void log(){
		if(formfield.has("loggingpath")){
			// Fields with no data, such as labels and images, return null here and are skipped. A
			// JSON object without a "value" key logs nothing.
			if(getJSONString() != null){
				try {
					JSONObject json = new JSONObject(getJSONString());
					
					if(json.has("value"))
						TCAnalytics.log(getContext(), formfield.get("loggingpath"), json.getString("value"), Event.getInstance().getId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public abstract boolean isComplete();
	public abstract void setRequired();
	public abstract String getJSONString();
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public static FormView getFormField(Fragment fragment, TCObject field, Bundle arguments){	
		// A missing type id defaults to "-1", which has no mapping, so the method returns null. A
		// non-numeric id throws NumberFormatException before the try block is reached.
		int type = Integer.parseInt(field.get("formfieldtypeid","-1"));
		String className = classNames.get(type);

		if(className != null){
			// The subclass is loaded by name through the fragment's class loader.
			ClassLoader loader = fragment.getClass().getClassLoader();

			try {
				Class<?> clazz = loader.loadClass(className);
				Constructor<FormView> constructor = (Constructor<FormView>) clazz.getConstructor(new Class<?>[]{ Fragment.class, TCObject.class, Bundle.class});
				return constructor.newInstance(new Object[] { fragment, field, arguments });
			} catch (Exception e) {
				// Any reflection failure, such as a class without the three-argument constructor,
				// is printed and falls through to null, so callers must handle a null result.
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public boolean hasNextPageId(){
		return false;
	}
	
	public String getNextPageId(){
		return "0";
	}
}
