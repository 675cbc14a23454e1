// Stand-in for android-maps-extensions' SupportMapFragment (pl.mg6.android.maps.extensions): the map fragment
// stand-in, giving the extended map.
package pl.mg6.android.maps.extensions;

import android.view.View;

public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {
    @Override
    protected com.google.android.gms.maps.GoogleMap createMap(View view) {
        return new GoogleMap(view);
    }

    public GoogleMap getExtendedMap() {
        return (GoogleMap) getMap();
    }
}
