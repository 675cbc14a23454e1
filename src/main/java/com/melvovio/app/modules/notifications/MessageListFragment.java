/*
 * Shows the current user's inbox messages from the local database as a list. A caller-supplied SQL
 * query is run with the user id bound to it. newInstance stores the query, and every onResume
 * calls setupList. setupList builds one row per cursor row, each with a "messages:<id>" key, then one
 * per pushed text with a "push:<id>" key, and wraps the rows in the inner adapter. A tap marks the row read and opens a detail screen.
 * updateList can switch the rows to a checkbox layout. The ids list, recreated by each setupList,
 * collects the keys of checked rows for callers of getIds.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MessageListFragment extends ListFragment {

    /**
     * The root view is inflated once and reused. On later onCreateView calls it is first detached
     * from its old parent, because a view cannot be added to a second parent.
     */
    private View v;
    private String query;
    private TCListObjectAdapter adapter;
    private ArrayList<String> ids;
    /**
     * The value -1 means no layout override. updateList stores a layout here so that the adapter
     * rebuilt on each resume applies it again.
     */
    private int layout = -1;

    /**
     * The query must take exactly one bound argument, the user id, and return the columns that
     * setupList reads.
     */
    public static MessageListFragment newInstance(String query) {
        MessageListFragment fr = new MessageListFragment();
        fr.query = query;
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (v == null) {
            v = inflater.inflate(R.layout.listview, container, false);
        } else {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so a message read in the detail screen is no longer
        // bold on return.
        setupList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long rowId) {

        TCListObject tlo = (TCListObject) l.getItemAtPosition(position);

        // Row keys have the form "type:id", and the type is also the table name. For example,
        // "messages:42" updates table messages where id == '42'.
        String type = tlo.getId().split(":")[0];
        String id = tlo.getId().split(":")[1];

        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        // The read flag is set before navigating, so the rebuild in onResume shows the row as
        // read.
        DB.update(type, cv, "id == '" + id + "'");

        // Push rows pass their text to the detail screen. Message rows pass the id and use the
        // text as the screen title.
        if (type.equals("push")) {
            Intent intent = new Intent();
            intent.putExtra("text", tlo.getText());
            Navigation.open(getActivity(), intent, Navigation.NOTI_DETAIL, Localization.getStringByName(getActivity(), "inbox_title_detail", R.string.detail));
        } else if (type.equals("messages")) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            Navigation.open(getActivity(), intent, Navigation.NOTI_DETAIL, tlo.getText());
        }
    }

    /**
     * The list is replaced by each setupList, so a reference taken before a reload stops receiving
     * checkbox changes.
     */
    public ArrayList<String> getIds() {
        return ids;
    }

    /**
     * Only exact TCListObject items are bound. Any other item, and any row that throws while
     * binding, is drawn as an empty View.
     */
    private class TCListObjectAdapter extends ArrayAdapter {

        private int textcolor;
        private LayoutInflater mInflater;
        /**
         * This is the default row layout. setLayout only affects rows inflated afterwards, and
         * recycled views keep the layout they were inflated with.
         */
        private int layout = R.layout.cell_tcobject_time_old;

        public TCListObjectAdapter(List items) {
            super(getActivity(), 0, items);
            textcolor = LO.getLo("textcolor");
            mInflater = LayoutInflater.from(getActivity());
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            Object o = getItem(position);
            if (o.getClass() == TCListObject.class) {
                final TCListObject tlo = (TCListObject) o;

                if (convertView == null)
                    convertView = mInflater.inflate(layout, null);

                UI.setFont((TextView) convertView.findViewById(R.id.text));
                UI.setFont((TextView) convertView.findViewById(R.id.sub1));
                UI.setFont((TextView) convertView.findViewById(R.id.sub2));

                TextView text = (TextView) convertView.findViewById(R.id.text);
                TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
                TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
                convertView.findViewById(R.id.icon).setVisibility(View.GONE);

                text.setTextColor(textcolor);
                sub1.setTextColor(textcolor);
                sub2.setTextColor(textcolor);

                // A failure anywhere below, such as a missing database row or a key without a
                // colon, gives a blank row instead of a crash.
                try {
                    if (tlo.getText() == null) {
                        text.setVisibility(View.GONE);
                    } else {
                        text.setText(Converter.unicodeToString(Html.fromHtml(tlo.getText()).toString()));
                    }

                    String type = tlo.getId().split(":")[0];
                    String id = tlo.getId().split(":")[1];

                    // Unread items are shown in bold
                    if (DB.getFirstObject(type, "id", id).get("read", "1").equals("0")) {
                        text.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        text.setTypeface(Typeface.DEFAULT);
                    }

                    if (tlo.getSub1() != null) {
                        sub1.setText(Converter.unicodeToString(Html.fromHtml(tlo.getSub1()).toString()));
                        sub1.setVisibility(View.VISIBLE);
                    } else {
                        sub1.setVisibility(View.GONE);
                        // Without a subtitle, the title gets fixed pixel margins. The cast assumes
                        // the title sits inside a LinearLayout in every row layout used.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
                        lp.setMargins(10, 15, 10, 15);
                        text.setLayoutParams(lp);
                    }

                    if (tlo.getSub2() == null) {
                        sub2.setVisibility(View.GONE);
                    } else {
                        sub2.setText(tlo.getSub2());
                    }

                    // The checkbox exists only in the checkbox layout. It is shown for rows whose
                    // ispremium flag was set from the meeting status's isDeletable in setupList.
                    if (layout == R.layout.cell_tcobject_checkbox) {
                        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                        checkbox.setOnCheckedChangeListener(null);
                        checkbox.setChecked(ids.contains(tlo.getId()));

                        if (tlo.ispremium) {
                            checkbox.setVisibility(View.VISIBLE);
                        } else {
                            checkbox.setVisibility(View.INVISIBLE);
                        }

                        // The listener is set again on every bind, so a recycled checkbox adds or
                        // removes the key of the row it currently shows.
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    ids.add(tlo.getId());
                                } else {
                                    ids.remove(tlo.getId());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    v = new View(getContext());
                    return v;
                }

                v = convertView;
            } else {
                v = new View(getContext());
            }
            return v;
        }
    }


    public void setupList() {
        // The method returns early when the fragment is not attached, because the context is
        // needed for the date formatting and the user id.
        if (getActivity() == null)
            return;

        ids = new ArrayList<String>();

        // Stored timestamps are GMT strings in this pattern. A message from today shows only its
        // time; older ones show their date. If parsing fails, the time is left empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String lang = User.getLanguage(getActivity(), Event.getInstance().getId());
        Cursor c = DB.getDatabase().rawQuery(query, new String[]{UserModule.getUserId(getActivity())});

        ArrayList<Object> items = new ArrayList<Object>();

        if (c.moveToFirst()) {

            // Column indexes are resolved once, before the loop, rather than for every row.
            int timestampcreatedIndex = c.getColumnIndex("timestampcreated");
            int titleIndex = c.getColumnIndex("title");
            int meetingconfirmedIndex = c.getColumnIndex("meetingconfirmed");
            int descriptionIndex = c.getColumnIndex("description");
            int idIndex = c.getColumnIndex("id");
            int nameIndex = c.getColumnIndex("name");
            int fallBackNameIndex = c.getColumnIndex("senderusername");

            do {
                String time = "";
                try {
                    Date date = sdf.parse(c.getString(timestampcreatedIndex));
                    if (DateUtils.isToday(date.getTime())) {
                        time = Dateparser.toTime(getActivity(), date, lang);
                    } else {
                        time = Dateparser.toDate(getActivity(), date, lang);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The name is taken from the first available of name, a non-empty senderusername,
                // title, or else the app name. A literal "Push" is also replaced by the app name.
                String name = getString(R.string.app_name);
                if (c.getString(nameIndex) != null) {
                    name = c.getString(nameIndex);
                } else if (c.getString(fallBackNameIndex) != null && !c.getString(fallBackNameIndex).isEmpty()) {
                    name = c.getString(fallBackNameIndex);
                } else if (c.getString(titleIndex) != null) {
                    name = c.getString(titleIndex);
                }
                if (name.equals("Push")) {
                    name = getString(R.string.app_name);
                }
                // The subtitle is the title plus any meeting status. For example, the title
                // "Lunch" with a status becomes "Lunch (<status>)". If the result is empty or
                // "Push", the description is used instead.
                String sub1 = c.getString(titleIndex);
                MessageDetailFragment.MeetingStatus status = new MessageDetailFragment.MeetingStatus(getActivity(), c.getString(meetingconfirmedIndex));
                if (status.hasStatus()) {
                    sub1 += String.format(" (%1$s)", status.getStatus());
                }
                if (sub1 == null || sub1.equals("") || sub1.equals("Push")) {
                    sub1 = c.getString(descriptionIndex);
                }
                // The "messages:" prefix makes the click handler update the messages table.
                // isDeletable becomes the flag that shows the checkbox.
                items.add(new TCListObject(
                        "messages:" + c.getString(idIndex),
                        status.isDeletable(),
                        name,
                        sub1,
                        time,
                        null));
            } while (c.moveToNext());
        }
        c.close();
        // Pushed texts (table push) have no sender or time; the "push:" prefix makes the click
        // handler pass the text on.
        for (TCObject push : DB.getListFromDb("push", "id +0 DESC"))
            items.add(new TCListObject("push:" + push.get("id"), push.get("message"), null, null, null));

        adapter = new TCListObjectAdapter(items);

        // A layout chosen earlier through updateList is applied to the new adapter.
        if (layout != -1)
            adapter.setLayout(layout);

        setListAdapter(adapter);
    }

    /**
     * This must be called after setupList has created the adapter. Setting the adapter again makes
     * the list re-inflate its rows with the new layout, and storing the layout keeps it for later
     * rebuilds.
     */
    public void updateList(int layout) {
        adapter.setLayout(layout);
        setListAdapter(adapter);
        this.layout = layout;
    }
}
