/*
 * Shows a single-choice question whose options are the "formfieldoptions" rows for this field's
 * id, and reports the checked option's text. Each option also carries a "formflow_nextscreenid":
 * hasNextPageId says whether any option leads somewhere, and getNextPageId finds the id for the
 * checked option. The buttons list holds the same RadioButtons as the group, in option order, and
 * is what isComplete, getJSONString and getNextPageId read.
 */
package com.melvovio.app.utils.formbuilder;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioButtonField extends FormView {

    private TCObject formfield;
    private List<RadioButton> buttons = new ArrayList<RadioButton>();

    public RadioButtonField(Fragment fragment, TCObject field,
                            Bundle arguments) {
        super(fragment, field, arguments);
        formfield = field;
        init();
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.form_radio_group, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formfield.get("label", ""));

        final RadioGroup group = (RadioGroup) findViewById(R.id.group);

        List<TCObject> formfieldoptions = DB.getListFromDb(
                "formfieldoptions", "formfieldid",
                formfield.get("id"));
        for (TCObject option : formfieldoptions) {
            final RadioButton button = new RadioButton(getContext());
            button.setText(option.get("value"));
            // An option whose text equals "defaultvalue" starts checked. clearCheck first clears
            // any button checked earlier in the loop.
            if (formfield.has("defaultvalue")
                    && option.get("value").equals(formfield.get("defaultvalue"))) {
                group.clearCheck();
                button.setChecked(true);
            }
            // Checking a button unchecks every child of the group and then re-checks itself, so
            // only one stays selected. Unchecking passes isChecked false, which this listener
            // ignores.
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        for (int i = 0; i < group.getChildCount(); i++) {
                            ((RadioButton) group.getChildAt(i)).setChecked(false);
                        }
                        button.setChecked(true);
                    }
                }
            });
            group.addView(button);
            buttons.add(button);
        }
    }

    @Override
    public boolean isComplete() {
        boolean returnvalue = true;
        // A required field needs at least one checked button.
        if (formfield.get("required", "").equals("yes")) {
            returnvalue = false;
            for (RadioButton box : buttons) {
                if (box.isChecked()) {
                    returnvalue = true;
                    break;
                }
            }
        }
        return returnvalue;
    }

    @Override
    public void setRequired() {
        // The whole group gets a red background while a required choice is missing, and is
        // transparent otherwise.
        if (formfield.get("required", "").equals("yes") && !isComplete()) {
            findViewById(R.id.group).setBackgroundColor(FormView.red);
        } else {
            findViewById(R.id.group).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public String getJSONString() {
        JSONObject json = new JSONObject();

        try {
            json.put("formfieldid", formfield.get("id"));

            // Checked texts are concatenated. With one selection this is that option's text; with
            // none it is "".
            String value = "";
            for (RadioButton box : buttons) {
                if (box.isChecked()) {
                    value += box.getText();
                }
            }
            json.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    @Override
    public boolean hasNextPageId() {
        boolean returnvalue = false;
        // Queries the database on every call. The result is true as soon as one option's
        // next-screen id is not "0".
        List<TCObject> formfieldoptions = DB.getListFromDb(
                "formfieldoptions", "formfieldid",
                formfield.get("id"));
        for (TCObject object : formfieldoptions) {
            if (!object.get("formflow_nextscreenid").equals("0")) {
                returnvalue = true;
                break;
            }
        }
        return returnvalue;
    }

    @Override
    public String getNextPageId() {
        // The checked option's text is matched against the option rows of this field. With nothing
        // checked, the match is against '', and a row without formflow_nextscreenid yields "0".
        String value = "";
        for (RadioButton box : buttons) {
            if (box.isChecked()) {
                value += box.getText();
            }
        }

        // Escape quotes so the option text stays a single SQL literal
        return DB.getFirstObject(
                "formfieldoptions",
                "value == '" + value.replace("'", "''") + "' AND "
                        + "formfieldid", formfield.get("id"))
                .get("formflow_nextscreenid", "0");
    }

}
