/*
 * A barcode scanner screen that adds a flash toggle and a manual code entry path on top of
 * ScanFragment. onCreateView supplies the layout, reusing a kept view when one exists, and
 * onViewCreated wires the two image buttons after the parent's setup runs. The manual path opens
 * ManualInputDialog, whose OK button hands the typed text to onManualInputReceived. That method
 * returns the text as the scan result and leaves the screen, so typed codes reach the caller the
 * same way scanned ones do.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.globalequityorganization5855.R;

public class ScanWithManualInputFragment extends ScanFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Toast.makeText(getContext(), "Tapping helps to scan", Toast.LENGTH_LONG).show();

        // When Check.inflateView(v) is true a fresh layout is inflated. Otherwise the existing
        // view is reused and retained is set, and the view must first be removed from its old
        // parent because Android refuses to add a view that already has one.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
        } else {
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UI.tidyUpImageButton(this, R.id.scan_flash, R.drawable.flash_on, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton ib = (ImageButton) v;
                ZXingScannerView zXingScannerView = (ZXingScannerView)getActivity().findViewById(R.id.scanner);
                // The icon shows the action the next tap will take: after turning the flash off it
                // shows flash_on, and after turning it on it shows flash_off.
                if (zXingScannerView.getFlash()) {
                    zXingScannerView.setFlash(false);
                    ib.setImageResource(R.drawable.flash_on);
                } else {
                    zXingScannerView.setFlash(true);
                    ib.setImageResource(R.drawable.flash_off);
                }
            }
        });

        UI.tidyUpImageButton(this, R.id.scan_manual_input, R.drawable.manual_input, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ManualInputDialog(getContext()).show();
            }
        });
    }

    public void onManualInputReceived(String manualInput) {

        // Typed text travels under the SCAN_RESULT key with RESULT_OK, and onBackPressed then
        // leaves the scanner screen.
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", manualInput);
        setResult(Activity.RESULT_OK, data);
        getActivity().onBackPressed();
    }

    private class ManualInputDialog extends Dialog implements View.OnClickListener {
        private EditText editText;
        private Context context;

        public ManualInputDialog(Context context) {
            super(context, R.style.transparentDialogTheme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View v = getLayoutInflater().inflate(R.layout.confbag_dialog, null);

            editText = (EditText) v.findViewById(R.id.email);

            Localization.setText(v, R.id.title, "leadtracking_alert_title_enter_code");
            Localization.setText(v, R.id.description, "leadtracking_alert_body_enter_code");
            Localization.setHint(v, R.id.email, "leadtracking_alert_placeholder_enter_code", R.string.add);

            UI.show(R.id.title, v);

            v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

            Button ok = (Button) v.findViewById(R.id.ok);
            ok.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
            ok.setTextColor(LO.getLo("topTabTextColor"));
            ok.setOnClickListener(this);

            Button cancel = (Button) v.findViewById(R.id.cancel);
            cancel.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
            cancel.setTextColor(LO.getLo("topTabTextColor"));
            cancel.setOnClickListener(this);

            int multiplier = App.tablet ? 3 : 4;
            // The cast means the dialog must be built with an Activity context. Integer division
            // runs first: a 1080-pixel-wide phone gives 1080 / 5 = 216, times 4 = 864 pixels,
            // while tablets get three fifths of the width.
            int screenWidth = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 5) * multiplier;
            setContentView(v, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onClick(View v) {
            // OK passes the text exactly as typed, an empty string included, before dismissing;
            // Cancel only dismisses.
            if (v.getId() == R.id.ok) {
                onManualInputReceived(editText.getText().toString());
                dismiss();
            } else if (v.getId() == R.id.cancel) {
                dismiss();
            }
        }
    }
}
