package com.melvovio.app.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A social-feed row (a tweet or a Facebook post) with a row layout of its own: params maps view
 * ids to texts, imgs maps view ids to image urls, and img is the author's picture.
 */
public class TCListObject2 {

    public String id, img, html;
    public Date time;
    /** The row layout. */
    public int celLayout;
    public Map<Integer, String> params = new HashMap<Integer, String>();
    public Map<Integer, String> imgs = new HashMap<Integer, String>();

    /** Inflates each row's own layout and fills its texts and images by view id; img goes to the icon view. */
    public static class TCListObjectAdapter2 extends ArrayAdapter<TCListObject2> {

        private final FastImageLoader fil;

        public TCListObjectAdapter2(Context context, List<TCListObject2> list) {
            super(context, 0, list);
            fil = new FastImageLoader(context);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            TCListObject2 o = getItem(position);
            if (row == null || !Integer.valueOf(o.celLayout).equals(row.getTag())) {
                row = LayoutInflater.from(getContext()).inflate(o.celLayout, parent, false);
                row.setTag(o.celLayout);
            }
            for (Map.Entry<Integer, String> e : o.params.entrySet()) {
                TextView tv = (TextView) row.findViewById(e.getKey());
                if (tv != null) {
                    tv.setText(e.getValue());
                    tv.setTextColor(LO.getLo("textcolor"));
                }
            }
            for (Map.Entry<Integer, String> e : o.imgs.entrySet()) {
                ImageView iv = (ImageView) row.findViewById(e.getKey());
                if (iv != null)
                    fil.DisplayImage(e.getValue(), iv);
            }
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            if (icon != null && o.img != null)
                fil.DisplayImage(o.img, icon);
            return row;
        }
    }
}
