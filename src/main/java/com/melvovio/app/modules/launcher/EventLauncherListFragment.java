/*
 * Builds the event picker: a list of events from the local database, grouped under headers as
 * current, permanent, future and past. Each row shows the event's name, date range, venue and
 * logo. When the fragment is given an eventid argument, it opens that event straight away, and
 * tapping a row does the same for the chosen event. The inflated view is kept across recreation,
 * so the list is built only once.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.AppRootListFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLauncherListFragment extends AppRootListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The view is reused when the fragment is recreated. It must be detached from its previous
        // parent before it is returned, and retained tells onActivityCreated to skip rebuilding
        // the background and the list.
        if(v == null)
            v = inflater.inflate(R.layout.listview, container, false);
        else{
            retained = true;
            if(v.getParent() != null)
                ((ViewGroup)v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(!retained){
            final View bg = getView().findViewById(R.id.main);
            // With no background image URL the plain colour is used; otherwise the bitmap is
            // fetched asynchronously and set on the same main view when it arrives.
            if(LO.getLoUrl("launcherBackground") == null){
                bg.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            } else {
                FastImageLoader fil = new FastImageLoader(getActivity());
                fil.getBitmap(LO.getLoUrl("launcherBackground"), new FastImageLoader.LoadBitmapListener() {
                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        if(EventLauncherListFragment.this.getView() == null)
                            return;
                        View bg = EventLauncherListFragment.this.getView().findViewById(R.id.main);
                        bg.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                }, getActivity());
            }

            // An eventid argument opens that event's loading screen at once, passing linktomodule
            // along, while this list is still built.
            if(getArguments().containsKey("eventid")){
                String eventid = getArguments().getString("eventid");
                Event.getInstance().setId(eventid);
                Intent intent = new Intent();
                intent.putExtra("eventid", eventid);
                if(getArguments().containsKey("linktomodule"))
                    intent.putExtra("linktomodule", getArguments().getString("linktomodule"));
                Navigation.open(getActivity(), intent, Navigation.EVENT_LOAD,"");
            }

            // Builds today as a zero-padded yyyy-MM-dd string so it compares correctly as text
            // against the stored dates. getYear counts from 1900 and getMonth from 0, so month
            // index 2 and day 5 give "-03-05".
            final Date d = new Date();
            String dnow = d.getYear() + 1900 +"-";
            if (d.getMonth()+1 < 10) dnow += "0";
            dnow += (d.getMonth()+1) +"-";
            if (d.getDate() < 10) dnow += "0";
            dnow += d.getDate();

            List<Object> list = new ArrayList<Object>();

            // Events
            List<TCObject> events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom <= '" + dnow + "' AND dateto >= '"+dnow+"' ORDER BY datefrom ASC, dateto ASC");

            // Each section header is a plain String in the list, added only when its query
            // returned rows. onListItemClick and EventTCListAdapter tell headers from TCListObject
            // rows by type.
            if(events.size() > 0)
                list.add(Localization.getStringByName(getActivity(), "event_label_current", R.string.eventsnow));

            for(TCObject o : events) {

                Date start, end;
                // An unparsable date falls back to now for both ends, which makes them equal, so
                // only a single date is shown.
                try {
                    start = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("datefrom"));
                    end = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("dateto"));
                } catch (ParseException e) {
                    start = new Date();
                    end = new Date();
                    e.printStackTrace();
                }
                String date = Dateparser.toDate(getActivity(), start);
                // A one-day event shows one date; otherwise the two dates are joined with " - ".
                if(!start.equals(end))
                    date += " - " + Dateparser.toDate(getActivity(), end);

                // A missing venue gives " " as the venue text, and a missing logo gives an empty
                // string.
                list.add(new TCListObject(o.get("id"), o.get("name"), date, DB.getFirstObject("venues", "id", o.get("venueid")).get("name", " "), o.get("thumblogo","")));
            }

            // datefrom '1970-01-01' marks a permanent event. These rows show a label instead of
            // dates and are excluded from the past section below.
            events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom = '1970-01-01'");

            if(events.size() > 0)
                list.add(Localization.getStringByName(getActivity(), "event_label_permanent_event", R.string.permanentevents));

            for(TCObject o : events) {
                list.add(new TCListObject(o.get("id"), o.get("name"), Localization.getStringByName(getActivity(), "event_label_permanent", R.string.permanentevents), DB.getFirstObject("venues", "id", o.get("venueid")).get("name", " "), o.get("thumblogo","")));
            }

            // Future events start strictly after today, so an event starting today lands in the
            // current section as long as its dateto is today or later.
            events = DB.getQueryFromDb("SELECT * FROM events WHERE datefrom > '" + dnow + "' ORDER BY datefrom ASC");
            if(events.size() > 0)
                list.add(Localization.getStringByName(getActivity(), "event_label_future", R.string.futurevents));
            for(TCObject o : events) {

                Date start, end;
                try {
                    start = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("datefrom"));
                    end = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("dateto"));
                } catch (ParseException e) {
                    start = new Date();
                    end = new Date();
                    e.printStackTrace();
                }
                String date = Dateparser.toDate(getActivity(), start);
                if(!start.equals(end))
                    date += " - " + Dateparser.toDate(getActivity(), end);

                list.add(new TCListObject(o.get("id"), o.get("name"), date, DB.getFirstObject("venues", "id", o.get("venueid")).get("name", " "), o.get("thumblogo","")));
            }

            // Past events are those whose dateto is before today, listed newest first.
            events = DB.getQueryFromDb("SELECT * FROM events WHERE dateto < '" + dnow + "' AND datefrom != '1970-01-01' ORDER BY datefrom DESC, dateto DESC");
            if(events.size()>0)
                list.add(Localization.getStringByName(getActivity(), "event_label_past", R.string.pastevents));
            for(TCObject o : events) {
                Date start, end;
                try {
                    start = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("datefrom"));
                    end = new SimpleDateFormat("yyyy-MM-dd").parse(o.get("dateto"));
                } catch (ParseException e) {
                    start = new Date();
                    end = new Date();
                    e.printStackTrace();
                }
                String date = Dateparser.toDate(getActivity(), start);
                if(!start.equals(end))
                    date += " - " + Dateparser.toDate(getActivity(), end);

                list.add(new TCListObject(o.get("id"), o.get("name"), date, DB.getFirstObject("venues", "id", o.get("venueid")).get("name", " "), o.get("thumblogo","")));
            }

            TCListObject.TCListObjectAdapter adapter = new EventTCListAdapter(getActivity(),list,R.drawable.icon_agenda);
            adapter.setLayout(R.layout.cell_tcobject_no_initial);
            setListAdapter(adapter);
        }


    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object o = l.getAdapter().getItem(position);
        // Header rows are Strings, so only clicks on TCListObject rows open an event; the exact
        // class check also excludes any subclass.
        if (o.getClass().equals(TCListObject.class)) {
            TCListObject tlo = (TCListObject)o;
            String eventid = tlo.getId();
            Event.getInstance().setId(eventid);
            Intent intent = new Intent();
            intent.putExtra("eventid", eventid);
            Navigation.open(getActivity(), intent, Navigation.EVENT_LOAD,"");

        }
    }

    /**
     * Paints event rows white, while header rows keep the styling from TCListObjectAdapter.
     */
    private class EventTCListAdapter extends TCListObject.TCListObjectAdapter {
        public EventTCListAdapter(Context context, List list, int defaultIcon) {
            super(context, list, defaultIcon);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Replace color when TCListObject
            if(getItem(position) instanceof TCListObject){
                v.setBackgroundColor(Color.WHITE);
            }
            return v;
        }
    }

}
