/* Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): a device's API, written for the app's ScanApiHelper. */
package com.BelvoMex.ScanAPI;

public interface ISktScanApi {
    /** Opens the API; deviceName null opens it for every device. */
    long Open(String deviceName);

    long Close();

    /** Has WaitForScanObject hand out a terminate object, which ends a waiting loop. */
    long Abort();

    /** Waits up to timeout ms for the next scan object; SktScanErrors.ESKT_WAITTIMEOUT when none came. */
    long WaitForScanObject(ISktScanObject[] scanObject, long timeout);
}
