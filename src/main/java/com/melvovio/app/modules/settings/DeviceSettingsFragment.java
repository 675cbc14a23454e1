/*
 * Shows a paged screen asking the user to turn on internet, Bluetooth or location when a launcher
 * of the current event requires a service that is off. openSettings is the static entry point: it
 * scans the event's launchers for three required flags, tests each service, and calls
 * Navigation.open with the eventid extra only if something is missing. On each onResume the
 * fragment repeats that scan and builds a list of missing services. It then either finishes the
 * activity or fills a ViewPager with one page per missing service, plus a row of markers that
 * onPageSelected keeps in step with the current page.
 */
package com.melvovio.app.modules.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * One value per service a launcher can require; the page order comes from the order onResume
     * adds them (Internet, Bluetooth, LocationServices), not from this declaration.
     */
    public enum Permission {
        Bluetooth,
        LocationServices,
        Internet
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v across calls; when it already exists it is detached from
        // its old parent so it can be returned again, and retained records that reuse.
        if (v == null)
            v = inflater.inflate(R.layout.fragment_device_settings, container, false);
        else {
            retained = true;

            ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag becomes true if at least one launcher of the event sets the matching field to
        // "1"; a missing field counts as "0".
        boolean checkInternet = false;
        boolean checkBleutooth = false;
        boolean checkLocation = false;
        // onResume reads eventid from the fragment arguments, so the arguments must carry that
        // key.
        String eventid = getArguments().getString("eventid");
        List<TCObject> launchers = DB.getListFromDb("launchers", "eventid", eventid, "order_value +0 DESC, id");

        for (TCObject launcher : launchers) {
            if (launcher.get("internetrequired", "0").equals("1"))
                checkInternet = true;
            if (launcher.get("bluetoothrequired", "0").equals("1"))
                checkBleutooth = true;
            if (launcher.get("locationservicesrequired", "0").equals("1"))
                checkLocation = true;
        }

        // Holds only services that are both required and currently off, in the order Internet,
        // Bluetooth, LocationServices; this list drives page count, markers and page content.
        List<Permission> permissions = new ArrayList<Permission>();

        if (checkInternet && !isWifiOrMobileEnabled(getActivity()))
            permissions.add(Permission.Internet);

        if (checkBleutooth && !isBluetoothEnabled(getActivity()))
            permissions.add(Permission.Bluetooth);

        if(checkLocation && !isLocationEnabled(getActivity()))
            permissions.add(Permission.LocationServices);

        // With nothing missing, for example after the user enabled the last service in system
        // settings and came back, the hosting activity is closed rather than showing an empty
        // pager.
        if(permissions.size() == 0) {
            getActivity().finish();
        }
        else {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewerpager);

            ViewGroup pager = (ViewGroup) getView().findViewById(R.id.pager);
            // Markers are rebuilt from scratch on every resume, because the list of missing
            // services may have shrunk since the last one.
            pager.removeAllViews();

            // A single page needs no position indicator, so the marker row is hidden.
            if(permissions.size() <= 1)
                pager.setVisibility(View.GONE);

            //indicator
            UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_active, LO.getLo("launcherTextColor"));
            UI.getColorOverlay(getActivity(), R.drawable.viewpager_marker_inactive, LO.getLo("launcherTextColor"));
            // One marker per page, the first one active because a freshly set adapter shows page
            // 0; with three missing services this adds three images, index 0 active and 1 and 2
            // inactive.
            for (int i = 0; i < permissions.size(); i++) {
                ImageView iv = new ImageView(getActivity());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are plain pixel values, not converted from dp.
                lp.leftMargin = 4;
                lp.rightMargin = 4;
                iv.setLayoutParams(lp);

                iv.setBackgroundDrawable(getResources().getDrawable((i == 0) ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));

                pager.addView(iv);
            }

            // A new adapter on each resume replaces the old pages, and the listener updates the
            // markers when the user swipes.
            viewPager.setAdapter(new SettingsPagerAdapter(permissions));
            viewPager.setOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Child index equals page position only because onResume adds exactly one ImageView per
        // page to this row.
        LinearLayout markers = (LinearLayout) getView().findViewById(R.id.pager);
        int len = markers.getChildCount();

        for (int i = 0; i < len; i++) {
            ImageView iv = (ImageView) markers.getChildAt(i);
            iv.setBackgroundDrawable(getResources().getDrawable((i == position) ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * Builds each page from the permission list: a layout chosen by permission type, whose button
     * gets configured colors and a click listener that opens the matching system settings screen.
     */
    private class SettingsPagerAdapter extends PagerAdapter {
        private List<Permission> permissions;

        private LayoutInflater li;

        public SettingsPagerAdapter(List<Permission> permissions) {
            this.permissions = permissions;
            li = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Permission permission = permissions.get(position);
            View view = null;
            // The switch covers every enum value, so view is non-null before findViewById below.
            switch (permission) {
                case Bluetooth:
                    view = li.inflate(R.layout.view_permission_bluetooth, container, false);
                    break;
                case LocationServices:
                    view = li.inflate(R.layout.view_permission_location, container, false);
                    break;
                case Internet:
                    view = li.inflate(R.layout.view_permission_internet, container, false);
                    break;
            }

            // Every permission layout must contain a TextView with id button, or the cast or the
            // calls below fail.
            TextView button = (TextView) view.findViewById(R.id.button);
            button.setTextColor(LO.getLo("textcolorButtons"));
            button.setBackgroundDrawable(UI.getBackground(LO.getLo("buttonBackgroundColor")));

            switch (permission) {
                case Bluetooth:
                    button.setOnClickListener(bluetoothClick);
                    break;
                case LocationServices:
                    button.setOnClickListener(locationClick);
                    break;
                case Internet:
                    button.setOnClickListener(internetClick);
                    break;
            }

            // The adapter must add the view to the container itself; the returned view is the key
            // that isViewFromObject compares by identity.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ViewPager viewPager = (ViewPager) collection;
            View view = (View) object;
            viewPager.removeView(view);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View v) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null leaves the pager no adapter state to restore; pages are always
            // rebuilt from the permission list in onResume.
            return null;
        }

        @Override
        public void startUpdate(View v) {

        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {

        }

        private View.OnClickListener bluetoothClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These listeners call the fragment's startActivity; when the user returns from
                // system settings, onResume re-checks every service and drops pages for those now
                // on.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        };

        private View.OnClickListener locationClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        };

        private View.OnClickListener internetClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        };
    }

    /**
     * Runs the same launcher scan and service tests as onResume, so it navigates only when
     * onResume would find at least one missing service instead of finishing at once.
     */
    public static void openSettings(FragmentActivity act, String eventid) {
        boolean checkInternet = false;
        boolean checkBleutooth = false;
        boolean checkLocation = false;
        List<TCObject> launchers = DB.getListFromDb("launchers", "eventid", eventid, "order_value +0 DESC, id");

        for(TCObject launcher : launchers) {
            if (launcher.get("internetrequired", "0").equals("1"))
                checkInternet = true;
            if (launcher.get("bluetoothrequired", "0").equals("1"))
                checkBleutooth = true;
            if (launcher.get("locationservicesrequired", "0").equals("1"))
                checkLocation = true;
        }

        boolean openSettings = false;

        if (checkInternet && !isWifiOrMobileEnabled(act))
            openSettings = true;

        if (checkBleutooth && !isBluetoothEnabled(act))
            openSettings = true;

        if(checkLocation && !isLocationEnabled(act))
            openSettings = true;

        Intent intent = new Intent();
        // The key must be "eventid", since onResume reads that name from the fragment arguments.
        intent.putExtra("eventid", eventid);

        if (openSettings)
            Navigation.open(act, intent, Navigation.SETTINGS_DEVICE, act.getString(R.string.settings));
    }

    /**
     * Any active, connected network counts, whether Wi-Fi or mobile; a null active network means
     * offline.
     */
    private static boolean isWifiOrMobileEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * A device without a Bluetooth adapter reports false, so a launcher that requires Bluetooth
     * keeps its page on such a device.
     */
    private static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled();
    }

    private static boolean isLocationEnabled(Context context) {
        boolean enabled = true;
        // From KitKat on, any LOCATION_MODE other than off counts as enabled; if the setting is
        // missing, locationMode stays at off and the result is false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                enabled = false;
            }
        } else {
            // Before KitKat, a non-empty list of allowed providers means at least one location
            // provider is on.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                enabled = false;
            }
        }

        return enabled;
    }
}
