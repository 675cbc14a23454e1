/*
 * Stand-in for Play services geofencing: follows the device's location through LocationManager and,
 * when it enters or leaves a registered fence, sends the fence's PendingIntent with the transition
 * and the fence ids filled in, which GeofencingEvent.fromIntent reads back.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class GeofencingClient {

    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Needs the location permission, as the real client does. */
    @SuppressLint("MissingPermission")
    public void addGeofences(final GeofencingRequest request, final PendingIntent pendingIntent) {
        // Unlike Play services, this addGeofences returns nothing rather than a Task, reports no
        // dwell transition, and checks fences only against each fix this listener gets from the
        // GPS and network providers; the listener is never removed.
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                for (int transition : new int[] { Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT }) {
                    ArrayList<String> ids = new ArrayList<String>();
                    for (Geofence g : request.geofences) {
                        Fence fence = (Fence) g;
                        float[] distance = new float[1];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.lat, fence.lon, distance);
                        boolean inside = distance[0] <= fence.radius;
                        if (inside != fence.inside && inside == (transition == Geofence.GEOFENCE_TRANSITION_ENTER)) {
                            fence.inside = inside;
                            if ((fence.transitions & transition) != 0)
                                ids.add(fence.getRequestId());
                        }
                    }
                    if (!ids.isEmpty())
                        send(pendingIntent, new Intent().putExtra(EXTRA_TRANSITION, transition).putStringArrayListExtra(EXTRA_IDS, ids));
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
            lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    static class Fence implements Geofence {
        private final String requestId;
        final double lat, lon;
        final float radius;
        final int transitions;
        boolean inside;

        Fence(String requestId, double lat, double lon, float radius, int transitions) {
            this.requestId = requestId;
            this.lat = lat;
            this.lon = lon;
            this.radius = radius;
            this.transitions = transitions;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
