/*
 * Shows a scavenger hunt for one launcher and group. The screen holds either a list of subgroups
 * or a list of the group's catalog items that carry a scancode metavalue. A floating button starts
 * a scan, and the result comes back through onActivityResult. There it is checked against the
 * group's scancodes and appended to a comma-separated "scans" string kept in per-group
 * preferences. A new scan marks its row and queues the item for upload through ScavengerhuntSync,
 * then re-checks whether every row has been found, which shows a congratulations page or dialog.
 * The arguments "groupid" and "launcherid" must be set, and setupList must run before any scan
 * result or congratulations check because both read the adapter.
 */
package com.melvovio.app.modules.scavengerhunt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScavengerFragment extends BaseListFragment {

	/**
	 * Rebuilt by setupGroups or setupCatalogs. shouldShowCongratsScreen, addItem and setActive all
	 * dereference it, so it must exist before they run.
	 */
	private ScavangerAdapter adapter;
	/**
	 * SCAN is the request code passed to Navigation.openForResult and matched in onActivityResult.
	 * INFO is the id of the optional info menu item.
	 */
	private final int SCAN = 650,
					  INFO = Menu.FIRST + 15;
	private String groupid, launcherid;
	/**
	 * Set only when subgroups exist. onListItemClick uses it to decide whether a click opens a
	 * nested hunt or a catalog detail.
	 */
	private boolean hasGroups;
	private TCObject launcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in v and reused when the view is recreated. A reused view is
		// first detached from its old parent, because a view can have only one parent.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}

		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The launcher is loaded here as well as in onActivityCreated, so the menu code does not
		// depend on which callback runs first.
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers", "id", launcherid);
		
		super.onCreateOptionsMenu(menu, inflater);
		
		// The info item is added only when the launcher has splash screen URLs to show.
		if (launcher.has("splashscreenurl")) {
			MenuItem item = menu.add(Menu.NONE, INFO, Menu.NONE, 
					Localization.getStringByName(getActivity(), "scavengerhunt_action_info", R.string.info));
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_question_nav, LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case INFO:
				// The launcher is reloaded on each tap, and its splash URLs are passed to Gallery
				// with a close button.
				launcher = DB.getFirstObject("launchers", "id", launcherid);

				Intent intent = new Intent(getActivity(), Gallery.class);
				intent.putExtra("urls", launcher.get("splashscreenurl"));
				intent.putExtra("showClose", true);
				startActivity(intent);
		}
		// After INFO is handled, control still reaches the superclass call, whose result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		groupid = getArguments().getString("groupid");
		launcherid = getArguments().getString("launcherid");
		launcher = DB.getFirstObject("launchers", "id", launcherid);

		TextView tv = (TextView) getView().findViewById(R.id.description);
		if (launcher.has("description")) tv.setText(launcher.get("description"));
		else tv.setVisibility(View.GONE);
		
		// On first use, firstRun may open the splash Gallery before the list is built.
		firstRun();
		
		ImageView add = (ImageView) getView().findViewById(R.id.add_button);
		add.setVisibility(View.VISIBLE);
		// The button gets an oval background in navbarColor. The QR icon is overlaid with
		// navigationColor only when navbarColor is white.
		ShapeDrawable d = new ShapeDrawable(new OvalShape());
		d.getPaint().setColor(LO.getLo("navbarColor"));
		if(LO.getLo("navbarColor") == Color.WHITE){
			add.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_qr, LO.getLo("navigationColor")));
		}
		add.setBackgroundDrawable(d);
		add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The result returns to onActivityResult with request code SCAN.
					Navigation.openForResult(getActivity(), intent, Navigation.SCAN_MANUAL, "", SCAN);
				}
			});
		
		// setupList must come first, because shouldShowCongratsScreen compares the stored scan
		// count with adapter.getCount().
		setupList();
		shouldShowCongratsScreen();
	}

	private void firstRun(){
		// This preference file is keyed by class name only, so one "first" flag covers all hunts.
		// The splash opens automatically at most once, after which false is committed.
		SharedPreferences prefs = getActivity().getSharedPreferences(ScavengerFragment.class.toString(), Activity.MODE_PRIVATE);
		
		if(prefs.getBoolean("first", true) && launcher.has("splashscreenurl")){
			Intent intent = new Intent(getActivity(), Gallery.class);
			intent.putExtra("urls", launcher.get("splashscreenurl"));
			intent.putExtra("showClose", true);
			startActivity(intent);
			prefs.edit().putBoolean("first", false).commit();
		}
	}
	
	private void shouldShowCongratsScreen(){
		// Stored codes start with a comma. For example, ",A,B" splits to ["", "A", "B"], and
		// removing "" leaves 2 codes. An empty string splits to [""], which leaves 0.
		String scans = getSharedPreferences().getString("scans", "");
		ArrayList<String> scanneditems = new ArrayList<String>(Arrays.asList(scans.split(",")));
		scanneditems.remove("");
		
		TCObject scavenger = DB.getFirstObject("scavengerhunt", "launcherid", launcherid);
		// Completion means the stored scan count equals the row count, and a URL takes precedence
		// over text. For example, with 3 rows and ",A,B,C" stored, the count is 3 and the page
		// opens.
		if(scanneditems.size() == adapter.getCount() && scavenger.has("congratulationsurl")){
			Intent intent = new Intent();

			String url = scavenger.get("congratulationsurl");
			// "&" is used when the URL already has a query and "?" otherwise. For example, "p?x=1"
			// becomes "p?x=1&appid=…&deviceid=…".
			url = url + ( url.contains("?") ? "&": "?" ) + "appid=" + App.id + "&deviceid=" + User.getDeviceId(getActivity());

			intent.putExtra("url", url);
			Navigation.open(getActivity(), intent, Navigation.WEBVIEW, "");
			
		} else if(scanneditems.size() == adapter.getCount() && scavenger.has("congratulationstext")){
			new AlertDialog.Builder(getActivity()).setMessage(scavenger.get("congratulationstext")).
													setPositiveButton(android.R.string.ok, null).show();
		}
	}
	
	public void setupList() {
		// Loads the subgroups of groupid, ordered by order_value compared as a number (the "+0"
		// forces this in SQLite), descending, then by name ignoring case.
		List<TCObject> groups = DB.getListFromDb("groups", "parentid", groupid, "order_value +0 DESC, name COLLATE NOCASE");
		if (groups.size() > 0) {
			hasGroups = true;
			setupGroups(groups);
		} else {
			// Joins the group's catalog items to their scancode metavalue. The INNER JOIN drops
			// items that have no scancode, and the code comes back in column "value".
			List<TCObject> catalogs = DB.getQueryFromDb(String.format(
					"SELECT catalog.*, metavalues.value " +
					"FROM catalog " +
					"INNER JOIN groupitems " +
						"ON groupitems.itemid == catalog.id " +
					"INNER JOIN metavalues " +
						"ON metavalues.parentType == 'catalog' " +
						"AND metavalues.parentId = catalog.id " +
					"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
					"AND groupitems.groupid == '%1$s' " +
					"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') " +
					"ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE", groupid));
			setupCatalogs(catalogs);
		}
	}

	private void setupGroups(List<TCObject> groups) {
		List<Object> listitems = new ArrayList<Object>();
		for (TCObject group : groups) {
			// Group rows keep id, name and image URL, but no scancode in sub1.
			listitems.add(new TCListObject(group.get("id"), group.get("name"), null, null, group.get("imageurl", "")));
		}
		adapter = new ScavangerAdapter(getActivity(), listitems);
		setListAdapter(adapter);
	}

	private void setupCatalogs(List<TCObject> catalogs) {
		List<Object> listitems = new ArrayList<Object>();
		for (TCObject catalog : catalogs) {
			// The scancode goes into sub1, which getView and getPositionForScancode use to match
			// scans to rows.
			listitems.add(new TCListObject(catalog.get("id"), catalog.get("name", ""), catalog.get("value", ""), null, null));
		}

		adapter = new ScavangerAdapter(getActivity(), listitems);
		setListAdapter(adapter);		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In group mode a click opens a nested hunt for the chosen group, titled with its name.
		// Otherwise it opens the catalog detail for the item id.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);
		if (hasGroups) {
			Intent intent = new Intent();
			intent.putExtra("groupid", tlo.getId());
			Navigation.open(getActivity(), intent, Navigation.SCAVANGER_HUNT, tlo.getText());
		} else {
			Intent intent = new Intent();
			intent.putExtra("id", tlo.getId());
			Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL, Localization.getStringByName(getActivity(), "catalog_title_detail", R.string.detail));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN) {
			// When data is null, nothing happens.
			if (data != null) {
				String scancode = data.getStringExtra("SCAN_RESULT");

				// The order is fixed. A code outside this group gives a "no results" toast, and a
				// code already stored gives an "already scanned" toast. Only a new, valid code
				// marks the row, is stored and queued, and then triggers the completion check.
				if (isItem(scancode)) {
					if (isNewItem(scancode)) {
						setActive(scancode);
						addItem(scancode);
						shouldShowCongratsScreen();
					}
					else {
						Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scavengerhunt_label_already_scanned", R.string.you_have_allready_scanned), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scavengerhunt_label_no_results_for_this_code", R.string.No_results_for_this_code), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private boolean hasItem(String scancode){
		SharedPreferences prefs = getSharedPreferences();
		
		// Parses "scans" the same way as shouldShowCongratsScreen, dropping the empty entry the
		// leading comma produces.
		ArrayList<String> scanneditems = new ArrayList<String>(Arrays.asList(prefs.getString("scans", "").split(",")));
		scanneditems.remove("");
		
		// The match is exact and case-sensitive.
		return scanneditems.contains(scancode);
	}
	
	private boolean isNewItem(String scancode) {
		boolean result = false;
		// Returns true only when the code is not yet stored and is also one of this group's
		// scancodes, found with the same query as isItem.
		if(hasItem(scancode) == false){
			List<TCObject> metavalues = DB.getQueryFromDb(String.format(
					"SELECT metavalues.value " +
					"FROM metavalues " +
					"INNER JOIN catalog " +
						"ON metavalues.parentType == 'catalog' " +
						"AND metavalues.parentId = catalog.id " +
					"INNER JOIN groupitems " +
						"ON groupitems.itemid == catalog.id " +
					"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
					"AND groupitems.groupid == '%1$s' " +
					"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')", groupid));
			for (TCObject metavalue : metavalues) {
				if (metavalue.get("value").equals(scancode)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
	
	private boolean isItem(String scancode) {
		boolean result = false;
		// Fetches the scancodes of this group's catalog items and returns true at the first value
		// equal to the scanned code.
		List<TCObject> metavalues = DB.getQueryFromDb(String.format(
				"SELECT metavalues.value " +
				"FROM metavalues " +
				"INNER JOIN catalog " +
					"ON metavalues.parentType == 'catalog' " +
					"AND metavalues.parentId = catalog.id " +
				"INNER JOIN groupitems " +
					"ON groupitems.itemid == catalog.id " +
				"WHERE LOWER(groupitems.itemtable) == 'catalog' " +
				"AND groupitems.groupid == '%1$s' " +
				"AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')", groupid));
		for (TCObject metavalue : metavalues) {
			if (metavalue.get("value").equals(scancode)) {
				result = true;
				break;
			}
		}

		return result;
	}

	private void addItem(String scancode){
		SharedPreferences prefs = getSharedPreferences();
		// Appends "," plus the code, so starting from "", the codes A then B are stored as ",A"
		// then ",A,B".
		prefs.edit().putString("scans", prefs.getString("scans", "") + ","+scancode).commit();

		// The row is located by scancode. Its id is the catalog id that is queued for upload with
		// the launcher's eventid; a list of subgroups has no such row, so the code's metavalue in this group gives it.
		int position = adapter.getPositionForScancode(scancode);
		String catalogid = position != -1 ? ((TCListObject) adapter.getItem(position)).getId()
				: DB.getQueryFromDb("SELECT metavalues.parentId FROM metavalues " +
						"INNER JOIN groupitems ON groupitems.itemid == metavalues.parentId " +
						"WHERE metavalues.parentType == 'catalog' AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode') " +
						"AND LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND metavalues.value == ?", groupid, scancode).get(0).get("parentId");
		
		ScavengerhuntSync.add(getActivity(), launcher.get("eventid"), catalogid);
	}
	
	public void setActive(String scancode) {
		// Only rows currently on screen are animated. Rows off screen show the checked icon when
		// getView next binds them, because getView reads the stored scans.
		int position = adapter.getPositionForScancode(scancode);
		if (position != -1) {
			final View view = adapter.getViewByPosition(position);
			
			if(view != null){
				// The work is posted to the view's queue so it runs on the UI thread. It fades the
				// initial out and the checked icon in over 2000 ms.
				view.post(new Runnable() {
					
					@Override
					public void run() {
						TextView initial = (TextView) view.findViewById(R.id.initial);
						ImageView icon = (ImageView) view.findViewById(R.id.icon);
						
						initial.animate().alpha(0).setDuration(2000);
						
						icon.setAlpha(0.0f);
						icon.setVisibility(View.VISIBLE);
						icon.animate().alpha(1).setDuration(2000);
						
						icon.setImageResource(R.drawable.scavenger_checked);
					}
				});
			}
		}
	}
	
	private SharedPreferences getSharedPreferences(){
		// Adding groupid to the file name gives each group its own "scans" list.
		return getActivity().getSharedPreferences(ScavengerFragment.class.toString()+groupid, Activity.MODE_PRIVATE);
	}
	
	private class ScavangerAdapter extends ArrayAdapter<Object> {

		public ScavangerAdapter(Context context, List<Object> objects) {
			// The resource id is 0 because getView inflates its own cell layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TCListObject tlo = (TCListObject) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_square, parent, false);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text);
			TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
			TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			text.setText(tlo.getText());
			sub1.setVisibility(View.GONE);
			sub2.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			
			// The icon is chosen from stored scans on every bind, so a recycled view always shows
			// the current state.
			if(hasItem(tlo.getSub1())){
				icon.setImageResource(R.drawable.scavenger_checked);
			} else {
				icon.setImageResource(R.drawable.scavenger_throphy);
			}

			return convertView;
		}
		
		public int getPositionForScancode(String scancode){
			int result = -1;
			// Linear search comparing each row's sub1 with the code. The first match wins, and -1
			// means no match.
			for (int i = 0, c = getCount(); i < c; i++) {
				TCListObject tlo = (TCListObject) getItem(i); 
				if (scancode.equals(tlo.getSub1())) {
					result = i;
					break;
				}
			}
			return result;
		}
		
		public View getViewByPosition(int position){
			View view = null;
			// Maps an adapter position to a child of the list. For example, with first visible
			// position 5 and 4 children, positions 5 to 8 map to children 0 to 3, and any other
			// position gives null.
			int firstListItemPosition = getListView().getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + getListView().getChildCount() - 1;

			if (position < firstListItemPosition || position > lastListItemPosition ) {
				view = null;
			} else {
				int childIndex = position - firstListItemPosition;
				view = getListView().getChildAt(childIndex);
			}
			
			return view;
		}
	}
}
