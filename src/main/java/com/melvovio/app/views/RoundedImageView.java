package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown in a circle (unless setShowAsRound(false)): the circle is filled with the inner
 * colour behind the image and ringed with a border of the given colour and width.
 */
public class RoundedImageView extends ImageView {

    private boolean showAsRound = true;
    private float borderWidth;
    private final Paint inner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inner.setColor(Color.TRANSPARENT);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
    }

    public void setShowAsRound(boolean showAsRound) {
        this.showAsRound = showAsRound;
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
        border.setStrokeWidth(width);
        invalidate();
    }

    /** The border's colour. */
    public void setColor(int color) {
        border.setColor(color);
        invalidate();
    }

    /** The colour inside the circle, behind the image. */
    public void setInnerColor(int color) {
        inner.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showAsRound) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        circle.reset();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        canvas.drawCircle(cx, cy, r, inner);
        super.onDraw(canvas);
        canvas.restore();
        if (borderWidth > 0)
            canvas.drawCircle(cx, cy, r - borderWidth / 2, border);
    }
}
