package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.app.views.Cell;

public class UI {

    /** Colours the loading spinner(s) of the splash / event loading screen with navbarColor. */
    public static void setSplashLoadingBarColors(Activity act) {
        colorProgressBars(act.getWindow().getDecorView(), LO.getLo("navbarColor"));
    }

    private static void colorProgressBars(View v, int color) {
        if (v instanceof ProgressBar) {
            ((ProgressBar) v).getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                colorProgressBars(group.getChildAt(i), color);
        }
    }

    // The app ships no font asset, so views keep the platform font.
    public static void setFont(ViewGroup root) {
    }

    public static void setFont(TextView tv) {
    }

    /**
     * The drawable tinted with color. It is not mutated: like every use of that resource it shares the
     * tint, which callers rely on when they tint the viewpager markers before using them by id.
     */
    public static Drawable getColorOverlay(Context context, int drawableRes, int color) {
        Drawable d = ContextCompat.getDrawable(context, drawableRes);
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /** A transparent background that shows tableviewHighlight when pressed. */
    public static Drawable getBackground() {
        return getBackground(Color.TRANSPARENT);
    }

    /** A background of color that shows tableviewHighlight when pressed. */
    public static Drawable getBackground(int color) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(LO.getLo("tableviewHighlight")));
        states.addState(new int[]{}, new ColorDrawable(color));
        return states;
    }

    /** Sets the text of the TextView id in root. */
    public static void setText(int id, String text, View root) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Adds a plain row (text may be styled, e.g. from Html.fromHtml) to parent. */
    public static Cell addCell(View parent, CharSequence text) {
        Cell c = addCell(parent, "", null, null);
        c.setText(text);
        return c;
    }

    /** Adds a "name: value" row to parent for each row of table whose column is id, in sortorder. */
    public static void AddMetaData(android.support.v4.app.Fragment fr, String table, String column, String id, View parent) {
        for (TCObject meta : com.melvovio.app.utils.database.DB.getListFromDb(table, column, id, "sortorder +0")) {
            if (meta.has("value"))
                addCell(parent, meta.get("name", "") + ": " + meta.get("value"));
        }
    }

    /** Adds a row with the icon (may be null) and text to parent (a scrolling parent: to its content); listener may be null. */
    public static Cell addCell(View parent, String text, View.OnClickListener listener, Drawable icon) {
        Cell c = new Cell(parent.getContext());
        c.setText(text);
        c.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        if (listener != null)
            c.setOnClickListener(listener);
        // a screen's root holds its rows in R.id.container; a scrolling parent in its content
        View box = parent.findViewById(com.melvovio.globalequityorganization5855.R.id.container);
        if (!(box instanceof ViewGroup))
            box = parent instanceof ScrollView ? ((ScrollView) parent).getChildAt(0) : parent;
        ((ViewGroup) box).addView(c);
        return c;
    }

    /** Shows the image button id of the fragment's view with the drawable on a pressed-state background. */
    public static void tidyUpImageButton(Fragment fr, int id, int drawableRes, View.OnClickListener listener) {
        ImageView button = (ImageView) fr.getView().findViewById(id);
        button.setImageResource(drawableRes);
        button.setBackgroundDrawable(getBackground());
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public static void show(int id, View root) {
        root.findViewById(id).setVisibility(View.VISIBLE);
    }

    /** Sets the text colour of the TextView with that id under root. */
    public static void setTextColor(int id, int color, View root) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    public static void hide(int id, View root) {
        root.findViewById(id).setVisibility(View.GONE);
    }

    /** Adds a "name: value" row to parent for each metavalue of the item (parentType table, parentId id), in sortorder. */
    public static void AddMetaData(android.support.v4.app.Fragment fr, String table, String id, View parent) {
        for (TCObject meta : com.melvovio.app.utils.database.DB.getListFromDb("metavalues", "parentId", id, "sortorder +0")) {
            if (table.equals(meta.get("parentType")) && meta.has("value"))
                addCell(parent, meta.get("name", "") + ": " + meta.get("value"));
        }
    }

    /**
     * Adds a checkbox for a checkbox metadata field of the user's attendee card (meta: tc_metadata row with
     * the attendee's value); a change is stored in metavalues and sent with ProfileRequest.updateMetavalues.
     */
    public static void addCheckbox(ViewGroup container, final TCObject meta, String eventid) {
        if ("0".equals(meta.get("show")))
            return;
        final android.widget.CheckBox box = new android.widget.CheckBox(container.getContext());
        box.setText(meta.get("name", ""));
        box.setTextColor(LO.getLo("textcolor"));
        box.setChecked("1".equals(meta.get("value")));
        box.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton view, boolean checked) {
                android.content.Context context = view.getContext();
                String attendeeid = com.melvovio.app.utils.usermodule.UserModule.getAttendeeId(context);
                com.melvovio.app.modules.profile.util.ProfileRequest.updateMetavalues(context,
                        new org.json.JSONArray().put(storeMetavalue(attendeeid, meta, "checkbox", checked ? "1" : "0")));
            }
        });
        container.addView(box);
    }

    /**
     * Stores the attendee's value of a metadata field (meta: its tc_metadata row) in metavalues; returns the
     * value as ProfileRequest.updateMetavalues sends it.
     */
    public static org.json.JSONObject storeMetavalue(String attendeeid, TCObject meta, String type, String value) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("metaId", meta.get("id"));
        cv.put("parentType", "attendees");
        cv.put("parentId", attendeeid);
        cv.put("type", type);
        cv.put("name", meta.get("name"));
        cv.put("value", value);
        cv.put("sortorder", meta.get("sortorder"));
        com.melvovio.app.utils.database.DB.getDatabase().insertWithOnConflict("metavalues", null, cv,
                android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        try {
            return new org.json.JSONObject().put("metaid", meta.get("id")).put("attendeeid", attendeeid).put("value", value);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
