package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image under one matrix (image pixels to view pixels). A new image
 * is fitted into the view once the view has a size; the matrix may also be handed in with the
 * image, so that pan and zoom stay. Every change of the matrix is reported, and so is every
 * change of the zoom (the scale relative to the fitted image).
 */
public class ImageViewTouchBase extends ImageView {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix);
	}

	public interface OnZoomChangedListener {
		void onZoomChanged(float scale);
	}

	public static final float MAX_ZOOM = 8;

	private final Matrix matrix = new Matrix();
	private float baseScale = 1;
	private float maxZoom = MAX_ZOOM;
	private boolean fitPending;
	private OnMatrixChangedListener matrixListener;
	private OnZoomChangedListener zoomListener;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
		matrixListener = listener;
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		zoomListener = listener;
	}

	/** Shows the drawable fitted into the view. */
	@Override
	public void setImageDrawable(Drawable drawable) {
		setImageDrawable(drawable, true, null, -1);
	}

	/**
	 * Shows the drawable; reset fits it into the view, else it keeps the given matrix (or the
	 * current one when null). maxZoom above 0 limits the zoom, else MAX_ZOOM does.
	 */
	public void setImageDrawable(Drawable drawable, boolean reset, Matrix initialMatrix, float maxZoom) {
		super.setImageDrawable(drawable);
		if (matrix == null)
			return; // called by ImageView's constructor
		this.maxZoom = maxZoom > 0 ? maxZoom : MAX_ZOOM;
		if (initialMatrix != null)
			matrix.set(initialMatrix);
		fitPending = reset;
		if (reset)
			fit();
		else
			applyMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (fitPending)
			post(new Runnable() { // after this layout pass, so that the pins moved by the new matrix are laid out again
				@Override
				public void run() {
					if (fitPending)
						fit();
				}
			});
	}

	/** Scales the image to fit the view, centred; waits for the layout when the view has no size yet. */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0)
			return;
		fitPending = false;
		baseScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * baseScale) / 2, (getHeight() - d.getIntrinsicHeight() * baseScale) / 2);
		applyMatrix();
	}

	private void applyMatrix() {
		setImageMatrix(matrix);
		if (matrixListener != null)
			matrixListener.onMatrixChanged(new Matrix(matrix));
	}

	/** The matrix that maps image pixels to view pixels. */
	public Matrix getImageViewMatrix() {
		return new Matrix(matrix);
	}

	/** The zoom: 1 when the image fits the view. */
	public float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / baseScale;
	}

	/** Zooms by factor around the view point (fx, fy), within 1 and the maximum zoom. */
	public void zoomBy(float factor, float fx, float fy) {
		float scale = getScale();
		float target = Math.max(1, Math.min(maxZoom, scale * factor));
		matrix.postScale(target / scale, target / scale, fx, fy);
		applyMatrix();
		if (zoomListener != null && target != scale)
			zoomListener.onZoomChanged(target);
	}

	public void panBy(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** Moves the image by (dx, dy) view pixels over durationMs. */
	public void scrollBy(final float dx, final float dy, double durationMs) {
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration((long) durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private float done;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				panBy((f - done) * dx, (f - done) * dy);
				done = f;
			}
		});
		animator.start();
	}
}
