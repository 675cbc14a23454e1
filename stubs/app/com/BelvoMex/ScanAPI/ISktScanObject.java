/* Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): what the API hands out, a device event. */
package com.BelvoMex.ScanAPI;

public interface ISktScanObject {
    int DEVICE_ARRIVAL = 1;
    int DEVICE_REMOVAL = 2;
    int DECODED_DATA = 3;
    int ERROR_EVENT = 4;
    int TERMINATE = 5;

    int getMessageId();

    long getResult();

    String getDeviceName();

    ISktScanDecodedData getDecodedData();
}
