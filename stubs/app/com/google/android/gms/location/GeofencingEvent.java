/* Stand-in for Play services geofencing: the transition that GeofencingClient sent. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<Geofence>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
        for (String id : intent.getStringArrayListExtra(GeofencingClient.EXTRA_IDS))
            geofences.add(new Geofence.Builder().setRequestId(id).build());
    }

    /** The event an intent carries, or null when it is no geofence transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent.hasExtra(GeofencingClient.EXTRA_TRANSITION) ? new GeofencingEvent(intent) : null;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
