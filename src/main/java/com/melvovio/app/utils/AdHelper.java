package com.melvovio.app.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.utils.database.DB;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Banner ads come from table "ad" (rows whose type is not 'fullscreen'), scoped by the launcher's
 * type column ("eventid", "venueid" or "appid") and id. An ad's "paths" is a comma-separated list of
 * the screens it shows on ("" = home screen, "drawer" = the drawer launcher's panel); an ad without
 * paths shows on every screen. A null screen path shows no ad.
 */
public class AdHelper {

    private static final String DRAWER = "drawer";
    private static String type, typeid;
    private static String path = "";

    public static void setType(String type, String typeid) {
        AdHelper.type = type;
        AdHelper.typeid = typeid;
    }

    /** Sets the ad path of the screen the fragment shows and updates the activity's banners. */
    public static void showAds(Fragment fragment, String path) {
        showAds(fragment.getActivity(), path);
    }

    /** With "drawer", updates the drawer's banner only; the content path is kept. */
    public static void showAds(FragmentActivity act, String path) {
        if (!DRAWER.equals(path))
            AdHelper.path = path;
        List<Fragment> fragments = act == null ? null : act.getSupportFragmentManager().getFragments();
        if (fragments == null)
            return;
        for (Fragment f : fragments) {
            if (f instanceof AdFragment)
                ((AdFragment) f).update();
        }
    }

    public static boolean hideAdsInDrawer() {
        return getAd(true) == null;
    }

    /** True when every banner ad is for the drawer only, so screens need no banner of their own. */
    public static boolean showAdsInDrawerOnly() {
        for (TCObject ad : getBanners()) {
            if (!DRAWER.equals(ad.get("paths")))
                return false;
        }
        return !hideAdsInDrawer();
    }

    /** The first banner (highest order_value) for the drawer or the current screen, or null. */
    public static TCObject getAd(boolean drawer) {
        String p = drawer ? DRAWER : path;
        if (p == null)
            return null;
        for (TCObject ad : getBanners()) {
            if (!ad.has("paths") || Arrays.asList(ad.get("paths").split("\\s*,\\s*")).contains(p))
                return ad;
        }
        return null;
    }

    private static List<TCObject> getBanners() {
        if (type == null)
            return Collections.emptyList();
        return DB.getListFromDb("ad", "IFNULL(type, '') != 'fullscreen' AND " + type, typeid, "order_value +0 DESC");
    }

    /** The ad path of a module screen: "<moduletypeid>/<list|detail>", followed by "/<id>" when there is one. */
    public static String buildPath(String moduletypeid, String kind, String id) {
        return moduletypeid + "/" + kind + (id == null ? "" : "/" + id);
    }
}
