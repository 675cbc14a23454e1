// Stand-in for Google Maps' BitmapDescriptor (Play services maps): a marker image, a bitmap or an app drawable.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image, a resource being decoded on first use. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        return bitmap;
    }
}
