/* Stand-in for Play services geofencing: a circular region known by its request id. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    class Builder {
        private String requestId;
        private double lat, lon;
        private float radius;
        private int transitions;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.lat = latitude;
            this.lon = longitude;
            this.radius = radius;
            return this;
        }

        /** The stand-in keeps every fence until the app goes; the duration is not used. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitions = transitionTypes;
            return this;
        }

        public Geofence build() {
            return new GeofencingClient.Fence(requestId, lat, lon, radius, transitions);
        }
    }
}
