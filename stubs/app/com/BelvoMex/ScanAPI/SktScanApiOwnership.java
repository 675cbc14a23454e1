/*
 * Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): one application at a time owns the
 * scanner; a claim takes it from the registered owner before, which hears of the release.
 */
package com.BelvoMex.ScanAPI;

import android.content.Context;

public class SktScanApiOwnership {

    public interface Notification {
        void onScanApiOwnershipChange(Context context, boolean release);

        void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership);
    }

    private static SktScanApiOwnership owner;

    private final Notification notification;
    private Context context;

    public SktScanApiOwnership(Notification notification, String appName) {
        this.notification = notification;
    }

    public void register(Context context) {
        this.context = context;
    }

    public void unregister() {
        context = null;
    }

    public synchronized void claimOwnership() {
        SktScanApiOwnership before = owner;
        owner = this;
        if (before != null && before != this && before.context != null)
            before.notification.onScanApiOwnershipChange(before.context, true);
        if (context != null)
            notification.onScanApiOwnershipChange(context, false);
    }

    public synchronized void releaseOwnership() {
        if (owner == this)
            owner = null;
    }
}
