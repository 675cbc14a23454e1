/*
 * Shows launcher entries from the local database as a paged grid, three columns wide and as many
 * rows as fit on screen. onCreateView works out numRows from the display height minus the ad bar
 * and toolbar. onResume reads type and typeid from the arguments and counts the launchers that
 * have a fragment. If exactly one does, it opens that module directly; otherwise it builds a
 * ViewPager with one marker dot per page. Each page's adapter calls fillLauncher, which builds a
 * fresh tabs list for that page, before a TCLauncherAdapter is bound to it, so the order of those
 * two calls matters.
 */
package com.melvovio.app.modules.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.EventRootFragment;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCLauncherItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class GridLauncherFragment extends EventRootFragment implements
        ViewPager.OnPageChangeListener {

    /**
     * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int SETTINGS = 416;

    /**
     * Items for the page being built; fillLauncher replaces this list on each call, and the next
     * TCLauncherAdapter takes the list current at its construction.
     */
    private List<TCLauncherItem> tabs = new ArrayList<TCLauncherItem>();

    /**
     * Rows per page, recomputed in onCreateView; a page always holds numRows * 3 cells, since the
     * column count is fixed at three.
     */
    private int numRows = 3;
    private String typeid;
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.viewpager, container, false);

        // The database must be open before the getSize calls below and in onResume.
        DB.openDataBase(getActivity());

        int windowheight = getActivity().getWindowManager()
                .getDefaultDisplay().getHeight();

        // When any ad rows exist, 56dp is reserved for the ad bar.
        if (DB.getSize("ad") > 0) {
            windowheight = windowheight - Converter.convertDpToPixel(56f, getActivity());
        }

        int toolbarheight = 0;
        TypedValue tv = new TypedValue();
        // The theme's action bar height is used when it resolves; otherwise toolbarheight stays 0
        // and the 48dp fallback below applies.
        if (getActivity().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            toolbarheight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getActivity().getResources().getDisplayMetrics());
        }

        if (toolbarheight == 0) {
            toolbarheight = Converter.convertDpToPixel(48f, getActivity());
        }

        windowheight = windowheight - toolbarheight;

        // Counts whole 120dp cells in the remaining height. Example with 240px cells: 800px gives
        // 560, 320, 80, so 3 rows. Because the test is strictly greater, 720px stops at 240 and
        // gives 2 rows.
        int celheight = Converter.convertDpToPixel(120f, getActivity());
        numRows = 0;
        while (windowheight > celheight) {
            windowheight = windowheight - celheight;
            numRows++;
        }
        // At least one row, so a page never holds fewer than three cells.
        if (numRows == 0)
            numRows = 1;
        
        // Outside a BaseLauncher, a "linktomodule" argument makes the fragment navigate straight
        // to that module, when the path resolves; the view is still returned.
        if(!(getActivity() instanceof BaseLauncher)) {
            if(getArguments().containsKey("linktomodule")) {
                String linktomodule = getArguments().getString("linktomodule");
                Navigation.NavigationObject navObj = PathHelper.getNavigationObject(getActivity(), linktomodule);

                if (navObj != null) {
                    Navigation.open(getActivity(), navObj.intent, navObj.clazz, navObj.title);
                }
            }
        }
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle arguments = getArguments();
        type = arguments.getString("type");
        typeid = arguments.getString("typeid");

        AdHelper.showAds(this, "");
        ImageView bg = (ImageView) getView().findViewById(R.id.bg);

        // With no background URL a solid color is used; otherwise the bitmap loads through
        // FastImageLoader's callback.
        if (LO.getLoUrl("launcherBackground") == null) {
            bg.setBackgroundColor(LO.getLo("launcherBackgroundColor"));
        } else {
            FastImageLoader fil = new FastImageLoader(getActivity());
            fil.getBitmap(LO.getLoUrl("launcherBackground"),
                    new FastImageLoader.LoadBitmapListener() {

                        @Override
                        public void bitmapLoaded(Bitmap bitmap) {
                            // The callback can arrive after the fragment's view is gone, so it
                            // returns early.
                            if (getView() == null)
                                return;
                            ImageView bg = (ImageView) getView().findViewById(
                                    R.id.bg);
                            bg.setImageBitmap(bitmap);
                        }
                    }, getActivity());
        }

        // Get the number of modules that is equipped with a "complete" fragment.
        double numlaunchers = DB.getSize("launchers", type, typeid);
        // Same query and ordering as fillLauncher, so the count here matches what the pages show;
        // the "+0" makes order_value sort numerically.
        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");

        for(TCObject item : list) {
            // Entries without a fragment are not shown, so they are subtracted from the count.
            if(!LauncherUtil.hasFragment(item)) {
                numlaunchers -= 1.0;
            }
        }

        // If only 1 module has a complete fragment, open it directly.
        if (numlaunchers == 1.0) {
            // The activity is finished, and then the one module that has a fragment is opened in
            // its place.
            getActivity().finish();
            for(TCObject item : list) {
                if(LauncherUtil.hasFragment(item)) {
                    LauncherUtil.open(getActivity(), item.get("id"));
                }
            }
        } else { // display the launcherbar with the appropriate pages.
            // Rounds the page count up by reading the digits after the decimal point in the
            // double's text. Example: 10 launchers and 3 rows give 1.111…, so 2 pages; 9 give
            // "1.0", so rest is 0 and there is 1 page.
            double pages = numlaunchers / (numRows * 3);
            long rest = Long.parseLong(("" + pages).split("\\.")[1]);
            pages = (int) pages;
            if (rest > 0) {
                pages++;
            }
            
            // Hide the header.
            getView().findViewById(R.id.header).setVisibility(View.GONE);

            // Get the adapter and set it to the view.
            ViewPagerAdapter vpadapter = new ViewPagerAdapter((int) pages, getActivity(), type, typeid);
            // The page count is fixed in the adapter; this fragment listens for page changes to
            // move the marker.
            ViewPager vpager = (ViewPager) getView().findViewById(R.id.viewerpager);
            vpager.setAdapter(vpadapter);
            vpager.setOnPageChangeListener(this);

            // Generate the markings for the viewpager.
            LinearLayout markers = (LinearLayout) getView().findViewById(R.id.pager);
            // Cleared first so that repeated onResume calls don't stack markers.
            markers.removeAllViews();

            // Add markers for multiple pages.
            if(pages > 1) {
                // Tint the marker drawables with the launcher text color.
                UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
                UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
    
                // Add markers to represent the pages.
                for (int i = 0; i < pages; i++) {
                    // One dot per page; the first starts active to match page 0, and
                    // onPageSelected moves the active state. The 4-unit margins are raw pixels.
                    ImageView iv = new ImageView(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = 4;
                    lp.rightMargin = 4;
                    iv.setLayoutParams(lp);
                    iv.setBackgroundDrawable(getResources().getDrawable((i == 0) ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
                    markers.addView(iv);
                }
            }
        }
    }

    /**
     * Builds tabs for one page. It filters the list the same way onResume counts it, then takes
     * positions page*numRows*3 up to, but not including, (page+1)*numRows*3. Example with 3 rows:
     * page 1 covers indices 9 to 17, or fewer on the last page.
     */
    private void fillLauncher(int page, String type, String typeid) {
        tabs = new ArrayList<TCLauncherItem>();

        List<TCObject> list = DB.getListFromDb("launchers", type, typeid, "order_value +0 DESC, id");
        List<TCObject> toRemove = new ArrayList<TCObject>();

        for(TCObject item : list) {
            if(!LauncherUtil.hasFragment(item)) {
                toRemove.add(item);
            }
        }

        // Removal happens after the scan, because removing while iterating the same list would
        // throw ConcurrentModificationException.
        for(TCObject remove : toRemove) {
            list.remove(remove);
        }

        for (int i = (page * (numRows * 3)); i < list.size() && i < ((page + 1)* (numRows * 3)) ; i++) {
            int noticount = 0;
            TCObject tco = list.get(i);
            // For this module type the badge adds unread push rows to unread messages.
            if (tco.get("moduletypeid").equals("65")) {
                noticount = DB.getSize("push", "read", "0");
                // message
                String userid = UserModule.getUserId(getActivity());
                // Messages count only when a user id exists; that id is concatenated into the
                // query condition.
                if (userid != null)
                    noticount += DB.getSize("messages", "deleted == '0' AND userid == '" + UserModule.getUserId(getActivity()) + "' AND read", "0");
            }
            if(tco.get("moduletypeid").equals("91")){ // lead
                noticount = DB.getSize("leads", "synced","0");
            }

            // Modules other than the two types above get a badge count of 0.
            tabs.add(new TCLauncherItem(tco.get("id"), tco.get("title"), tco.get("icon"), noticount));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Makes the marker at position active and all others inactive; with a single page there
        // are no markers, so the loop does nothing.
        LinearLayout markers = (LinearLayout) getView()
                .findViewById(R.id.pager);
        int len = markers.getChildCount();
        for (int i = 0; i < len; i++) {
            ImageView iv = (ImageView) markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable(
                    (i == position) ? R.drawable.viewpager_marker_active
                            : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * Supplies one grid page per position; type and typeid are passed in so each page repeats the
     * fragment's query.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private Context context;
        private int pages;
        String type;
        String typeid;

        public ViewPagerAdapter(int pages, Context context, String type,
                String typeid) {
            this.pages = pages;
            this.context = context;
            this.type = type;
            this.typeid = typeid;
        }

        @Override
        public int getCount() {
            return pages;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager viewPager = (ViewPager) container;
            View view = LayoutInflater.from(context).inflate(R.layout.tclauncher, viewPager, false);
            // Must run before the TCLauncherAdapter is created, because its constructor takes the
            // tabs list as it stands at that moment.
            fillLauncher(position, type, typeid);
            ((GridView) view.findViewById(R.id.grid))
                    .setAdapter(new TCLauncherAdapter(context));
            // Pages are added here and removed in destroyItem; isViewFromObject relies on the page
            // view itself being the key object.
            viewPager.addView(view);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            View view = (View) object;

            viewPager.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Binds one page's TCLauncherItems to grid cells, with an icon, a badge, a title and a click
     * handler for each.
     */
    private class TCLauncherAdapter extends ArrayAdapter<TCLauncherItem> {

        FastImageLoader fil;
        Context context;

        public TCLauncherAdapter(Context context) {
            // ArrayAdapter keeps this tabs list, so later reassignment of tabs does not change
            // this grid.
            super(context, 0, tabs);
            this.context = context;
            fil = new FastImageLoader(context);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            final TCLauncherItem item = getItem(position);

            // Recycled cells are reused, so every field below is set on each call, including
            // hiding the badge.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_launcher,
                        parent, false);
            }

            // A null or empty icon URL falls back to the bundled icon.
            if (item.getIconurl() == null || item.getIconurl().equals(""))
                ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.icon);
            else
                fil.DisplayImage(item.getIconurl(), (ImageView) convertView.findViewById(R.id.icon));

            TextView noticountTv = (TextView) convertView.findViewById(R.id.number);

            if (item.getNoticount() > 0) {
                noticountTv.setText("" + item.getNoticount());
                noticountTv.setVisibility(View.VISIBLE);
            } else {
                noticountTv.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.text);
            tv.setText(item.getText());
            tv.setTextColor(LO.getLo("launcherTextColor"));

            // Opening goes through UserModule's login flow when doLogin returns true for this
            // item; otherwise the module opens directly. Exceptions are only printed.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (UserModule.doLogin(getActivity(), item.getId())) {
                            UserModule.login(getActivity(), GridLauncherFragment.this, item.getId(), item.getText());
                        } else {
                            LauncherUtil.open(getActivity(), item.getId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Items are reported disabled, so the grid does no item selection; taps reach the
            // listener set on each cell view.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The settings entry is added only when Check allows it for this typeid; self check-in
    	// then adds its own items.
    	if(Check.showSettingsOnLauncher(typeid)){
    		MenuItem mi = menu.add(0, SETTINGS, 0, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings));
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	}

        SelfCheckinUtil.onCreateOptionsMenu(menu, inflater, typeid, null, getActivity());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        // Settings opens with typeid passed as "eventid". Other items go to SelfCheckinUtil, but
        // the returned value comes from super.
        if (item.getItemId() == SETTINGS) {
            Intent intent = new Intent();
            intent.putExtra("eventid", typeid);

            Navigation.open(getActivity(), intent, Navigation.SETTINGS, Localization.getStringByName(getActivity(), "settings_title_page", R.string.settings));
            handled = true;
        } else {
            SelfCheckinUtil.onOptionsItemSelected(item, typeid, null, getActivity());
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A RESTART result with no data is passed up to this activity's caller with the typeid,
    	// and the activity closes.
    	if (resultCode == BaseLauncher.RESTART && data == null) {
			Intent eventIntent = new Intent();
			eventIntent.putExtra("eventid", typeid);
			getActivity().setResult(BaseLauncher.RESTART, eventIntent);
			getActivity().finish();
		}
    }
}
