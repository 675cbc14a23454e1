/*
 * Shows the locally stored news of one category as a grid, with the newest article as a header
 * sized to half the screen width. On first activity creation it queries the news table for rows
 * whose column named by the "type" argument equals "typeid", newest first. setupHeader builds the
 * header from the first row, and the remaining rows become NewsItem entries with relative time
 * text for NewsAdapter. Taps on the header or on a grid cell open the news detail screen with the
 * article id, and padding cells with a null id ignore taps.
 */
package com.melvovio.app.modules.news;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.GridViewWithHeaderAndFooter;
import com.melvovio.globalequityorganization5855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private View v;
    private boolean retained;
    private String type;
    private String typeid;
    private GridViewWithHeaderAndFooter grid;

    /**
     * Arguments go into a Bundle, so the fragment can read them after being recreated.
     */
    public static NewsListFragment newInstance(String type, String typeid) {
        NewsListFragment fr = new NewsListFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("typeid", typeid);
        fr.setArguments(b);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in the feed fragment, a kept view is detached from its old parent and reused, and
        // retained skips setup later.
        if (Check.inflateView(v))
            v = inflater.inflate(R.layout.fragment_newslist, container, false);
        else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!retained) {
            type = getArguments().getString("type");
            typeid = getArguments().getString("typeid");
            grid = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.grid);
            ArrayList<NewsItem> items = new ArrayList<NewsItem>();
            // type is placed in the SQL as the column name, typeid is bound as the parameter, and
            // datum DESC puts the newest row first.
            Cursor cursor = DB.getDatabase().rawQuery("SELECT id, datum, title, image FROM news WHERE " + type + " == ? ORDER BY datum DESC", new String[] { String.valueOf(typeid) });
            // If no rows match, neither the header nor any grid items are created, and the grid is
            // left empty.
            if (cursor.moveToFirst()) {
                int indexId = cursor.getColumnIndex("id");
                int indexDatum = cursor.getColumnIndex("datum");
                int indexTitle = cursor.getColumnIndex("title");
                int indexImage = cursor.getColumnIndex("image");

                // The first (newest) item is shown as the header, the rest go into the grid
                setupHeader(cursor.getString(indexId), cursor.getString(indexTitle), cursor.getString(indexImage), cursor.getString(indexDatum));
                // moveToFirst left the cursor on the header row, so this loop starts with the
                // second row.
                while (cursor.moveToNext()) {
                    // datum is read in the Europe/Brussels time zone; if parsing fails, the
                    // current time is used instead.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
                    Date date = new Date();
                    try {
                        date = sdf.parse(cursor.getString(indexDatum));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Relative text with minute resolution, switching form after one week; the
                    // adapter later shows only the part before the first comma.
                    items.add(new NewsItem(cursor.getString(indexId), cursor.getString(indexTitle),
                            DateUtils.getRelativeDateTimeString(getActivity(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString()));
                }
            }
            cursor.close();
            // Pad to an even count so the two-column grid is filled
            if (items.size () % 2 == 1) {
                // Padding cell with a null id, which onItemClick ignores; for example, 5 remaining
                // rows become 6 cells.
                items.add(new NewsItem(null, "", ""));
            }
            grid.setAdapter(new NewsAdapter(items));
            grid.setOnItemClickListener(this);
        }
    }

    /**
     * Builds the header from the newest row; it runs before grid.setAdapter in onActivityCreated.
     */
    private void setupHeader(final String id, String title, String image, String datum) {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.view_news_header, grid, false);
        UI.setFont((ViewGroup) header);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        // Height is half the screen width; for example, a 1080-pixel-wide display gives a
        // 540-pixel header.
        params.height = width / 2;
        header.setLayoutParams(params);



        TextView text = (TextView) header.findViewById(R.id.text);
        TextView timeago = (TextView) header.findViewById(R.id.timeago);
        ImageView icon = (ImageView) header.findViewById(R.id.icon);

        // Titles are rendered as HTML, both here and in the grid cells.
        text.setText( Html.fromHtml(title));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
        Date date = new Date();
        try {
            date = sdf.parse(datum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the same relative format as the grid, keeping only the text before the first comma.
        timeago.setText(DateUtils.getRelativeDateTimeString(getActivity(),
                date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                0).toString().split(",")[0]);
        // A new image loader fetches the header image into icon.
        new FastImageLoader(getActivity()).DisplayImage(image, icon);
        grid.addHeaderView(header);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("id", id);
                Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL,
                        Localization.getStringByName(getActivity(), "news_title_detail", R.string.detail));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NewsItem item = (NewsItem) parent.getItemAtPosition(position);
        // A null id marks the padding cell, so tapping it does nothing.
        if (item.id != null) {
            Intent intent = new Intent();
            intent.putExtra("id", item.id);
            Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL,
                    Localization.getStringByName(getActivity(), "news_title_detail", R.string.detail));
        }
    }

    private class NewsAdapter extends BaseAdapter {
        private ArrayList<NewsItem> neswitems;

        public NewsAdapter(ArrayList<NewsItem> neswitems) {
            this.neswitems = neswitems;
        }

        @Override
        public int getCount() {
            return neswitems.size();
        }

        @Override
        public Object getItem(int position) {
            return neswitems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every cell reports id 0; onItemClick reads the NewsItem itself instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the font is applied only to newly inflated rows.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getActivity()).inflate(R.layout.cell_newsitem, parent, false);
                UI.setFont((ViewGroup) row);
            }
            TextView text = (TextView) row.findViewById(R.id.text);
            TextView time = (TextView) row.findViewById(R.id.time);

            NewsItem newsitem = (NewsItem) getItem(position);
            text.setText(Html.fromHtml(newsitem.title));
            // Shows only the part of the relative time text before the first comma.
            time.setText(newsitem.time.split(",")[0]);
            return row;
        }

    }

    /**
     * Row data for the grid; time holds the precomputed relative text, and a null id marks the
     * padding cell.
     */
    private class NewsItem {
        public String id;
        public String title;
        public String time;

        public NewsItem(String id, String title, String time) {
            this.id = id;
            this.title = title;
            this.time = time;
        }

    }
}
