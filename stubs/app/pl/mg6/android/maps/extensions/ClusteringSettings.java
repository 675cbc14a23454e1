// Stand-in for android-maps-extensions' ClusteringSettings (pl.mg6.android.maps.extensions): how an extended map
// groups nearby markers into one cluster marker.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.MarkerOptions;

public class ClusteringSettings {
    /** Gives the look (icon) of a cluster of markersCount markers. */
    public interface IconDataProvider {
        MarkerOptions getIconData(int markersCount);
    }

    double clusterSize = 180;
    boolean addMarkersDynamically;
    IconDataProvider iconDataProvider;

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings iconDataProvider(IconDataProvider iconDataProvider) {
        this.iconDataProvider = iconDataProvider;
        return this;
    }
}
