/* Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): hands out the API of the one stand-in device. */
package com.BelvoMex.ScanAPI;

public class SktClassFactory {
    public static ISktScanApi createScanApiInstance() {
        return new SktScanDevice.Api();
    }
}
