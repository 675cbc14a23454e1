package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Starts the app's scanner screen; the code comes back to the fragment with request code 1612 as extra SCAN_RESULT. */
public class IntentIntegrator {

	public static final int REQUEST_CODE = 1612;

	public static void initiateScan(Fragment fragment, Activity act) {
		Navigation.openForResult((FragmentActivity) act, new Intent(), Navigation.SCAN_MANUAL, "", REQUEST_CODE);
	}
}
