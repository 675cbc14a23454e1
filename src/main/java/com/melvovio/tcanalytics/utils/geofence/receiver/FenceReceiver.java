/*
 * Reports geofence entries to the analytics API. Broadcasts are ignored when their PACKAGE extra
 * does not match the stored bundle id, or when the transition is not an enter. Otherwise the newer
 * of the last known GPS and network fixes is chosen. For each triggering geofence, onReceive joins
 * device and app details, that location and the geofence request id into a query string. It then
 * sends an HTTP GET to the isInGeofence endpoint on a new background thread. The URL field is set
 * at the start of each onReceive and read later by those threads.
 */
package com.melvovio.tcanalytics.utils.geofence.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.melvovio.tcanalytics.DB;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FenceReceiver extends BroadcastReceiver {
	
	/**
	 * Rebuilt from the api_url string resource on every broadcast; the request threads read it
	 * when they run.
	 */
	private String URL;
	
	public void onReceive(Context context,Intent intent){
		URL = context.getString(R.string.api_url)+"1.0/analyticsservice/isInGeofence";
		
		// hasExtra is checked first so getStringExtra is only reached when the key is present; a
		// different bundle id ends processing here.
		if(!intent.hasExtra("PACKAGE") || !intent.getStringExtra("PACKAGE").equals(DB.getTapTargetBundleid(context)))
			return;
		
		// get the geofences that were triggered. A single event can trigger multiple geofences.
	    List<Geofence> geofences = null;
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		
		if(event != null){
			int transition = event.getGeofenceTransition();
		    // Only enter transitions continue; exit and any other transition value return without
		    // sending anything.
		    switch(transition)
		    {
		    case Geofence.GEOFENCE_TRANSITION_ENTER:
			    geofences = event.getTriggeringGeofences();
		        break;
		    case Geofence.GEOFENCE_TRANSITION_EXIT:
		    default:
		        return;
		    }
		} else {
			return;
		}
	    
		// Use the most recent of the last known GPS and network locations
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// Falls back to the network fix when GPS has none or is older, e.g. GPS time 1000 ms and
		// network time 2000 ms picks network; if both are null the result stays null.
		if(gps == null || (network != null && gps.getTime() < network.getTime()))
			gps = network;

		
		// With no fix from either provider, no request is made for any fence.
		if(gps != null){
			for(Geofence fence : geofences){
				// A fresh list per fence, because each one gets its own geofenceid appended.
				ArrayList<NameValuePair> pairs = getParameters(context, gps);
				pairs.add(new BasicNameValuePair("geofenceid", fence.getRequestId()));
				// Produces an encoded query such as
				// deviceId=...&bundleId=...&os=android&...&geofenceid=...
				final String paramString = URLEncodedUtils.format(pairs, "UTF-8");

				// One thread per fence; the response is not read and any exception is only
				// printed.
				new Thread(new Runnable() {					
					@Override
					public void run() {
						try{
							HttpGet request = new HttpGet(URL+"?"+paramString);
							HttpClient client = new DefaultHttpClient();
							client.execute(request);			
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Builds the seven parameters shared by every fence's request; lat and lon use Double's
	 * default string form through concatenation, and the list is new so the caller can append to
	 * it.
	 */
	private ArrayList<NameValuePair> getParameters(Context context, Location location){
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("deviceId", DB.getDeviceId(context)));
		pairs.add(new BasicNameValuePair("bundleId", DB.getTapTargetBundleid(context)));
		pairs.add(new BasicNameValuePair("os", "android"));
		pairs.add(new BasicNameValuePair("deviceType", android.os.Build.MODEL));
		pairs.add(new BasicNameValuePair("osversion", android.os.Build.VERSION.RELEASE));
		pairs.add(new BasicNameValuePair("lat", ""+location.getLatitude()));
		pairs.add(new BasicNameValuePair("lon", ""+location.getLongitude()));
		return pairs;
	}
	
}
