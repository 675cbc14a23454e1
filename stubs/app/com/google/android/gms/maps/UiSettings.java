// Stand-in for Google Maps' UiSettings (Play services maps): the map's zoom-control setting.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
