/*
 * Routes each link a WebView tries to open. Phone, mail, tweet and "path:" links go to native
 * actions or app screens, and any other url gets cookies and is loaded by the view itself. In form
 * mode, a logged-in user's links to the page's own host get the user name added as a query
 * parameter, and a "submitted=1" url shows a confirmation dialog that closes the fragment. A path
 * to an attendee missing from the local database, when the event searches online only, fetches
 * that attendee on a background thread. The handler then opens the screen, reading the navObj
 * field set just before.
 */
package com.melvovio.app.modules.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyWebviewClient extends WebViewClient {

	FragmentActivity activity;
	BaseFragment baseFragment;
    /**
     * Set only by the three-argument constructor; when true, the form steps run before the common
     * link handling.
     */
    private boolean isMelvoVioForm;



	public MyWebviewClient(FragmentActivity activity, BaseFragment baseFragment) {
		this.activity = activity;
		this.baseFragment = baseFragment;
	}

    public MyWebviewClient(FragmentActivity activity, BaseFragment baseFragment, boolean isMelvoVioForm) {
        this.activity = activity;
        this.baseFragment = baseFragment;
        this.isMelvoVioForm = isMelvoVioForm;
    }

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Any load error replaces the page with the bundled error page asset.
		view.loadUrl("file:///android_asset/errorpage.html");
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view,
			String url) {
		// Reset on each call; only a path link sets it again below.
		navObj = null;
        if (isMelvoVioForm) {
            // only the form's own site gets the user name, and tel: and mailto: links stay as they are
            String host = Uri.parse(url).getHost();
            // String.valueOf turns a null current url into the text "null", whose parsed host is
            // null, so nothing is appended when the view has no page yet.
            if(UserModule.isLoggedIn(activity) && host != null && host.equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {

                try {
                    String userName = UserModule.getUserName(activity);
                    url = url + (url.contains("?") ? "&" : "?") + "set_userloginname=" + URLEncoder.encode(userName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            // native launcher links are left to the webview
            if(url.contains("opennativelauncher")) {
                return false;
            }
            // Returning false lets the WebView keep loading the submission url behind the dialog;
            // both OK and cancel finish the fragment.
            if(url.contains("submitted=1")) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setMessage("Your form has been submitted");
                alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Navigation.finish(baseFragment);
                    }
                });
                alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Navigation.finish(baseFragment);
                    }
                });
                alertbox.show();

                return false;
            }
        }
		
		boolean overrideUrl = false;
		// Matched with contains, so "tel:" anywhere counts; replaceFirst strips only the first
		// one, so "tel:+123" dials "+123".
		if (url.contains("tel:")) {
			overrideUrl = true;
			String number = url.replaceFirst("tel:", "");
			Actions.doCall(activity, number, baseFragment);
		} else if (url.startsWith("mailto:")) {
			overrideUrl = true;
			url = url.replaceFirst("mailto:", "");
			Actions.doMail(activity, url);

		} else if(url.startsWith("path:") || url.startsWith("http://path:")) {
			overrideUrl = true;
			final String path = url.replace("http://path:", "").replace("path:", "");
			navObj = PathHelper.getNavigationObject(activity, path);
			if (navObj == null) {
				// no navigation target, the url is only consumed
			} else {
				
				// Fetches online only when the attendee id has no local rows and the event is set
				// to search online only; otherwise the screen opens at once.
				if(navObj.clazz.equals(Navigation.ATTENDEE_DETAIL) && DB.getSize("attendees", "id", navObj.intent.getStringExtra("id")) == 0 && ModuleUtil.searchOnlineOnly(Event.getInstance().getId())) {

					// Dismissed by the handler once the fetch ends.
					baseFragment.loading.show();
					
					new Thread(new Runnable() {

						@Override
						public void run() {

							List<NameValuePair> postparams = new ArrayList<>();
							postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
							postparams.add(new BasicNameValuePair("attendeeid", navObj.intent.getStringExtra("id")));

							String response = Internet.request("attendees/get", postparams, activity);
							try {

								if (!response.isEmpty()) {
									JSONObject root = new JSONObject(response);
									JSONObject data = root.getJSONObject("data");
									JSONArray items = data.getJSONArray("attendees");

									// Each attendee is stored on its own, so one bad item does not
									// stop the rest.
									for (int i = 0; i < items.length(); i++) {
										try {
											JSONObject item = items.getJSONObject(i);
											Parser.attendeeJSONToDb(item);
										} catch (Exception ee) {
											ee.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Sent whether or not the request worked, so the loading dialog always
							// closes and the screen still opens.
							handler.sendEmptyMessage(0);

						}
					}).start();

				} else {
					Navigation.open(activity, navObj.intent, navObj.clazz, navObj.title);

					// After a launcher path opens, login starts when UserModule.doLogin says that
					// launcher needs it.
					if(PathHelper.isLauncher(path) && UserModule.doLogin(activity, PathHelper.getLauncherId(path))) {
						UserModule.login(activity, baseFragment, PathHelper.getLauncherId(path), baseFragment.getTitle());
					}
                }
			}
			
		} else if (url.startsWith("tweet:")) {
			overrideUrl = true;
			url = url.replace("tweet:", "");
			Actions.tweet(activity, url);
		} else {
            // Any other url gets cookies first and is then loaded here with true returned, so the
            // link stays in this WebView.
            setCookies(url);
			overrideUrl = true;
			view.loadUrl(url);
		}
		return overrideUrl;
	}

	/**
	 * Bound to the looper of the thread that builds this client; the background fetch signals it
	 * to close the dialog and open navObj's screen.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (baseFragment.loading != null && baseFragment.loading.isShowing()) {
				baseFragment.loading.dismiss();
			}

			Navigation.open(activity, navObj.intent, navObj.clazz, navObj.title);
		}

	};

	/**
	 * Written in shouldOverrideUrlLoading and read later by the fetch thread and the handler.
	 */
	Navigation.NavigationObject navObj;

    /* Sets the session and device cookies, and the user cookies when logged in, for the given url. */
    public void setCookies (String url) {
        if(activity != null) {

            TCObject tco = DB.getFirstObject("app");
            CookieSyncManager.createInstance(activity);
            CookieManager cookieManager = CookieManager.getInstance ();

            // The domain comes from the cookiedomain value of the first "app" row and is used for
            // every cookie below.
            String domain = tco.get("cookiedomain");


            String cookieStringSession = "sessionid=" + TCAnalytics.getSessionid() + "; path=/; domain=" + domain;
            String cookieStringUdid = "udid=" + User.getDeviceId(activity) + "; path=/; domain=" + domain;

            if(UserModule.isLoggedIn(activity)) {
                // Seconds since the epoch; the hash cookie combines the user id, a fixed string
                // and this same timestamp, so the three user cookies form one matching set.
                long timestamp = System.currentTimeMillis() / 1000;
                String cookieStringUserId = "tc_myuser_id=" + UserModule.getUserId(activity) + "; path=/; domain=" + domain;
                String cookieStringTimeStamp = "tc_myuser_time=" + timestamp + "; path=/; domain=" + domain;
                String cookieStringHash = "tc_myuser_hash=" + Converter.md5(UserModule.getUserId(activity) + "SALT_PLACEHOLDER" + timestamp) + "; path=/; domain=" + domain;

                cookieManager.setCookie (url, cookieStringUserId);
                cookieManager.setCookie (url, cookieStringTimeStamp);
                cookieManager.setCookie (url, cookieStringHash);
            }


            cookieManager.setCookie (url, cookieStringSession);
            cookieManager.setCookie (url, cookieStringUdid);

            // Flushes the cookies so the load that follows sends them.
            CookieSyncManager.getInstance().sync();
        }
    }


}
