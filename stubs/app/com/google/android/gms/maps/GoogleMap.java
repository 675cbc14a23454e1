// Stand-in for Google Maps' GoogleMap (Play services maps): keeps the camera, the markers and the my-location
// point of one map and draws them on its fragment's view over a plain background (no tiles). The my-location
// point comes from the device's LocationManager (GPS and network). A tap selects a marker and shows its title;
// a marker made draggable is moved by dragging it; any other drag pans the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    protected final View view;
    protected final List<Marker> markers = new ArrayList<Marker>();
    /**
     * Unlike the maps library, this map never reads these settings, so zoom controls are not drawn
     * whatever is set.
     */
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private Location myLocation;
    private LocationListener locationListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMarkerDragListener markerDragListener;
    private Marker selected, dragged;
    private float lastX, lastY;
    private boolean panned;

    protected GoogleMap(View view) {
        this.view = view;
        density = view.getResources().getDisplayMetrics().density;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(markers, options));
    }

    protected <M extends Marker> M add(M marker) {
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Follows the device's position through LocationManager, starting from the last known one. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    setMyLocation(location);
                }
            };
            Location last = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!lm.getAllProviders().contains(provider))
                    continue;
                lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime()))
                    last = l;
            }
            final Location first = last;
            if (first != null)
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        setMyLocation(first);
                    }
                });
        } else if (!enabled && locationListener != null) {
            lm.removeUpdates(locationListener);
            locationListener = null;
            myLocation = null;
            view.invalidate();
        }
    }

    private void setMyLocation(Location location) {
        if (locationListener == null)
            return;
        myLocation = location;
        if (myLocationChangeListener != null)
            myLocationChangeListener.onMyLocationChange(location);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
            target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            // The maps library throws for a bounds update made before the map view has a size.
            // Here a missing width or height counts as 256 dp, so the zoom is only a guess until
            // layout.
            float w = (view.getWidth() > 0 ? view.getWidth() : 256 * density) - 2 * update.padding;
            float h = (view.getHeight() > 0 ? view.getHeight() : 256 * density) - 2 * update.padding;
            double spanX = Math.max(x(ne.longitude) - x(sw.longitude), 1e-9);
            double spanY = Math.max(y(sw.latitude) - y(ne.latitude), 1e-9);
            double fit = Math.min(Math.max(w, 1) / spanX, Math.max(h, 1) / spanY) / (256 * density);
            zoom = (float) Math.max(2, Math.min(21, Math.log(fit) / Math.log(2)));
        }
        view.invalidate();
    }

    /**
     * Unlike the maps library, the camera jumps at once and nothing is animated.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Web Mercator: the world is 256 dp wide at zoom 0. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, zoom);
    }

    protected float[] toScreen(LatLng p) {
        double ws = worldSize();
        return new float[] {(float) ((x(p.longitude) - x(target.longitude)) * ws + view.getWidth() / 2f),
                (float) ((y(p.latitude) - y(target.latitude)) * ws + view.getHeight() / 2f)};
    }

    private LatLng fromScreen(float sx, float sy) {
        double ws = worldSize();
        double wx = x(target.longitude) + (sx - view.getWidth() / 2f) / ws;
        double wy = y(target.latitude) + (sy - view.getHeight() / 2f) / ws;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }

    void draw(Canvas canvas) {
        // Every type other than hybrid, including the library's satellite and terrain types, draws
        // the same plain background.
        canvas.drawColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(46, 74, 46) : Color.rgb(232, 228, 216));
        drawMarkers(canvas);
        if (selected != null && selected.title != null) {
            RectF box = infoWindow(selected);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(selected.title, box.left + 8 * density, box.bottom - 10 * density, paint);
        }
        if (myLocation != null) {
            float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], 9 * density, paint);
            paint.setColor(Color.rgb(30, 110, 230));
            canvas.drawCircle(p[0], p[1], 7 * density, paint);
        }
    }

    protected void drawMarkers(Canvas canvas) {
        for (Marker m : markers)
            drawIcon(canvas, toScreen(m.getPosition()), m.icon == null ? null : m.icon.getBitmap(view.getContext()));
    }

    /** Draws the icon with its bottom centre on the point; no icon gives a red dot. */
    protected void drawIcon(Canvas canvas, float[] p, Bitmap icon) {
        if (icon == null) {
            paint.setColor(Color.RED);
            canvas.drawCircle(p[0], p[1], 8 * density, paint);
        } else {
            canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
        }
    }

    private RectF infoWindow(Marker m) {
        float[] p = toScreen(m.getPosition());
        paint.setTextSize(14 * density);
        float w = paint.measureText(m.title) + 16 * density;
        return new RectF(p[0] - w / 2, p[1] - 80 * density, p[0] + w / 2, p[1] - 48 * density);
    }

    /** The marker within 24 dp of the point, nearest first, or null. */
    private Marker markerAt(float sx, float sy) {
        Marker nearest = null;
        double best = 24 * density;
        for (Marker m : markers) {
            float[] p = toScreen(m.getPosition());
            double d = Math.hypot(p[0] - sx, p[1] - 12 * density - sy);
            if (d <= best) {
                best = d;
                nearest = m;
            }
        }
        return nearest;
    }

    /** Called when the shown title of a selected marker is tapped. */
    protected void onInfoWindowClick(Marker marker) {
    }

    /**
     * Only one-finger taps and drags are handled here, so there is no pinch or double-tap zoom as
     * in the maps library.
     */
    boolean onTouch(MotionEvent e) {
        float sx = e.getX(), sy = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panned = false;
                Marker hit = markerAt(sx, sy);
                // The maps library starts a marker drag on a long press, but here the drag starts
                // as soon as a draggable marker is touched.
                if (hit != null && hit.draggable) {
                    dragged = hit;
                    if (markerDragListener != null)
                        markerDragListener.onMarkerDragStart(hit);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setPosition(fromScreen(sx, sy));
                    if (markerDragListener != null)
                        markerDragListener.onMarkerDrag(dragged);
                } else if (panned || Math.hypot(sx - lastX, sy - lastY) > 8 * density) {
                    target = fromScreen(view.getWidth() / 2f - (sx - lastX), view.getHeight() / 2f - (sy - lastY));
                    panned = true;
                } else {
                    return true;
                }
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (dragged != null) {
                    if (markerDragListener != null)
                        markerDragListener.onMarkerDragEnd(dragged);
                    dragged = null;
                } else if (!panned) {
                    // A marker tap here only selects the marker to show its title, whereas the
                    // maps library by default also moves the camera to it.
                    if (selected != null && selected.title != null && infoWindow(selected).contains(sx, sy))
                        onInfoWindowClick(selected);
                    else
                        selected = markerAt(sx, sy);
                }
                view.invalidate();
                break;
        }
        lastX = sx;
        lastY = sy;
        return true;
    }
}
