/*
 * Models list rows and shows them. TCListObject holds a row's texts, image url, search text,
 * colour and display flags. TCListObjectAdapter mixes these rows with String headers in one list
 * and takes colours from LO for normal, premium and separator rows. For the image it chooses
 * between a loaded picture, a placeholder and the text's initial. Its filter matches typed text
 * against title plus search text, keeping headers only above rows that match.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row: id, title text, up to three sub texts and an image url (null = no image, "" = the
 * placeholder). Lists mix these with String items, which are section headers.
 */
public class TCListObject {

    /**
     * search, color and sub3 are optional and start null; separator starts false.
     */
    private String id, text, sub1, sub2, sub3, img, search, color;
    private boolean separator;
    public boolean ispremium;
    /** Extra flags, e.g. "childcount:0" for a group without children. */
    public String extra = "";

    public TCListObject(String id, String text, String sub1, String sub2, String img) {
        this(id, text, sub1, sub2, null, img);
    }

    public TCListObject(String id, String text, String sub1, String sub2, String sub3, String img) {
        this.id = id;
        this.text = text;
        this.sub1 = sub1;
        this.sub2 = sub2;
        this.sub3 = sub3;
        this.img = img;
    }

    public TCListObject(String id, String text, String sub1, String sub2, String img, boolean ispremium) {
        this(id, text, sub1, sub2, null, img);
        this.ispremium = ispremium;
    }

    /**
     * Same as the constructor above, with the premium flag moved to the second argument.
     */
    public TCListObject(String id, boolean ispremium, String text, String sub1, String sub2, String img) {
        this(id, text, sub1, sub2, img, ispremium);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getSub1() {
        return sub1;
    }

    public String getSub2() {
        return sub2;
    }

    public String getSub3() {
        return sub3;
    }

    public String getImg() {
        return img;
    }

    /** Extra text that a search filter matches besides the title. */
    public String getSearch() {
        return search;
    }

    public TCListObject setSearch(String search) {
        this.search = search;
        return this;
    }

    /** The search text made of the given columns of the row. */
    public TCListObject setSearch(TCObject row, String... columns) {
        StringBuilder sb = new StringBuilder();
        // Missing columns count as empty; values are joined by spaces and the ends trimmed, e.g.
        // columns holding "a" and "b" give "a b".
        for (String column : columns)
            sb.append(row.get(column, "")).append(' ');
        return setSearch(sb.toString().trim());
    }

    /** A colour such as "#ff0000", shown in the row's color view. */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /** Draws this row in the section-header colours. */
    public void showAsSeparator() {
        separator = true;
    }

    public boolean isShownAsSeparator() {
        return separator;
    }

    /**
     * Binds TCListObject rows (ids text, initial, sub1, sub2, sub3, icon, color; each optional) and
     * String section headers (layout separator). defaultImage is the placeholder drawable for an
     * empty image url; 0 hides the image and 1 shows initials only.
     */
    public static class TCListObjectAdapter extends ArrayAdapter<Object> {

        private int layout = R.layout.cell_tcobject;
        private final int defaultImage;
        private final FastImageLoader fil;

        public TCListObjectAdapter(Context context, List list) {
            // defaultImage 0: rows with an empty image url show no image.
            this(context, list, 0);
        }

        public TCListObjectAdapter(Context context, List list, int defaultImage) {
            super(context, 0, list);
            this.defaultImage = defaultImage;
            fil = new FastImageLoader(context);
        }

        /** showIndexer: no list that passes true enables fast scrolling, so no index is kept. */
        public TCListObjectAdapter(Context context, List list, int defaultImage, boolean showIndexer) {
            this(context, list, defaultImage);
        }

        /** The row layout; rows already inflated keep theirs. */
        public void setLayout(int layout) {
            this.layout = layout;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            Object o = getItem(position);
            LayoutInflater li = LayoutInflater.from(getContext());

            if (o instanceof String) {
                // Header views are inflated anew each time and carry no "tlo" tag, so they are
                // never reused for TCListObject rows.
                row = li.inflate(R.layout.separator, parent, false);
                TextView tv = (TextView) row.findViewById(R.id.text);
                setText(tv, (String) o, LO.getLo("separatorTextColor"));
                tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
                return row;
            }
            // Items of any other type get an empty view.
            if (!(o instanceof TCListObject))
                return new View(getContext());

            TCListObject tlo = (TCListObject) o;
            // The "tlo" tag marks views inflated here; any other recycled view is replaced.
            if (row == null || !"tlo".equals(row.getTag())) {
                row = li.inflate(layout, parent, false);
                row.setTag("tlo");
            }

            int textColor = LO.getLo("textcolor");
            int bg = Color.TRANSPARENT;
            // A separator row takes the header colours even if it is also premium.
            if (tlo.isShownAsSeparator()) {
                textColor = LO.getLo("separatorTextColor");
                bg = LO.getLo("seperatorBackgroundColor");
            } else if (tlo.ispremium) {
                textColor = LO.getLo("premiumCellTextColor");
                bg = LO.getLo("premiumCellBgColor");
            }
            row.setBackgroundColor(bg);

            setText((TextView) row.findViewById(R.id.text), tlo.getText(), textColor);
            setText((TextView) row.findViewById(R.id.sub1), tlo.getSub1(), textColor);
            setText((TextView) row.findViewById(R.id.sub2), tlo.getSub2(), textColor);
            setText((TextView) row.findViewById(R.id.sub3), tlo.getSub3(), textColor);

            View colorView = row.findViewById(R.id.color);
            if (colorView != null) {
                // INVISIBLE keeps the colour view's space in the layout, whether or not the row
                // has a colour.
                colorView.setVisibility(tlo.getColor() == null ? View.INVISIBLE : View.VISIBLE);
                if (tlo.getColor() != null)
                    colorView.setBackgroundColor(Color.parseColor(tlo.getColor()));
            }

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView initial = (TextView) row.findViewById(R.id.initial);
            // Hidden first because a recycled row may still show an initial from its previous
            // item.
            if (initial != null)
                initial.setVisibility(View.GONE);
            if (icon == null)
                return row;

            String img = tlo.getImg();
            // Reset to visible because a recycled row may have hidden its icon.
            icon.setVisibility(View.VISIBLE);
            // A null url, or an empty url with defaultImage 0, shows no image.
            if (img == null || (img.isEmpty() && defaultImage == 0)) {
                icon.setVisibility(View.GONE);
            } else if (!img.isEmpty()) {
                // With a url, the placeholder (above 1) or an empty image shows while the loader
                // fetches it.
                if (defaultImage > 1)
                    icon.setImageResource(defaultImage);
                else
                    icon.setImageDrawable(null);
                fil.DisplayImage(img, icon);
            } else if (initial != null && tlo.getText() != null) {
                icon.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                initial.setText(Converter.getInitial(tlo.getText()).toUpperCase());
            } else if (defaultImage > 1) {
                // No initial possible: the placeholder is tinted with placeholderOverlayColor.
                icon.setImageDrawable(UI.getColorOverlay(getContext(), defaultImage, LO.getLo("placeholderOverlayColor")));
            } else {
                // defaultImage 1 or below with no initial leaves no image.
                icon.setVisibility(View.GONE);
            }
            return row;
        }

        /** The rows as given, kept when a search first filters them. */
        private List<Object> all;

        /**
         * A search keeps the rows whose text or search text contains the typed text (case and
         * accents ignored), and the section headers that still have rows under them.
         */
        @Override
        public Filter getFilter() {
            // The snapshot is taken on the first call only. Every later filter works from it, not
            // from the adapter's current contents, which publishResults replaces.
            if (all == null) {
                all = new ArrayList<Object>();
                for (int i = 0; i < getCount(); i++)
                    all.add(getItem(i));
            }
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence cs) {
                    // A null query counts as empty, and an empty string is contained in every
                    // text, so it shows all rows.
                    String q = Normalizer.removeDiacritic(cs == null ? "" : cs.toString().toLowerCase());
                    List<Object> out = new ArrayList<Object>();
                    // Holds the latest header not yet output. It is added just before the first
                    // match under it, then cleared so it appears once. E.g. [A, r1, r2, B, r3],
                    // with only r2 matching, gives [A, r2]; B is dropped.
                    Object header = null;
                    for (Object o : all) {
                        if (!(o instanceof TCListObject)) {
                            header = o;
                            continue;
                        }
                        TCListObject tlo = (TCListObject) o;
                        String in = tlo.getText() + " " + (tlo.getSearch() == null ? "" : tlo.getSearch());
                        if (Normalizer.removeDiacritic(in.toLowerCase()).contains(q)) {
                            if (header != null)
                                out.add(header);
                            header = null;
                            out.add(tlo);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = out;
                    results.count = out.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence cs, FilterResults results) {
                    // Notification is switched off during clear and addAll so the list changes
                    // once. notifyDataSetChanged turns automatic notification back on.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<Object>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        private static void setText(TextView tv, String text, int color) {
            // Layouts may omit any text view; a missing one is skipped.
            if (tv == null)
                return;
            tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
            // Only text containing "<br>" is parsed as HTML; other text is shown literally.
            tv.setText(text != null && text.contains("<br>") ? android.text.Html.fromHtml(text) : text);
            tv.setTextColor(color);
            UI.setFont(tv);
        }
    }
}
