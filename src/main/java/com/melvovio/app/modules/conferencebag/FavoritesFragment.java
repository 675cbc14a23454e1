/*
 * Builds the conference-bag screen as a tab strip over a ViewPager, with one list page per item
 * type. onActivityCreated asks for a bag sync. It then runs getItems for each type, keeps the
 * types that have saved rows, and hands them to SectionsPagerAdapter. The adapter calls getItems
 * again whenever it builds a page, so each page reads the database at that moment. When the view
 * is reused, only the pages are refreshed, not the set of tabs.
 */
package com.melvovio.app.modules.conferencebag;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The conference bag (Navigation.FAVORITES): the event's saved items (table personal, type confbag, not
 * deleted), one FavoritesListFragment tab per item type that the bag holds, as PersonalProgramFragment shows
 * the personal programme. Opening it syncs the bag with the backend.
 */
public class FavoritesFragment extends BaseFragment {

    /** table_value of each FavoritesListFragment.Type, in the enum's order. */
    private static final String[] TABLES = {"sessions", "exhibitors", "attendees", "catalog", "other"};
    /**
     * Shared filter for both queries in getItems: saved bag rows that are not marked deleted. Its
     * two placeholders take the event id first, then the table name from TABLES.
     */
    private static final String BAG = " WHERE personal.type == 'confbag' AND personal.deleted == '0'"
            + " AND personal.eventid == ? AND personal.table_value == ?";

    /**
     * Kept across view reuse, so a returning fragment can refresh its pages instead of building a
     * new adapter.
     */
    private SectionsPagerAdapter adapter;
    private String eventid;

    /**
     * Reuses the inherited view when there is one. A view can have only one parent, so it is first
     * detached from its old container. retained then tells onActivityCreated that the pager is
     * already set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(v == null) v = inflater.inflate(R.layout.fragment_tabs, container, false);
        else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        eventid = getArguments().getString("eventid");

        // On reuse the tab set stays as first built. notifyDataSetChanged together with
        // POSITION_NONE makes the pager rebuild every page, which reruns getItems with fresh rows.
        if(retained && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }

        Internet.synchConferencebag(getActivity(), null);

        List<FavoritesListFragment.Type> types = new ArrayList<FavoritesListFragment.Type>();
        for (FavoritesListFragment.Type type : FavoritesListFragment.Type.values()) {
            // Runs the full query for the type just to test for rows, so each kept type is queried
            // again when its page is built.
            if (getItems(type).size() > 0) types.add(type);
        }
        // an empty bag still shows the list's empty text
        if (types.isEmpty()) types.add(FavoritesListFragment.Type.Other);

        adapter = new SectionsPagerAdapter(getChildFragmentManager(), types);

        ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));

        View container = getView().findViewById(R.id.tabscontainer);
        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        // With a single tab, such as Other for an empty bag, the strip is hidden and only the list
        // shows.
        if(types.size() < 2){
            container.setVisibility(View.GONE);
        }
    }

    /** The bag's rows of one type as list rows; an Other row is the personal row itself, its extra the URL. */
    private List<Object> getItems(FavoritesListFragment.Type type) {
        String table = TABLES[type.ordinal()];
        List<Object> listitems = new ArrayList<Object>();
        if (type == FavoritesListFragment.Type.Other) {
            for (TCObject tco : DB.getQueryFromDb("SELECT personal.* FROM personal" + BAG, eventid, table))
                listitems.add(new TCListObject(tco.get("id"), tco.get("extra"), null, null, null));
            return listitems;
        }
        // DISTINCT over the joined item's columns shows an item once, even when several bag rows
        // point at it. The table name comes only from TABLES.
        List<TCObject> list = DB.getQueryFromDb("SELECT DISTINCT " + table + ".* FROM personal INNER JOIN " + table
                + " ON personal.tableid == " + table + ".id" + BAG, eventid, table);
        for (TCObject tco : list) {
            switch (type) {
                case Attendee:
                    // Attendee rows read first name, then last name: firstname Ann and name Lee
                    // give "Ann Lee". The company is the subtitle, and the image URL becomes an
                    // empty string when none is stored.
                    listitems.add(new TCListObject(tco.get("id"), tco.get("firstname") + " " + tco.get("name"), tco.get("company"), null, tco.get("imageurl", "")));
                    break;
                case Session:
                    listitems.add(new TCListObject(tco.get("id"), tco.get("name"), tco.get("location"), null, null));
                    break;
                case Exhibitor:
                    listitems.add(new TCListObject(tco.get("id"), tco.get("name"), tco.get("booth"), null, null));
                    break;
                // Catalog items, and any type without its own case, show only the name.
                default:
                    listitems.add(new TCListObject(tco.get("id"), tco.get("name"), null, null, null));
                    break;
            }
        }
        return listitems;
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private List<FavoritesListFragment.Type> types;

        public SectionsPagerAdapter(FragmentManager fm, List<FavoritesListFragment.Type> types) {
            super(fm);
            this.types = types;
        }

        @Override
        public Fragment getItem(int position) {
            TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), getItems(types.get(position)), 1);
            return FavoritesListFragment.newInstance(adapter, types.get(position), FavoritesListFragment.BagType.Confbag);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same TABLES lookup. The module's configured title is used for every type
            // except other, which takes the string resource.
            String table = TABLES[types.get(position).ordinal()];
            return table.equals("other") ? getString(R.string.other) : ModuleUtil.getTitleByModuleType(table, eventid);
        }

        @Override
        public Parcelable saveState() {
            // No page state is saved, so every page the pager rebuilds starts from a fresh
            // getItems list.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
