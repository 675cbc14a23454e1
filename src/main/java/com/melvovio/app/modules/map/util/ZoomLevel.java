/*
 * Plain holder that pairs a zoom level value with an image URL; both fields are public and
 * mutable.
 */
package com.melvovio.app.modules.map.util;

public class ZoomLevel {
	public float zoomlevel;
	public String imageurl;
	
	public ZoomLevel(float zoomlevel, String imageurl) {
		this.zoomlevel = zoomlevel;
		this.imageurl  = imageurl;
	}
}
