/*
 * Builds the view from cells added in order: sender, creation time, bold title and HTML
 * description. For meeting messages it then adds the meeting point, the time and the status.
 * Without an id argument only the push text is shown and the database is not touched.
 * MeetingStatus maps the meetingconfirmed code to a localized label and also decides whether a
 * message may be deleted.
 */
package com.melvovio.app.modules.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

/**
 * One inbox message (extra id, a row of table messages) or one push text (extra text). A meeting message also
 * shows its meeting point, time and status. Opening a message marks it read.
 */
public class MessageDetailFragment extends BaseFragment {

    /** The status of a meeting message from messages.meetingconfirmed: "0" pending, "1" accepted, "2" declined; none for other messages. */
    public static class MeetingStatus {
        /**
         * Used only to look up the localized labels.
         */
        private final Context context;
        private final String confirmed;

        public MeetingStatus(Context context, String meetingconfirmed) {
            this.context = context;
            // null becomes "", so the equals checks below never meet null; "" or any other code
            // means no status.
            this.confirmed = meetingconfirmed == null ? "" : meetingconfirmed;
        }

        public boolean hasStatus() {
            // Only these three codes count; "3" or "" has no status.
            return confirmed.equals("0") || confirmed.equals("1") || confirmed.equals("2");
        }

        public String getStatus() {
            if (confirmed.equals("1"))
                return Localization.getStringByName(context, "inbox_label_meeting_accepted", R.string.Meeting_accepted);
            if (confirmed.equals("2"))
                return Localization.getStringByName(context, "inbox_label_meeting_declined", R.string.Meeting_declined);
            // Reached for "0", which gives pending, and for codes without status, which give "".
            return hasStatus() ? Localization.getStringByName(context, "inbox_label_meeting_pending", R.string.Meeting_pending) : "";
        }

        /** A meeting request that still waits for an answer is kept. */
        public boolean isDeletable() {
            // "1", "2" and messages without a code, such as "", may be deleted; only "0" returns
            // false.
            return !confirmed.equals("0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_scrollview, container, false);
        ViewGroup content = (ViewGroup) v.findViewById(R.id.content);
        Bundle args = getArguments();
        // The push-text path returns before the update, so a push text marks nothing read.
        if (args.getString("id") == null) {
            UI.addCell(content, args.getString("text", ""));
            return v;
        }
        TCObject message = DB.getFirstObject("messages", "id", args.getString("id"));
        ContentValues cv = new ContentValues();
        cv.put("read", "1");
        // The message is marked read as soon as its view is built.
        DB.update("messages", cv, "id = ?", new String[]{args.getString("id")});

        // Each optional field gets a cell only when message.has reports it.
        if (message.has("senderusername"))
            UI.addCell(content, message.get("senderusername"));
        if (message.has("timestampcreated"))
            UI.addCell(content, Dateparser.toDateTime(getActivity(), message.get("timestampcreated")));
        if (message.has("title"))
            UI.addCell(content, Html.fromHtml("<b>" + message.get("title") + "</b>"));
        // The description always gets a cell, which is empty when the field is missing.
        UI.addCell(content, Html.fromHtml(message.get("description", "")));
        MeetingStatus status = new MeetingStatus(getActivity(), message.get("meetingconfirmed"));
        // The meeting block shows only for the codes "0", "1" and "2".
        if (status.hasStatus()) {
            if (message.has("meetingpoiname"))
                UI.addCell(content, message.get("meetingpoiname"));
            if (message.has("meetingdatetime"))
                UI.addCell(content, Dateparser.toDateTime(getActivity(), message.get("meetingdatetime")));
            UI.addCell(content, status.getStatus());
        }
        return v;
    }
}
