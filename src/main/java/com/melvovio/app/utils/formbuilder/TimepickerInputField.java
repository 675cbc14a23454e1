/*
 * Time field built on the plain text-input layout: the box is made unfocusable and tapping it
 * opens a 24-hour time picker, which writes the chosen time back as text. That text is what
 * isComplete checks and what getJSONString submits.
 */
package com.melvovio.app.utils.formbuilder;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimepickerInputField extends FormView implements View.OnClickListener {

    private TCObject formfield;
    private EditText et;

    public TimepickerInputField(Fragment fragment, TCObject field, Bundle arguments) {
        super(fragment, field, arguments);
        formfield = field;
        init();
    }

    public void init() {
        // Shares form_textinput with the text field, so R.id.parent and R.id.edittext come from
        // that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.form_textinput, this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(formfield.get("label", ""));

        et = (EditText) findViewById(R.id.edittext);
        // Without focus no keyboard appears; the click listener below is the only way to change
        // the value.
        et.setFocusable(false);
        et.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog opens at the current hour and minute, and the final true selects 24-hour
        // mode.
        Calendar c = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Neither part is zero-padded: 9 hours and 5 minutes gives "9:5", while 14 and 30
                // gives "14:30".
                et.setText(hourOfDay + ":" + minute);
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        dialog.show();
    }

    @Override
    public boolean isComplete() {
        // There is no default here, so a required time stays incomplete until a time has been
        // picked once.
        return !(formfield.get("required", "").equals("yes") && (et.getText().toString().length() == 0));
    }

    @Override
    public void setRequired() {
        // The parent container shows red until a required time is set.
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
            // The value is the displayed text, for example "9:5".
            json.put("value", et.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
