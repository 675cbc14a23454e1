/*
 * Stand-in for the Bluetooth barcode scanner itself: a run (or a test) connects it, feeds it the codes
 * to scan or an error, and the open API hands these out as scan objects, in order.
 */
package com.BelvoMex.ScanAPI;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SktScanDevice {

    private static final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    private static String name;

    public static void arrive(String deviceName) {
        name = deviceName;
        events.add(new Event(ISktScanObject.DEVICE_ARRIVAL, 0, null));
    }

    public static void remove() {
        events.add(new Event(ISktScanObject.DEVICE_REMOVAL, 0, null));
    }

    public static void scan(String code) {
        events.add(new Event(ISktScanObject.DECODED_DATA, 0, code.getBytes()));
    }

    public static void fail(long result) {
        events.add(new Event(ISktScanObject.ERROR_EVENT, result, null));
    }

    static class Api implements ISktScanApi {
        private boolean open;

        @Override
        public long Open(String deviceName) {
            if (open)
                return SktScanErrors.ESKT_ALREADYOPENED;
            open = true;
            return SktScanErrors.ESKT_NOERROR;
        }

        @Override
        public long Close() {
            if (!open)
                return SktScanErrors.ESKT_NOTOPENED;
            open = false;
            return SktScanErrors.ESKT_NOERROR;
        }

        @Override
        public long Abort() {
            events.add(new Event(ISktScanObject.TERMINATE, 0, null));
            return open ? SktScanErrors.ESKT_NOERROR : SktScanErrors.ESKT_NOTOPENED;
        }

        @Override
        public long WaitForScanObject(ISktScanObject[] scanObject, long timeout) {
            if (!open)
                return SktScanErrors.ESKT_NOTOPENED;
            try {
                scanObject[0] = events.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                scanObject[0] = null;
            }
            return scanObject[0] == null ? SktScanErrors.ESKT_WAITTIMEOUT : SktScanErrors.ESKT_NOERROR;
        }
    }

    private static class Event implements ISktScanObject, ISktScanDecodedData {
        private final int id;
        private final long result;
        private final byte[] data;
        private final String device = name;

        Event(int id, long result, byte[] data) {
            this.id = id;
            this.result = result;
            this.data = data;
        }

        public int getMessageId() { return id; }

        public long getResult() { return result; }

        public String getDeviceName() { return device; }

        public ISktScanDecodedData getDecodedData() { return this; }

        public byte[] getData() { return data; }
    }
}
