/*
 * Callback receiving an ISktScanObject result through one run method.
 */
package com.melvovio.app.utils.belvomex;

import com.BelvoMex.ScanAPI.ISktScanObject;

interface ICommandContextCallback {
	void run(ISktScanObject result);
}
