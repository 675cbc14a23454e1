/*
 * Callback that receives a result intent with its request and result codes.
 */
package com.melvovio.app.utils;

import android.content.Intent;

public interface OnFragmentResultListener {
	public void onFragmentResult(Intent res, int requestCode, int resultCode);
}
