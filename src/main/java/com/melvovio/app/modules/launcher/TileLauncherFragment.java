/*
 * Builds a grid of launcher tiles from the launchers rows that match the given type and typeid.
 * onActivityCreated sets the screen background, either a plain color or a bitmap loaded
 * asynchronously, then reads the arguments and calls setupList, but only when the view was freshly
 * inflated. setupList drops rows that LauncherUtil has no fragment for, then lays tiles into the
 * box container. Ordinary tiles are paired side by side in rows at half weight each, while icons
 * whose names mark them as wide or tall go straight into the box at full width. Half-filled rows
 * are padded with a blank tile.
 */
package com.melvovio.app.modules.launcher;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class TileLauncherFragment extends BaseListFragment {

    private String type;

    private String typeid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh layout is inflated only when Check.inflateView(v) says so; otherwise the
        // existing v is detached from its old parent so it can be returned again, and retained is
        // set so onActivityCreated skips setup and does not add the tiles a second time.
        if (Check.inflateView(v)) {
            v = inflater.inflate(R.layout.tileview, container, false);
        } else {
            retained = true;
            ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!retained) {

            // With no launcherBackground URL the view takes launcherBackgroundColor; otherwise the
            // bitmap arrives later through the listener.
            if (LO.getLoUrl("launcherBackground") == null) {
                getView().setBackgroundColor(LO.getLo("launcherBackgroundColor"));
            } else {
                new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("launcherBackground"),
                        new FastImageLoader.LoadBitmapListener() {
                            @Override
                            public void bitmapLoaded(Bitmap b) {
                                View v = getView();
                                // The load finishes asynchronously, so the view may already be
                                // gone; a null view simply skips the background.
                                if (v != null) {
                                    v.setBackgroundDrawable(new BitmapDrawable(b));
                                }
                            }
                        }, getActivity());
            }

            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");

            setupList();
        }
    }


    public void setupList() {

        // The ordering adds 0 to order_value so it sorts numerically, highest first, with id
        // breaking ties.
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");

        /** FIlter out non existing modules! */
        List<TCObject> toRemove = new ArrayList<TCObject>();
        // Items are collected in a second list and removed afterwards, since removing from list
        // inside its own for-each loop would throw ConcurrentModificationException.
        for (TCObject item : list) {
            if (!LauncherUtil.hasFragment(item))
                toRemove.add(item);
        }
        for (TCObject remove : toRemove) list.remove(remove);

        // The box is looked up through the activity, not this fragment's view, and receives every
        // row and full-width tile.
        final LinearLayout box = (LinearLayout) getActivity().findViewById(R.id.box);

        LayoutInflater li = LayoutInflater.from(getContext());

        FastImageLoader fil = new FastImageLoader(getContext());

        // row holds at most two half-width tiles and is added to box once full, or padded when
        // interrupted.
        LinearLayout row = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        row.setLayoutParams(layoutparams);
        row.setOrientation(LinearLayout.HORIZONTAL);

        // While firstRow is true tiles keep their layout top margin; once any row or full-width
        // tile has been added, later tiles get topMargin 0.
        boolean firstRow = true;

        for (final TCObject item : list) {
            String icon = item.get("icon", "");

            // Names with _2h_ or _2h.png choose the tall cell layout; all other icons use the
            // normal one.
            if (icon.contains("_2h_") || icon.contains("_2h.png")) {
            	v = li.inflate(R.layout.cell_tile_launcher_2h,box,false);
            } else {
                v = li.inflate(R.layout.cell_tile_launcher, box, false);
            }

		((ImageView)v.findViewById(R.id.rounded_1)).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.rounded_top_left, LO.getLo("launcherBackgroundColor")));
		((ImageView)v.findViewById(R.id.rounded_2)).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.rounded_top_right, LO.getLo("launcherBackgroundColor")));
		((ImageView)v.findViewById(R.id.rounded_3)).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.rounded_bottom_left, LO.getLo("launcherBackgroundColor")));
		((ImageView)v.findViewById(R.id.rounded_4)).setImageDrawable(UI.getColorOverlay(getContext(), R.drawable.rounded_bottom_right, LO.getLo("launcherBackgroundColor")));

		fil.DisplayImage(icon, (ImageView) v.findViewById(R.id.icon));
		TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(item.get("title"));
		// The title background falls back from launcherTitleBackgroundColor to navbarColor to
		// 000000; the value must be six hex digits without a leading '#'.
		String color = LO.getLoValue("launcherTitleBackgroundColor");
		if (color == null)
			color = LO.getLoValue("navbarColor");
		if (color == null)
			color = "000000";
		// Prefixing 80 adds an alpha byte in #AARRGGBB form at about half opacity; for example
		// 000000 becomes #80000000, a semi-transparent black.
		text.setBackgroundColor(Color.parseColor("#80" + color));
            text.setTextColor(LO.getLo("launcherTextColor"));

		// The listener captures this item and opens its module by id through LauncherUtil.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LauncherUtil.open(getActivity(), item.get("id"));
			}
		});


            // Icons containing _2.png, _2_, _2h.png or _2h_ are full-width tiles that bypass row
            // and go straight into box.
            if (icon.contains("_2.png") || icon.contains("_2_") || icon.contains("_2h.png") || icon.contains("_2h_")) {
                // A lone half tile gets a blank partner and its row is flushed first; for example
                // half, wide, half yields row [half, blank], wide, then row [half, blank] at the
                // end.
                if (row.getChildCount() == 1) {
                    /** If 2w or 2h image is added, if there already is one on this row, fill up the second with 'empty' buttons */
                    RelativeLayout emptyTile = (RelativeLayout) li.inflate(R.layout.cell_tile_launcher, box, false);
                    emptyTile.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyTile.getLayoutParams();
                    params.weight = .5f;
                    if (!firstRow)
                        params.topMargin = 0;
                    emptyTile.setLayoutParams(params);
                    emptyTile.removeAllViews();

                    row.addView(emptyTile);
                    box.addView(row);

                    firstRow = false;
                    row = new LinearLayout(getContext());
                    layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    row.setLayoutParams(layoutparams);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                if (!firstRow)
                    params.topMargin = 0;
                v.setLayoutParams(params);
                box.addView(v);
                firstRow = false;

                Log.v("FRD", "View added to box: " + ((LinearLayout.LayoutParams) (v.getLayoutParams())).topMargin + ", " + ((LinearLayout.LayoutParams) (v.getLayoutParams())).bottomMargin);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.weight = .5f;
                // The second tile in a row drops its left margin, so only the first keeps the
                // layout's left margin.
                if (row.getChildCount() == 1)
                    params.leftMargin = 0;
                if (!firstRow)
                    params.topMargin = 0;
                v.setLayoutParams(params);
                row.addView(v);
                Log.v("FRD", "View added to row: " + ((LinearLayout.LayoutParams) (v.getLayoutParams())).topMargin + ", " + ((LinearLayout.LayoutParams) (v.getLayoutParams())).bottomMargin);

                if (row.getChildCount() == 2) {
                    box.addView(row);
                    Log.v("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) (row.getLayoutParams())).topMargin + ", " + ((LinearLayout.LayoutParams) (row.getLayoutParams())).bottomMargin);
                    firstRow = false;
                    row = new LinearLayout(getContext());
                    layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    row.setLayoutParams(layoutparams);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }

        // After the loop row holds zero or one tile; an empty row is discarded, and a single tile
        // is padded with a blank half before the row is added.
        if (row.getChildCount() != 0) {
            if (row.getChildCount() == 1) {
                /** Fill the unfinished last row with an empty tile */
                RelativeLayout emptyTile = (RelativeLayout) li.inflate(R.layout.cell_tile_launcher, box, false);
                emptyTile.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyTile.getLayoutParams();
                params.weight = .5f;
                emptyTile.setLayoutParams(params);
                emptyTile.removeAllViews();
                row.addView(emptyTile);

                Log.v("FRD", "Empty view added to row: " + ((LinearLayout.LayoutParams) (emptyTile.getLayoutParams())).topMargin + ", " + ((LinearLayout.LayoutParams) (emptyTile.getLayoutParams())).bottomMargin);
            }
            box.addView(row);
            Log.v("FRD", "Row added to box: " + ((LinearLayout.LayoutParams) (row.getLayoutParams())).topMargin + ", " + ((LinearLayout.LayoutParams) (row.getLayoutParams())).bottomMargin);
        }

    }
}
