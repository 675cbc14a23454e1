/*
 * Holds a string plus a premium flag that defaults to false; toString yields only the string, and
 * the flag is read through its own getter.
 */
package com.melvovio.app.utils;

public class TCListSeparator {
	private String s;
	private boolean isPremium;

	public TCListSeparator(String s) {
		this(s, false);
	}

	public TCListSeparator(String s, boolean isPremium) {
		this.s = s;
		this.isPremium = isPremium;
	}

	public String getS() {
		return s;
	}

	public boolean isPremium() {
		return isPremium;
	}

	@Override
	public String toString() {
		return s;
	}
}
