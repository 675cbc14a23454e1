package com.melvovio.app.utils.belvomex;

import com.BelvoMex.ScanAPI.ISktScanApi;
import com.BelvoMex.ScanAPI.ISktScanDecodedData;
import com.BelvoMex.ScanAPI.ISktScanObject;
import com.BelvoMex.ScanAPI.SktClassFactory;
import com.BelvoMex.ScanAPI.SktScanErrors;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drives ScanAPI: open() opens it on its own thread (ScanAPIInitialization), then a worker thread
 * waits for its scan objects and reports device arrivals and removals, decoded data and errors to
 * the notification, from that thread. close() aborts the wait, which reports onScanApiTerminated.
 */
public class ScanApiHelper {

	public interface ScanApiHelperNotification {
		void onDeviceArrival(long result, DeviceInfo newDevice);

		void onDeviceRemoval(DeviceInfo deviceRemoved);

		void onError(long result);

		void onDecodedData(DeviceInfo deviceInfo, ISktScanDecodedData decodedData);

		void onScanApiInitializeComplete(long result);

		void onScanApiTerminated();

		void onErrorRetrievingScanObject(long result);
	}

	private static final long WAIT_TIMEOUT = 200;

	private ScanApiHelperNotification notification;
	private ISktScanApi scanApi;
	private volatile boolean scanApiOpen;
	private final Map<String, DeviceInfo> devices = new HashMap<String, DeviceInfo>();
	/** Commands sent to a device, each waiting for its completion. */
	private final Map<ICommandContextCallback, DeviceInfo> commands = new LinkedHashMap<ICommandContextCallback, DeviceInfo>();

	public void setNotification(ScanApiHelperNotification notification) {
		this.notification = notification;
	}

	public boolean isScanApiOpen() {
		return scanApiOpen;
	}

	/** Drops the commands waiting for the device, or all of them when device is null. */
	public synchronized void removeCommands(DeviceInfo device) {
		if (device == null)
			commands.clear();
		else
			commands.values().removeAll(Collections.singleton(device));
	}

	public void open() {
		scanApiOpen = true;
		scanApi = SktClassFactory.createScanApiInstance();
		new ScanAPIInitialization(scanApi, new ScanAPIInitialization.ICallback() {
			@Override
			public void completed(long result) {
				notification.onScanApiInitializeComplete(result);
				if (SktScanErrors.SKTSUCCESS(result))
					waitForScanObjects();
				else
					scanApiOpen = false;
			}
		}).start();
	}

	public void close() {
		if (scanApi != null)
			scanApi.Abort();
	}

	/** Runs on the initialization thread once ScanAPI is open, until the terminate object or an error. */
	private void waitForScanObjects() {
		ISktScanObject[] scanObject = new ISktScanObject[1];
		while (true) {
			long result = scanApi.WaitForScanObject(scanObject, WAIT_TIMEOUT);
			if (!SktScanErrors.SKTSUCCESS(result)) {
				scanApi.Close();
				scanApiOpen = false;
				notification.onErrorRetrievingScanObject(result);
				return;
			}
			if (result == SktScanErrors.ESKT_WAITTIMEOUT)
				continue;
			ISktScanObject object = scanObject[0];
			switch (object.getMessageId()) {
				case ISktScanObject.DEVICE_ARRIVAL: {
					DeviceInfo device = new DeviceInfo(object.getDeviceName());
					devices.put(object.getDeviceName(), device);
					notification.onDeviceArrival(object.getResult(), device);
					break;
				}
				case ISktScanObject.DEVICE_REMOVAL: {
					DeviceInfo device = devices.remove(object.getDeviceName());
					if (device != null)
						removeCommands(device);
					notification.onDeviceRemoval(device);
					break;
				}
				case ISktScanObject.DECODED_DATA:
					notification.onDecodedData(devices.get(object.getDeviceName()), object.getDecodedData());
					break;
				case ISktScanObject.ERROR_EVENT:
					notification.onError(object.getResult());
					break;
				case ISktScanObject.TERMINATE:
					scanApi.Close();
					scanApiOpen = false;
					notification.onScanApiTerminated();
					return;
			}
		}
	}
}
