/*
 * After the base list fragment sets up its view, this replaces the action bar's text title with a
 * composed banner when a title image is configured. The banner is the navbar background stretched
 * to the display width and the action bar height, with the title image scaled to that height and
 * centered horizontally. When there is no title image, or its bitmap is null, the action bar is
 * left as the base class set it.
 */
package com.melvovio.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;

import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;

public class AppRootListFragment extends BaseListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar ab = ((TCActivity) getActivity()).getSupportActionBar();

        // Both checks are needed because the lookup can return null and a BitmapDrawable can hold
        // a null bitmap. The cast assumes the configured drawable is a BitmapDrawable.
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
            // resolves to zero pixels.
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

            // The width keeps the logo's aspect ratio at the bar height, truncated to an int. For
            // example, a 300x100 logo in a 168px bar becomes 300 * 1.68 = 504px wide.
            int logoWidth = (int) (logo.getWidth() * ((double) height / (double) logo.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(logo, logoWidth, height, true);
            // This centers the logo horizontally. On a 1080px display a 504px logo starts at x =
            // (1080 - 504) / 2 = 288. A logo wider than the display gets a negative x and is
            // cropped on both sides.
            canvas.drawBitmap(scaled, (canvas.getWidth() - scaled.getWidth()) / 2, 0, null);
            ab.setBackgroundDrawable(new BitmapDrawable(getResources(), result));
            // The text title is turned off so that only the composed banner shows.
            ab.setDisplayShowTitleEnabled(false);
        }
    }
}
