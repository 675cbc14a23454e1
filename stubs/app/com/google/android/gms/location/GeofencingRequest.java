/* Stand-in for Play services geofencing: the fences to register. */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> geofences = new ArrayList<Geofence>();

    public static class Builder {
        private final GeofencingRequest request = new GeofencingRequest();

        public Builder addGeofence(Geofence geofence) {
            request.geofences.add(geofence);
            return this;
        }

        /**
         * Play services throws when no geofence was added, but this build accepts an empty
         * request.
         */
        public GeofencingRequest build() {
            return request;
        }
    }
}
