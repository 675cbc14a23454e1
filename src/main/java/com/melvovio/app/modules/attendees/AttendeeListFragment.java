/*
 * Shows the attendees of one event, or of one session when a "sessionid" argument is present, as
 * an alphabetical list with letter separator rows, optional group filtering and an optional
 * server-side search mode. onActivityCreated reads the ids and onResume calls setupList, which
 * shows the progress dialog, queries the local "attendees" table on a background thread and hands
 * a new PersonAdapter to the main thread through the handler. In online-only search mode,
 * submitting a query clears the local table, posts the query to "attendees/search", stores the
 * returned attendees and then triggers setupList again. Group filters travel through the
 * "selecteditems" string in the "multiplechoice" shared preferences. PersonAdapter keeps the full
 * row list plus a filtered view, and its TCFilter narrows that view locally.
 */
package com.melvovio.app.modules.attendees;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Normalizer;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.SearchBar;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeListFragment extends BaseListFragment
{
    /**
     * Built on the worker thread in setupList and installed by the handler; it is replaced on
     * every list rebuild.
     */
    PersonAdapter adapter;
    /**
     * Recreated in each onCreateView; shown by setupList and onQueryTextSubmit, and dismissed by
     * the handler.
     */
    ProgressDialog dialog;
    /**
     * Both are read from the arguments in onActivityCreated. A non-null sessionid selects session
     * mode: the query joins persprog, and no search bar or categories item is added.
     */
    String eventid, sessionid;
    /**
     * retained marks a reused rootView. orderByLastname chooses both the SQL sort and the field
     * whose first letter makes the separators. showSortOrderButton is cleared by setupList once
     * any row has order_value above zero, so it affects only later menu builds.
     */
    boolean retained, orderByLastname = true, showSortOrderButton = true;
    /**
     * Created only when sessionid is null. Online-only mode relies on it being present.
     */
    SearchBar searchBar;
    /**
     * Its title always names the order that the next toggle switches to.
     */
    MenuItem sortByMenuItem;
    /**
     * Kept across onCreateView calls so that the same inflated tree can be reattached instead of
     * rebuilt.
     */
    View rootView;

    /**
     * Last text passed to onQueryTextSubmit; reset to empty in every onCreateView.
     */
    String prevquery;
    /**
     * Item ids used by onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    final int GROUPS = 0, TOGGLE_SORT_ORDER = 1;
    private static final int CLEAR = 2;

    /**
     * Suppresses the "no results" alert for the first list build after onResume; the handler
     * clears it after that build.
     */
    private boolean firstSearch = true;

    /**
     * Created with the no-argument constructor, so it processes messages on the looper of the
     * thread that constructs the fragment. Message 1 comes from the online search thread; every
     * other value comes from setupList.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Search results are now in the local table, so the list is rebuilt. setupList will
            // send message 0 itself when it is done.
            if (msg.what == 1)
            {
                setupList();

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
            else
            {
                // Any other message means setupList has finished building the adapter field on its
                // worker thread.
                setListAdapter(adapter);
                // Empty state: the image is hidden. In online-only mode the text becomes a large
                // prompt to start typing, because the table is empty until a search runs;
                // otherwise it shows the "no items" label.
                if (adapter.getCount() == 0)
                {
                    getView().findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
                    if (ModuleUtil.searchOnlineOnly(eventid))
                    {
                        ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendees_label_start_typing"));
                        ((TextView) getView().findViewById(R.id.empty)).setTextSize(30);
                    }
                    else
                        ((TextView) getView().findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(), "attendee_label_no_items", R.string.no_items));
                }
                else
                    getView().findViewById(R.id.emptycontainer).setVisibility(View.GONE);

                if (dialog != null)
                    dialog.dismiss();

                // The alert checks the size of the local table, not the adapter. The adapter count
                // includes separator rows, so it can be nonzero even when no attendee was found.
                if (ModuleUtil.searchOnlineOnly(eventid) && !firstSearch)
                {
                    if (DB.getSize("attendees") == 0)
                    {
                        new AlertDialog.Builder(getActivity()).setMessage(Localization.getStringByName(getActivity(), "attendees_label_no_results")).setPositiveButton(Localization.getStringByName(getActivity(), "general_alert_button_ok"), null).show();
                    }
                }

                if (firstSearch)
                    firstSearch = false;
            }
        }
    };

    /**
     * Reuses rootView when one already exists, so the list keeps its state when the fragment's
     * view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prevquery = "";
        if (Check.inflateView(rootView))
            rootView = inflater.inflate(R.layout.listview, container, false);
        else
        {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            retained = true;
        }

        // Not cancelable, so the user cannot dismiss it while a worker thread is still filling the
        // list.
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
        dialog.setCancelable(false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Unless the launching intent carries "doNotRemoveSelection", opening the list clears any
        // group selection left from before, so setupList starts unfiltered.
        if(!getActivity().getIntent().hasExtra("doNotRemoveSelection"))
        {
            SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
            prefs.edit().putString("selecteditems", "").commit();
        }

        // A non-empty filter title is placed in the arguments before super.onCreate runs, so the
        // base class sees it instead of the default title.
        String title = LauncherUtil.getFilterTitle(getActivity());
        if (!title.isEmpty())
            getArguments().putString("title", title);

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Items are added in this order: clear filters, categories, sort toggle, then the search
        // bar.
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item_group;
        String title = LauncherUtil.getFilterTitle(getActivity());

        // "Clear filters" appears only while a filter title is active. onResume invalidates the
        // menu in that case so that this item appears.
        if (!title.isEmpty())
        {
            item_group = menu.add(Menu.NONE, CLEAR, Menu.NONE, Localization.getStringByName(getActivity(), "attendee_clear_filters"));
            item_group.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // The categories item needs list mode and at least one group whose parentid is the id of
        // this event's "attendeecategories" group.
        if(sessionid == null && DB.getSize("groups", "parentid", DB.getFirstObject("groups", "eventid == "+eventid + " AND name", "attendeecategories").get("id")) > 0 )
        {
            item_group = menu.add(Menu.NONE, GROUPS, Menu.NONE, Localization.getStringByName(getActivity(), "attendee_action_categories", R.string.categorieen));
            item_group.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            item_group.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_categories, LO.getLo("navigationColor")));
        }

        // The list starts in last-name order, so the first title offered is "sort by first name".
        if (showSortOrderButton)
        {
            sortByMenuItem = menu.add(Menu.NONE, TOGGLE_SORT_ORDER, Menu.NONE, Localization.getStringByName(getActivity(), "attendees_sort_firstname"));
            sortByMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            sortByMenuItem.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_sort, LO.getLo("navigationColor")));
        }

        if (sessionid == null)
        {
            searchBar = new SearchBar(this);
            searchBar.onCreateOptionsMenu(menu, inflater);
        }

        // In online-only mode the search bar's query listener is replaced with
        // myOnQueryTextListener, so a submit queries the server. When a filter title is set, an
        // empty search runs at once to fetch the attendees of the selected groups.
        if (ModuleUtil.searchOnlineOnly(eventid) && sessionid == null)
        {
            searchBar.getSearch().setOnQueryTextListener(myOnQueryTextListener);
            if (!title.isEmpty())
                myOnQueryTextListener.onQueryTextSubmit("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Ids are read here, after onCreateView and onCreate have already run.
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        eventid = arguments.getString("eventid");
        sessionid = arguments.getString("sessionid");

        // In online-only list mode the local table is emptied, so that only server results for the
        // current search are ever listed.
        if (sessionid==null && ModuleUtil.searchOnlineOnly(eventid))
            DB.getDatabase().delete("attendees", null, null);

        AdHelper.showAds(this, AdHelper.buildPath("14", "list", null));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Without a filter, the title comes from the launcher row whose moduletypeid is "14". With
        // a filter, the menu is rebuilt so that the clear item shows.
        String title = LauncherUtil.getFilterTitle(getActivity());
        if(title.isEmpty())
            title = DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
        else
            getActivity().invalidateOptionsMenu();
        ActionBar ab = ((TCActivity)getActivity()).getSupportActionBar();
        ab.setTitle(title);
        ab.setDisplayShowTitleEnabled(true);
        ab.setBackgroundDrawable(new BitmapDrawable(getResources(), LO.getNavbarBackground(getActivity())));


        // Each return to the screen counts as a fresh first build, so no empty-result alert
        // appears until the user searches.
        firstSearch = true;

        setupList();
    }

    /**
     * Runs the query and builds the rows off the main thread; the result is delivered through
     * handler message 0. Each call replaces the adapter, and a later call can overtake an earlier
     * one.
     */
    public void setupList()
    {
        dialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Activity activity = getActivity();

                ((ListView) rootView.findViewById(android.R.id.list)).setFastScrollEnabled(true);

                // The selection is a comma-separated id string with "group:" prefixes. Example:
                // ",group:12,group:34" loses its leading comma, then its prefixes, and is quoted
                // to "'12','34'" for the SQL IN list.
                SharedPreferences prefs = activity.getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                String ids = prefs.getString("selecteditems", "");
                if (ids.startsWith(","))
                    ids = ids.replaceFirst(",", "");

                if (!ids.equals(""))
                {
                    ids = ids.replaceAll("group:", "");
                    ids = "'" + ids.replaceAll(",", "','") + "'";
                }

                // "order_value+1 DESC" puts rows with a higher order_value first. Within equal
                // values, the chosen name field sorts first with the other as a tie-break, both
                // with localized collation.
                String orderBy;
                if (orderByLastname)
                    orderBy = "ORDER BY attendees.order_value+1 DESC, attendees.name COLLATE LOCALIZED, attendees.firstname COLLATE LOCALIZED";
                else
                    orderBy = "ORDER BY attendees.order_value+1 DESC, attendees.firstname COLLATE LOCALIZED, attendees.name COLLATE LOCALIZED";

                String query;

                // Session mode: the inner join on persprog keeps only attendees of this session.
                // The tag column joins company, country and every tag of the attendee, with an
                // empty string when there are no tags.
                if (sessionid!=null)
                    query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees INNER JOIN persprog ON attendees.id == persprog.attendeeid AND persprog.sessionid == '%1$s' LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '%2$s' GROUP BY attendees.id " + orderBy, sessionid, eventid);
                else
                {
                    // The LEFT OUTER JOIN keeps attendees that have no tags, and GROUP BY folds
                    // their tag rows into one row per attendee.
                    if (ids.isEmpty()) //general retrieval of attendees
                        query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || IFNULL(GROUP_CONCAT(tagsv2.tag, ' '), '') AS tag FROM attendees LEFT OUTER JOIN tagsv2 ON tagsv2.itemid == attendees.id AND tagsv2.itemtype == 'attendees' WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy, eventid);
                    else if (ModuleUtil.searchOnlineOnly(eventid))
                        query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy, eventid);
                    else
                        query = String.format("SELECT attendees.*, attendees.company || ' ' || attendees.country || ' ' || '' AS tag FROM attendees INNER JOIN groupitems g ON g.itemid = attendees.id AND g.itemtable = 'attendees' AND g.groupid IN (" + ids + ") WHERE attendees.eventid == '%1$s' GROUP BY attendees.id " + orderBy, eventid);
                }

                List<TCObject> list = DB.getQueryFromDb(query);

                List<Object> listitems = new ArrayList<>();
                // A separator string is added whenever the first letter changes. A missing name
                // falls back to " ". Example in last-name order: Adams, Allen, Baker yields "A",
                // Adams, Allen, "B", Baker.
                String prev_sep = "", firstChar;
                for (TCObject tco : list)
                {
                    if(orderByLastname)
                        firstChar = tco.get("name", " ").substring(0, 1).toUpperCase();
                    else
                        firstChar = tco.get("firstname", " ").substring(0, 1).toUpperCase();

                    // The letter passes through Normalizer.removeDiacritic before comparison, so
                    // the separator text is the normalized letter.
                    firstChar = Normalizer.removeDiacritic(firstChar);
                    if (!prev_sep.equals(firstChar))
                    {
                        prev_sep = firstChar;
                        listitems.add(firstChar);
                    }

                    TCListObject tlo = new TCListObject(tco.get("id"), tco.get("firstname"), tco.get("name"), tco.get("company"), tco.get("imageurl"));
                    // The search text combines these columns, and TCFilter matches the query
                    // against it as well as against the row text.
                    tlo.setSearch(tco, "firstname", "name", "company", "country", "function", "email", "phonenr");
                    listitems.add(tlo);
                    // Any attendee with a positive order_value means the list carries a manual
                    // order, so the sort toggle is left out on the next menu build.
                    if (Integer.parseInt(tco.get("order_value", "0")) > 0)
                        showSortOrderButton = false;
                }

                // When the local table holds exactly 100 rows in online-only mode, a trailing note
                // row saying only the first results are shown is appended.
                if(ModuleUtil.searchOnlineOnly(eventid) && DB.getSize("attendees") == 100)
                {
                    listitems.add(Localization.getStringByName(getActivity(), "attendees_label_showing_first_100_results"));
                }

                adapter = new PersonAdapter(getActivity(), listitems, R.drawable.icon_attendee);
                // The adapter is handed to the main thread, which installs it and updates the
                // empty state.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Object o = l.getItemAtPosition(position);
        // Only person rows open the detail screen; separator and note strings are ignored.
        if (o.getClass() == TCListObject.class)
        {
            TCListObject tlo = (TCListObject) o;
            Intent intent = new Intent();
            intent.putExtra("id", tlo.getId());

            Navigation.open(getActivity(), intent, Navigation.ATTENDEE_DETAIL, Localization.getStringByName(getActivity(), "attendee_title_detail", R.string.detail));
        }
    }

    SearchView.OnQueryTextListener myOnQueryTextListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(final String newText)
        {
            // The table is emptied before the worker starts, so stale results cannot mix with the
            // new ones.
            prevquery = newText;
            dialog.show();
            DB.remove("attendees", null, null);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // search online and store the results in the local db
                    List<NameValuePair> postparams = new ArrayList<NameValuePair>();
                    postparams.add(new BasicNameValuePair("eventid", eventid));
                    postparams.add(new BasicNameValuePair("search", newText));
                    postparams.add(new BasicNameValuePair("lang", User.getLanguage(getContext(), eventid)));
                    postparams.add(new BasicNameValuePair("userid", UserModule.getUserId(getContext())));
                    SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                    String ids = prefs.getString("selecteditems", "");
                    if(ids.startsWith(","))
                        ids = ids.replaceFirst(",", "");
                    if(!ids.equals(""))
                    {
                        ids = ids.replaceAll("group:","");
                        postparams.add(new BasicNameValuePair("groupids", ids));
                    }

                    // An empty response skips parsing. A broken attendee entry is logged and
                    // skipped without losing the rest. Message 1 is sent in every case, so the
                    // list is rebuilt even after a failure.
                    String response = Internet.request("attendees/search", postparams, getContext());
                    try
                    {
                        if(!response.isEmpty())
                        {
                            JSONObject obj = new JSONObject(response);
                            JSONArray attendees = obj.getJSONObject("data").getJSONArray("attendees");

                            for (int i = 0; i < attendees.length(); i++)
                            {
                                try
                                {
                                    JSONObject attendee = attendees.getJSONObject(i);
                                    Parser.attendeeJSONToDb(attendee);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(1);
                }
            }).start();
            // Returning false lets the SearchView carry on with its default submit handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            // Typing alone does nothing here; only a submit queries the server.
            return false;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Opens the multiple-choice group list for this event's attendee categories. The
            // choice comes back through the "multiplechoice" preferences that setupList reads.
            case GROUPS:
                Intent intent = new Intent();
                intent.putExtra("eventid", eventid);
                intent.putExtra("type", "parentid");
                intent.putExtra("typeid", DB.getFirstObject("groups", "eventid == " + eventid + " AND name", "attendeecategories").get("id"));
                intent.putExtra("callerClazz", Navigation.ATTENDEE_LIST);

                Navigation.open(getActivity(), intent, Navigation.GROUP_LIST_MULTIPLE_CHOICE, Localization.getStringByName(getActivity(), "attendee_action_categories", R.string.categorieen), Navigation.OpenType.Activity, false);
                break;
            case TOGGLE_SORT_ORDER:
                // setupList runs asynchronously, so the title below changes before the reordered
                // list appears.
                orderByLastname = !orderByLastname;
                setupList();
                if (orderByLastname)
                    sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_firstname"));
                else
                    sortByMenuItem.setTitle(Localization.getStringByName(getActivity(), "attendees_sort_lastname"));
                break;
            case CLEAR:
                // Restores the launcher title, empties the group selection, and restarts the
                // fragment through Navigation.restart so that it rebuilds unfiltered.
                String title = DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
                getArguments().putString("title", title);
                SharedPreferences prefs = getActivity().getSharedPreferences("multiplechoice", Context.MODE_PRIVATE);
                prefs.edit().putString("selecteditems", "").commit();
                Navigation.restart(getActivity(), this);
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Holds three kinds of rows: TCListObject for people, String for separators and notes, and a
     * plain Object for a floor plan link. items is the full list and filtered is what the ListView
     * shows.
     */
    public class PersonAdapter extends ArrayAdapter
    {
        /**
         * Maps each section key to the first position that carries it; rebuilt by setSections.
         */
        private HashMap<String, Integer> alphaIndexer;
        private String[] sections = new String[0];

        private FastImageLoader fil;
        private int layout = R.layout.cell_tcobject_person;
        /**
         * When true, sections come from the separator strings; otherwise every row gets a blank
         * section.
         */
        public boolean showSections = false;

        private Filter filter;

        private List<Object> items;
        private List<Object> filtered;
        private LayoutInflater mInflater;

        private int defaultImage;
        private boolean trash;
        /**
         * The first premiumCount positions are indexed under "*" instead of a letter.
         */
        private int premiumCount;
        private int textColor;

        /**
         * The shorter constructors chain down, defaulting to the app icon, sections on and no
         * premium rows.
         */
        public PersonAdapter(Context context, List objects)
        {
            this(context, objects, R.drawable.icon);
        }

        public PersonAdapter(Context context, List objects, int defaultResource)
        {
            this(context, objects, defaultResource, true);
        }

        public PersonAdapter(Context context, List objects, int defaultResource, int premiumCount)
        {
            this(context, objects, defaultResource, true, premiumCount);
        }

        public PersonAdapter(Context context, List objects, int defaultResource, boolean showIndexer)
        {
            this(context, objects, defaultResource, showIndexer, 0);
        }

        public PersonAdapter(Context context, List objects, int defaultResource, boolean showIndexer, int premiumCount)
        {
            // The base adapter receives the list, but getCount and getItem read from the adapter's
            // own copy named filtered.
            super(context, 0, objects);

            fil = new FastImageLoader(context);

            showSections = showIndexer;

            items = new ArrayList<Object>();
            filtered = new ArrayList<Object>();

            // The rows are copied into both lists, so later changes to the caller's list do not
            // reach the adapter.
            items.addAll(objects);
            filtered.addAll(objects);

            mInflater = LayoutInflater.from(context);

            defaultImage = defaultResource;

            this.premiumCount = premiumCount;

            textColor = LO.getLo("textcolor");

            setSections();
        }

        public void setLayout(int layout)
        {
            this.layout = layout;
        }

        @Override
        public int getCount()
        {
            // Counts only the rows visible after filtering.
            return filtered.size();
        }

        @Override
        public void add(Object object)
        {
            // add and remove update both lists without notifying, so the caller must call
            // notifyDataSetChanged.
            items.add(object);
            filtered.add(object);
        }

        @Override
        public void remove(Object object)
        {
            items.remove(object);
            filtered.remove(object);
        }

        @Override
        public Object getItem(int position)
        {
            return filtered.get(position);
        }

        /**
         * Iterates from the end so that an earlier position overwrites a later one for the same
         * key. Example: ["A", p, p, "B", p] gives A→0 and B→3. Sorting puts "*" before the
         * letters.
         */
        private void setSections()
        {
            alphaIndexer = new HashMap<String, Integer>();

            if (showSections)
            {
                for (int i = filtered.size() - 1; i >= 0; i--)
                {
                    String s = " ";
                    if (i < premiumCount)
                        alphaIndexer.put("*", i);
                    else
                    {
                        try
                        {
                            Object o = filtered.get(i);
                            // Only String rows give a key, from their uppercased first character.
                            // Person rows keep s as " " and are skipped.
                            if (o.getClass() == String.class)
                            {
                                String str = (String) o;
                                s = str.substring(0, 1).toUpperCase();
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        if (!s.equals(" "))
                            alphaIndexer.put(s, i);
                    }
                }


                Set<String> sectionLetters = alphaIndexer.keySet();
                ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
                Collections.sort(sectionList);
                sections = new String[sectionList.size()];
                sectionList.toArray(sections);
            }
            else
            {
                // Without sections, one blank entry is created per visible row.
                sections = new String[getCount()];
                for (int i = 0, length = sections.length; i < length; i++)
                    sections[i] = " ";
            }
        }

        /**
         * Inflates a new view on every call and never reuses convertView, so each row is built
         * fresh.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            Object o = filtered.get(position);

            if (o.getClass() == TCListObject.class)
            {
                final TCListObject tlo = (TCListObject) o;

                v = mInflater.inflate(layout, null);

                UI.setFont((TextView) v.findViewById(R.id.text));
                UI.setFont((TextView) v.findViewById(R.id.initial));
                UI.setFont((TextView) v.findViewById(R.id.sub1));
                UI.setFont((TextView) v.findViewById(R.id.sub2));

                UI.setTextColor(R.id.text, LO.getLo("textcolor"), v);
                UI.setTextColor(R.id.sub1, LO.getLo("textcolor"), v);
                UI.setTextColor(R.id.sub2, LO.getLo("textcolor"), v);

                TextView text = (TextView) v.findViewById(R.id.text);
                final TextView initial = (TextView) v.findViewById(R.id.initial);
                TextView sub1 = (TextView) v.findViewById(R.id.sub1);
                TextView sub2 = (TextView) v.findViewById(R.id.sub2);
                TextView sub3 = (TextView) v.findViewById(R.id.sub3);
                ImageView icon = (ImageView) v.findViewById(R.id.icon);

                final View copy = v;

                try
                {
                    // Premium rows get their own text and background colors. Other rows reset to
                    // the stored colors because every view is new.
                    if (tlo.ispremium)
                    {
                        text.setTextColor(LO.getLo("premiumCellTextColor"));
                        sub1.setTextColor(LO.getLo("premiumCellTextColor"));
                        sub2.setTextColor(LO.getLo("premiumCellTextColor"));
                        v.setBackgroundDrawable(UI.getBackground(LO.getLo("premiumCellBgColor")));
                    }
                    else
                    {
                        text.setTextColor(textColor);
                        sub1.setTextColor(textColor);
                        sub2.setTextColor(textColor);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    if(tlo.getText() == null)
                        text.setVisibility(View.GONE);
                    else
                    {
                        // The text is decoded from HTML, passed through Converter.unicodeToString,
                        // and given a trailing space.
                        text.setText(Converter.unicodeToString(Html.fromHtml(tlo.getText()).toString()) + " ");
                        // The text and sub1 typefaces swap with the sort order: sub1 is bold in
                        // last-name order and text is bold in first-name order.
                        if(orderByLastname)
                            text.setTypeface(null, Typeface.NORMAL);
                        else
                            text.setTypeface(null, Typeface.BOLD);
                    }

                    // sub1 is hidden when it is null or empty; sub2 follows the same rule below.
                    if (tlo.getSub1() == null || tlo.getSub1().equals(""))
                        sub1.setVisibility(View.GONE);
                    else
                    {
                        sub1.setVisibility(View.VISIBLE);
                        sub1.setText(Converter.unicodeToString(Html.fromHtml(tlo.getSub1()).toString()));
                        if (orderByLastname)
                            sub1.setTypeface(null, Typeface.BOLD);
                        else
                            sub1.setTypeface(null, Typeface.NORMAL);
                    }

                    if (tlo.getSub2() == null)
                        sub2.setVisibility(View.GONE);
                    else if (tlo.getSub2().equals(""))
                        sub2.setVisibility(View.GONE);
                    else
                    {
                        sub2.setVisibility(View.VISIBLE);
                        sub2.setText(Converter.unicodeToString(Html.fromHtml(tlo.getSub2()).toString()));
                    }

                    // sub3 exists only in some layouts, so it is handled only when the view is
                    // found.
                    if (sub3 != null)
                    {
                        if (tlo.getSub3() == null)
                            sub3.setVisibility(View.GONE);
                        else
                        {
                            sub3.setText(Converter.unicodeToString(Html.fromHtml(tlo.getSub3()).toString()));
                            sub3.setVisibility(View.VISIBLE);
                        }
                    }

                    // With no image URL, the icon is hidden and an initials badge is built from
                    // text and sub1.
                    if (tlo.getImg() == null)
                    {
                        icon.setVisibility(View.GONE);
                        initial.setText(Converter.getInitial(tlo.getText() + " " + tlo.getSub1()).toUpperCase());
                        initial.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        icon.setVisibility(View.VISIBLE);
                        if(initial != null)
                            initial.setVisibility(View.GONE);

                        // An empty URL shows the initials badge when the layout has one. Otherwise
                        // it shows the default image with the placeholder color overlay, drawn
                        // square.
                        if (tlo.getImg().equals(""))
                        {
                            if (defaultImage == 0)
                            {
                                icon.setVisibility(View.GONE);
                            }
                            else
                            {
                                icon.setVisibility(View.GONE);
                                if(initial != null)
                                {
                                    initial.setVisibility(View.VISIBLE);
                                    initial.setText(Converter.getInitial(tlo.getText() + " " + tlo.getSub1()).toUpperCase());
                                }
                                else
                                {
                                    icon.setVisibility(View.VISIBLE);
                                    icon.setImageDrawable(UI.getColorOverlay(getContext(), defaultImage, LO.getLo("placeholderOverlayColor")));
                                    if(icon instanceof RoundedImageView)
                                        ((RoundedImageView)icon).setShowAsRound(false);
                                }
                            }
                        }
                        else
                        {
                            // Before loading, a themed placeholder is shown; failing that,
                            // defaultImage unless it equals 1; failing that, nothing.
                            // FastImageLoader then fills the image at the icon's layout size.
                            if(LO.getLoDrawable(getContext(), "placeholder") != null)
                                icon.setImageDrawable(LO.getLoDrawable(getContext(), "placeholder"));
                            else if (defaultImage != 1)
                                icon.setImageResource(defaultImage);
                            else
                                icon.setImageDrawable(null);

                            int height = icon.getLayoutParams().height;
                            int width = icon.getLayoutParams().width;
                            fil.DisplayImage(tlo.getImg(), icon, height, width);
                            if(icon instanceof RoundedImageView)
                                ((RoundedImageView)icon).setShowAsRound(true);
                        }
                    }

                    // A row color is drawn as a bar stretched to the row's height. An unmeasured
                    // row is posted and sized after layout.
                    if (tlo.getColor() != null && v.findViewById(R.id.color) != null)
                    {
                        final View color = v.findViewById(R.id.color);
                        color.setBackgroundDrawable(UI.getBackground(Color.parseColor(tlo.getColor())));
                        if(v.getMeasuredHeight() != 0)
                        {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) color.getLayoutParams();
                            params.height = v.getMeasuredHeight();
                            color.setLayoutParams(params);
                        }
                        else
                        {
                            // not measured yet: size the color bar once the row is laid out
                            v.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) color.getLayoutParams();
                                    params.height = copy.getMeasuredHeight();
                                    color.setLayoutParams(params);
                                }
                            });
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while filling the row is logged and replaced by an empty view,
                    // so one bad row does not break the list.
                    e.printStackTrace();
                    v = new View(getContext());
                }
            }
            else if (o.getClass() == String.class)
            {
                // Separator rows are tagged "sep" and use the themed separator colors.
                v = mInflater.inflate(R.layout.separator, null);

                TextView tv = (TextView) v.findViewById(R.id.text);
                v.setTag("sep");

                UI.setFont(tv);

                tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
                tv.setTextColor(LO.getLo("separatorTextColor"));

                tv.setText((String) o);
            }
            else if (o.getClass() == Object.class)
            {
                v = mInflater.inflate(R.layout.cell_showonfloorplan, null);
                v.setTag("floorplan");

                TextView showon = (TextView) v.findViewById(R.id.showon);
                UI.setFont(showon);

                TCObject mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "72");
                if (!mapLauncher.has("title"))
                {
                    mapLauncher = DB.getFirstObject("launchers", "moduletypeid", "5");
                }

                showon.setText(getContext().getString(R.string.showfloorplan) + " " + mapLauncher.get("title"));
            }
            else
            {
                v = new View(getContext());
            }

            return v;
        }

        /**
         * Sections are recomputed before the base notify, so the index matches the current
         * filtered list.
         */
        public void notifyDataSetChanged()
        {
            setSections();
            super.notifyDataSetChanged();
        }

        public void notifyDataSetInvalidated()
        {
            setSections();
            super.notifyDataSetInvalidated();
        }

        /**
         * Returning false makes the ListView ask isEnabled for each position.
         */
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        public boolean isEnabled(int position)
        {
            return filtered.get(position) instanceof TCListObject || filtered.get(position) instanceof Object;
        }

        public Filter getFilter()
        {
            // Created lazily once and reused for every query.
            if (filter == null)
                filter = new TCFilter();
            return filter;
        }

        private class TCFilter extends Filter
        {
            /**
             * Runs off the main thread and reads items without copying it. The query is lowercased
             * first.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                constraint = constraint.toString().toLowerCase();

                FilterResults result = new FilterResults();
                List<Object> filt = new ArrayList<Object>();
                List<Object> buffer = new ArrayList<Object>();

                if (constraint != null && constraint.toString().length() > 0)
                {
                    // If the query is pure ASCII (every char at most 127), item text goes through
                    // Normalizer.removeDiacritic before matching; otherwise it is matched as is.
                    boolean isDiacritical = false;
                    for (int i = 0, length = constraint.length(); i < length; i++)
                    {
                        if (constraint.charAt(i) > 127)
                        {
                            isDiacritical = true;
                            break;
                        }
                    }

                    String text;
                    for (int i = 0, length = items.size(); i < length; i++)
                    {
                        if (items.get(i).getClass() == TCListObject.class)
                        {
                            TCListObject tlo = (TCListObject) items.get(i);
                            text = (tlo.getText()).toLowerCase();
                            if (!isDiacritical)
                                text = Normalizer.removeDiacritic(text); //rem diacretics
                            // A person matches when the query occurs in its text or in its search
                            // string. Every non-person row passes to the next step.
                            if (text.contains(constraint) || (tlo.getSearch() != null && tlo.getSearch().toLowerCase().contains(constraint)))
                                buffer.add(tlo);
                        }
                        else
                            buffer.add(items.get(i));
                    }

                    // Drops any separator that is not directly followed by a person. Example:
                    // ["A", Adams, "B", "C", Cole] becomes ["A", Adams, "C", Cole]. A trailing
                    // string, such as the results note, is dropped too.
                    Object buf;
                    for (int i = 0, length = buffer.size(); i < length; i++)
                    {
                        buf = buffer.get(i);
                        if (buf.getClass() == String.class)
                        {
                            if (i + 1 < length)
                            {
                                if(buffer.get(i + 1).getClass() == TCListObject.class) // there are items for this letter
                                    filt.add(buf);
                            }
                        }
                        else
                            filt.add(buf);
                    }
                    result.count = filt.size();
                    result.values = filt;
                }
                else
                {
                    // An empty query restores the full list itself as the visible list.
                    result.count = items.size();
                    result.values = items;
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Runs on the main thread. The new list becomes visible and the notify calls
                // rebuild the section index.
                filtered = (List<Object>) results.values;
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }
        }
    }
}
