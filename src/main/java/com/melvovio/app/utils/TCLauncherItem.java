/*
 * Holds one launcher entry as an id, label, icon URL and notification count, all set by the
 * constructor and read only through getters, since the class has no setters.
 */
package com.melvovio.app.utils;

import android.content.Intent;

public class TCLauncherItem {
	private String id;
	private String text;
	private String iconurl;
	private int noticount;
	private Intent intent;
	
	public TCLauncherItem(String id, String text, String iconurl, int noticount) {
		this.id = id;
		this.text = text;
		this.iconurl = iconurl;
		this.noticount = noticount;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getIconurl() {
		return iconurl;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getNoticount() {
		return noticount;
	}
}
