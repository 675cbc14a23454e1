/*
 * Shows the signed-in attendee's personal program for one event as a tabbed pager, with a round
 * button that opens a meeting request or, for a signed-out user, the login screen. Each page is
 * built straight from local database rows by the getXFragment methods, and the pager adapter
 * rebuilds every page whenever it is told the data changed. onResume starts a sync of the personal
 * program and refreshes the pager when it finishes, so the list reflects the latest server state.
 * The event id comes from the fragment arguments and is read in onActivityCreated before any query
 * or sync uses it.
 */
package com.melvovio.app.modules.conferencebag;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.globalequityorganization5855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Only the Session tab is enabled, so the session, exhibitor and attendee builders are reachable
 * only through the type list built in onActivityCreated.
 */
public class PersonalProgramFragment extends BaseFragment implements View.OnClickListener{

    private SectionsPagerAdapter adapter;
    private String eventid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across recreation; a reused view must first be detached from its old
        // parent, because a view can have only one parent, and the retained flag tells
        // onActivityCreated not to rebuild the pager.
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

        // Read before the early return, so a retained fragment still picks up the current event id
        // for the sync in onResume.
        eventid = getArguments().getString("eventid");

        // With a retained view the existing adapter is only asked to refresh, which, through
        // getItemPosition, rebuilds its pages from the database.
        if(retained && adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }

        List<FavoritesListFragment.Type> types = new ArrayList<FavoritesListFragment.Type>();

        types.add(FavoritesListFragment.Type.Session);

        adapter = new SectionsPagerAdapter(getChildFragmentManager(), types);

        ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setViewPager(mViewPager);
        tabs.setIndicatorColor(LO.getLo("topTabBackgroundcolorHigh"));
        tabs.setTextColor(LO.getLo("topTabTextColor"));

        View container = getView().findViewById(R.id.tabscontainer);
        container.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        // The tab strip is hidden when there are fewer than two tabs, which is the case with the
        // single Session type added above.
        if(types.size() < 2){
            container.setVisibility(View.GONE);
        }

        ImageView fab = (ImageView) getView().findViewById(R.id.fab);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(LO.getLo("navbarColor"));

        // On a white navbar the oval background would be white too, so the icon is tinted with the
        // navigation color to stay visible.
        if(LO.getLo("navbarColor") == Color.WHITE){
            fab.setImageDrawable(UI.getColorOverlay(getActivity(), R.drawable.icon_meeting_request, LO.getLo("navigationColor")));
        } else fab.setImageResource(R.drawable.icon_meeting_request);

        fab.setBackgroundDrawable(drawable);
        fab.setOnClickListener(this);

        // The button is made visible only when the event has the meeting request launcher module.
        if(ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MEETING_REQUEST, eventid)) fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The finish callback can run after the fragment is detached, so it refreshes only while
        // an adapter exists and an activity is still attached.
        PersonalProgramSync.search(getActivity(), eventid, new PersonalProgramSync.onFinishedListener() {
            @Override
            public void onFinish() {
                if(adapter != null && getActivity() != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds a list that mixes header strings with session rows: pending meeting requests first
     * under one header, then the other sessions grouped under a header for each formatted date.
     */
    private Fragment getSessionFragment(){
        String attendeeid = UserModule.getAttendeeId(getActivity());

        // The CASE gives 'awaiting response' rank 0 and every other status, including NULL, rank
        // 1, so pending requests sort first and ties sort by date, start and end time; GROUP BY
        // keeps one row for each session, and the blank speakernames column is filled in below.
        List<TCObject> sessions = DB.getQueryFromDb("SELECT DISTINCT " +
                "sessions.*, " +
                "sessions.starttime, " +
                "sessions.endtime, " +
                "' ' AS speakernames, " +
                "persprog.meetingstatus " +
                "FROM persprog " +
                "INNER JOIN sessions ON persprog.sessionid == sessions.id " +
                "WHERE sessions.eventid == " + sqlLiteral(eventid) + " AND persprog.attendeeid == " + sqlLiteral(attendeeid) + " " +
                "GROUP BY sessions.id " +
                "ORDER BY CASE " +
                    "WHEN meetingstatus IS NULL THEN 1 " +
                    "WHEN meetingstatus = 'awaiting response' THEN 0 " +
                    "WHEN meetingstatus != 'awaiting response' THEN 1 " +
                    "END, " +
                "date(startdate), starttime, endtime");

        List<Object> listitems = new ArrayList<Object>();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        String lang = User.getLanguage(getActivity(), Event.getInstance().getId());

        for (TCObject session : sessions) {
            if(session.get("meetingstatus", "").equals("awaiting response")){
                String s = Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING_REQUESTS", R.string.PENDING_REQUESTS);
                // The contains check adds each header string once; because rows are sorted by rank
                // and date, a header always sits just above its first item.
                if(!listitems.contains(s)) listitems.add(s);
                // The pending label is stored as the subtitle, and FavoritesListAdapter compares
                // against that same label to highlight the row.
                session.vars.put("speakernames", Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING", R.string.PENDING));
            } else {
                // GROUP_CONCAT joins all speaker names of the session into one comma-separated
                // string, for example "Ann, Bob".
                List<TCObject> speakernames = DB.getQueryFromDb("SELECT GROUP_CONCAT(sp.name , ', ') AS speakernames "+
                        "FROM speakers AS sp INNER JOIN speaker_session ON sp.id == speaker_session.speakerid "+
                        "WHERE speaker_session.sessionid = " + sqlLiteral(session.get("id")) + " "+
                        "ORDER BY sp.name ");
                if(speakernames.size() == 0) session.vars.put("speakernames", null);
                else session.vars.put("speakernames", speakernames.get(0).get("speakernames"));

                try {
                    // Dates are expected as dd/MM/yyyy, for example 05/03/2020; if parsing fails
                    // the session is still listed, only without a new date header.
                    Date date = sdf.parse(session.get("date"));
                    String s = Dateparser.toDate(getActivity(), date, lang);
                    if(!listitems.contains(s)) listitems.add(s);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Times stored like "09h30" become "09:30" before being formatted as HH:mm in the
            // user's language.
            String time = Dateparser.toTime(getActivity(), session.get("starttime").replace("h", ":"), "HH:mm", lang) +
                    " - " +
                    Dateparser.toTime(getActivity(), session.get("endtime").replace("h", ":"), "HH:mm", lang);
            listitems.add(new TCListObject(session.get("id"), session.get("name"), time, session.get("speakernames", " "), null));
        }

        TCListObject.TCListObjectAdapter adapter = new FavoritesListAdapter(getActivity(), listitems, 0, false);
        adapter.setLayout(R.layout.cell_session);
        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Session, FavoritesListFragment.BagType.Personal);
    }

    /**
     * Quotes a value as an SQL string literal, doubling inner quotes, so O'Brien becomes
     * 'O''Brien'; a null value becomes the literal 'null'.
     */
    private static String sqlLiteral(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private String getSessionsTitle(){
        return DB.getFirstObject("launchers", "moduletypeid", "10").get("title", "");
    }

    private Fragment getExhibitorFragment(){
        List<TCObject> list = DB.getQueryFromDb("SELECT exhibitors.* FROM persprog INNER JOIN exhibitors ON persprog.exhibitorsid == exhibitors.id");
        List<Object> listitems = new ArrayList<Object>();

        String s; boolean img = false;
        for (TCObject tco : list) {
            s = tco.has("booth") ? Localization.getStringByName(getActivity(), "exhibitor_label_booth", R.string.location) + " " + tco.get("booth") : "";
            listitems.add(new TCListObject(tco.get("id"), tco.get("name"), s, null, tco.get("imageurl", "")));
            if(tco.get("imageurl") != null) img = true;
        }

        // The default placeholder image is used only if at least one exhibitor row has an
        // imageurl; otherwise 0 is passed.
        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, img ? R.drawable.l_def_exhibitors : 0);

        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Exhibitor, FavoritesListFragment.BagType.Personal);
    }

    private String getExhibitorTitle(){
        return DB.getFirstObject("launchers", "moduletypeid", "2").get("title");
    }

    private Fragment getAttendeesFragment(){
        List<TCObject> list = DB.getQueryFromDb("SELECT attendees.* FROM persprog INNER JOIN attendees ON persprog.attendeeid == attendees.id");
        List<Object> listitems = new ArrayList<Object>();

        for (TCObject tco : list) {
            // The cell title is first name and surname separated by a space, with the company as
            // the subtitle.
            listitems.add(new TCListObject(tco.get("id"), tco.get("firstname") + " " + tco.get("name"), tco.get("company"), null, tco.get("imageurl", ""), false));
        }

        TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, R.drawable.l_def_exhibitors);

        return FavoritesListFragment.newInstance(adapter, FavoritesListFragment.Type.Attendee, FavoritesListFragment.BagType.Personal);
    }

    private String getAttendeesTitle(){
        return DB.getFirstObject("launchers", "moduletypeid", "14").get("title");
    }

    /**
     * Maps each tab position to a type and builds that page's fragment fresh from the database on
     * every call to getItem.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        private List<FavoritesListFragment.Type> types;

        public SectionsPagerAdapter(FragmentManager fm, List<FavoritesListFragment.Type> types) {
            super(fm);
            this.types = types;
        }

        @Override
        public Fragment getItem(int position) {
            switch(types.get(position)){
                case Session:
                    return getSessionFragment();
                case Exhibitor:
                    return getExhibitorFragment();
                case Attendee:
                    return getAttendeesFragment();
            }
            // Reached only for a type not handled above, in which case no page is built.
            return null;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(types.get(position)){
                case Session:
                    return getSessionsTitle();
                case Exhibitor:
                    return getExhibitorTitle();
                case Attendee:
                    return getAttendeesTitle();
            }
            return null;
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no page state, so after recreation every page is rebuilt from
            // the database rather than restored.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, which is how
            // the refresh after sync reaches the lists.
            return POSITION_NONE;
        }
    }

    /**
     * Highlights pending meeting requests, recognised by their subtitle equalling the localized
     * pending label.
     */
    private class FavoritesListAdapter extends TCListObject.TCListObjectAdapter{
        /**
         * Resolved once when the adapter is created, with the outer fragment's activity, and
         * compared with each row's subtitle.
         */
        private String pending = Localization.getStringByName(getActivity(), "meetingrequest_label_PENDING", R.string.PENDING);

        public FavoritesListAdapter(Context context, List<Object> list, int defaultResource, boolean showIndexer) {
            super(context, list, defaultResource, showIndexer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            Object obj = getItem(position);
            // Header strings are left as the base adapter drew them; only session rows are
            // recolored.
            if(obj instanceof TCListObject){
                TextView text = (TextView) v.findViewById(R.id.text),
                        sub1 = (TextView) v.findViewById(R.id.sub1),
                        sub2 = (TextView) v.findViewById(R.id.sub2);
                TCListObject tlo = (TCListObject) obj;
                if(tlo.getSub2().equals(pending)){
                    text.setTextColor(LO.getLo("premiumCellTextColor"));
                    sub1.setTextColor(LO.getLo("premiumCellTextColor"));
                    sub2.setTextColor(LO.getLo("premiumCellTextColor"));
                    v.setBackgroundColor(LO.getLo("premiumCellBgColor"));
                } else {
                    text.setTextColor(LO.getLo("textcolor"));
                    sub1.setTextColor(LO.getLo("textcolor"));
                    sub2.setTextColor(LO.getLo("textcolor"));
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.fab:
                if(UserModule.isLoggedIn(getActivity())) requestMeeting();
                else {
                    // The login screen is started through the activity with request code 0 and the
                    // restart and homebutton extras set.
                    Intent intent = new Intent(getActivity(), Login.class);
                    intent.putExtra("homebutton", true);
                    intent.putExtra("restart", true);
                    getActivity().startActivityForResult(intent, 0);
                }
                break;
        }
    }

    private void requestMeeting(){
        Intent intent = new Intent();
        intent.putExtra("eventid", eventid);
        // The screen title comes from the module with id "95" for this event.
        Navigation.open(getActivity(), intent, Navigation.MEETING_REQ_ADD, ModuleUtil.getTitleByModuleId("95", eventid));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESTART result without data, as after login, closes this activity and passes back a
        // link to this launcher, so the caller can reopen the module for the same event.
        if(resultCode == BaseLauncher.RESTART && data == null){
            Intent linkIntent = new Intent();
            linkIntent.putExtra("eventid", eventid);
            linkIntent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
            getActivity().setResult(BaseLauncher.RESTART, linkIntent);
            getActivity().finish();
        }
    }

}
