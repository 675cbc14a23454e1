/*
 * Shows one banner image picked by AdHelper and refreshes it on every resume. The banner is built
 * hidden and only becomes visible once update finds an ad.
 */
package com.melvovio.app.modules.launcher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

/**
 * The banner chosen by AdHelper: in R.id.adsDrawer the drawer's ad, elsewhere the current
 * screen's. A tap opens the ad's website. Nothing shows when no ad matches.
 */
public class AdFragment extends Fragment {

    private ImageView image;

    public static AdFragment newInstance() {
        return new AdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        image = new ImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        image.setAdjustViewBounds(true);
        image.setVisibility(View.GONE);
        return image;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /** Shows the matching ad, or hides the banner. */
    public void update() {
        // update may be called before the view exists or after the fragment has left its activity;
        // in both cases it does nothing.
        if (image == null || getActivity() == null)
            return;
        // The container id decides which ad is requested: the flag is true only when this fragment
        // sits in R.id.adsDrawer.
        final TCObject ad = AdHelper.getAd(getId() == R.id.adsDrawer);
        if (ad == null) {
            image.setVisibility(View.GONE);
            return;
        }
        image.setVisibility(View.VISIBLE);
        // On tablets the image_ipad variant is used when the ad has one; otherwise image is used.
        new FastImageLoader(getActivity()).DisplayImage(App.tablet && ad.has("image_ipad") ? ad.get("image_ipad") : ad.get("image"), image);
        // The listener is set to null when there is no website, so a tap no longer opens the
        // previous ad's page.
        image.setOnClickListener(!ad.has("website") ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Actions.openBrowser(getActivity(), ad.get("website"));
            }
        });
    }
}
