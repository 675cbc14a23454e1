/*
 * Turns each row of the geofences table into a circular Play services geofence that never expires
 * and fires on entry and exit. All of them go to the geofencing client in one request, with one
 * broadcast PendingIntent aimed at FenceReceiver. init does nothing without the fine location
 * permission or when the table is empty. servicesConnected is a separate check that init does not
 * call itself.
 */
package com.melvovio.tcanalytics.utils.beacon;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.tcanalytics.utils.geofence.receiver.FenceReceiver;

import java.util.List;

/** Registers the app's geofences (table "geofences") with Play services, so that FenceReceiver hears of each entry. */
public class TCGeoFences {

    /**
     * Serves as the context for the permission check, the PendingIntent and the geofencing client,
     * and as the source of the bundle id.
     */
    private final Activity activity;

    public TCGeoFences(Activity activity) {
        this.activity = activity;
    }

    /** True when Google Play services, which delivers geofence events, is on the device. */
    public static boolean servicesConnected(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public void init() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        List<TCObject> fences = DB.getListFromDb("geofences");
        // GeofencingRequest.Builder.build() throws on a request with no geofences, so an empty
        // table has to stop here.
        if (fences.isEmpty())
            return;
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        for (TCObject fence : fences) {
            // The row's id becomes the request id, and lat, lon and radius are parsed from
            // strings; a malformed number throws NumberFormatException out of init, and nothing is
            // registered.
            request.addGeofence(new Geofence.Builder().setRequestId(fence.get("id"))
                    .setCircularRegion(Double.parseDouble(fence.get("lat")), Double.parseDouble(fence.get("lon")), Float.parseFloat(fence.get("radius")))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
        }
        Intent intent = new Intent(activity, FenceReceiver.class).putExtra("PACKAGE", com.melvovio.tcanalytics.DB.getTapTargetBundleid(activity));
        // Request code 0 with FLAG_UPDATE_CURRENT makes each init reuse one PendingIntent and
        // refresh its PACKAGE extra; it is mutable because Play services adds the transition data
        // to the intent it sends.
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        LocationServices.getGeofencingClient(activity).addGeofences(request.build(), pi);
    }
}
