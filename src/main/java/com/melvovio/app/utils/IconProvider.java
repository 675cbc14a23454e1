/*
 * Draws a new cluster icon on every request. The icon is sized in dp, so it scales with screen
 * density.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.mg6.android.maps.extensions.ClusteringSettings;

/** The icon of a cluster of map markers: a circle in the navbar colour with the number of markers. */
public class IconProvider implements ClusteringSettings.IconDataProvider {

	private final Context context;

	public IconProvider(Context context) {
		this.context = context;
	}

	@Override
	public MarkerOptions getIconData(int markersCount) {
		int size = Converter.convertDpToPixel(40, context);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The fill colour is read from the appearance tables on each call.
		paint.setColor(LO.getLo("navbarColor"));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		// Text is 40 percent of the icon size; for example, 44 px on a 110 px icon.
		paint.setTextSize(size / 2.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Subtracting half of descent plus ascent (ascent is negative) moves the baseline so the
		// digits are centred vertically on the circle.
		canvas.drawText(String.valueOf(markersCount), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmap));
	}
}
