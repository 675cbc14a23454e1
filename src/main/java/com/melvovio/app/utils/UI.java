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
    public static void AddMetaData2017(android.support.v4.app.Fragment fr, String table, String column, String id, View parent) {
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
        ((ViewGroup) (parent instanceof ScrollView ? ((ScrollView) parent).getChildAt(0) : parent)).addView(c);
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

    /** Adds a "name: value" row to parent for each metavalue of the item (parentType table, parentId id), in sortorder. */
    public static void AddMetaData(android.support.v4.app.Fragment fr, String table, String id, View parent) {
        for (TCObject meta : com.melvovio.app.utils.database.DB.getListFromDb("metavalues", "parentId", id, "sortorder +0")) {
            if (table.equals(meta.get("parentType")) && meta.has("value"))
                addCell(parent, meta.get("name", "") + ": " + meta.get("value"));
        }
    }
}
