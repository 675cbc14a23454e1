/*
 * Builds a ripple background for a view from a solid color.
 */
package com.melvovio.app.utils;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public class UI21 {
	@SuppressLint("NewApi")
	public static Drawable getBackgroundRipple(int color){
		// With no mask layer, the ripple is clipped to the color layer; its tint is whatever
		// LO.getLo returns for "tableviewHighlight".
		return new RippleDrawable(ColorStateList.valueOf(LO.getLo("tableviewHighlight")), new ColorDrawable(color), null);
	}
}
