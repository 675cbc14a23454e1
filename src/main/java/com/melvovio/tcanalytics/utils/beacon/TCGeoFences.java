package com.melvovio.tcanalytics.utils.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

/** Registers the app's geofences (table "geofences") so that FenceReceiver hears of each entry. */
public class TCGeoFences {

    private final Activity activity;

    public TCGeoFences(Activity activity) {
        this.activity = activity;
    }

    /** True when Google Play services, which delivers geofence events, is on the device. */
    public static boolean servicesConnected(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void init() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int request = 0;
        for (TCObject fence : DB.getListFromDb("geofences")) {
            Intent intent = new Intent().setClassName(activity, "com.melvovio.tcanalytics.utils.geofence.receiver.FenceReceiver");
            intent.putExtra("PACKAGE", activity.getPackageName());
            intent.putExtra("geofenceid", fence.get("id"));
            PendingIntent pi = PendingIntent.getBroadcast(activity, request++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            lm.addProximityAlert(Double.parseDouble(fence.get("lat")), Double.parseDouble(fence.get("lon")),
                    Float.parseFloat(fence.get("radius")), -1, pi);
        }
    }
}
