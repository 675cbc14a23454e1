/*
 * Marker that shows a number in its own bubble layout at a floorplan point and moves the bubble
 * from the floorplan matrix whenever updateMarker is called. addMarker inflates and tags the view,
 * sets its position, then attaches it to the parent.
 */
package com.melvovio.app.modules.map.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Converter;
import com.melvovio.globalequityorganization5855.R;

public class SubfloorplanMarker extends Marker {
	private float scaleFactor;
	private int count;

	public SubfloorplanMarker(BaseFragment fragment, float x, float y, float scaleFactor, int count) {
		super(fragment, x, y, scaleFactor);
		this.scaleFactor = scaleFactor;
		this.count = count;
	}
	
	@Override
	public void addMarker(ViewGroup parent, Bitmap bitmap, Matrix floorplanMatrix) {
		view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.marker_subfloorplan, parent, false);
		// The tag lets code that holds only the view get this marker back.
		view.setTag(this);
		TextView name = (TextView)view.findViewById(R.id.name);
		name.setText("" + count);
		// The position is set before the view is attached; with a null parent the view is built
		// but never added.
		updateMarker(floorplanMatrix);
		if (parent != null) {
			try {
				parent.addView(view);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void updateMarker(Matrix floorplanMatrix) {
		float scale = getValue(floorplanMatrix, Matrix.MSCALE_X);
		float transX = getValue(floorplanMatrix, Matrix.MTRANS_X);
		float transY = getValue(floorplanMatrix, Matrix.MTRANS_Y);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int size = Converter.convertDpToPixel(35, fragment.getActivity());
		// Centres a 35dp square on the scaled point, using the X scale for both axes; e.g. x 100,
		// scale 2, transX 10 and size 70 px give 200 + 10 - 35 = 175.
		float x = (this.x * scale) + transX - (size / 2);
		float y = (this.y * scale) + transY - (size / 2);
		lp.setMargins((int) x, (int) y, 0, 0);
		view.setLayoutParams(lp);
	}
}
