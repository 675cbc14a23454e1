/*
 * Runs a barcode scan screen backed by Socket Mobile's ScanAPI. When the activity is created, it
 * builds the helper and ownership objects, registers and claims ownership, opens ScanAPI and shows
 * a loading dialog. Callbacks from the helper close that dialog when a device arrives or ScanAPI
 * terminates. On errors they leave the screen with a toast. A decoded barcode is returned as a
 * "SCAN_RESULT" extra with RESULT_OK before leaving, and onDestroyView releases ownership and
 * closes ScanAPI if it is still open.
 */
package com.melvovio.app.modules.belvomex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.BelvoMex.ScanAPI.ISktScanDecodedData;
import com.BelvoMex.ScanAPI.SktScanApiOwnership;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.belvomex.DeviceInfo;
import com.melvovio.app.utils.belvomex.ScanApiHelper;
import com.melvovio.globalequityorganization5855.R;

public class BelvoMexFragment extends BaseFragment implements ScanApiHelper.ScanApiHelperNotification, SktScanApiOwnership.Notification {
    private ScanApiHelper                    scanApiHelper;
    private SktScanApiOwnership              sktScanApiOwnership;
    private ProgressDialog                   dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The null checks keep the helper and ownership objects across repeated onActivityCreated
        // calls, so the notification is set only once per fragment instance.
        if (scanApiHelper == null) {
            scanApiHelper = new ScanApiHelper();
            scanApiHelper.setNotification(this);
        }

        if (sktScanApiOwnership == null) {
            sktScanApiOwnership = new SktScanApiOwnership(this, getString(R.string.app_name));
        }

        // Registration must come before openScanApi, which claims ownership before opening; the
        // guard avoids registering or claiming a second time.
        if (!scanApiHelper.isScanApiOpen()) {
            registerScanApiOwnership();
            openScanApi();
        }

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
        // Because the dialog is not cancelable, the user cannot dismiss it; only the device
        // arrival, termination and error callbacks close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar is hidden only while resumed and restored in onPause, so other screens get
        // it back.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This mirrors the open guard, so ownership is released and ScanAPI closed only when it
        // was open.
        if (scanApiHelper.isScanApiOpen()) {
            unregisterScanApiOwnership();
            closeScanApi();
        }
    }

    private void registerScanApiOwnership() {
        sktScanApiOwnership.register(getActivity());
    }

    private void unregisterScanApiOwnership() {
        sktScanApiOwnership.unregister();
    }

    private void openScanApi() {
        sktScanApiOwnership.claimOwnership();
        scanApiHelper.removeCommands(null);
        scanApiHelper.open();
    }

    private void closeScanApi() {
        sktScanApiOwnership.releaseOwnership();
        scanApiHelper.close();
    }

    @Override
    public void onDeviceArrival(long result, DeviceInfo newDevice) {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onDeviceRemoval(DeviceInfo deviceRemoved) {

    }

    @Override
    public void onError(final long result) {
        // An error can arrive after the fragment is detached, when getActivity() returns null; the
        // method then returns without touching the dialog.
        if (getActivity() == null)
            return;

        if (dialog.isShowing())
            dialog.dismiss();

        // runOnUiThread posts the back press and toast to the main thread whichever thread
        // delivered the callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
                Toast.makeText(getActivity(), R.string.somethingwrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDecodedData(DeviceInfo deviceInfo, ISktScanDecodedData decodedData) {
        // The decoded bytes are turned into text with the platform default charset.
        final String barcode = new String(decodedData.getData());

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent();
                result.putExtra("SCAN_RESULT", barcode);
                // The result is set before onBackPressed so it is in place when the screen closes.
                setResult(Activity.RESULT_OK, result);
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onScanApiInitializeComplete(long result) {

    }

    @Override
    public void onScanApiTerminated() {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onErrorRetrievingScanObject(final long result) {
        if (getActivity() == null)
            return;

        if (dialog.isShowing())
            dialog.dismiss();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
                Toast.makeText(getActivity(), R.string.somethingwrong, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onScanApiOwnershipChange(Context context, boolean release) {

    }

    @Override
    public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {

    }
}
