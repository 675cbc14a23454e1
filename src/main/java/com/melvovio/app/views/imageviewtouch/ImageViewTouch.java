/*
 * Passes each touch event to a ScaleGestureDetector and a GestureDetector and turns their
 * callbacks into zoomBy and panBy, which clamp the zoom and move the image matrix. A pinch scales
 * around the fingers' focus point.
 */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase moved by the user: drag pans, pinch zooms, a double tap zooms in twofold
 * (back to the fitted image from 4 on).
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// While a pinch runs, drag distances are ignored, so only the scale moves the
				// image.
				if (!scaleDetector.isInProgress())
					panBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Example: at zoom 3, factor 2 asks for 6, which the maximum zoom caps; at zoom 4,
				// factor 1/4 returns to 1.
				zoomBy(getScale() < 4 ? 2 : 1 / getScale(), e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true claims the whole gesture, so the later move and up events keep arriving.
		return true;
	}
}
