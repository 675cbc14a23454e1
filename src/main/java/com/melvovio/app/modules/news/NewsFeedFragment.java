/*
 * Shows the current event's news and social posts as one feed sorted newest first, with an
 * action-bar button that slides a strip of per-source toggles in and out. onActivityCreated works
 * out which sources the event offers and counts them. On first creation it starts NewsFeedThread,
 * which fetches "getNews/complete", parses the "data" array into FeedObject items, sorts them and
 * installs a FeedAdapter on the UI thread. The show flags are shared between the toggle handlers
 * and FeedAdapter.getView, and each toggle builds a new adapter over the same items. The filter
 * menu item only appears if nEnabledModules is above one when the menu is created.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.globalequityorganization5855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFeedFragment extends BaseListFragment {
    /**
     * The full fetched list, replaced by NewsFeedThread on a background thread and read by every
     * FeedAdapter; filtering never removes entries from it.
     */
    private ArrayList<FeedObject> items;
    /**
     * Strip of source toggles, inflated on the first filter selection and afterwards only slid up
     * or down.
     */
    private View filter;
    private MenuItem filter_menu_item;
    /**
     * Root view kept across onCreateView calls, so a reused fragment returns the same view instead
     * of inflating a new one.
     */
    private View v;
    private String type;
    private String typeid;
    /**
     * Set when onCreateView reused v; onActivityCreated then skips the fetch and the scroll
     * listener setup.
     */
    private boolean retained;
    /**
     * The show flags start true; onOptionsItemSelected clears the flag of each source the event
     * lacks, and the toggles flip them.
     */
    private boolean showNews = true;
    private boolean showFacebook = true;
    private boolean showTwitter = true;
    private boolean showInstagram = true;
    /**
     * The enable flags record which sources the event offers; they are set in onActivityCreated
     * and read when the filter strip is built.
     */
    private boolean enableNews;
    private boolean enableFacebook;
    private boolean enableTwitter;
    private boolean enableInstagram;
    private short nEnabledModules = 0 ;    // How many feeds types do we have

    /**
     * Stores the arguments directly in fields; typeid is later passed to User.getLanguage when the
     * feed is fetched.
     */
    public static NewsFeedFragment newInstance(String type, String typeid) {
        NewsFeedFragment fr = new NewsFeedFragment();
        fr.type = type;
        fr.typeid = typeid;
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check.inflateView decides whether to inflate; otherwise the kept view is detached from
        // its old parent so it can be attached again.
        if (Check.inflateView(v))
            v = inflater.inflate(R.layout.listview, container, false);
        else {
            ((ViewGroup) v.getParent()).removeView(v);
            retained = true;
        }
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if ( nEnabledModules  > 1 )  // Only show this button if there are multiple options to be filtered
        {
            // Id 2011 is the value onOptionsItemSelected checks to recognise the filter button.
            filter_menu_item = menu.add(0, 2011, 0, "Filter");
            filter_menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // The icon is tinted with the "navigationColor" value from LO.
            filter_menu_item.setIcon( UI.getColorOverlay(getActivity(), R.drawable.feed_selection, LO.getLo("navigationColor")));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // News availability comes from ModuleUtil; each social source counts as available when the
        // event's first "social" row has the matching field.
        String eventid = Event.getInstance().getId();
        enableNews = ModuleUtil.hasModule(ModuleUtil.TABLE_NEWS, eventid);
        TCObject social = DB.getFirstObject("social", "eventid", eventid);
        enableFacebook = social.has("facebookid");
        enableTwitter = social.has("twittersearchurl");
        enableInstagram = social.has("instagramsearchurl");

        // Example: with news and a twitter search URL configured, nEnabledModules becomes 2 and
        // the filter button is shown.
        if ( enableNews )
            nEnabledModules++;
        if ( enableFacebook )
            nEnabledModules++;
        if ( enableTwitter )  {
            nEnabledModules++;
        }
        if ( enableInstagram ) {
            nEnabledModules++;
        }


        if (!retained) {
            // The fetch starts only while the loading view is hidden, and the view is then shown
            // if no adapter is set yet, so a fetch in progress is not started a second time.
            if (v.findViewById(R.id.loading).getVisibility() == View.GONE) {
                new NewsFeedThread().start();

                if (getListAdapter() == null)
                    v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }
            // Any change in scroll state while the strip is open replays the filter selection,
            // which slides the strip up and sets isFilterVisible back to false.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if(isFilterVisible){
                        onOptionsItemSelected(filter_menu_item);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * Whether the filter strip is slid into view; the scroll listener reads it and each filter
     * selection flips it.
     */
    boolean isFilterVisible = false;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 2011)
            return super.onOptionsItemSelected(item);
        // The first selection builds the strip inside the activity's abovelist container and wires
        // its toggles; later selections only animate it.
        if (filter == null) {
            LinearLayout abovelist = (LinearLayout) getActivity().findViewById(R.id.abovelist);
            abovelist.setVisibility(View.INVISIBLE);

            filter = getLayoutInflater(getActivity().getIntent().getExtras()).inflate(R.layout.feed_filter, null);
            abovelist.addView(filter);
            abovelist.setVisibility(View.VISIBLE);
            // Starts the strip shifted up by its own height, so the first selection's animation to
            // 0 slides it down into view.
            filter.setTranslationY(-filter.getHeight());

            // Toggles for sources the event lacks are hidden, and their show flag is cleared so
            // getView also hides items from those sources.
            if (!enableNews) {
                filter.findViewById(R.id.toggle_news).setVisibility(View.GONE);
                showNews = false;
            }
            if (!enableFacebook){
                filter.findViewById(R.id.toggle_facebook).setVisibility(View.GONE);
                showFacebook = false;
            }
            if (!enableInstagram) {
                filter.findViewById(R.id.toggle_instagram).setVisibility(View.GONE);
                showInstagram = false;
            }
            if (!enableTwitter) {
                filter.findViewById(R.id.toggle_twitter).setVisibility(View.GONE);
                showTwitter = false;
            }

            // Each toggle flips its flag, swaps its icon between the on and off image, and sets a
            // new FeedAdapter over the same items so every row is drawn again against the new
            // flags.
            filter.findViewById(R.id.toggle_news).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNews = !showNews;
                    if (showNews)
                        ((ImageView) v).setImageResource(R.drawable.feed_news_on);
                    else
                        ((ImageView) v).setImageResource(R.drawable.feed_news);
                    setListAdapter(new FeedAdapter(getActivity(), items));
                }
            });
            filter.findViewById(R.id.toggle_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFacebook = !showFacebook;
                    if (showFacebook)
                        ((ImageView) v).setImageResource(R.drawable.feed_facebook_on);
                    else
                        ((ImageView) v).setImageResource(R.drawable.feed_facebook);
                    setListAdapter(new FeedAdapter(getActivity(), items));
                }
            });
            filter.findViewById(R.id.toggle_instagram).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInstagram = !showInstagram;
                    if (showInstagram)
                        ((ImageView) v).setImageResource(R.drawable.feed_instagram_on);
                    else
                        ((ImageView) v).setImageResource(R.drawable.feed_instagram);
                    setListAdapter(new FeedAdapter(getActivity(), items));
                }
            });
            filter.findViewById(R.id.toggle_twitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTwitter = !showTwitter;
                    if (showTwitter)
                        ((ImageView) v).setImageResource(R.drawable.feed_twitter_on);
                    else
                        ((ImageView) v).setImageResource(R.drawable.feed_twitter);
                    setListAdapter(new FeedAdapter(getActivity(), items));
                }
            });
        }
        // Alternates between hidden, shifted up by the strip's height, and shown, at offset 0.
        if ( isFilterVisible ) {
            filter.animate().translationY(-filter.getHeight());
            isFilterVisible = false ;
        }
        else {
            filter.animate().translationY(0);
            isFilterVisible = true ;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only FeedObject rows open the detail screen; any other item is ignored.
        Object o = l.getItemAtPosition(position);
        if (o instanceof FeedObject) {
            FeedObject fo = (FeedObject) o;
            Intent intent = new Intent();


            // The detail screen gets the id and the whole object as JSON; newsType is added only
            // for the "twitter", "facebook" and "news" sources, so other sources open without that
            // extra.
            intent.putExtra("id", fo.id);
            intent.putExtra("feedObject", fo.toJson());

            if ( fo.source.equals("twitter") )
            {
                intent.putExtra("newsType", NewsDetailFragment.NewsType.TWITTER);
            }
            else if ( fo.source.equals("facebook") )
            {
                intent.putExtra("newsType", NewsDetailFragment.NewsType.FACEBOOK);
            }
            else if ( fo.source.equals("news") )
            {
                intent.putExtra("newsType", NewsDetailFragment.NewsType.NEWS);
            }



            // The screen title is looked up by the name "news_title_detail", with R.string.detail
            // passed along.
            Navigation.open(getActivity(), intent, Navigation.NEWS_DETAIL,
                    Localization.getStringByName(getActivity(), "news_title_detail", R.string.detail));
        }
    }

    /**
     * Adapter over the shared items list. It inflates a new cell for every position and ignores
     * convertView. An item whose source is switched off gets a bare View, so its position stays in
     * the list but shows nothing.
     */
    private class FeedAdapter extends ArrayAdapter<FeedObject> {
        /**
         * One image loader per adapter, so each toggle also creates a new loader.
         */
        private FastImageLoader fil;

        public FeedAdapter(Context context, List<FeedObject> objects) {
            super(context, 0, objects);
            fil = new FastImageLoader(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View cell = LayoutInflater.from(getContext()).inflate(R.layout.cell_news_feed, parent, false);

            FeedObject o = getItem(position);
            if (o.source.equals("news") && !showNews){
                cell = new View(getContext());
               return cell;
            }
            if (o.source.equals("twitter") && !showTwitter) {
                cell = new View(getContext());
                return cell;
            }
            if (o.source.equals("facebook") && !showFacebook) {
                cell = new View(getContext());
                return cell;
            }
            if (o.source.equals("instagram") && !showInstagram) {
                cell = new View(getContext());
                return cell;
            }

            RoundedImageView icon = (RoundedImageView) cell.findViewById(R.id.icon);

            // The author icon is drawn without a border on white.
            icon.setBorderWidth(0);
            icon.setBackgroundColor(Color.parseColor("#ffffff"));
            icon.setInnerColor(Color.parseColor("#ffffff"));
            icon.setColor(Color.parseColor("#ffffff"));



            TextView name = (TextView) cell.findViewById(R.id.name);
            TextView text = (TextView) cell.findViewById(R.id.text);
            ImageView image = (ImageView) cell.findViewById(R.id.image);
            ImageView imageType = (ImageView) cell.findViewById(R.id.imagetype);
            TextView time = (TextView) cell.findViewById(R.id.time);

            // Each source gets its own badge image; an unknown source gets the news badge.
            if ( o.source.equals("news") )
            {
                imageType.setImageResource(R.drawable.feed_news);
            }
            else if ( o.source.equals("twitter") )
            {
                imageType.setImageResource(R.drawable.feed_twitter);
            }
            else if ( o.source.equals("facebook") )
            {
                imageType.setImageResource(R.drawable.feed_facebook);
            }
            else if ( o.source.equals("instagram") )
            {
                imageType.setImageResource(R.drawable.feed_instagram);
            }
            else
            {
                imageType.setImageResource(R.drawable.feed_news);
            }

            icon.setImageDrawable(null);
            // An empty string and the literal text "null" both count as no author image, and the
            // icon is then hidden.
            if (o.authorImage.isEmpty() || o.authorImage.equals("null")){
                icon.setVisibility(View.GONE);
            }else {
                icon.setVisibility(View.VISIBLE);
                // For "facebook" items, http is rewritten to https before loading, and the
                // rewritten URL is stored back into the item.
                o.authorImage = o.source.equals("facebook") ? o.authorImage.replace("http://", "https://") : o.authorImage;
                // The author image is requested at 80 by 80.
                fil.DisplayImage(o.authorImage, icon,80,80);
            }

            // The post image follows the same rules: hidden when empty or "null", https for
            // "facebook", and stored back into the item.
            if (o.imageurl.isEmpty() || o.imageurl.equals("null")){
                image.setVisibility(View.GONE);
            }else {
                image.setVisibility(View.VISIBLE);
                o.imageurl = o.source.equals("facebook") ? o.imageurl.replace("http://", "https://") : o.imageurl;


                if (o.source.equals("facebook")) {
                    Log.v("FRD_IMG" , o.content) ;
                    Log.v("FRD_IMG" , o.imageurl) ;

                }
                // The requested size is taken from the image view's layout height and width.
                fil.DisplayImage(o.imageurl, image,image.getLayoutParams().height,image.getLayoutParams().width);

            }


            // News items show title and content. Other sources hide the name when authorName is
            // the text "null"; "twitter" and "facebook" show content, while any other source shows
            // the title.
            if (o.source.equals("news")) {
                text.setText(o.content);
                name.setText(o.title);
            } else {
                if (o.authorName.equals("null")){
                    name.setVisibility(View.GONE);
                } else {
                    name.setText(o.authorName);
                }

                if ( o.source.equals("twitter") || o.source.equals("facebook") )
                    text.setText(o.content);
                else
                    text.setText(o.title);
            }

            // o.date is read as "yyyy-MM-dd HH:mm:ss" in GMT; if parsing fails, date stays at the
            // current time before being turned into relative text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = new Date();
                try {
                    date = sdf.parse(o.date);
                } catch (Exception e) {
                e.printStackTrace();

            }
            time.setText(Dateparser.getTimeAgo(date.getTime(),this.getContext()));

            return cell;
        }
    }


    /**
     * Orders items newest first by comparing the date strings in reverse; for strings in the
     * "yyyy-MM-dd HH:mm:ss" layout, string order equals time order.
     */
    public class CustomComparator implements Comparator<FeedObject> {
        @Override
        public int compare(FeedObject o1, FeedObject o2) {
            return o2.date.compareTo(o1.date);
        }
    }

    /**
     * Fetches and parses the feed off the UI thread, then hands the result to the UI thread.
     */
    private class NewsFeedThread extends Thread {
        @Override
        public void run() {
            super.run();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
            params.add(new BasicNameValuePair("lang", User.getLanguage(getContext(), typeid)));
            String response = Internet.request("getNews/complete", params, getActivity(), false);
            // items is replaced before parsing; if the response or any entry fails to parse, the
            // items already added are kept and the rest are dropped.
            items = new ArrayList<FeedObject>();
            try {
                JSONObject json = new JSONObject(response);
                JSONArray results = json.getJSONArray("data");

                int len = results.length();
                for (int i = 0; i < len; i++) {
                    JSONObject o = results.getJSONObject(i);
                    items.add(new FeedObject(o));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // no items
            }

            // Sorting runs on this thread before items is handed to any adapter.
            Collections.sort(items, new CustomComparator());


            // When the fragment is no longer attached, getActivity returns null and the result is
            // not shown.
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new FeedAdapter(getActivity(), items));

                        // Hiding the loading view again lets a later onActivityCreated start a new
                        // fetch.
                        v.findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
