/*
 * Shows an event floor plan as a zoomable image and keeps several layers of pins positioned over
 * it: a selection pin, category pins, sub-floor-plan count badges and the two route endpoints.
 * onActivityCreated reads the map row, wires the views, starts Dijkstra setup and loads the base
 * image, whose arrival in bitmapLoaded fixes scaleFactor, starts MarkerThread and applies any
 * exhibitor, session or group arguments. Route resumption needs both the routing graph and the
 * image, so bitmapLoaded and hasSetup each call continueNavigation only when the other has already
 * finished. Every matrix change repositions all pin layers. Pausing releases the image and
 * resuming reloads it at the active zoom level and reapplies the category filter kept in the
 * "multiplechoice" preferences.
 */
package com.melvovio.app.modules.map;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.map.util.Dijkstra;
import com.melvovio.app.modules.map.util.ExhibitorMarker;
import com.melvovio.app.modules.map.util.MapMarker;
import com.melvovio.app.modules.map.util.Marker;
import com.melvovio.app.modules.map.util.MarkerThread;
import com.melvovio.app.modules.map.util.NextPageMarker;
import com.melvovio.app.modules.map.util.SessionMarker;
import com.melvovio.app.modules.map.util.SubfloorplanMarker;
import com.melvovio.app.modules.map.util.ZoomLevel;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.PathDrawer;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.app.views.imageviewtouch.ImageViewTouchBase;
import com.melvovio.app.views.imageviewtouch.utils.FastBitmapDrawable;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the image-loader, matrix, zoom, click and Dijkstra-setup callbacks itself, so all of
 * them land on this instance and share its fields.
 */
public class MapFragment extends BaseFragment
	implements FastImageLoader.LoadBitmapListener,ImageViewTouchBase.OnMatrixChangedListener,View.OnClickListener,Dijkstra.SetupListener,ImageViewTouchBase.OnZoomChangedListener{

	private View routepicker;
	private TextView start, end;

	/**
	 * Nearest indoor routing points to the picked start and end exhibitors, set in
	 * onActivityResult; navigate refuses to route unless both are non-null.
	 */
	private Dijkstra.Vertex startVertex, destinationVertex;
	/**
	 * Non-null only when the picked exhibitor lies on the map shown here; navigate uses this to
	 * choose between an A/B pin and an arrow leading to another map.
	 */
	private Marker startExhi, destinationExhi;

	/**
	 * Exhibitor ids of the picked endpoints, handed on as extras when the route continues on
	 * another map.
	 */
	private String endId, startId;

	/**
	 * Request code that onActivityResult returns on without doing anything.
	 */
	private final int CATEGORIES = 103;

	private TCObject map;
	private Bitmap markerBmp, routeABmp, routeBBmp, floorplanArrow;
	private ViewGroup markercontainer, groupcontainer, routeacontainer, routebcontainer;
	private ImageViewTouch floorplan;
	private Matrix floorplanMatrix;
	private Dijkstra dijkstra;
	/**
	 * keepMap is set while the exhibitor picker is open so onPause keeps the image, and onResume
	 * resets it; continueNavigation marks a route resumed from arguments and suppresses the "go to
	 * map" prompt in navigate.
	 */
	private boolean keepMap, continueNavigation;
	private String eventid;
	private String mapid;
	private final int FROM = 101, TO = 102;
	private PathDrawer pathdrawer;
	/**
	 * Stays -1 until bitmapLoaded computes it; hasSetup uses that value to tell whether the image
	 * has arrived.
	 */
	private float scaleFactor = -1;
	/** The base image's size as loaded; every zoom level is loaded within it. */
	private int baseWidth, baseHeight;
	/**
	 * Filled by MarkerThread; click searches it for the pin nearest a tap.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Category ids last handed to showSubfloorplanCategoryMarkers; also passed to MapMarker clicks
	 * and reshown after MarkerThread finishes.
	 */
	private ArrayList<String> groups;
	private List<TCObject> groupsToShow;

	/**
	 * Cached result of hasLowMemory; once true it is never recomputed.
	 */
	private boolean lowMemory;
	
	/**
	 * True from onPause until showImage's callback runs; while set, onMatrixChanged ignores matrix
	 * updates.
	 */
	private boolean fromPause;
	
	/**
	 * Index 0 is always the base image at level 1, followed by mapv2 rows in ascending level
	 * order.
	 */
	private ArrayList<ZoomLevel> zoomlevels = new ArrayList<ZoomLevel>();
	private ZoomLevel activeZoomlevel;

	/**
	 * Size used instead of the GL or window-based size when hasLowMemory is true; loaders request
	 * 1.5 times it, so 900 pixels.
	 */
	private int lowMemoryMaxSize = 600;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the inherited view across recreations: it is detached from its old parent and
		// marked retained, which makes onActivityCreated skip all setup.
		if(v==null){
			v = inflater.inflate(R.layout.fragment_map, container, false);
		} else if(v.getParent() != null) {
	       ((ViewGroup)v.getParent()).removeView(v);
	       retained = true;
		}
		return v;
	}
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		//get filter title
		String title = LauncherUtil.getFilterTitle(getActivity());
		// The filter title is put into the arguments before super.onActivityCreated runs.
		if(!title.isEmpty()) getArguments().putString("title", title);
		
		super.onActivityCreated(savedInstanceState);
		
        AdHelper.showAds(this, AdHelper.buildPath("72", "detail", null));
        
        //fill stuff when not retaining
		if(!retained){

			// Labels come from localization keys and fall back to the given string resources.
			Localization.setText((TextView)getView().findViewById(R.id.fromTxt),"floorplan_label_from", R.string.from);
			Localization.setText((TextView)getView().findViewById(R.id.toTxt),"floorplan_label_to", R.string.to);
			Localization.setText((TextView)getView().findViewById(R.id.openSearch),"floorplan_action_categories", R.string.categorieen);

			eventid = getArguments().getString("eventid");
			mapid = getArguments().getString("mapid");
			
			// Any stored category selection is cleared unless the intent carries
			// doNotRemoveSelection, which navigate sets when it opens the route's start map.
			if(!getActivity().getIntent().hasExtra("doNotRemoveSelection")){
				SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				prefs.edit().putString("selecteditems", "").commit();
			}
			
			// With no mapid the event's top-level map (parentId '0') is used and its id adopted,
			// so later queries always have a mapid.
			if(mapid == null){
				map = DB.getFirstObject("map","parentId == '0' AND eventid", eventid);
				mapid = map.get("id");
			}
			else{
				map = DB.getFirstObject("map","id", mapid);
			}


			//Images and views

			floorplan = (ImageViewTouch) getView().findViewById(R.id.floorplan);
			// The touch listener returns false, so ImageViewTouch still receives every event for
			// panning and zooming.
			floorplan.setOnTouchListener(floorplanTouchListener);
			floorplan.setOnMatrixChangedListener(this);
			floorplan.setOnZoomChangedListener(this);

			 		
			pathdrawer = (PathDrawer) getView().findViewById(R.id.pathdrawer);
			markercontainer = (ViewGroup) getView().findViewById(R.id.markerscontainer);
			groupcontainer = (ViewGroup) getView().findViewById(R.id.groupcontainer);
			routeacontainer = (ViewGroup) getView().findViewById(R.id.routeacontainer);
			routebcontainer = (ViewGroup) getView().findViewById(R.id.routebcontainer);
			routepicker = getView().findViewById(R.id.routepicker);
			start = (TextView) getView().findViewById(R.id.start);
			end = (TextView) getView().findViewById(R.id.end);

			getView().findViewById(R.id.from).setOnClickListener(this);
			getView().findViewById(R.id.to).setOnClickListener(this);

			getView().findViewById(R.id.clearStart).setOnClickListener(this);
			getView().findViewById(R.id.clearEnd).setOnClickListener(this);
			getView().findViewById(R.id.navigate).setOnClickListener(this);

			View bottombar = getView().findViewById(R.id.bottombar);
			bottombar.setBackgroundColor(LO.getLo("actionbarBackgroundColor"));
			
			TextView search = (TextView)getView().findViewById(R.id.openSearch);
			search.setTextColor(LO.getLo("actionbarContentColor"));
			search.setOnClickListener(this);
			
			TextView clear = (TextView)getView().findViewById(R.id.clearFilter);
			clear.setTextColor(LO.getLo("actionbarContentColor"));
			clear.setOnClickListener(this);
			

			// A navigationMarker drawable from the layout options overrides the default pin
			// bitmap.
			if(LO.getLoDrawable(getActivity(), "navigationMarker")!=null)
				markerBmp = ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navigationMarker")).getBitmap();

			if(markerBmp == null)
				markerBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplanmarker)).getBitmap();
			// All pins are scaled to fit a 20 by 30 dp box; the arrow below uses 40 by 40 dp.
			markerBmp = resizeBitmap(markerBmp);

			routeABmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_a)).getBitmap();
			routeABmp = resizeBitmap(routeABmp);

			routeBBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.pin_b)).getBitmap();
			routeBBmp = resizeBitmap(routeBBmp);
			
			
			floorplanArrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.floorplan_arrow)).getBitmap();
			floorplanArrow = resizeBitmap(floorplanArrow, 40, 40);
		

			//Dijkstra & load map & groups with location

			dijkstra = new Dijkstra(mapid, eventid);	
			// Dijkstra reports completion through hasSetup.
			dijkstra.setup(getActivity(), this);


			// Lists categories that have at least one exhibitor with non-zero coordinates on some
			// map of this event; if there are none the category button is hidden.
			Iterator<TCObject> iter = DB.getQueryFromDb("SELECT name FROM groups WHERE id IN (SELECT groupid FROM groupitems INNER JOIN exhibitors ON groupitems.itemid == exhibitors.id WHERE itemtable == 'exhibitor' AND x1 != '0' AND y1 != '0' AND exhibitors.eventid == '"+eventid+"' AND exhibitors.mapid != '0') ORDER BY name COLLATE NOCASE").iterator();

			if(!iter.hasNext())
				getView().findViewById(R.id.openSearch).setVisibility(View.GONE);
			
			// The route button is shown only when indoor_routing_paths has rows.
			if(DB.getSize("indoor_routing_paths")==0){
				getView().findViewById(R.id.openNavigate).setVisibility(View.GONE);
			}else{
				UI.tidyUpImageButton(this, R.id.openNavigate, R.drawable.navigate, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						toggleNavigationBar();
					}
				});
			}
			
			// Zoom levels are built before the image loads so activeZoomlevel exists when onResume
			// or onZoomChanged need it.
			setupZoomLevels();
			getInitialMapImage();
			
			// Rebuilds the category filter from preferences, e.g. ",group:5,group:7" becomes
			// "group:5,group:7", then "5,7", then "'5','7'", which splits into "'5'" and "'7'",
			// and each has its quotes stripped before showCategory runs 300 ms later.
			if(!title.isEmpty()){
				SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
				String ids = prefs.getString("selecteditems", "");

				if(ids.startsWith(","))
					ids = ids.replaceFirst(",", "");

				if(ids.equals("")==false){
					ids = ids.replaceAll("group:", "");
					ids = "'"+ids.replaceAll(",", "','")+"'";
				}
					
				final String[] idArray = ids.split(",");

				for (String string : idArray) {
					final String groupid = string;
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							showCategory(groupid.replaceAll("'", ""));							
						}
					}, 300);
				}

				groupsToShow = null;

			}
		}
	}

	/**
	 * Each pin layer holds its own Marker tags and is moved separately, after the path overlay has
	 * been given the same matrix.
	 */
	@Override
	public void onMatrixChanged(final Matrix matrix) {
		if(!fromPause){
			this.floorplanMatrix = matrix;
			
			pathdrawer.UpdatePosition(floorplanMatrix);
			updateMarkers(markercontainer);
			updateMarkers(groupcontainer);
			updateMarkers(routeacontainer);
			updateMarkers(routebcontainer);
		}

	}
	
	@Override
	public void onZoomChanged(float scale) {
		// With only the base level there is nothing to switch to.
		if(zoomlevels.size()<2)return;
		
		ZoomLevel newZoomlevel = null;
		// Keeps the last level whose value is below the current scale, which relies on the
		// ascending order from setupZoomLevels; with levels 1, 2 and 4 a scale of 2.5 selects 2,
		// while a scale of 0.9 selects none and keeps the current image.
		for (ZoomLevel level : zoomlevels) {
			if(level.zoomlevel<scale){
				newZoomlevel = level;
			}
		}

		if(newZoomlevel!=null && newZoomlevel.zoomlevel!=activeZoomlevel.zoomlevel){
			activeZoomlevel = newZoomlevel;			
			showImage(activeZoomlevel.imageurl);
		}
	}

	/**
	 * Only children tagged with a Marker are moved; each marker maps its stored image coordinates
	 * through the matrix itself.
	 */
	private void updateMarkers(ViewGroup parent){
		final int len = parent.getChildCount();

		for(int i = 0; i < len; i++) {
			View child = parent.getChildAt(i);

			if (child != null && child.getTag()!=null && child.getTag() instanceof Marker) {
				Marker marker = (Marker) child.getTag();
				marker.updateMarker(floorplanMatrix);
			}
		}
	}

	/**
	 * A memory class below 129 counts as low, except on one manufacturer where the limit drops to
	 * below 33; a class of 129 or more leaves the cached value unchanged.
	 */
	private boolean hasLowMemory(){
		if(lowMemory)return true;

		ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = activityManager.getMemoryClass();

		if(memoryClass<129){
			if(Build.MANUFACTURER.equalsIgnoreCase("samsung")){
				if(memoryClass<33){
					lowMemory = true;
				}
				else{
					lowMemory = false;
				}
			}
			else{
				lowMemory = true;
			}
		}

		return lowMemory;
	}

	
	
	/**
	 * Stored mapv2 levels are divided by 100, so a stored 200 becomes scale 2; "zoomlevel +0"
	 * makes the sort numeric rather than textual.
	 */
	private void setupZoomLevels(){
		zoomlevels.add(new ZoomLevel(1, map.get("imageurl")));		
		activeZoomlevel = zoomlevels.get(0);

		List<TCObject> maps = DB.getListFromDb("mapv2", "mapid", map.get("id"), "zoomlevel +0 ASC");


		for(TCObject map : maps){
			zoomlevels.add(new ZoomLevel((Float.valueOf(map.get("zoomlevel"))/100), map.get("imageurl")));
		}
	}
	
	
	
	/**
	 * Decode size is half the GL maximum texture size; when that query yields 0 the larger usable
	 * window side is used instead.
	 */
	private void getInitialMapImage(){
		int[] maxsizeA = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxsizeA, 0);
		int maxsize = maxsizeA[0]/2;

		if(maxsize==0){
			// Usable height excludes a 45 dp action bar and 100 pixels when ad rows exist; width
			// loses 300 pixels in landscape or 120 in portrait. A 1080 by 1920 portrait screen at
			// density 3 gives 1785 by 960, so maxsize is 1785 and 2677 pixels are requested.
			int windowheight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			windowheight -= Converter.convertDpToPixel(45,getActivity()); //actionbar
			if(DB.getSize("ad")>0)
				windowheight -= 100;

			int windowwidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				windowwidth -= 300;
			} else {
				windowwidth -= 120;
			}

			if(windowheight>windowwidth)
				maxsize = windowheight; 
			else{
				maxsize = windowwidth;
			}
		}

		if(hasLowMemory()) maxsize = lowMemoryMaxSize;


		FastImageLoader loader = new FastImageLoader(getActivity());
		String url = map.get("imageurl");
		// The result comes back through this fragment's bitmapLoaded.
		loader.getBitmap(url, this, (int)(maxsize*1.5),(int)(maxsize*1.5),getActivity());		
	}
	
	/**
	 * Unless the picker is open, the image is dropped one second after pausing; fromPause is set
	 * first so the resulting matrix changes do not move the pins.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(!keepMap){
			fromPause = true;
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// not when a resume has shown the image again meanwhile
					if(fromPause) floorplan.setImageDrawable(null, false, floorplanMatrix, -1);//free memory
				}
			},1000);

		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Restores whichever zoom level was showing, not necessarily the base image.
		if(fromPause && !keepMap){
			showImage(activeZoomlevel.imageurl);			
		}
		
		keepMap = false;
		
		//get filter title
		String title = LauncherUtil.getFilterTitle(getActivity());

		// A filter title means categories are selected: the title and background are set, the
		// filter is reparsed as in onActivityCreated, its pins are drawn at once and the
		// sub-floor-plan badges are recomputed.
		if(!title.isEmpty()){
			//set title & show filter bar
			ActionBar ab = ((TCActivity)getActivity()).getSupportActionBar();		
			ab.setTitle(title);
			ab.setDisplayShowTitleEnabled(true);
			ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));

			groups = null;
			SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			String ids = prefs.getString("selecteditems", "");

			if(ids.startsWith(","))
				ids = ids.replaceFirst(",", "");

			if(ids.equals("")==false){
				ids = ids.replaceAll("group:", "");
				ids = "'"+ids.replaceAll(",", "','")+"'";
			}

			ArrayList<String> groups = new ArrayList<String>();

			for (String string : ids.split(",")) {
				showCategory(string.replaceAll("'", ""));
				groups.add(string.replaceAll("'", ""));
			}
			

			v.findViewById(R.id.clearFilter).setVisibility(View.VISIBLE);

			showSubfloorplanCategoryMarkers(groups);
			groupsToShow = null;
			
		}
		else{
			// Without a filter the selection and category pins are removed and the map's own title
			// is shown.
			v.findViewById(R.id.clearFilter).setVisibility(View.GONE);
			//set title & hide filter bar
			String resumeTitle;
			if(mapid == null){
				resumeTitle = DB.getFirstObject("launchers", "moduletypeid", "72").get("title", "");
			}
			else{
				map = DB.getFirstObject("map","id", mapid);
				resumeTitle = map.get("title", "");
			}

			//delete grouppins
			deleteMarkers(markercontainer);
			deleteMarkers(groupcontainer);
			
			ActionBar ab = ((TCActivity)getActivity()).getSupportActionBar();		
			ab.setTitle(resumeTitle);
			ab.setDisplayShowTitleEnabled(true);
			
			ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));

		}
	}

	/**
	 * Loads the image within the base image's size, so a larger zoom image is drawn at the base
	 * image's size; its own callback applies the new bitmap under a copy of the current matrix so
	 * pan and zoom are kept across level changes and resumes.
	 */
	private void showImage(final String url){

		FastImageLoader loader = new FastImageLoader(getActivity());
		loader.getBitmap(url, new FastImageLoader.LoadBitmapListener() {
			
			@Override
			public void bitmapLoaded(Bitmap bitmap) {
				Matrix matrix = new Matrix(floorplanMatrix);
				
				floorplan.setImageDrawable(new FastBitmapDrawable(bitmap), false, matrix, -1);
				
				pathdrawer.UpdatePosition(floorplanMatrix);
				// Clearing fromPause here re-enables pin updates in onMatrixChanged.
				fromPause = false;

				if(groupsToShow!=null){
					ArrayList<String> groups = new ArrayList<String>();
					for (TCObject group : groupsToShow) {
						showCategory(group.get("id"));
						groups.add(group.get("id"));
					}
					showSubfloorplanCategoryMarkers(groups);
					groupsToShow = null;
				}
			}
		},baseHeight,baseWidth,getActivity());
	}
	
	/**
	 * Runs once for the base image; a null bitmap leaves scaleFactor at -1, so hasSetup will never
	 * resume a route.
	 */
	@Override
	public void bitmapLoaded(Bitmap bitmap) {
		if(bitmap == null) return;
		baseWidth = bitmap.getWidth();
		baseHeight = bitmap.getHeight();
		
		//determine scale factor
		float imgheight = Math.round(Float.parseFloat(map.get("height")));
		scaleFactor = (imgheight / bitmap.getHeight());
		if(scaleFactor==0){
			//if scale factor can't be determined, set it to 1
			scaleFactor = 1;
		}
		pathdrawer.setinitScale(scaleFactor);


		/* Markers*/		
		MarkerThread markerThread = new MarkerThread(this, new MarkerThread.MarkerThreadListener() {
			
			@Override
			public void onFinished(ArrayList<Marker> markers) {
				MapFragment.this.markers = markers;
				
				//showing group markers
				MapFragment.this.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						showSubfloorplanCategoryMarkers(groups);

						if(groups!=null){
							for(String groupId : groups){
								showCategory(groupId);
							}
						}
					}
				});
			}
		}, mapid, eventid, scaleFactor);
		markerThread.start();
		
		
		
		
		// The matrix is read only after the drawable is set, because the view computes it for the
		// new image.
		floorplan.setImageDrawable(new FastBitmapDrawable(bitmap));
		
		floorplanMatrix = floorplan.getImageViewMatrix();
		pathdrawer.UpdatePosition(floorplanMatrix);

		// The top-left pixel's colour fills the area around the image so its edges blend in.
		final int color  = bitmap.getPixel(0, 0);
		floorplan.setBackgroundColor(color);

		// If the graph is not ready yet, hasSetup resumes the route later instead.
		if(dijkstra.isReady())
			continueNavigation();

		
		// An exhibitor or session argument gets the selection pin and is scrolled to the centre; a
		// session uses xpos and ypos instead of x1 and y1.
		if(getArguments().containsKey("exhibitorid")){
			TCObject exhi = DB.getFirstObject("exhibitors", "id", getArguments().getString("exhibitorid"));
			Marker marker = new ExhibitorMarker(this, exhi, "x1", "y1", scaleFactor);
			drawMarker(marker);
			centerMarker(marker);
		}
		if(getArguments().containsKey("sessionid")){
			TCObject session = DB.getFirstObject("sessions", "id", getArguments().getString("sessionid"));
			Marker marker = new SessionMarker(this, session, "xpos", "ypos", scaleFactor);
			drawMarker(marker);
			centerMarker(marker);
		}
		
		if(getArguments().containsKey("groupid")){
			ArrayList<String> groups = getArguments().getStringArrayList("groupid");
			
						
			for(String group : groups)
				showCategory(group);
				
			showSubfloorplanCategoryMarkers(groups);
			
		}
	}

	/**
	 * The image has arrived exactly when scaleFactor is no longer -1.
	 */
	@Override
	public void hasSetup() {
		if(scaleFactor != -1)
			continueNavigation();
	}

	/**
	 * Replays the two picker results from startId and endId, reusing one Intent whose "id" extra
	 * is overwritten, then opens the route bar and routes; the flag set here stops navigate asking
	 * again to switch maps.
	 */
	private void continueNavigation(){
		final Bundle extras = getArguments();

		if(extras.containsKey("startId") && extras.containsKey("endId")){
			continueNavigation = true;

			Intent data = new Intent();
			data.putExtra("id", extras.getString("startId"));
			onActivityResult(FROM, Activity.RESULT_OK, data);

			data.putExtra("id", extras.getString("endId"));
			onActivityResult(TO, Activity.RESULT_OK, data);

			showRoutePicker();

			navigate();
		}
	}
	
	

	/**
	 * Converts a screen tap to image coordinates with the current matrix: scale 2, transX -100 and
	 * tap x 300 give (300 + 100) / 2 = 200.
	 */
	private void click(float x, float y){
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);

		x = (x-transX)/scale;
		y = (y-transY)/scale;
			
		
		Marker closest = null;
		float distance = Float.MAX_VALUE;
		
		// Chooses the marker nearest the tap with no distance limit, so any tap selects something
		// whenever markers is non-empty.
		for (Marker marker : markers) {
			if(closest==null){
				closest = marker;
				distance = marker.distance(x,y);
				
				continue;
			}
			
			float newDistance = marker.distance(x,y);
			
			if(newDistance<distance){
				closest = marker;
				distance = newDistance;	
			}
		}
			
		// A MapMarker handles the tap itself with the current categories and is not pinned or
		// centred; any other marker becomes the single selection pin and is centred.
		if(closest!=null){						
			if(closest instanceof MapMarker){
				((MapMarker)closest).click(groups);
			}
			else{
				closest.onClick();
			}
			
			if(!(closest instanceof MapMarker)){
				drawMarker(closest);
				centerMarker(closest);		
			}
		}
	}
	

	/**
	 * Only one selection pin exists at a time, because the layer is emptied first.
	 */
	public void drawMarker(Marker marker){

		deleteMarkers(markercontainer);
		marker.addMarker(markercontainer, markerBmp, floorplanMatrix);
	}
	/**
	 * Each pin's removePin runs before its views are dropped from the layer.
	 */
	private void deleteMarkers(ViewGroup parent){
		final int len = parent.getChildCount();

		for(int i = 0; i < len; i++) {
			View child = parent.getChildAt(i);

			if (child != null && child.getTag()!=null && child.getTag() instanceof Marker) {
			    Marker currentMarker = (Marker) child.getTag();
			    currentMarker.removePin();
			}
		}

		parent.removeAllViews();
	}
	/**
	 * Scrolls so the marker's screen position, x times scale plus transX, lands mid-view: marker x
	 * 500, scale 2, transX -200 and width 1000 put it at 800, so the image moves by -300 over one
	 * second.
	 */
	public void centerMarker(Marker marker){
		float scale = getValue(Matrix.MSCALE_X);
		float transX = getValue(Matrix.MTRANS_X);
		float transY = getValue(Matrix.MTRANS_Y);

		int windowheight = floorplan.getMeasuredHeight();
		int windowwidth = floorplan.getMeasuredWidth();

		//move image to center selected marker
		floorplan.scrollBy(-(marker.x*scale)+(windowwidth/2)-transX, 
				-(marker.y*scale)+(windowheight/2)-transY, 1000);

		floorplan.invalidate();
	}
	/**
	 * Falls back to the view's image matrix when no matrix has been recorded yet; the index is one
	 * of the Matrix value constants.
	 */
	private float getValue(int whichValue){
		float[] mMatrixValues = new float[9];

		if(floorplanMatrix==null) floorplanMatrix = floorplan.getImageMatrix();

		floorplanMatrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];

	}

	private Bitmap resizeBitmap(Bitmap bmp){
		return resizeBitmap(bmp, 30, 20);
	}
	/**
	 * Scales to fit inside the box while keeping aspect ratio; height comes before width. A 100 by
	 * 200 image into 20 by 30 dp at density 2 (40 by 60 pixels) has aspect 0.5 below 0.67, so
	 * height limits: scale 0.3 gives 30 by 60.
	 */
	private Bitmap resizeBitmap(Bitmap bmp, int height, int width){
		int imageWidth = bmp.getWidth();
		int imageHeight = bmp.getHeight();

		int targetwidth = Converter.convertDpToPixel(width, getActivity());
		int targetheight = Converter.convertDpToPixel(height, getActivity());

		double scaleFactor;
		
		double imageAspect =  (double)imageWidth / (double)imageHeight;
		double canvasAspect = (double)targetwidth / (double)targetheight;		
		
		if(imageAspect < canvasAspect){
			scaleFactor = (double)targetheight / (double)imageHeight;
		}else{
			scaleFactor = (double)targetwidth / (double)imageWidth;
		}

		float scaleWidth = ((float)scaleFactor*imageWidth);
		float scaleHeight = ((float)scaleFactor*imageHeight);

		return Bitmap.createScaledBitmap(bmp, (int)scaleWidth, (int)scaleHeight, true);		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.openSearch:
			showCategories();
			break;
		case R.id.from:
			pickMarker(FROM);
			break;
		case R.id.clearStart:
			// Clearing either end removes the path and both route pins, and forgets that end.
			pathdrawer.setPath(null, null);
			deleteMarkers(routeacontainer);
			deleteMarkers(routebcontainer);
			start.setText("");
			startVertex = null;
			startExhi = null;
			break;
		case R.id.to:
			pickMarker(TO);
			break;
		case R.id.clearEnd:
			pathdrawer.setPath(null, null);
			deleteMarkers(routeacontainer);
			deleteMarkers(routebcontainer);
			end.setText("");
			destinationVertex = null;
			destinationExhi = null;
			break;
		case R.id.navigate:
			navigate();
			break;
		// Wipes the stored selection and the group arguments, then restarts the screen so it
		// reloads without a filter.
		case R.id.clearFilter:
			SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
			prefs.edit().putString("selecteditems", "").commit();
			
			getArguments().remove("groupid");
			getActivity().getIntent().removeExtra("groupid");
			
			groups = null;
			
			Navigation.restart(getActivity(), this);
			break;
		
		default:
			break;
		}
	}

	private void toggleNavigationBar() {
		if(routepicker.getVisibility()==View.VISIBLE)hideRoutePicker();
		else showRoutePicker();
	}

	/**
	 * The bar is measured at the pin layer's width with unbounded height, since a hidden view has
	 * no current size, then slides up by that height while the route button moves up the same
	 * distance.
	 */
	private void showRoutePicker() {
		if(routepicker.getVisibility()==View.GONE){
			
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(markercontainer.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
			routepicker.measure(widthMeasureSpec, heightMeasureSpec);
			
			int height = routepicker.getMeasuredHeight();
			
			Animation routeAnimation = new TranslateAnimation(0, 0, height, 0);
			routeAnimation.setDuration(200);
			
			routepicker.setVisibility(View.VISIBLE);
			routepicker.startAnimation(routeAnimation);
			
			View openNavigate = v.findViewById(R.id.openNavigate);
			openNavigate.animate().translationY(-height).setDuration(200);
			

		}
	}
	/**
	 * Uses the last measured height and hides the bar as soon as the slide-down starts.
	 */
	private void hideRoutePicker() {
		if(routepicker.getVisibility()==View.VISIBLE){
			
			int height = routepicker.getMeasuredHeight();
			
			Animation routeAnimation = new TranslateAnimation(0, 0, 0, height);
			routeAnimation.setDuration(200);
			routepicker.startAnimation(routeAnimation);
			
			routepicker.setVisibility(View.GONE);
			
			View openNavigate = v.findViewById(R.id.openNavigate);
			openNavigate.animate().translationY(0).setDuration(200);
		}
	}

	/**
	 * Opens a multiple-choice list of the child groups of this event's "exhibitorcategories"
	 * group; the choice returns through the preferences that onResume reads.
	 */
	private void showCategories(){
		Intent intent = new Intent();
		intent.putExtra("eventid", eventid);
		intent.putExtra("callerClazz", Navigation.MAP);
		
		intent.putExtra("type", "parentid");
		intent.putExtra("typeid", DB.getFirstObject("groups", "eventid == "+eventid+" AND name", "exhibitorcategories").get("id"));
		
		intent.putExtra("mapid", mapid);
		
		Navigation.open(getActivity(), intent, Navigation.GROUP_LIST_MULTIPLE_CHOICE, Localization.getStringByName(getActivity(), "floorplan_action_categories", R.string.categorieen), Navigation.OpenType.Activity, false);
	}
	/**
	 * keepMap stops onPause from dropping the image while the picker is open; width and height
	 * default to 0 when missing.
	 */
	private void pickMarker(int requestcode){
		keepMap = true;

		Intent intent = new Intent();
		intent.putExtra("mapwidth", Integer.valueOf(map.get("width","0")));
		intent.putExtra("mapheight", Integer.valueOf(map.get("height", "0")));
		intent.putExtra("eventid", eventid);
		
		Navigation.openForResult(getActivity(), intent, Navigation.EXHIBITOR_PICKER,"" ,requestcode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful FROM and TO picks go further.
		if (resultCode != Activity.RESULT_OK ||  requestCode == CATEGORIES) return;
		if (requestCode == FROM || requestCode == TO) {
			// Picking either endpoint clears the selection pin, the path and both route pins
			// before recomputing that endpoint.
			deleteMarkers(markercontainer);

			pathdrawer.setPath(null, null);
			deleteMarkers(routeacontainer);
			deleteMarkers(routebcontainer);

			TCObject tco = DB.getFirstObject("exhibitors", "id", data.getExtras().getString("id"));

			// Finds the routing point on the exhibitor's map with the smallest squared distance to
			// it; if there is none the vertex stays null and navigate shows the failure alert.
			List<TCObject> closest = DB.getQueryFromDb(String.format("SELECT *, (%1$s - x) * (%1$s - x) + (%2$s - y) * (%2$s - y) AS distance FROM indoor_routing_points WHERE mapid == '%3$s' ORDER BY distance ASC LIMIT 1", tco.get("x1"), tco.get("y1"), tco.get("mapid")));

			Dijkstra.Vertex vertex = null;
			if(closest.size()>0){
				TCObject closestData = closest.get(0);
				vertex = new Dijkstra.Vertex(closestData.get("id"), closestData.get("mapid"), closestData.get("x"), closestData.get("y"));
			}
			
			if(requestCode == FROM){				
				start.setText(tco.get("name"));

				this.startVertex = vertex;
				this.startExhi = null;
				this.startId = tco.get("id");

				// A Marker is kept only when the exhibitor is on the map shown here; otherwise the
				// route is drawn to the map border via arrows.
				if(tco.get("mapid").equals(mapid))	
					startExhi = new Marker(this, tco, "x1", "y1", scaleFactor);
			}else{
				end.setText(tco.get("name"));
				this.destinationVertex = vertex;
				this.destinationExhi = null;
				this.endId = tco.get("id");

				if(tco.get("mapid").equals(mapid))				
					this.destinationExhi = new Marker(this, tco, "x1", "y1", scaleFactor);
			}
		}
	}
	
	/**
	 * Stores the list even when it is null or empty, so later taps and reloads see the cleared
	 * selection.
	 */
	private void showSubfloorplanCategoryMarkers(ArrayList<String> groups){
		this.groups = groups;
		
		if(groups==null || groups.size()==0) return;
		
		//prepare groupids for subquery
		String ids = "";
		for (String group : groups) {
			if(ids.length()>0) ids+= ",";
			ids+= group;
		}
		
		// For every pin that links to another map, counts that map's exhibitors in the chosen
		// categories and draws a badge with the count when it is non-zero.
		for(Marker marker : markers){
			if(marker instanceof MapMarker){

				MapMarker mapmarker = (MapMarker) marker;
				
				String query = "SELECT COUNT(exhibitors.id) AS count FROM exhibitors " +
						"INNER JOIN groupitems ON groupitems.itemtable == 'exhibitor' AND groupitems.itemid == exhibitors.id " +
								"WHERE exhibitors.mapid = '%1$s' AND groupitems.groupid IN (%2$s)";

				query = String.format(query, mapmarker.mapid, ids);
				
				int count = Integer.parseInt(DB.getQueryFromDb(query).get(0).get("count"));

				if(count!=0){
					float subx = mapmarker.x*scaleFactor;
					float suby = mapmarker.y*scaleFactor;

					Marker submarker = new SubfloorplanMarker(this, subx, suby, scaleFactor, count);
					submarker.addMarker(groupcontainer, null, floorplanMatrix);
				}
			}
		}
	}
	/**
	 * Pins every exhibitor of the group that lies on this map and event, skipping those at 0,0,
	 * into the category layer.
	 */
	private void showCategory(String groupid){
		// Before the image has loaded there is no scale or matrix; bitmapLoaded's MarkerThread
		// callback pins the groups then.
		if(scaleFactor == -1) return;

		String query = "SELECT * FROM groupitems " +
				"INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid " +
		"WHERE exhibitors.mapid == '"+mapid+"' AND groupid == '"+groupid+"' AND exhibitors.eventid =='"+eventid+"'";

		List<TCObject> items = DB.getQueryFromDb(query);

		for(TCObject item : items){
			if(item.get("x1","").equals("0") && item.get("y1","").equals("0")) continue;
			
			Marker marker = new Marker(this, item, "x1", "y1", scaleFactor);

			marker.addMarker(groupcontainer, markerBmp, floorplanMatrix);
		}
	}
	/**
	 * Without both vertices no route can be computed, so only the failure alert is shown.
	 */
	public void navigate(){
		if(startVertex==null || destinationVertex==null){
			new AlertDialog.Builder(getActivity())
			.setTitle(Localization.getStringByName(getActivity(), "floorplan_alert_title_route_calculation", R.string.Route_calculation))
			.setMessage(Localization.getStringByName(getActivity(), "floorplan_alert_message_route_could_not_be_calculated", R.string.Your_route_could_not_be_calculated))
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
		else{	

			// When neither endpoint is on this map, the user is offered the start vertex's map,
			// opened with both ids and doNotRemoveSelection so that screen resumes the route
			// through continueNavigation.
			if((startExhi == null && destinationExhi == null) && !continueNavigation){

				new AlertDialog.Builder(getActivity())
				.setMessage(String.format(Localization.getStringByName(getActivity(), "floorplan_alert_message_go_to_android", R.string.Go_to),DB.getFirstObject("map","id",startVertex.mapid).get("title")))
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						keepMap = false;						
						floorplan.setImageDrawable(null);
						Intent intent = new Intent();
						intent.putExtra("eventid", eventid);
						intent.putExtra("mapid", startVertex.mapid);
						intent.putExtra("startId", startId);
						intent.putExtra("endId", endId);
						intent.putExtra("doNotRemoveSelection", true);
												
						Navigation.open(getActivity(), intent, Navigation.MAP, DB.getFirstObject("map","id",startVertex.mapid).get("title"));
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();

				return;
			}


			deleteMarkers(routeacontainer);
			deleteMarkers(routebcontainer);

			// The search runs from the start vertex before the path to the destination is read
			// out; a null path means the two are not connected.
			dijkstra.execute(startVertex);
			List<Dijkstra.Vertex> vertexes = dijkstra.getPath(destinationVertex);
			
			if(vertexes==null){
				new AlertDialog.Builder(getActivity())
				.setTitle(Localization.getStringByName(getActivity(), "floorplan_alert_title_route_calculation", R.string.Route_calculation))
				.setMessage(Localization.getStringByName(getActivity(), "floorplan_alert_message_route_could_not_be_calculated", R.string.Your_route_could_not_be_calculated))
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
			else{
		
				// Exhibitors on this map are added as extra end points, with coordinates
				// multiplied by scaleFactor into the path's coordinate space.
				if(startExhi!=null)
					vertexes.add(0,new Dijkstra.Vertex(startId, mapid, ""+(int)(startExhi.x*scaleFactor), ""+(int)(startExhi.y*scaleFactor)));	
			
				if(destinationExhi!=null)
					vertexes.add(new Dijkstra.Vertex(endId, mapid, ""+(int)(destinationExhi.x*scaleFactor), ""+(int)(destinationExhi.y*scaleFactor)));	
				
	
				
				pathdrawer.setPath(vertexes, mapid);
	
				// An off-map start gets an arrow at the first vertex on this map, linked to the
				// map of the vertex before it; an on-map start gets pin A.
				if(startExhi==null){
					int len = vertexes.size();
					for (int i = 0; i < len; i++) {
						Dijkstra.Vertex vertex = vertexes.get(i);
	
						if(vertex.mapid.equals(mapid)){
							Marker marker = new NextPageMarker(this, vertex.x, vertex.y, scaleFactor, vertexes.get(i-1).mapid, eventid, startId, endId);
							marker.addMarker(routeacontainer, floorplanArrow, floorplanMatrix);
							break;
						}
					}
				}
				else{
					startExhi.addMarker(routeacontainer, routeABmp, floorplanMatrix);
				}
	
				// Mirrors the start case: the last vertex on this map gets an arrow linked to the
				// map of the vertex after it, or the destination gets pin B.
				if(destinationExhi==null){
					//search backwards for the last vertex on this map
					for (int i = vertexes.size() - 1; i >= 0; i--) {
						Dijkstra.Vertex vertex = vertexes.get(i);
	
						if(vertex.mapid.equals(mapid)){
							Marker marker = new NextPageMarker(this, vertex.x, vertex.y, scaleFactor, vertexes.get(i+1).mapid, eventid, startId, endId);
							marker.addMarker(routebcontainer, floorplanArrow, floorplanMatrix);
							break;
						}
					}
				}
				else
					destinationExhi.addMarker(routebcontainer, routeBBmp, floorplanMatrix);
			}
		}
	}

	/**
	 * Treats a touch as a tap when it moves no more than the system touch slop between down and up
	 * or cancel; the slop is read lazily because the activity is needed.
	 */
	private View.OnTouchListener floorplanTouchListener = new View.OnTouchListener() {
		private int touchSlop;
		private float x,y;

		public boolean onTouch(View v, MotionEvent event) {		
			if (touchSlop == 0) {
				touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}	    

			final int action = event.getAction();

			if(action == MotionEvent.ACTION_DOWN){
				x = event.getX();
				y = event.getY();
			}

			if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){			    
				float newx = event.getX();
				float newy = event.getY();

				int distance = (int)Math.sqrt((newx-x)*(newx-x) + (newy-y)*(newy-y));	

				if(distance<=touchSlop){
					click(newx, newy);
				}
			}

			return false;
		}
	};

}
