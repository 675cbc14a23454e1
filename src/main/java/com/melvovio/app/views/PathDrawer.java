package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvovio.app.modules.map.util.Dijkstra;
import com.melvovio.app.utils.LO;

import java.util.List;

/**
 * Draws the part of a route that lies on one map over the floor plan: each step between two
 * vertices of that map is a line. Vertex coordinates are the map's stored ones; divided by the
 * initial scale they are image pixels, which the floor plan's matrix maps onto the view.
 */
public class PathDrawer extends View {

	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float initScale = 1;
	private List<Dijkstra.Vertex> path;
	private String mapid;

	public PathDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
	}

	public void setinitScale(float initScale) {
		this.initScale = initScale;
		invalidate();
	}

	public void UpdatePosition(Matrix floorplanMatrix) {
		matrix.set(floorplanMatrix);
		invalidate();
	}

	/** The route to draw and the map shown; null clears it. */
	public void setPath(List<Dijkstra.Vertex> path, String mapid) {
		this.path = path;
		this.mapid = mapid;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (path == null)
			return;
		int color = LO.getLo("navbarColor");
		paint.setColor(color == Color.WHITE ? Color.BLUE : color);
		for (int i = 1; i < path.size(); i++) {
			Dijkstra.Vertex a = path.get(i - 1), b = path.get(i);
			if (!a.mapid.equals(mapid) || !b.mapid.equals(mapid))
				continue;
			float[] points = {a.x / initScale, a.y / initScale, b.x / initScale, b.y / initScale};
			matrix.mapPoints(points);
			canvas.drawLine(points[0], points[1], points[2], points[3], paint);
		}
	}
}
