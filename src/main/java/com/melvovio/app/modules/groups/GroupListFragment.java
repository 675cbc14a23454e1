/*
 * Lists the contents of a group from the local database: first its child groups, then
 * premium-tagged members, then all exhibitor, catalog, speaker and attendee members, each set
 * fetched by SQL built in this class. The arguments read in onActivityCreated set type, typeid and
 * eventid, and every query builder and the menu code read them, so lists and menus depend on those
 * fields being assigned first. Each row id has the form "kind:id", and onListItemClick splits off
 * that prefix to pick a detail screen or a nested group list. The options menu can add an
 * exhibitor-list shortcut and a map action when group members have map coordinates.
 */
package com.melvovio.app.modules.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseListFragment {

	/**
	 * type chooses between listing a group's children ("parentid", the default) and listing the
	 * groups that contain item typeid; typeid is the id put into every query.
	 */
	private String type, typeid, eventid;
	private boolean showExhiMenu;

	/**
	 * Menu item ids, used only to recognise the two added actions in onOptionsItemSelected.
	 */
	private final int EXHI = 3231, MAP = 49843;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate so the menu callbacks below are invoked for this
		// fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);

		if(showExhiMenu) {
			// The title comes from the launcher row with moduletypeid "2"; the same row supplies
			// eventid and title when the item is tapped.
			MenuItem item = menu.add(0, EXHI, 0, DB.getFirstObject("launchers", "moduletypeid", "2").get("title", ""));		
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_exhibitors,  LO.getLo("navigationColor")));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if(type.equals("parentid")) {
			
			// Counts exhibitor members of this group whose x1 and y1 are both non-zero; the map
			// action is added only when that count is not "0".
			String query = "SELECT COUNT(*) AS count " +
					"FROM groupitems " +
					"INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' " +
					"WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 " +
					"AND groupitems.groupid == '%1$s'";

			query = String.format(query, typeid);
			List<TCObject> result = DB.getQueryFromDb(query);

			if(!result.get(0).get("count").equals("0")) {
				TCObject mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "72");
				// Falls back to the launcher with moduletypeid "5" when the "72" launcher has no
				// title.
				if(!mapLauncher.has("title")) {
					mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "5");
				}				

				String showon = Localization.getStringByName(getActivity(), "group_action_show_on", R.string.showfloorplan);
				MenuItem item = menu.add(0, MAP, 0, showon + " " + mapLauncher.get("title"));		
				item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_floorplan,  LO.getLo("navigationColor")));
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == EXHI) {
			TCObject launcher = DB.getFirstObject("launchers", "moduletypeid", "2");
			Intent intent = new Intent();
			intent.putExtra("eventid", launcher.get("eventid"));
			Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_LIST, launcher.get("title"));	
		}
		if(item.getItemId() == MAP) {

			// Uses the same filter as the count query in onCreateOptionsMenu but returns each
			// distinct mapid, so the row count picks the target: several maps open a map list,
			// exactly one opens that map directly, and none opens nothing.
			String query = "SELECT DISTINCT(mapid) " +
					"FROM groupitems " +
					"INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' " +
					"WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 " +
					"AND groupitems.groupid == '%1$s'";

			query = String.format(query, typeid);
			List<TCObject> result = DB.getQueryFromDb(query);

			if(result.size() > 1) {
				Intent intent = new Intent();
				intent.putExtra("groupid", typeid);
				intent.putExtra("eventid", eventid);
				Navigation.open(getActivity(), intent, Navigation.MAP_LIST, getTitle());
			} else if(result.size() == 1) {		
				Intent intent = new Intent();
				// The single-map screen receives the group id wrapped in a one-element list,
				// whereas the map list receives it as a plain string.
				intent.putExtra("groupid", new ArrayList<String>(){{add(typeid); }});
				intent.putExtra("mapid", result.get(0).get("mapid"));
				intent.putExtra("eventid", eventid);
				Navigation.open(getActivity(), intent, Navigation.MAP, getTitle());
			}
		}

		// Both custom actions still fall through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// v survives view recreation; a reused view is first detached from its old parent, since a
		// view can have only one parent, and retained records the reuse.
		if(v == null) {
			v = inflater.inflate(R.layout.listview, container, false);
		}else{
			if (v.getParent() != null)
				((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		// Defaults are type "parentid", typeid "0" and showExhiMenu false; eventid stays null when
		// absent.
		type = b.getString("type", "parentid");
		typeid = b.getString("typeid", "0");
		eventid = b.getString("eventid");
		showExhiMenu = b.getBoolean("showExhiMenu", false);

		AdHelper.showAds(
				this, 
				AdHelper.buildPath("2", "list", null)
				);

		// Runs after the fields above are assigned because every query builder reads type and
		// typeid.
		setupList();
	}

	private void setupList() {		
		// Child groups come first; the three result lists are concatenated below in this order.
		ArrayList<Object> groups = TCDBHelper.getTCListFromDb(
				createGroupsQuery(), 
				new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", "premium", "img", false, null),
				true);

		ArrayList<Object> premiumitems = TCDBHelper.getTCListFromDb(
				createPremiumQuery(), 
				new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", "premium", "img", false, null),
				false);

		// Regular members are mapped with no premium column, so they carry no premium title.
		ArrayList<Object> items = TCDBHelper.getTCListFromDb(
				createQuery(), 
				new TCDBHelper.TCListHelperObject("text", "sub1", "sub2", null, "img", false, null),
				true);

		ArrayList<Object> listitems = new ArrayList<Object>();		
		listitems.addAll(groups);
		if(premiumitems.size() > 0) {
			
			// Get first ad
			Object first = premiumitems.get(0);
			// When the first premium row is a TCObject, its premium title string is added as its
			// own list entry ahead of the premium rows.
			if(first.getClass() == TCObject.class) {
				TCObject tcoFirst = (TCObject)first;
				listitems.add(tcoFirst.get("premium"));
			}
			
			listitems.addAll(premiumitems);
		}
		listitems.addAll(items);

		String type = "";

		// The cell layout follows the kind prefix of the first TCListObject, e.g. "exhibitor:12"
		// gives "exhibitor"; if none exists, type stays "" and the default layout is used. This
		// local type shadows the field.
		for (Object item : listitems) {
			if (item instanceof TCListObject) {
				type = ((TCListObject) item).getId().split(":")[0];
				break;
			}
		}
		// A default image is supplied only when hasImages finds at least one image; otherwise 0 is
		// passed.
		TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, hasImages()?R.drawable.l_def_exhibitors:0);

		if(type.equalsIgnoreCase("exhibitor"))
			adapter.setLayout(R.layout.cell_tcobject_rectangle);
		else if(type.equalsIgnoreCase("catalog"))
			adapter.setLayout(R.layout.cell_tcobject_square);
		else if(type.equals("attendees")) {
			// Attendee lists replace the adapter with one using the attendee icon as default
			// image; this comparison is case-sensitive, unlike the two above.
			adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, R.drawable.icon_attendee);
		}

		setListAdapter(adapter);
	}

	private boolean hasImages() {

		List<TCObject> result;

		if(type.equals("parentid")) {

			// Adds up non-empty image counts of child groups and of catalog, exhibitor and
			// attendee members. UNION merges equal counts, which can lower the sum but never turns
			// a non-zero total into zero.
			String query = "SELECT SUM(num) AS total FROM (" +
					"SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
					"SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
					"SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' UNION " +
					"SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid WHERE  groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '')";
			query = String.format(query, typeid);

			result = DB.getQueryFromDb(query);
		} else {
			// In the other mode, counts images of the groups that contain item typeid.
			String query = "SELECT COUNT(groups.imageurl) AS total FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' WHERE imageurl IS NOT NULL AND imageurl != ''";
			query = String.format(query, typeid);
			result = DB.getQueryFromDb(query);
		}

		// The total arrives as text, so any value other than "0" means at least one image exists.
		return !result.get(0).get("total").equals("0");
	}

	private String createPremiumQuery() {
		String query = "";

		// Premium rows are only queried in parentid mode; otherwise the query stays empty.
		if (type.equals("parentid")) {
			query += createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", typeid, true);
			query += " UNION ";
			query += createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid, true);
			query += " UNION ";
			query += createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", typeid, true);
		}

		return query;
	}

	private String createGroupsQuery() {
		String query = "";
		if (type.equals("parentid")) {
			// Group rows get the "group:" prefix and empty sub1, sub2 and premium columns so they
			// match the column layout of member rows.
			query += "SELECT 'group:' || id AS id, name AS text, '' AS sub1, '' AS sub2, imageurl AS img, order_value AS order_value, '' AS premium FROM groups WHERE parentid == '" + typeid + "' ";
			query += "ORDER BY order_value DESC, text COLLATE NOCASE";
		} else {
			query = "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, order_value AS order_value, '' AS premium FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '"
					+ typeid + "' ORDER BY order_value DESC, text COLLATE NOCASE";
		}
		return query;
	}

	private String createQuery() {

		String query = "";

		if (type.equals("parentid")) {
			query += createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("speakers", "speaker", "name", "", "", "imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", typeid);
			// This ORDER BY applies to the whole UNION, sorting members of all kinds together.
			query += " ORDER BY order_value DESC, text";
		}

		return query;
	}

	private String createGroupitemsQuery(String tablename, String tablevalue, String text, String sub1, String sub2, String img, String groupid) {
		return createGroupitemsQuery(tablename, tablevalue, text, sub1, sub2, img, groupid, false);
	}
	private String createGroupitemsQuery(String tablename, String tablevalue, String text, String sub1, String sub2, String img, String groupid, boolean premium) {
		// Positional arguments fill the SQL: %1$s table, %2$s kind prefix, %3$s to %6$s column
		// expressions, %7$s group id; an empty column name yields ''. For
		// ("catalog","catalog","name","","","imageurl",g) this selects 'catalog:' || catalog.id,
		// catalog.name AS text, '' AS sub1, '' AS sub2, catalog.imageurl AS img.
		String query = "SELECT '%2$s:' || %1$s.id AS id";
		if (!text.equals("")) {
			query += ", %1$s.%3$s AS text";
		} else {
			query += ", '' AS text";
		}
		if (!sub1.equals("")) {
			query += ", %1$s.%4$s AS sub1";
		} else {
			query += ", '' AS sub1";
		}
		if (!sub2.equals("")) {
			query += ", %1$s.%5$s AS sub2";
		} else {
			query += ", '' AS sub2";
		}
		if (!img.equals("")) {
			query += ", %1$s.%6$s AS img";
		} else {
			query += ", '' AS img";
		}

		query += ", order_value AS order_value, CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium FROM groupitems ";
		// itemtable is lowercased before comparing, so tablevalue must be given in lowercase to
		// match.
		query += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";
		
		// With premium set, the INNER JOIN keeps only members that have a premium row; otherwise
		// the LEFT OUTER JOIN keeps every member, with premium '' when none matches. In parentid
		// mode the premium row must name this group, '0' or null.
		if(premium) {
			if (type.equals("parentid")) {
				query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + typeid + "' OR premium.groupid == '0' OR premium.groupid IS NULL) ";
			} else {
				query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
			}
		} else {
			if (type.equals("parentid")) {
				query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '" + typeid + "' OR premium.groupid == '0' OR premium.groupid IS NULL)";
			} else {
				query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
			}
		}
		
		query += "WHERE groupitems.groupid == '%7$s'";

		// Only the first name in an expression gets the table prefix: "firstname || ' ' ||
		// attendees.name" becomes attendees.firstname || ' ' || attendees.name.
		query = String.format(query, tablename, tablevalue, text, sub1, sub2, img, groupid);

		return query;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long rowId) {		
		super.onListItemClick(l, v, position, rowId);

		Object obj = l.getItemAtPosition(position);
		if (obj instanceof TCListObject) {
			TCListObject tlo = (TCListObject) obj;

			// An id such as "exhibitor:12" splits into kind "exhibitor" and id "12"; this local
			// type shadows the field.
			String[] kindAndId = tlo.getId().split(":");
			final String type = kindAndId[0];
			String id = kindAndId[1];

			// Group rows open another instance of this list in parentid mode, passing eventid and
			// the group's loggingpath when the row has one.
			if (type.equals("group")) {
				Intent intent = new Intent();
				intent.putExtra("type", "parentid");
				intent.putExtra("typeid", id);
				intent.putExtra("eventid", eventid);
				
				TCObject group = DB.getFirstObject("groups", "id", id);
				if(group.has("loggingpath")){
					intent.putExtra("loggingpath", group.get("loggingpath"));
				}
				
				Navigation.open(getActivity(), intent, Navigation.GROUP_LIST, tlo.getText());
			}
			// This chain is separate from the group check, but a "group" kind matches none of its
			// branches, so only one screen opens.
			if (type.equals("exhibitor")) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.EXHIBITOR_DETAIL, Localization.getStringByName(getActivity(), "exhibitor_title_detail", R.string.detail));
			} else if (type.equals("catalog")) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL, Localization.getStringByName(getActivity(), "catalog_title_detail", R.string.detail));
			} else if (type.equals("speaker")) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.SPEAKER_DETAIL, Localization.getStringByName(getActivity(), "speaker_title_detail", R.string.detail));

			} else if (type.equals("places")) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.PLACES_DETAIL, Localization.getStringByName(getActivity(), "place_title_detail", R.string.detail));

			} else if (type.equals("attendees")) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
			}
		}
	}
}
