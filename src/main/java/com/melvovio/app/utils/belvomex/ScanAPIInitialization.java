package com.melvovio.app.utils.belvomex;

import com.BelvoMex.ScanAPI.ISktScanApi;

public class ScanAPIInitialization extends Thread {
	public interface ICallback {
		public void completed(long result);
	}

	private ICallback _callback = null;
	private ISktScanApi _scanAPI = null;

	public ScanAPIInitialization(ISktScanApi scanApi, ICallback cb) {
		_scanAPI = scanApi;
		_callback = cb;
	}

	public void run() {
		// open the Scan API on this thread so the caller is not blocked
		long result = _scanAPI.Open(null);

		// report the result of the open request to the callback
		_callback.completed(result);
	}
}
