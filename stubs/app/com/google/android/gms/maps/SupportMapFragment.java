// Stand-in for Google Maps' SupportMapFragment (Play services maps): a support Fragment whose view shows its
// GoogleMap, drawn plainly by the stand-in (no map tiles).
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity()) {
            @Override
            protected void onDraw(Canvas canvas) {
                map.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return map.onTouch(event);
            }
        };
        map = createMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.setMyLocationEnabled(false);
    }

    protected GoogleMap createMap(View view) {
        return new GoogleMap(view);
    }

    /** The map, once the fragment's view exists. */
    public GoogleMap getMap() {
        return map;
    }
}
