/*
 * Shows places from the local database as clustered markers on a Google map, with an optional
 * extra marker for an exhibitor. onCreateView supplies a container, onActivityCreated puts a
 * nested MySupportMapFragment into it, and that fragment calls setupMap once it is ready. setupMap
 * configures the map and starts a LoadMap task. The task clears the old markers on the UI thread,
 * queries the places in the background, then adds the new markers and moves the camera. The
 * `markers` map links each marker back to its id for info-window clicks, and update restarts the
 * whole load with a new group filter.
 */
package com.melvovio.app.modules.places;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melvovio.app.utils.IconProvider;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

public class PlaceMapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener{

	/**
	 * Container kept across onCreateView calls; its id R.id.mapview is the slot the nested map
	 * fragment is placed into.
	 */
	private FrameLayout v;
	/**
	 * Set when onCreateView is given an existing container, so onActivityCreated does not add a
	 * second map fragment.
	 */
	private boolean retained;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private String parentid;
	private double lat, lon;
	private String exhibitorid;
	/**
	 * Marker to place id, or to exhibitorid for the exhibitor marker. Filled in onPostExecute,
	 * emptied in onPreExecute and read by onInfoWindowClick.
	 */
	private HashMap<Marker, String> markers = new HashMap<Marker, String>();
	/**
	 * Group names to filter by; null means every place under parentid.
	 */
	private ArrayList<String> checkeditems;

	public static PlaceMapFragment newInstance(String parentid, String exhibitorid, double lat, double lon, ArrayList<String> checkeditems) {
		PlaceMapFragment fr = new PlaceMapFragment();
		Bundle args = new Bundle();
		args.putString("parentid", parentid);
		args.putString("exhibitorid", exhibitorid);
		args.putDouble("lat", lat);
		args.putDouble("lon", lon);
		args.putStringArrayList("checkeditems", checkeditems);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentid = getArguments().getString("parentid");
		exhibitorid = getArguments().getString("exhibitorid");
		lat = getArguments().getDouble("lat");
		lon = getArguments().getDouble("lon");
		checkeditems = getArguments().getStringArrayList("checkeditems");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first call builds the container. Later calls detach the same view from its old
		// parent, because a view can have only one parent.
		if (v == null) {
			v = new FrameLayout(getActivity());
			v.setId(R.id.mapview);
		} else {
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	public void update(ArrayList<String> results) {
		// Reloads unless the filter was null and stays null. For example, null to ["A"] reloads
		// only group A, and ["A"] to null reloads all places under parentid.
		if(checkeditems != null || results != null){
			checkeditems = results;
			// Sorts in place, so the list passed in by the caller is reordered too.
			if(checkeditems != null)
				Collections.sort(checkeditems);
			
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the new
			// task adds markers. If loadMap is still null, the new task simply waits for the map.
			if(loadMap != null && loadMap.getStatus() == LoadMap.Status.RUNNING)
				loadMap.cancel(true);
			
			loadMap = new LoadMap();
			loadMap.execute((Void) null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the first attach creates a map fragment; a retained container already holds one.
		if(!retained){
			// Reuses a map fragment already registered under the container id; otherwise a new one
			// is added into the container through the child manager.
			mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.mapview);
			if(mapFragment == null){
				mapFragment = MySupportMapFragment.newInstance(this);
				mapFragment.setRetainInstance(true);
				getChildFragmentManager().beginTransaction().replace(R.id.mapview, mapFragment).commit();
			}
		}
	}

	/**
	 * Map fragment tied to its owner. It calls setupMap once its activity exists and clears the
	 * owner's map when its view goes, so the next setupMap fetches a fresh map.
	 */
	public static class MySupportMapFragment extends SupportMapFragment{
		PlaceMapFragment fragment;
		public static MySupportMapFragment newInstance(PlaceMapFragment fragment){
			MySupportMapFragment f = new MySupportMapFragment();
			f.fragment = fragment;
			return f;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			fragment = (PlaceMapFragment) getParentFragment();
			fragment.mapFragment = this;
			fragment.setupMap();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// With map null again, setupMap will fetch a new one and a LoadMap started meanwhile
			// waits until it is set.
			fragment.map = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Turns on the my-location layer once either location permission is granted. If the map
		// does not exist yet, setupMap checks the same permissions later.
		if (map != null && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			map.setMyLocationEnabled(true);
		}
	}

	private void setupMap() {
		if(map == null){
			map = mapFragment.getExtendedMap();
			if(map != null){
				// Either coarse or fine permission is enough to show the user's position.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					map.setMyLocationEnabled(true);
				}
				// Clusters markers at size 180.0, adds them only as they come into view and draws
				// cluster icons through IconProvider.
				map.setClustering(new ClusteringSettings().clusterSize(180.0).addMarkersDynamically(true).iconDataProvider(new IconProvider(getActivity())));
				map.getUiSettings().setZoomControlsEnabled(true); 
				// Fixed starting view at zoom 7; onPostExecute moves the camera once places are
				// loaded.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.7225468336323, 4.5263671875), 7));
				map.setOnInfoWindowClickListener(this);
				loadMap = new LoadMap();
				loadMap.execute((Void) null);
			}
		}
	}

	/**
	 * The most recently started task, kept so update can cancel it.
	 */
	private LoadMap loadMap;

	/**
	 * Rebuilds all markers. onPreExecute removes the old ones, doInBackground builds Options and
	 * bounds, and onPostExecute adds them on the UI thread.
	 */
	private class LoadMap extends AsyncTask<Void, Void, Void> {

		/**
		 * Place ids already turned into Options in this run, so a place in several checked groups
		 * gets one marker.
		 */
		private HashSet<String> ids = new HashSet<String>();
		private List<Options> places;
		private FastImageLoader fil;
		private LatLngBounds.Builder builder;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fil = new FastImageLoader(getActivity());
			for (Map.Entry<Marker, String> m : markers.entrySet() )
				m.getKey().remove();
			markers.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Polls every 100 ms until setupMap sets map; an interrupt (cancel) ends the task.
			while (map == null)
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return null;
				} // just wait for the map to be initialised

			// Downloads every place marker icon up front, so getOptions can take the bitmaps from
			// fil.
			List<TCObject> metaMarkers = DB.getQueryFromDb("SELECT value FROM metavalues WHERE parentType == 'place' AND type == 'markericon'");
			for (TCObject o : metaMarkers)
				fil.downloadIfNotExists(o.get("value"));

			// No filter: all places with a matching parentId and nonzero coordinates. The LEFT
			// OUTER JOIN keeps places that have no custom icon.
			if(checkeditems == null){
				String placeQuery = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker " +
						"FROM places " +
						"" +
						"LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id " +
						"AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' " +
						"" +
						"WHERE places.parentId == ? " +
						"AND lat != '0.000000' AND lon != '0.000000' " +
						"ORDER BY title";
				Cursor c = DB.getDatabase().rawQuery(placeQuery, new String[]{String.valueOf(parentid)});
				places = getOptions(c);
				c.close();
			} else {
				// Filter: one query per group name, appended in the sorted order of checkeditems.
				// Each group's places are ordered by title.
				places = new ArrayList<Options>();
				for(String checkeditem:checkeditems){
					String placeQuery = "SELECT places.id, places.lat, places.title, places.lng AS lon, metavalues.value AS marker " +
							"FROM places " +
							"" +
							"LEFT OUTER JOIN metavalues ON metavalues.parentId == places.id " +
							"AND metavalues.parentType == 'place' AND metavalues.type == 'markericon' " +
							"" +
							"WHERE places.id IN (SELECT itemid FROM groupitems WHERE groupid IN (SELECT id FROM groups WHERE groups.name == ?)) " +
							"AND lat != '0.000000' AND lon != '0.000000' " +
							"ORDER BY title";
					Cursor c = DB.getDatabase().rawQuery(placeQuery, new String[]{String.valueOf(checkeditem)});
					places.addAll(getOptions(c));
					c.close();
				}
			}

			// Adds a marker at the lat/lon passed in, titled with the exhibitor's name looked up
			// after removing an "ex:" prefix. Its id is exhibitorid itself.
			if (exhibitorid != null) {
				Bitmap marker = ((BitmapDrawable)getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
				if (LO.getLoDrawable(getActivity(), "navigationMarker") != null)
					marker = ((BitmapDrawable)LO.getLoDrawable(getActivity(), "navigationMarker")).getBitmap();

				places.add(new Options(exhibitorid,
						new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(marker)).position(new LatLng(lat,lon)).title(DB.getFirstObject("exhibitors", "id", exhibitorid.replace("ex:", "")).get("name")),
						new LatLng(lat, lon)));
			}

			// Covers every place including the exhibitor marker; it is built only when places is
			// non-empty, since build() throws with no points.
			builder = new LatLngBounds.Builder();
			for (Options o : places)
				builder.include(o.latLng);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(getActivity() == null)
				return;
			// With an exhibitor the camera zooms to it at level 10. Otherwise it fits all places
			// with 70 px padding, and with no places it stays put.
			if (exhibitorid != null) {
				if (map != null)
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 10F));
			} else if (places.size() > 0) {
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 70);

				if (map != null)
					map.animateCamera(cu);
			}
			for (Options o : places)
				if (map != null)
					markers.put(map.addMarker(o.options), o.id);

		}

		/**
		 * Turns cursor rows into Options, skipping ids already in ids. The place's own icon is
		 * used when fil has its bitmap; otherwise the shared default is used.
		 */
		public List<Options> getOptions(Cursor c) {
			List<Options> os = new ArrayList<Options>();
			int idIndex = c.getColumnIndex("id"), latIndex = c.getColumnIndex("lat"), lonIndex = c.getColumnIndex("lon"), titleIndex = c.getColumnIndex("title"), markerIndex = c.getColumnIndex("marker");

			// The default icon is marker_premium, replaced by the navigationMarker drawable when
			// one exists, and is computed once per cursor.
			Bitmap marker = ((BitmapDrawable)getResources().getDrawable(R.drawable.marker_premium)).getBitmap();
			if (LO.getLoDrawable(getActivity(), "navigationMarker") != null)
				marker = ((BitmapDrawable)LO.getLoDrawable(getActivity(), "navigationMarker")).getBitmap();

			if (c.moveToFirst())
				do {
					if (!ids.contains(c.getString(idIndex))) {
						double lat = c.getDouble(latIndex), lon = c.getDouble(lonIndex);

						Bitmap metaMarker = fil.getBitmap(c.getString(markerIndex));
						LatLng latLng = new LatLng(lat, lon);

						if (metaMarker == null)
							os.add(new Options(c.getString(idIndex),
									new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(marker)).position(latLng).title(c.getString(titleIndex)),
									latLng));
						else
							os.add(new Options(c.getString(idIndex),
									new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(metaMarker)).position(latLng).title(c.getString(titleIndex)),
									latLng));

						ids.add(c.getString(idIndex));
					}
				} while (c.moveToNext());

			return os;
		}

		/**
		 * A place id with its prepared marker options and position; latLng also feeds the camera
		 * bounds.
		 */
		public class Options{
			public String id;
			public MarkerOptions options;
			public LatLng latLng;

			public Options(String id, MarkerOptions options, LatLng latLng) {
				this.id = id;
				this.options = options;
				this.latLng = latLng;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadMap != null)
			loadMap.cancel(true);
	}

	@Override
	public void onInfoWindowClick(Marker m) {
		String id = markers.get(m);
		if(exhibitorid == null || !id.equals(exhibitorid)){
			Intent intent = new Intent();
			intent.putExtra("id", markers.get(m));
			Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL, Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));
		}
	}
}
