/*
 * This is the root screen of an event. On creation it starts a background notification sync, sets
 * the ad type to the event id taken from the "typeid" argument, and opens device settings for that
 * event when an id is present. After the base view setup, it replaces the text title with a banner
 * when a title image is configured. The banner is the navbar background stretched to the display
 * width and the action bar height, with the title image scaled to that height and centered.
 */
package com.melvovio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;

import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.modules.settings.DeviceSettingsFragment;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;

public class EventRootFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();

        // The cast assumes a BitmapDrawable, and both a null drawable and a null bitmap skip the
        // banner.
        boolean hasTitleImage = LO.getLoDrawable(getActivity(), "navbarTitleImage") != null && ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap() != null;
        if (hasTitleImage) {
            // remove ordinary title
            ab.setTitle(null);

            Bitmap bg = LO.getNavbarBackground(getActivity());

            //get height of the actionbar
            int height = 0;
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                height = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());

            // The height falls back to 48dp when the theme's actionBarSize does not resolve or
            // gives zero.
            if (height == 0)
                height = Converter.convertDpToPixel(48, getActivity());

            // get width of the display
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            // Draw the navbar in the background
            Bitmap newBg = Bitmap.createScaledBitmap(bg, width, height, true);
            canvas.drawBitmap(newBg, 0f, 0f, null);

            // Draw the image
            Bitmap logo = ((BitmapDrawable) LO.getLoDrawable(getActivity(), "navbarTitleImage")).getBitmap();

            // The logo keeps its aspect ratio at bar height. A 400x200 logo in a 144px bar is 400
            // * 0.72 = 288px wide.
            int logoWidth = (int) (logo.getWidth() * ((double) height / (double) logo.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(logo, logoWidth, height, true);
            // The logo is drawn at x = (width - logoWidth) / 2, for example (720 - 288) / 2 = 216
            // on a 720px display.
            canvas.drawBitmap(scaled, (canvas.getWidth() - scaled.getWidth()) / 2, 0, null);
            ab.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sync runs on its own thread so onCreate does not wait for it. It reads getActivity
        // from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NotificationsFragment.sync(getActivity());
            }
        }).start();

        // The "typeid" argument holds the event id. AdHelper.setType receives it even when it is
        // null, while the settings screen is opened only for a non-null id.
        String eventid =   getArguments().getString("typeid");
        AdHelper.setType("eventid", eventid);

        if(eventid!=null)
            DeviceSettingsFragment.openSettings(getActivity(),eventid);
    }

}
