package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;

import java.io.File;

/**
 * Look and feel: values of the tables appearance (app) and eventappearance (current event), keyed by
 * controlname. The current event's value wins over the app's.
 */
public class LO {

    private static final int PRIMARY = 0xFF1F4E79, WHITE = Color.WHITE, LIGHT = 0xFFE0E0E0, DARK = 0xFF333333;

    /** The colour of the key, or a default that keeps text readable when it is missing. */
    public static int getLo(String key) {
        String value = getLoValue(key);
        if (value != null) {
            try {
                return Color.parseColor("#" + value);
            } catch (IllegalArgumentException e) {
                // not a colour: use the default
            }
        }
        switch (key) {
            case "navbarColor": case "buttonBackgroundColor": case "titleBackgroundColor": case "topTabBackgroundcolor":
            case "actionbarBackgroundColor": case "premiumCellBgColor": case "actionImageOverlayColor":
            case "seperatorBackgroundColor":
                return PRIMARY;
            case "navigationColor": case "textcolorButtons": case "titleFontColor": case "topTabTextColor":
            case "actionbarContentColor": case "premiumCellTextColor": case "topTabBackgroundcolorHigh":
            case "backgroundColor": case "launcherBackgroundColor":
            case "timelineTextColor": case "separatorTextColor":
                return WHITE;
            case "tableviewHighlight":
                return LIGHT;
            default:
                return DARK;
        }
    }

    /** The raw colour value, hex without '#', or null. */
    public static String getLoValue(String key) {
        String value = getLoUrl(key);
        return value == null ? null : value.replace("#", "");
    }

    /** The raw value (an image URL for image keys), or null. */
    public static String getLoUrl(String key) {
        String eventid = Event.getInstance().getId();
        if (eventid != null) {
            for (TCObject o : DB.getListFromDb("eventappearance", "controlname", key)) {
                if (eventid.equals(o.get("eventid")) && o.has("value"))
                    return o.get("value");
            }
        }
        return DB.getFirstObject("appearance", "controlname", key).get("value");
    }

    /** The image of the key as a BitmapDrawable once it is in the image cache, else null. */
    public static Drawable getLoDrawable(Context context, String key) {
        String url = getLoUrl(key);
        if (url == null)
            return null;
        File file = new File(new FastImageLoader(context).getPath(url));
        return file.exists() ? new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(file.getPath())) : null;
    }

    /** The navbar image, or a 1x1 bitmap of navbarColor. */
    public static Bitmap getNavbarBackground(Context context) {
        Drawable navbar = getLoDrawable(context, "navbar");
        if (navbar != null && ((BitmapDrawable) navbar).getBitmap() != null)
            return ((BitmapDrawable) navbar).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(getLo("navbarColor"));
        return bitmap;
    }

    /** Downloads the image values of appearance and eventappearance into the image cache. */
    public static void downloadImages(Context context) {
        FastImageLoader fil = new FastImageLoader(context);
        for (String table : new String[]{"appearance", "eventappearance"}) {
            for (TCObject o : DB.getListFromDb(table, "type", "image"))
                fil.downloadIfNotExists(o.get("value"));
        }
    }
}
