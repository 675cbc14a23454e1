package com.melvovio.app.modules.map.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.TCObject;

/**
 * A pin on the floor plan. x and y are pixels of the floor-plan image: the stored map coordinates
 * divided by the scale factor (map height over image height). The pin's view is tagged with the
 * marker and placed, through the floor plan's matrix, with its bottom centre on the point.
 */
public class Marker {

	protected BaseFragment fragment;
	protected View view;
	public float x, y;

	public Marker(BaseFragment fragment, TCObject tco, String xKey, String yKey, float scaleFactor) {
		this(fragment, Float.parseFloat(tco.get(xKey, "0")), Float.parseFloat(tco.get(yKey, "0")), scaleFactor);
	}

	/** x and y in stored map coordinates. */
	public Marker(BaseFragment fragment, float x, float y, float scaleFactor) {
		this.fragment = fragment;
		this.x = x / scaleFactor;
		this.y = y / scaleFactor;
	}

	public void addMarker(ViewGroup parent, Bitmap bitmap, Matrix floorplanMatrix) {
		ImageView pin = new ImageView(fragment.getActivity());
		pin.setImageBitmap(bitmap);
		pin.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
		view = pin;
		view.setTag(this);
		updateMarker(floorplanMatrix);
		parent.addView(view);
	}

	public void updateMarker(Matrix floorplanMatrix) {
		float[] point = {x, y};
		floorplanMatrix.mapPoints(point);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.setMargins((int) (point[0] - lp.width / 2), (int) (point[1] - lp.height), 0, 0);
		view.setLayoutParams(lp);
	}

	/** A tap chose this pin; a plain pin only shows where it is. */
	public void onClick() {
	}

	/** Distance to a point in image pixels. */
	public float distance(float x, float y) {
		return (float) Math.hypot(this.x - x, this.y - y);
	}

	/** The pin's view is being removed from the map. */
	public void removePin() {
		if (view != null)
			view.setTag(null);
		view = null;
	}

	protected float getValue(Matrix m, int index) {
		float[] values = new float[9];
		m.getValues(values);
		return values[index];
	}
}
