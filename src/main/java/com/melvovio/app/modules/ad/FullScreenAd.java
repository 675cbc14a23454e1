/*
 * Shows one full-screen ad, found in the local database by the "adid" argument, over the host
 * activity. It hides the action bar and logs a view. A progress bar then counts down over the ad's
 * "time" seconds, and when it ends the activity is finished. The close button cancels that
 * countdown, and the cancel callback also finishes the activity. When the ad has a "website",
 * tapping the image logs a click, opens the browser and finishes the activity.
 */
package com.melvovio.app.modules.ad;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class FullScreenAd extends BaseFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The ad row must exist; its "loggingpath", "time" and image fields drive the rest of this
		// method.
		final TCObject ad = DB.getFirstObject("ad", "id", getArguments().getString("adid"));
		final Activity activity = getActivity();
		
		((TCActivity)activity).getSupportActionBar().hide();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		v = inflater.inflate(R.layout.fullscreen_ad, null, false);
		
		TCAnalytics.log(activity.getApplicationContext(), ad.get("loggingpath")+ "/view", "1", Event.getInstance().getId());
		
		// A missing "time" defaults to "0", which gives a zero-length countdown.
		int time = Integer.parseInt(ad.get("time", "0"));
		final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		// A range of 500 lets the bar shrink smoothly. For example, "time" of 5 gives 5000 ms, so
		// progress drops by 100 units per second.
		progressBar.setMax(500);
		progressBar.setProgress(500);
		final ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 500, 0);
		animation.setDuration(time * 1000);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();
		// In Android, cancelling an animator calls onAnimationCancel and then onAnimationEnd.
		animation.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(activity != null)
					activity.finish();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				getActivity().finish();
			}
		});
		
		v.findViewById(R.id.closebutton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing goes through the animation, so both ways out share the same finish
				// callbacks.
				animation.cancel();
			}
		});
		
		// Tablets use "image_ipad" when the ad has it and fall back to "image" otherwise.
		String imageUrl = App.tablet && ad.has("image_ipad") ? ad.get("image_ipad") : ad.get("image");
		
		ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
		
		new FastImageLoader(getActivity()).DisplayImage(imageUrl, imageView);
		
		if(ad.has("website")){
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					if(activity != null){
						// The click is logged only when a logging path exists, even though the
						// view log above uses it without checking.
						if(ad.has("loggingpath"))
							TCAnalytics.log(activity, ad.get("loggingpath")+ "/click", "", Event.getInstance().getId());
						Actions.openBrowser(activity, ad.get("website"));
						activity.finish();
					}
				}
			});
		}
		
		return v;
	}
	
}
