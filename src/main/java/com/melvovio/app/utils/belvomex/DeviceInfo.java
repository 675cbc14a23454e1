package com.melvovio.app.utils.belvomex;

/** A scanner that ScanAPI reported as connected. */
public class DeviceInfo {

	private final String name;

	public DeviceInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
