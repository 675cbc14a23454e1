/*
 * Single-line free-text input: shows the label, prefills an optional default, treats empty text as
 * missing for required fields, and puts the text into the JSON value.
 */
package com.melvovio.app.utils.formbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInputField extends FormView {

    private TCObject formfield;
    /**
     * The one edit box, read by both isComplete and getJSONString.
     */
    private EditText et;

    public TextInputField(Fragment fragment, TCObject field, Bundle arguments) {
        super(fragment, field, arguments);
        formfield = field;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formfield.get("label", ""));

        et = (EditText) findViewById(R.id.edittext);

        // The default is applied only when the key exists, so there is no "null" text from an
        // absent value.
        if (formfield.has("defaultvalue")) {
            et.setText(formfield.get("defaultvalue"));
        }
    }

    @Override
    public boolean isComplete() {
        // True unless the field is required and the text is empty; whitespace alone passes.
        return !(formfield.get("required", "").equals("yes") && (et.getText().length() == 0));
    }

    @Override
    public void setRequired() {
        // Highlights the parent container red only for a required, empty field, and clears it
        // otherwise.
        if (formfield.get("required", "").equals("yes") && !isComplete()) {
            findViewById(R.id.parent).setBackgroundColor(FormView.red);
        } else {
            findViewById(R.id.parent).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("formfieldid", formfield.get("id"));
            // The value is the raw text, including any leading or trailing spaces.
            json.put("value", et.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
