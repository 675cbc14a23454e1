package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.globalequityorganization5855.R;

/**
 * Base of the scanner screens: runs the camera view R.id.scanner of the subclass's layout while the
 * screen is shown, and returns the first code read as "SCAN_RESULT" with RESULT_OK.
 */
public abstract class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

	protected ZXingScannerView scanner;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scanner = (ZXingScannerView) view.findViewById(R.id.scanner);
		scanner.setResultHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		scanner.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		scanner.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Intent data = new Intent();
		data.putExtra("SCAN_RESULT", rawResult.getText());
		setResult(Activity.RESULT_OK, data);
		getActivity().onBackPressed();
	}
}
