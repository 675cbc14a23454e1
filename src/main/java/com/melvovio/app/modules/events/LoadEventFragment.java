/*
 * Shows a splash image while an event's data is fetched in the background, then sends the user to
 * the event, a data-capture screen or a login screen. onActivityCreated picks and loads the splash
 * image and starts LoadDataTask. The task posts a getEvent request, parses it into an Action,
 * prefetches images and pads the wait to at least three seconds. onPostExecute then routes on that
 * Action. A login screen's result returns through onActivityResult, which passes it on and closes
 * the host activity.
 */
package com.melvovio.app.modules.events;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.AppParser.Action;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.images.FastImageLoader.LoadBitmapListener;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoadEventFragment extends BaseFragment {

	/**
	 * Set only when the fragment is not retained, so each fresh view starts at most one load.
	 */
	LoadDataTask loadDataTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in v. When it is reused, it must first be detached from its
		// old parent, because a view that already has a parent cannot be added to another one.
		// retained then makes onActivityCreated skip the splash and the load.
		if (v == null)
			v = inflater.inflate(R.layout.fragment_load_event, container, false);
		else {
			ViewGroup parent = (ViewGroup) v.getParent();
			parent.removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		UI.setSplashLoadingBarColors(getActivity());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (!retained) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();

            getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);

            // One of three remote splash images is chosen by tablet check and orientation. Each
            // listener falls back to a bundled drawable of the same kind when the bitmap comes
            // back null.
            if (Check.useTabletSplash(getContext())) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("splashscreenipadlandscape"), new LoadBitmapListener() {

                        @Override
                        public void bitmapLoaded(Bitmap bitmap) {
                            // The bitmap can arrive after the view is destroyed, so the view is
                            // checked before use to avoid a NullPointerException.
                            if (getView() == null)
                                return;
                            if (bitmap != null)
                                ((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
                            else
                                ((ImageView) getView().findViewById(R.id.splash)).
                                        setImageResource(R.drawable.splash_tablet_landscape);

                        }
                    }, display.getHeight(), display.getWidth(), getActivity());
                } else {
                    new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("splashscreenipadportrait"), new LoadBitmapListener() {

                        @Override
                        public void bitmapLoaded(Bitmap bitmap) {
                            if (getView() == null)
                                return;
                            if (bitmap != null)
                                ((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
                            else
                                ((ImageView) getView().findViewById(R.id.splash)).
                                        setImageResource(R.drawable.splash_tablet_portrait);

                        }
                    }, display.getHeight(), display.getWidth(), getActivity());
                }
            } else {
                new FastImageLoader(getActivity()).getBitmap(LO.getLoUrl("splashscreeniPhone5"), new LoadBitmapListener() {

                    @Override
                    public void bitmapLoaded(Bitmap bitmap) {
                        if (getView() == null)
                            return;
                        if (bitmap != null)
                            ((ImageView) getView().findViewById(R.id.splash)).setImageBitmap(bitmap);
                        else
                            ((ImageView) getView().findViewById(R.id.splash)).
                                    setImageResource(R.drawable.splash);

                    }
                }, display.getHeight(), display.getWidth(), getActivity());
            }

            // The fragment's arguments must hold "eventid"; if no arguments were set, this line
            // throws.
            final String eventid = getArguments().getString("eventid");
            loadDataTask = new LoadDataTask(eventid);
            loadDataTask.execute();
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request started here comes from login() or noAccess(). Their result is handed on
        // and the host activity finished, so the splash does not remain behind the login flow.
        setResult(resultCode, data);

        getActivity().finish();
    }

	/**
	 * action is written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute
	 * after doInBackground returns, so the value is always set before it is read.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		Action action;

		String eventid;

		public LoadDataTask(String eventid) {
			this.eventid = eventid;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Activity activity = getActivity();
			// Returning early leaves action null, and onPostExecute then matches no branch.
			if (activity == null)
				return false;

			long time = System.currentTimeMillis();

			// Seconds since the epoch, cast to int. The same string is sent as currenttimestamp
			// and mixed into the login hash, so both carry one value.
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
			String lang = User.getLanguage(activity, eventid);
            // Stored locale codes are rewritten for the two Chinese variants: "zh_CN" becomes
            // "zh-Hans" and "zh_TW" becomes "zh-Hant". Any other value is sent as is.
            if (lang.equals("zh_CN"))
                lang = "zh-Hans";
            else if (lang.equals("zh_TW"))
                lang = "zh-Hant";
            List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", App.id));
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("lang", lang));
			postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
			postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

			if (activity != null) {
				postparams.add(new BasicNameValuePair("bundleid", activity.getPackageName()));
				postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(activity)));
			}

			SharedPreferences pref = activity.getSharedPreferences("usermodule", 0);
			boolean stayLogged = pref.getBoolean("stayloggedin", false);
			if (stayLogged) {
				// authenticate the stored login with a time-bound hash instead of the password
				String salt = "SALT_PLACEHOLDER";
				String login = pref.getString("login", "");
				String password = pref.getString("password", "");
				// The hash is built in two rounds. The first is md5(password + salt). The second
				// is md5(login + curtime + passhash + salt). For login L at time T this gives
				// md5(L + T + md5(password + salt) + salt), so the value changes every second.
				String passhash = Converter.md5(password + salt);
				String hash = Converter.md5(login + curtime + passhash + salt);
				postparams.add(new BasicNameValuePair("login", login));
				postparams.add(new BasicNameValuePair("hash", hash));
			}

			AppParser ap = new AppParser(activity);
			// The parsed Action decides the route taken in onPostExecute.
			action = ap.parseGetEvent(Internet.requestInputstream("getEvent", postparams, activity, true),
					eventid);

			LocalizationRequest.update(activity, eventid);
			
			// NoAccess returns at once, skipping both the image prefetch and the minimum splash
			// time.
			if (action == Action.NoAccess) {
				return true;
			} else {
				FastImageLoader fil = new FastImageLoader(activity);

				
				// Images named in the appearance rows are downloaded ahead of time so later
				// screens can use them. A missing value is passed as "".
				List<TCObject> images = DB.getListFromDb("appearance", "type", "image");
				for (TCObject tco : images)
					fil.downloadIfNotExists(tco.get("value", ""));
				
				images = DB.getListFromDb("eventappearance", "type", "image");
				for (TCObject tco : images)
					fil.downloadIfNotExists(tco.get("value", ""));

				
				for (TCObject ad : DB.getListFromDb("ad")) {
					fil.downloadIfNotExists(ad.get("image"));
					// Tablet-sized ad images are fetched only when App.tablet is set.
					if(App.tablet)
						fil.downloadIfNotExists(ad.get("image_ipad"));
				}  
				
				for (TCObject launcher : DB.getListFromDb("launchers")) {
					fil.downloadIfNotExists(launcher.get("icon"));
				} 

				// keep the splash screen visible for at least three seconds
				long diff = System.currentTimeMillis() - time;
				// Example: if the work took 1200 ms, the thread sleeps 1800 ms more; past 3000 ms
				// there is no wait.
				if (diff > 3000)
					return true;

				try {
					Thread.sleep(3000 - diff);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If the fragment has been detached, nothing is started.
			if (getActivity() == null)
				return;

			// Any other Action, or a null one after an early return, starts no route and leaves
			// the splash shown.
			if (action == Action.Continue) {
				startNextActivity(eventid);
			} else if (action == Action.LoginText) {
				login();
			} else if (action == Action.NoAccess) {
				noAccess();
			}
		}

		private void startNextActivity(String eventid) {
			Event.getInstance().setId(eventid);

			User.getLanguage(getActivity(), eventid);

            TCApplication.updatelanguage(getActivity(), eventid);


			// When a data-capture screen is opened, the activity finishes instead of going on to
			// the event screen.
			boolean openedDataCapture = AppLauncherUtil.openDataCaptureIfNeeded(getActivity(), eventid);

			if (openedDataCapture) {
				getActivity().finish();
			} else {
				toEventScreen(eventid);
			}
		}

		private void toEventScreen(String eventid) {
			// The event opens only if it has at least one launcher row; otherwise the activity
			// finishes. Clearing the splash drawable after launching drops this view's hold on the
			// bitmap.
			if (DB.getSize("launchers", "eventid", eventid) > 0) {
				
				LauncherUtil.openEvent(LoadEventFragment.this, eventid);
				((ImageView) getView().findViewById(R.id.splash)).setImageDrawable(null);
			}
			else
				getActivity().finish();
		}

		private void login() {
			Intent intent = new Intent(getActivity(), Login.class);
			// Unlike noAccess(), this login screen is shown without a home button and without
			// asking for the event's data to be deleted. Both use request code 0, handled in
			// onActivityResult.
			intent.putExtra("homebutton", false);
			intent.putExtra("eventid", eventid);
			startActivityForResult(intent, 0);
		}

		private void noAccess() {
			Intent intent = new Intent(getActivity(), Login.class);
			intent.putExtra("homebutton", true);
			intent.putExtra("deleteAllEventData", true);
			intent.putExtra("eventid", eventid);
			startActivityForResult(intent, 0);
		}
	}

}
