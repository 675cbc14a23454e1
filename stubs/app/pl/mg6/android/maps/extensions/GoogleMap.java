// Stand-in for android-maps-extensions' GoogleMap (pl.mg6.android.maps.extensions): the plain map stand-in with
// clustering (markers closer than the cluster size, in dp, draw as one icon from the IconDataProvider) and
// info-window taps.
package pl.mg6.android.maps.extensions;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap extends com.google.android.gms.maps.GoogleMap {
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private ClusteringSettings clustering;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(View view) {
        super(view);
    }

    @Override
    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(markers, options));
    }

    public void setClustering(ClusteringSettings clustering) {
        this.clustering = clustering;
        view.invalidate();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Override
    protected void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick((Marker) marker);
    }

    @Override
    protected void drawMarkers(Canvas canvas) {
        // Without an IconDataProvider this stub draws each marker alone; the library would still
        // cluster, with its default cluster icons.
        if (clustering == null || clustering.iconDataProvider == null) {
            super.drawMarkers(canvas);
            return;
        }
        // each marker joins the first cluster whose first marker is within the cluster size
        double size = clustering.clusterSize * view.getResources().getDisplayMetrics().density;
        List<float[]> centres = new ArrayList<float[]>();
        List<List<com.google.android.gms.maps.model.Marker>> clusters = new ArrayList<List<com.google.android.gms.maps.model.Marker>>();
        for (com.google.android.gms.maps.model.Marker m : markers) {
            float[] p = toScreen(m.getPosition());
            int i = 0;
            // The library groups markers by grid cells of the cluster size; here grouping is by
            // distance to a cluster's first marker, whose point the icon takes.
            while (i < centres.size() && Math.hypot(centres.get(i)[0] - p[0], centres.get(i)[1] - p[1]) > size)
                i++;
            if (i == centres.size()) {
                centres.add(p);
                clusters.add(new ArrayList<com.google.android.gms.maps.model.Marker>());
            }
            clusters.get(i).add(m);
        }
        for (int i = 0; i < clusters.size(); i++) {
            List<com.google.android.gms.maps.model.Marker> cluster = clusters.get(i);
            com.google.android.gms.maps.model.BitmapDescriptor icon = cluster.size() == 1 ? cluster.get(0).icon
                    : clustering.iconDataProvider.getIconData(cluster.size()).getIcon();
            drawIcon(canvas, centres.get(i), icon == null ? null : icon.getBitmap(view.getContext()));
        }
    }
}
