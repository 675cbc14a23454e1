// Stand-in for android-maps-extensions' Marker (pl.mg6.android.maps.extensions): a marker of an extended map.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class Marker extends com.google.android.gms.maps.model.Marker {
    Marker(List<com.google.android.gms.maps.model.Marker> owner, MarkerOptions options) {
        super(owner, options);
    }
}
