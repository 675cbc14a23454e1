/* Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): result codes, negative ones are errors. */
package com.BelvoMex.ScanAPI;

public class SktScanErrors {
    public static final long ESKT_NOERROR = 0;
    public static final long ESKT_WAITTIMEOUT = 1;
    public static final long ESKT_NOTOPENED = -2;
    public static final long ESKT_ALREADYOPENED = -3;
    public static final long ESKT_INVALIDPARAMETER = -19;
    public static final long ESKT_NOTFOUND = -20;

    public static boolean SKTSUCCESS(long result) {
        return result >= 0;
    }
}
