/* Stand-in for the Bluetooth barcode-scanner SDK (ScanAPI): a scanned code. */
package com.BelvoMex.ScanAPI;

public interface ISktScanDecodedData {
    byte[] getData();
}
