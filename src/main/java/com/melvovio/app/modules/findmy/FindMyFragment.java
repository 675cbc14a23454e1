/*
 * Lets the user save a spot as a draggable pin on a hybrid Google map, and shows the walking
 * distance and time from the current location to it. onCreateView reuses a kept view, and
 * onActivityCreated styles the button and info panel, then adds a MySupportMapFragment whose own
 * onActivityCreated calls setupMap. setupMap handles location permission, restores the saved pin
 * and fits the camera. Location changes refresh the info panel. A button click or the end of a
 * drag stores the pin in SharedPreferences, and getMarker reads it back.
 */
package com.melvovio.app.modules.findmy;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class FindMyFragment extends BaseFragment implements GoogleMap.OnMyLocationChangeListener,GoogleMap.OnMarkerDragListener,View.OnClickListener{

	private SupportMapFragment mapfragment;
	private GoogleMap map;
	private TextView distance, time;
	private View info;
	private Location location;
	private Marker carpin;
	/**
	 * Set after the first camera fit, so later location fixes no longer move the camera for this
	 * fragment instance.
	 */
	private boolean hasAutoZoomed;
	private final int REQUEST_PERMISSIONS = 185;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a later call the same view is detached from its old parent so it can be returned
		// again, and retained makes onActivityCreated skip setup.
		if (this.v == null) {
			this.v = inflater.inflate(R.layout.layout_findmy, container, false);
		} else {
			((ViewGroup) this.v.getParent()).removeView(this.v);
			this.retained = true;
		}

		return this.v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(!retained){
			TCObject launcher = DB.getFirstObject("launchers", "id", getArguments().getString("launcherid"));
			TextView description = (TextView) getView().findViewById(R.id.description);
			if(launcher.has("description")){
				description.setText(launcher.get("description"));
			}else{
				description.setVisibility(View.GONE);
			}

			ImageView add = (ImageView) getView().findViewById(R.id.car_button);
			ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
			drawable.getPaint().setColor(LO.getLo("navbarColor"));

			// Against a white navbar the icon is tinted with navigationColor so it stays visible
			// on the white oval.
			if(LO.getLo("navbarColor") == Color.WHITE) add.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.no_notes, LO.getLo("navigationColor")));
			add.setBackgroundDrawable(drawable);
			add.setOnClickListener(this);

			info = getView().findViewById(R.id.info);

			GradientDrawable infobg = new GradientDrawable();
			infobg.setColor(LO.getLo("navbarColor"));
			infobg.setCornerRadius(12);
			info.setBackgroundDrawable(infobg);
			distance = (TextView) getView().findViewById(R.id.distance);
			time = (TextView) getView().findViewById(R.id.time);

			// If no map fragment is found under R.id.mapview, a new one is placed into R.id.map,
			// and setupMap runs only once that child fragment's activity is created.
			mapfragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
			if(mapfragment == null){
				mapfragment = MySupportMapFragment.newInstance(this);
				mapfragment.setRetainInstance(true);
				getChildFragmentManager().beginTransaction().replace(R.id.map, mapfragment).commit();
			}
		}
	}

	private void setupMap(){
		map = mapfragment.getMap();
		// Permission is requested only when both coarse and fine are denied, and either one is
		// enough to enable my-location. After a request, my-location stays off until
		// onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(getActivity(),
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_PERMISSIONS);

		}else{
			map.setMyLocationEnabled(true);
			map.setOnMyLocationChangeListener(this);
		}

		map.setOnMarkerDragListener(this);
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

		if(getMarker() != null){
			setCarPin(getMarker());
		}

		// Does nothing until a location fix exists, and onMyLocationChange retries it.
		doAutoZoom();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				// Checks the actual grant state rather than grantResults, and if both permissions
				// are still denied the host activity is closed.
				if(ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					getActivity().finish();
				}else {
					map.setMyLocationEnabled(true);
					map.setOnMyLocationChangeListener(this);
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.car_button:

				// Before the first location fix a click does nothing. Otherwise the pin is drawn
				// and saved at the current fix.
				if(location != null){
					setCarPin(new LatLng(location.getLatitude(), location.getLongitude()));
					saveMarker(location.getLatitude(), location.getLongitude());
				}

				break;
		}
	}

	private void setCarPin(LatLng latlng){
		// map is null until setupMap runs, so the pin is not drawn then, though onClick still
		// saves it.
		if(map != null){
			if(carpin != null) carpin.remove();
			carpin = map.addMarker(new MarkerOptions().position(latlng).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_pin)));
			updateInfo();
		}
	}

	@Override
	public void onMyLocationChange(Location location) {
		this.location = location;
		updateInfo();
		doAutoZoom();
	}

	private void updateInfo(){
		LatLng latLng = getMarker();
		if(latLng != null && location != null){
			info.setVisibility(View.VISIBLE);
			Location marker = new Location((String) null);
			marker.setLatitude(latLng.latitude);
			marker.setLongitude(latLng.longitude);

			double meters = marker.distanceTo(location);
			// walking time at 1.1 m/s
			double walkSeconds = meters / 1.1;

			String text;
			// Truncates to one decimal rather than rounding. For example, 1234.5 m gives 12, then
			// 1.2, shown as "1.2km", and 999.9 m shows as "999m".
			if(meters > 1000){
				int roundedDistance = (int) (meters / 100);
				double distance = (double)roundedDistance / 10;
				text = distance + "km";
			}else{
				int roundedDistance = (int) meters;
				text = roundedDistance + "m";
			}
			distance.setText(text);
			int minutes = (int) (walkSeconds / 60);
			int seconds = (int) (walkSeconds % 60);
			// Pads each part to two digits, and values of 100 or more appear unpadded.
			text = (minutes < 10 ? "0"+minutes : "" + minutes) + "m " + (seconds<10 ? "0"+seconds : "" + seconds) + "s";

			time.setText(text);
		}
	}

	private void doAutoZoom(){
		// The bounds cover the current fix plus the pin if one is saved, with 150 px padding.
		if(!hasAutoZoomed && map != null && location != null){
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
			LatLng marker = getMarker();
			if(marker != null) builder.include(marker);
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);

			map.moveCamera(cu);
			hasAutoZoomed = true;
		}
	}

	@Override
	public void onMarkerDrag(Marker marker) {}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Saves the dragged position. The info panel updates on the next location change.
		saveMarker(marker.getPosition().latitude, marker.getPosition().longitude);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {}

	/**
	 * A map fragment that holds the outer fragment so that setupMap runs only after the map's
	 * activity is created.
	 */
	public static class MySupportMapFragment extends SupportMapFragment {

		FindMyFragment fragment;

		public static MySupportMapFragment newInstance(FindMyFragment fragment) {
			MySupportMapFragment f = new MySupportMapFragment();
			f.fragment = fragment;
			return f;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			fragment = (FindMyFragment) getParentFragment();
			fragment.mapfragment = this;
			fragment.setupMap();
		}
	}

	private void saveMarker(double lat, double lon){
		// Both methods use the same private preferences file, named by the class's toString.
		SharedPreferences pref = getActivity().getSharedPreferences(FindMyFragment.class.toString(), Context.MODE_PRIVATE);
		// The doubles are stored as raw long bits so the full precision round-trips through
		// putLong. commit writes synchronously.
		pref.edit()
		.putLong("lat", Double.doubleToRawLongBits(lat))
		.putLong("lon", Double.doubleToRawLongBits(lon))
		.commit();
	}

	private LatLng getMarker(){
		SharedPreferences pref = getActivity().getSharedPreferences(FindMyFragment.class.toString(), Context.MODE_PRIVATE);

		double lat = Double.longBitsToDouble(pref.getLong("lat", 0));
		double lon = Double.longBitsToDouble(pref.getLong("lon", 0));

		// Missing keys default to bits 0, which is 0.0, so (0,0) means no saved pin, and a pin at
		// exactly 0,0 also reads back as none.
		return (lat == 0 && lon == 0) ? null : new LatLng(lat, lon);
	}
}
