/*
 * Shows the child groups of one parent group read from the local database, and lets the user pick
 * groups with checkboxes. Arguments are read in onActivityCreated, which then builds the list. If
 * any listed group has no child groups, setupList uses a checkbox adapter. Each checkbox change is
 * merged into a comma-joined id string stored under "selecteditems" in the "multiplechoice"
 * preferences. Tapping a group that has children opens a further list for that group through
 * Navigation. The Done action navigates up to BaseActivity, passing back the caller class, event
 * id and optional map id.
 */
package com.melvovio.app.modules.groups;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCCheckboxAdapter;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupListFragmentMultipleChoice extends BaseListFragment {

	/**
	 * typeid is the group id that every query filters on, and type chooses which image query
	 * hasImages runs. callerClazz is only handed back when Done is pressed.
	 */
	private String type, typeid, callerClazz;
	private String eventid;
	private String mapid;
	private TCCheckboxAdapter checkboxAdapter;

	private boolean multiSelect;
	private final int DONE = 64;
	private SharedPreferences prefMultipleChoice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this the fragment's onCreateOptionsMenu is never called, so the search bar and
		// Done item would not appear.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SearchBar searchBar = new SearchBar(this);
		searchBar.onCreateOptionsMenu(menu, inflater);

		MenuItem addItem = menu.add(0, DONE, 0, "Done");
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == DONE) {

			// If navigating up throws, the activity is finished instead. In both cases the method
			// still falls through to the superclass call.
			try {
				Intent actIntent = new Intent(getActivity(), BaseActivity.class);
				actIntent.putExtra("clazz", callerClazz);
				actIntent.putExtra("eventid", eventid);
				actIntent.putExtra("doNotRemoveSelection", true);
				if (mapid != null) {
					actIntent.putExtra("mapid", mapid);
				}
				NavUtils.navigateUpTo(getActivity(), actIntent);

			} catch (Exception e) {
				getActivity().finish();
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When Check.inflateView says the cached view v can be reused, it is first detached from
		// its old parent, because a view cannot be added to two parents.
		if (Check.inflateView(v)) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		// The defaults are "parentid" and group "0" when the arguments lack these keys;
		// getArguments must not return null here.
		type = b.getString("type", "parentid");
		typeid = b.getString("typeid", "0");
		eventid = b.getString("eventid");
		callerClazz = b.getString("callerClazz");
		// The preferences must be loaded before setupList, because the checkbox adapter reads the
		// stored selection at once.
		prefMultipleChoice = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
		mapid = b.getString("mapid", null);
		AdHelper.showAds(this, AdHelper.buildPath("2", "list", null));
		getListView().setFastScrollEnabled(false);
		setupList();
	}

	private void setupList() {


		// The helper lists the query's column aliases, including "childcount". onListItemClick
		// later tests the row's extra for "childcount:0".
		final ArrayList<Object> listitems = TCDBHelper.getTCListFromDb(createGroupsQuery(), new TCDBHelper.TCListHelperObject(
				"text", "sub1", "sub2", "premium", "img", false, null, "childcount"), false);

		// This local shadows the field. After the loop it holds the prefix of the last list
		// object, or "" when there is none, and that decides the fallback adapter.
		String type = "";

		// One childless group is enough to switch the whole list to checkboxes. For example, with
		// "group:5" (has children) and "group:7" (none), multiSelect becomes true.
		multiSelect = false;
		for (Object tcobj : listitems) {
			if (tcobj instanceof TCListObject) {
				String id = ((TCListObject) tcobj).getId();
				type = id.split(":")[0];
				if (type.equals("group")) {
					String childId = id.split(":")[1];
					if (DB.getSize("groups", "parentid", childId) == 0) {
						multiSelect = true;
					}
				}
			}
		}
		if (multiSelect) {
			checkboxAdapter = new TCCheckboxAdapter(getActivity(), listitems,
					new TCCheckboxAdapter.onCheckboxClickListener() {

						@Override
						public void onCheckboxClicked(List<String> ids) {
							// This is re-read on every click so that selections saved from other
							// group lists are kept.
							ArrayList<String> selecteditems = new ArrayList<String>(
									Arrays.asList(prefMultipleChoice.getString("selecteditems", "").split(",")));
							for (Object tcobj : listitems) {
								if (tcobj instanceof TCListObject) {
									String id = ((TCListObject) tcobj).getId();
									String type = id.split(":")[0];

									// add checked items to list of existing
									// selections
									// remove items based on current list in
									// checkboxAdapter
									if (type.equals("group")) {
										// For each group id shown here: checked and stored stays,
										// stored but unchecked is removed, checked but not stored
										// is added. Ids not in this list stay unchanged. For
										// example, stored "group:1,group:9", shown group:1 and
										// group:2, checked [group:2] gives "group:9,group:2".
										if (selecteditems.contains(id)
												&& ids.contains(id)) {
										} else if (selecteditems.contains(id)) {
											selecteditems.remove(id);
										} else if (ids.contains(id)) {
											selecteditems.add(id);
										}
									}
								}
							}
							// commit writes synchronously, so a list opened next reads the updated
							// value.
							prefMultipleChoice
									.edit()
									.putString("selecteditems",
											TextUtils.join(",", selecteditems))
									.commit();

						}
					}, true);

			// Pre-checks the boxes of groups already chosen in earlier visits.
			ArrayList<String> selecteditems = new ArrayList<String>(
					Arrays.asList(prefMultipleChoice.getString("selecteditems",
							"").split(",")));
			checkboxAdapter.setIds(selecteditems);
			setListAdapter(checkboxAdapter);
		} else if (type.equals("group")) {
			// The default exhibitor image is used as a placeholder only when hasImages finds at
			// least one image.
			setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), listitems,
					hasImages() ? R.drawable.l_def_exhibitors : 0));
		}

	}

	private boolean hasImages() {
		List<TCObject> result;
		// For a parent id, this adds up non-empty image URLs of the child groups and of the
		// catalog, exhibitor and attendee items linked to that group. Otherwise it counts images
		// of groups linked through groupitems to item typeid.
		if (type.equals("parentid")) {
			result = DB.getQueryFromDb(String.format(
					"SELECT SUM(num) AS total FROM ("
							+ "SELECT COUNT(groups.imageurl) AS num FROM groups "
							+ "WHERE parentid = '%1$s' "
							+ "AND imageurl IS NOT NULL AND imageurl != '' "
							+ "UNION SELECT COUNT(catalog.imageurl) AS num FROM catalog "
							+ "INNER JOIN groupitems ON catalog.id = groupitems.itemid "
							+ "WHERE  groupitems.groupid = '%1$s' "
							+ "AND imageurl IS NOT NULL AND imageurl != '' "
							+ "UNION SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors "
							+ "INNER JOIN groupitems ON exhibitors.id = groupitems.itemid "
							+ "WHERE  groupitems.groupid = '%1$s' "
							+ "AND imageurl IS NOT NULL AND imageurl != '' "
							+ "UNION SELECT COUNT(attendees.imageurl) AS num FROM attendees "
							+ "INNER JOIN groupitems ON attendees.id = groupitems.itemid "
							+ "WHERE  groupitems.groupid = '%1$s' "
							+ "AND imageurl IS NOT NULL AND imageurl != '')",
					typeid));
		} else {
			result = DB.getQueryFromDb(
					String.format(
							"SELECT COUNT(groups.imageurl) AS total FROM groups "
									+ "INNER JOIN groupitems ON groupitems.groupid == groups.id "
									+ "AND groupitems.itemid == '%1$s' "
									+ "WHERE imageurl IS NOT NULL AND imageurl != ''",
							typeid));
		}

		// The total comes back as text, so any value other than "0" means images exist.
		return !result.get(0).get("total").equals("0");
	}

	private String createGroupsQuery() {
		// The LEFT JOIN on the groups table itself counts each group's children, giving
		// "childcount:0" for leaves. Ids get the "group:" prefix that setupList and
		// onListItemClick split on.
		String query = "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, "
				+ "'' AS sub2, groups.imageurl AS img, groups.order_value AS order_value, "
				+ "'' AS premium, 'childcount:' || count(g2.id) as childcount " + "FROM groups "
				+ "LEFT JOIN groups g2 ON groups.id = g2.parentid " + "WHERE groups.parentid == '"
				+ typeid + "' " + "GROUP BY groups.id "
				+ "ORDER BY groups.order_value DESC, text COLLATE NOCASE";

		return query;
	}

	private String createQuery() {
		String query = "";

		// Only the "parentid" type yields a query; any other type returns an empty string.
		if (type.equals("parentid")) {
			query += createGroupitemsQuery("exhibitors", "exhibitor", "name", "booth", "",
					"imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("catalog", "catalog", "name", "", "", "imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("speakers", "speaker", "name", "", "", "imageurl", typeid);
			query += " UNION ";
			query += createGroupitemsQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "",
					"imageurl", typeid);
			query += " ORDER BY order_value DESC, text";
		}

		return query;
	}

	private String createGroupitemsQuery(String tablename, String tablevalue, String text,
			String sub1, String sub2, String img, String groupid) {
		return createGroupitemsQuery(tablename, tablevalue, text, sub1, sub2, img, groupid, false);
	}

	private String createGroupitemsQuery(String tablename, String tablevalue, String text,
			String sub1, String sub2, String img, String groupid, boolean premium) {
		// Placeholders: %1$s is the table, %2$s the id prefix and itemtable value, %3$s–%6$s the
		// column names, and %7$s the group id. An empty column name becomes the literal ''
		// instead, so sub1 "" gives "'' AS sub1".
		String query = "SELECT '%2$s:' || %1$s.id AS id";

		if (!text.equals(""))
			query += ", %1$s.%3$s AS text";
		else
			query += ", '' AS text";

		if (!sub1.equals(""))
			query += ", %1$s.%4$s AS sub1";
		else
			query += ", '' AS sub1";

		if (!sub2.equals(""))
			query += ", %1$s.%5$s AS sub2";
		else
			query += ", '' AS sub2";

		if (!img.equals(""))
			query += ", %1$s.%6$s AS img";
		else
			query += ", '' AS img";
		query += ", order_value AS order_value, "
				+ "CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium " + "FROM groupitems ";
		query += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";

		// premium true keeps only items with a premium row. The outer join keeps all items, with a
		// title of '' when none exists.
		if (premium)
			query += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
		else
			query += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";

		query += "WHERE groupitems.groupid == '%7$s'";

		return String.format(query, tablename, tablevalue, text, sub1, sub2, img, groupid);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long rowId) {
		super.onListItemClick(l, v, position, rowId);
		Object obj = l.getItemAtPosition(position);
		if (obj instanceof TCListObject) {
			TCListObject tlo = (TCListObject) obj;

			// Ids have the form "kind:id", so "group:12" gives kind "group" and id "12".
			String[] kindAndId = tlo.getId().split(":");

			String type = kindAndId[0];
			String id = kindAndId[1];

			if (type.equals("group")) {
				// In checkbox mode, childless groups are selected by their checkbox, so tapping
				// them opens nothing.
				if (multiSelect && tlo.extra.contains("childcount:0")) {
					return;
				}

				Intent intent = new Intent();
				intent.putExtra("type", "parentid");
				intent.putExtra("typeid", id);
				intent.putExtra("eventid", eventid);
				intent.putExtra("callerClazz", callerClazz);
				TCObject group = DB.getFirstObject("groups", "id", id);
				// The group's logging path is forwarded only when the stored row has one.
				if (group.has("loggingpath"))
					intent.putExtra("loggingpath", group.get("loggingpath"));
				Navigation.open(getActivity(), intent, Navigation.GROUP_LIST_MULTIPLE_CHOICE,
						tlo.getText(), Navigation.OpenType.ActivityChild, false);

			}

		}
	}

}
