/*
 * Shows an event's settings screen: the app version, the current language with a picker, and a
 * logout entry that is hidden when no user is logged in. Tapping the language row opens a context
 * menu listing the event's languages, or the general list when the event has none. Choosing a
 * different language stores it and returns a RESTART result to the caller. Logout first warns when
 * NetworkChangeReceiver reports its queue not clear, then either logs out and restarts or hands
 * the logout to the launcher, depending on the user module's permissions. LoadDataTask refetches
 * the event in the background and also ends with RESTART.
 */
package com.melvovio.app.modules.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
	private String eventid;
	/**
	 * The language list the context menu was last built from; onContextItemSelected matches the
	 * clicked title against it, so onCreateContextMenu must run first.
	 */
	private List<TCObject> langs;
	/**
	 * Set once the user confirms the unsynced-content warning, so the repeated logout call skips
	 * the warning.
	 */
	private boolean continueLogout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(v == null)v = inflater.inflate(R.layout.layout_settings, container, false);
		else {
			((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		AdHelper.showAds(this, null);

		super.onActivityCreated(savedInstanceState);

		// On a retained view the labels, eventid and listeners are already in place from the first
		// creation, so they are not set again.
		if (!retained) {

			Localization.setText(v, R.id.langtitle, "settings_action_language", R.string.language);
			Localization.setText(v, R.id.logouttxt, "settings_action_logout", R.string.logout);


			eventid = getArguments().getString("eventid");

			setupView();
			setClicks();

		}

	}

	public void setupView() {
		TextView version = (TextView) v.findViewById(R.id.version);

		try {
			// The localized format string receives this package's versionName; if the package
			// lookup fails, the version text is left as inflated.
			version.setText(String.format(Localization.getStringByName(getActivity(), "settings_label_version_android", R.string.version), getActivity()
					.getPackageManager().getPackageInfo(
							getActivity().getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView lang = (TextView) v.findViewById(R.id.language);
		lang.setText(getLang(User.getLanguage(getActivity(), eventid)));

		if (!UserModule.isLoggedIn(getActivity())) {
			v.findViewById(R.id.logout_container).setVisibility(View.GONE);
		}

	}

	public void setClicks() {
		v.findViewById(R.id.lang).setOnClickListener(this);
		v.findViewById(R.id.lang).setBackgroundDrawable(UI.getBackground());

		v.findViewById(R.id.logout).setOnClickListener(this);
		v.findViewById(R.id.logout).setBackgroundDrawable(UI.getBackground());
	}

	private String getLang(String shortLang) {
		// Turns a language code into a string-name key: hyphens become underscores and the Chinese
		// script tags map to zh and zh_TW, so "zh-Hant" looks up "lang_zh_TW" and "en-US" looks up
		// "lang_en_US".
		shortLang = shortLang.replace("-", "_").replace("zh_Hans", "zh").replace("zh_Hant", "zh_TW");
		return Localization.getStringByName(getContext(), "lang_" + shortLang);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.lang:
			lang();
			break;
		case R.id.logout:
			logout();
			break;
		}
	}

	public void lang(){
		// The picker opens only when the general languages and this event's languages together
		// number more than one; with a single language there is nothing to choose.
		if(DB.getSize("languages") + DB.getSize("eventlanguages", "eventid", eventid) > 1) {
			// The root view is registered only around this call, so a long press does not reopen
			// the menu afterwards.
			registerForContextMenu(getView());
			getActivity().openContextMenu(getView());
			unregisterForContextMenu(getView());
		}
	}

	public void logout(){

		// The dialog's positive button sets continueLogout and calls logout again, which then
		// takes the else branch.
		if(!continueLogout && !NetworkChangeReceiver.isQueueClear(getActivity())) {
			new AlertDialog.Builder(getActivity())
			.setMessage(Localization.getStringByName(getActivity(), "settings_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
			.setPositiveButton(Localization.getStringByName(getActivity(), "settings_action_logout", R.string.logout), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					continueLogout = true;
					logout();
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
		} else {
			// With the "loginenabled" permission the user is logged out here and the app restarts;
			// otherwise the logout is delegated to the launcher, either directly or through the
			// LOGOUT result.
			if(UserModule.getPermissions(getActivity()).equals("loginenabled")){
				UserModule.logout(getActivity());
				DB.logout();

				// When the host is the launcher itself it restarts directly; any other host
				// finishes with RESTART so its caller can restart.
				if(getActivity() instanceof BaseLauncher){
					((BaseLauncher)getActivity()).restart(null);
				} else {
					getActivity().setResult(BaseLauncher.RESTART);
					getActivity().finish();
				}
			} else {
				if(getActivity() instanceof BaseLauncher){
					((BaseLauncher)getActivity()).logout();
				} else {
					getActivity().setResult(BaseLauncher.LOGOUT);
					getActivity().finish();
				}
			}
		}
	}

	public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		String eventid;

		public LoadDataTask(String eventid) {
			this.eventid = eventid;
		}

		@Override
		protected void onPreExecute() {
			String name = DB.getFirstObject("app", "id", App.id).get("name");
			String text = Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading);
			dialog = ProgressDialog.show(getActivity(), name, text, false, false);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// Seconds since the epoch, sent as currenttimestamp and also mixed into the login
			// hash, so the hash differs with the timestamp.
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000L));
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			postparams.add(new BasicNameValuePair("appid", App.id));
			postparams.add(new BasicNameValuePair("eventid", eventid));
			postparams.add(new BasicNameValuePair("bundleid", getActivity().getPackageName()));
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(getActivity(), eventid)));
			postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
			postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

			SharedPreferences pref = getActivity().getSharedPreferences("usermodule", 0);
			boolean stayLogged = pref.getBoolean("stayloggedin", false);
			// Only with stay-logged-in set: the hash is Converter.md5 over login, timestamp,
			// Converter.md5(password + salt) and salt, joined in that order; the stored password
			// is sent only inside that hash.
			if(stayLogged){
				String salt = "YOUR_SALT_HERE";
				String login = pref.getString("login", "");
				String password = pref.getString("password", "");
				String passhash = Converter.md5(password + salt);
				String hash = Converter.md5(login + curtime + passhash + salt);
				postparams.add(new BasicNameValuePair("login", login));
				postparams.add(new BasicNameValuePair("hash", hash));
			}

			AppParser ap = new AppParser(getActivity());
			InputStream is = Internet.requestInputstream("getEvent", postparams, getActivity(), true);
			// The response stream goes straight to the parser for this eventid; the task returns
			// true whatever the request or parse outcome.
			ap.parseGetEvent(is, eventid);

			LocalizationRequest.update(getActivity(), eventid);

			List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
			FastImageLoader fil  = new FastImageLoader(getActivity());
			for(TCObject object : maps){
				fil.downloadIfNotExists(object.get("imageurl"));
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// RESTART is set before onBackPressed so the result is in place when the activity
			// closes.
			if (dialog.isShowing())
				dialog.dismiss();

			getActivity().setResult(BaseLauncher.RESTART);
			getActivity().onBackPressed();
		}

	}

	public class LangRunnable implements Runnable {
		String lang;

		public LangRunnable(String lang) {
			this.lang = lang;
		}

		@Override
		public void run() {
			// Stores the chosen language, updates the application language, calls
			// DB.clearTimestamp and returns with RESTART so the caller rebuilds in the new
			// language.
			User.setPref(getActivity(), "language", lang);
			TCApplication.updatelanguage(getActivity(), eventid);
			DB.clearTimestamp();
			getActivity().setResult(BaseLauncher.RESTART);
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Event-specific languages take precedence; the general list is used only when the event
		// defines none. Menu titles are display names, not codes.
		langs = DB.getListFromDb("eventlanguages", "eventid", eventid);
		if(langs.size() == 0){
			langs = DB.getListFromDb("languages");
		}

		for (TCObject object : langs) {
			menu.add(getLang(object.get("language")));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String lang = User.getLanguage(getActivity(), eventid);
		String clicked = lang;

		// Titles are mapped back to codes by comparing display names; if none matches, clicked
		// stays the current language, and if two codes share a name the last one wins.
		for (TCObject l : langs) {
			if (getLang(l.get("language")).equals(item.getTitle()))
				clicked = l.get("language");
		}

		// Selecting the current language does nothing; otherwise the change is posted so it runs
		// after this menu callback returns.
		if (!lang.equals(clicked))
			getView().post(new LangRunnable(clicked));

		return super.onContextItemSelected(item);
	}

}
