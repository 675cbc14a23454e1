/*
 * Shows the signed-in user's profile screen: a header with the attendee's photo or initials,
 * contact cells, checkbox metadata and an optional CODE_128 barcode. It also offers controls for
 * push notifications, the privacy page, language choice, login and logout. The layout is inflated
 * once and reused; onActivityCreated binds widgets only on a fresh view, and setup() runs there
 * and on every onResume so the screen reflects changes made in other screens. A language change
 * goes through a context menu and restarts the app at Splash. Logout either restarts the launcher
 * or hands a result code back to the calling activity.
 */
package com.melvovio.app.modules.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.checkin.util.SelfCheckinUtil;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.BarcodeEncoder;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.localization.LocalizationRequest;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One instance serves as the click listener for the privacy, language, logout and login views and
 * as the change listener for the push switch.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private TextView title, name, company, initial, privacy, button, loginbutton, langtitle, push, loggedinas;
	private ImageView image;
	private SwitchCompat switchview;
	private String eventid;
	/**
	 * Set only after the user confirms the unsynced-content alert and never reset, so any later
	 * logout from this fragment skips the queue check.
	 */
	private boolean continueLogout;
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int EDIT = 768;
	private View language;
	/**
	 * Progress dialog for the push toggle request; the listener's onComplete dismisses it. It is
	 * separate from LoadDataTask's own dialog field.
	 */
	private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // An attendee id of "0" is treated like a missing one, the same test setup() uses, so the
        // edit action appears only when an attendee record is linked.
        String attendeeid = UserModule.getAttendeeId(getActivity());
        if (attendeeid !=null && !attendeeid.equals("0")) {
            menu.add(0,EDIT,0,Localization.getStringByName(getActivity(),"profile_action_edit", R.string.editnote))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused; on reuse it must be detached from its old parent
		// before being returned, and retained tells onActivityCreated to skip rebinding.
		if (v == null){
            v = inflater.inflate(R.layout.fragment_profile, container,false);
        }else{
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }
		return v;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Rerun on each resume so the profile, push switch and login header show current data
        // after returning from the edit or login screen. On first display setup therefore runs
        // twice, once here and once from onActivityCreated.
        setup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case EDIT:
                edit();
                break;
        }
        // The superclass is still consulted after handling EDIT, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Labels are localized on every call, including for a retained view, before the retained
        // check.
        Localization.setText(getView(), R.id.push, "profile_action_allow_push", R.string.Allow_push);
        Localization.setText(getView(), R.id.privacy, "profile_action_privacy", R.string.Privacy_settings);
        Localization.setText(getView(), R.id.langtitle, "profile_action_language", R.string.language);
        Localization.setText(getView(),R.id.button,"profile_action_logout",R.string.logout);
        Localization.setText(getView(),R.id.loginbutton,"profile_action_login",R.string.Log_in);
        // For a retained view the widget fields from the first pass still point into the same view
        // object, so binding and listeners are not repeated.
        if (!retained) {
            // Requires an "eventid" argument; it is read only here and reused by setup, the
            // language menu and the result handling.
            eventid = getArguments().getString("eventid");
            initial = (TextView) getView().findViewById(R.id.initial);
            image = (ImageView) getView().findViewById(R.id.image);
            name = (TextView) getView().findViewById(R.id.name);
            title = (TextView) getView().findViewById(R.id.title);
            company = (TextView) getView().findViewById(R.id.company);
            switchview = (SwitchCompat) getView().findViewById(R.id.switchview);
            loggedinas = (TextView) getView().findViewById(R.id.loggedinas);

            push = (TextView) getView().findViewById(R.id.push);
            privacy = (TextView) getView().findViewById(R.id.privacy);
            langtitle = (TextView) getView().findViewById(R.id.langtitle);
            language = getView().findViewById(R.id.lang);
            button = (TextView) getView().findViewById(R.id.button);
            loginbutton = (TextView) getView().findViewById(R.id.loginbutton);

            switchview.setOnCheckedChangeListener(this);
            privacy.setOnClickListener(this);
            language.setOnClickListener(this);
            button.setOnClickListener(this);
            loginbutton.setOnClickListener(this);

            if (!UserModule.isLoggedIn(getActivity())) getView().findViewById(R.id.logoutcontainer).setVisibility(View.GONE);
            // The login row is shown only when logged out and the permission string equals
            // "loginenabled"; otherwise it keeps its layout visibility.
            if (!UserModule.isLoggedIn(getActivity()))
                if (UserModule.getPermissions(getActivity()).equals("loginenabled")) {
                    getView().findViewById(R.id.logincontainer).setVisibility(View.VISIBLE);
                }

            TextView lang = (TextView) v.findViewById(R.id.language);
            lang.setText(getLang(User.getLanguage(getActivity(), eventid)));
            // Added only on the non-retained path, so the self check-in cell is not duplicated
            // when the view is reused.
            SelfCheckinUtil.addCell((ViewGroup) getView().findViewById(R.id.maincontainer), eventid, null, getActivity());

            setAppearance();
            setup();
        }
	}

    private void setAppearance() {
        getView().findViewById(R.id.header).setBackgroundColor(LO.getLo("titleBackgroundColor"));
        name.setTextColor(LO.getLo("titleFontColor"));
        title.setTextColor(LO.getLo("titleFontColor"));
        company.setTextColor(LO.getLo("titleFontColor"));
        loggedinas.setTextColor(LO.getLo("titleFontColor"));

        push.setTextColor(LO.getLo("textcolor"));
        privacy.setTextColor(LO.getLo("textcolor"));
        langtitle.setTextColor(LO.getLo("textcolor"));
        loginbutton.setTextColor(LO.getLo("textcolor"));
        button.setTextColor(LO.getLo("textcolor"));

        privacy.setBackgroundDrawable(UI.getBackground());
        language.setBackgroundDrawable(UI.getBackground());
        button.setBackgroundDrawable(UI.getBackground());
        loginbutton.setBackgroundDrawable(UI.getBackground());
    }

    private void setup() {
        // setChecked fires onCheckedChanged, whose first line returns early because the value
        // equals the stored preference, so no request is sent here.
        switchview.setChecked(isPushEnabled());

        if (UserModule.isLoggedIn(getActivity())) {
            getView().findViewById(R.id.header).setVisibility(View.VISIBLE);
            SharedPreferences pref = getActivity().getSharedPreferences("usermodule", Activity.MODE_PRIVATE);
            // The stored login fills the format placeholder; an empty string is used if none is
            // stored.
            loggedinas.setText(String.format(Localization.getStringByName(getActivity(), "profile_label_loggin_in_as_android", R.string.Logged_in_as), pref.getString("login", "")));
        }else{
            getView().findViewById(R.id.header).setVisibility(View.GONE);
        }

        String attendeeid = UserModule.getAttendeeId(getActivity());

        if (attendeeid !=null && !attendeeid.equals("0")) {
            getView().findViewById(R.id.innerheader).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.containersep).setVisibility(View.VISIBLE);

            TCObject attendee = DB.getFirstObject("attendees", "id", attendeeid);

            // A lookup without an "id" field means no attendee row matched, so the attendee part
            // of the header is hidden.
            if (!attendee.has("id")){//attendee disabled
                getView().findViewById(R.id.innerheader).setVisibility(View.GONE);
                getView().findViewById(R.id.containersep).setVisibility(View.GONE);
            }else {
                if (attendee.has("imageurl")) {
                    image.setVisibility(View.VISIBLE);
                    initial.setVisibility(View.GONE);
                    new FastImageLoader(getActivity()).DisplayImage(attendee.get("imageurl"), image);
                } else {
                    image.setVisibility(View.GONE);
                    initial.setVisibility(View.VISIBLE);
                    // Initials come from the first letters of the first two words of the full
                    // name, for example "anna" plus "de vries" splits into anna, de, vries and
                    // gives "AD".
                    String[] split = (attendee.get("firstname") + " " + attendee.get("name")).trim().split("\\s+");
                    initial.setText((split[0].substring(0, 1) + (split.length > 1 ? split[1].substring(0, 1) : "")).toUpperCase());
                }

                name.setText(attendee.get("firstname") + " " + attendee.get("name"));
                title.setText(attendee.get("function"));
                company.setText(attendee.get("company"));

                ViewGroup container = (ViewGroup) v.findViewById(R.id.container);
                // Cleared on every setup run so the checkboxes and barcode added below do not pile
                // up across resumes.
                container.removeAllViews();

                if (attendee.has("description")) UI.addCell(v, Html.fromHtml(attendee.get("description")));
                if (attendee.has("country")) UI.addCell(v, attendee.get("country"));
                if (attendee.has("email")) UI.addCell(v, attendee.get("email"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
                if (attendee.has("phonenr")) UI.addCell(v, attendee.get("phonenr"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
                if (attendee.has("linkedin")) UI.addCell(v, attendee.get("linkedin"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_linkedin, LO.getLo("actionImageOverlayColor")));
                if (attendee.has("twitter")) UI.addCell(v, attendee.get("twitter"), null, UI.getColorOverlay(getActivity(), R.drawable.sestwit, LO.getLo("actionImageOverlayColor")));
                if (attendee.has("facebook")) UI.addCell(v, attendee.get("facebook"), null, UI.getColorOverlay(getActivity(), R.drawable.sesfb, LO.getLo("actionImageOverlayColor")));

                UI.AddMetaData(this, "attendees",attendeeid,v);

                // The launcher with moduletypeid '14' in the attendee's event owns the metadata
                // definitions queried below.
                String attendeelauncherid = DB.getFirstObject("launchers", "moduletypeid == '14' AND eventid", attendee.get("eventid")).get("id");

                // Selects checkbox metadata defined on that launcher. It joins the current
                // launcher's field settings (show flag) and this attendee's stored value, and the
                // positional arguments map %1$s to attendeeid, %2$s to this fragment's launcherid
                // and %3$s to the attendee launcher id. "+0" makes SQLite order sortorder
                // numerically, descending.
                List<TCObject> metadata = DB.getQueryFromDb(
                        String.format(
                            "SELECT tc_metadata.*, fieldsettings.show, metavalues.value "+
                            "FROM tc_metadata "+
                            "LEFT OUTER JOIN fieldsettings ON tc_metadata.id == fieldsettings.metaid AND fieldsettings.launcherid == '%2$s' "+
                            "LEFT OUTER JOIN metavalues ON tc_metadata.id == metavalues.metaId AND metavalues.parentId == '%1$s' "+
                            "WHERE tc_metadata.parentType = 'launcher' AND tc_metadata.parentId = '%3$s' "+
                            "AND tc_metadata.type == 'checkbox' "+
                            "ORDER BY tc_metadata.sortorder +0 DESC", attendeeid, getArguments().get("launcherid"), attendeelauncherid
                        )
                );

                for (TCObject meta : metadata) {
                    UI.addCheckbox(container, meta, eventid);
                }

                if (attendee.has("barcode")) {
                    View barcodeview = LayoutInflater.from(getActivity()).inflate(R.layout.cell_barcode, container,false);

                    // The barcode spans the full display width in pixels and is 36dp tall. If
                    // encoding throws, the cell is still added with only its label.
                    int width  = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                    TextView text = (TextView) barcodeview.findViewById(R.id.text);
                    ImageView barcode = (ImageView) barcodeview.findViewById(R.id.barcode);
                    text.setTextSize(15);
                    text.setTextColor(LO.getLo("textcolor"));
                    text.setText(Localization.getStringByName(getActivity(),"profile_label_barcode", R.string.barcode));
                    UI.setFont(text);
                    try {
                        barcode.setImageBitmap(BarcodeEncoder.encodeAsBitmap(attendee.get("barcode"), BarcodeFormat.CODE_128, width, Converter.convertDpToPixel(36, getActivity())));
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                    container.addView(barcodeview);
                }
            }

        }else{
            getView().findViewById(R.id.innerheader).setVisibility(View.GONE);
            getView().findViewById(R.id.containersep).setVisibility(View.GONE);
        }
    }


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button:
			button(); break;
		case R.id.privacy:
			privacy(); break;
		case R.id.lang:
			lang(); break;
		case R.id.loginbutton:
			loginbutton(); break;
		}
	}

	private void button() {
		// Logout proceeds when the offline queue is empty or the user already accepted losing
		// unsynced content.
		if (continueLogout||NetworkChangeReceiver.isQueueClear(getActivity())){

			// With login enabled, the user module and database are cleared and the app restarted.
			// Otherwise the launcher's own logout runs, or a LOGOUT result goes back to the
			// caller.
			if (UserModule.getPermissions(getActivity()).equals("loginenabled")){

				UserModule.logout(getActivity());
				DB.logout();
				if (getActivity() instanceof BaseLauncher){
					((BaseLauncher) getActivity()).restart(null);
				}else{
					// Outside a launcher activity, the caller receives RESTART and is responsible
					// for restarting.
					getActivity().setResult(BaseLauncher.RESTART);
					getActivity().finish();
				}

			}else if(getActivity() instanceof BaseLauncher) {

				((BaseLauncher)getActivity()).logout();


			}else {

				getActivity().setResult(BaseLauncher.LOGOUT);
				getActivity().finish();
			}

		}else{

			new AlertDialog.Builder(getActivity())
			.setMessage(Localization.getStringByName(getActivity(), "profile_alert_message_not_all_content_synced", R.string.not_all_content_has_been_synced))
			.setPositiveButton(Localization.getStringByName(getActivity(), "profile_action_logout", R.string.logout), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					continueLogout = true;
					// Calling again with continueLogout now true passes the queue check.
					button();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
			
		}
	
	}

	private void loginbutton(){
		Intent intent = new Intent(getActivity(),Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		// The request code is not checked in onActivityResult; only the result code and data
		// matter there.
		startActivityForResult(intent, 0);
	}

    /**
     * Shows a blocking progress dialog, reloads the event from the server into the local database,
     * refreshes localization and caches map images, then leaves the screen.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;
        String eventid;

        public LoadDataTask(String eventid){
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
            // hash, so the hash changes with time.
            String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000L));
            List<NameValuePair> postparams = new ArrayList<NameValuePair>();
            postparams.add(new BasicNameValuePair("appid", App.id));
            postparams.add(new BasicNameValuePair("eventid", eventid));
            postparams.add(new BasicNameValuePair("bundleid", getActivity().getPackageName()));
            postparams.add(new BasicNameValuePair("lang", User.getLanguage(getActivity(), eventid)));
            postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
            postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

            SharedPreferences pref = getActivity().getSharedPreferences("usermodule", Activity.MODE_PRIVATE);

            boolean stayLogged = pref.getBoolean("stayloggedin", false);

            // With stay-logged-in set, the login and a hash are sent instead of the password:
            // passhash is md5(password + salt), and hash is md5(login + curtime + passhash +
            // salt).
            if (stayLogged) {
                String salt = "SALT_PLACEHOLDER";
                String login = pref.getString("login", "");
                String password = pref.getString("password", "");
                String passhash = Converter.md5(password + salt);
                String hash = Converter.md5(login + curtime + passhash + salt);
                postparams.add(new BasicNameValuePair("login", login));
                postparams.add(new BasicNameValuePair("hash", hash));
            }

            // The getEvent response for these parameters is parsed and stored for this event.
            new AppParser(getActivity()).parseGetEvent(Internet.requestInputstream("getEvent", postparams, getActivity(), true), eventid);

            LocalizationRequest.update(getActivity(), eventid);

            // download maps
            List<TCObject> maps = DB.getListFromDb("map", "eventid", eventid);
            // Only map images not already cached are downloaded.
            FastImageLoader fil = new FastImageLoader(getActivity());
            for (TCObject object : maps) {
                fil.downloadIfNotExists(object.get("imageurl"));
            }
            // Always true; onPostExecute does not read the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog.isShowing()) dialog.dismiss();
            // Closes this screen once the reload has finished.
            getActivity().onBackPressed();
        }
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESTART from the login screen without data is forwarded with this event id and a link
		// back to this launcher, so the restarted launcher can reopen this module. Other results
		// only reach the superclass.
		if (resultCode == BaseLauncher.RESTART && data == null) {
		    data = new Intent();
		    data.putExtra("eventid", eventid);
		    data.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));
		    getActivity().setResult(BaseLauncher.RESTART, data);
		    getActivity().finish();
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private void privacy() {
        String url = DB.getFirstObject("app").get("privacyurl");
        Intent intent = new Intent();
        intent.putExtra("url", url);
        Navigation.open(getActivity(), intent, Navigation.WEBVIEW, null);
	}

    private void lang(){
		// The menu opens only when global and event languages together number more than one; for
		// example, one global and no event languages does nothing.
		if (DB.getSize("languages") + DB.getSize("eventlanguages", "eventid", eventid) > 1){
            // Registering only for the duration of the call keeps a later long press on the view
            // from opening the menu.
            registerForContextMenu(getView());
            getActivity().openContextMenu(getView());
            unregisterForContextMenu(getView());
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        List<TCObject> langs = DB.getListFromDb("eventlanguages", "eventid", eventid);
        // Event-specific languages take precedence and the global list is the fallback;
        // onContextItemSelected repeats this rule so its titles line up with these items.
        if (langs.size() == 0) langs = DB.getListFromDb("languages");
        for (TCObject lang : langs) {
            menu.add(getLang(lang.get("language")));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        List<TCObject> langs = DB.getListFromDb("eventlanguages", "eventid", eventid);
        if (langs.size() == 0) langs = DB.getListFromDb("languages");
        String lang = User.getLanguage(getActivity(), eventid);
        String clicked = lang;
        for (TCObject l : langs) {
            // Items carry no ids, so the choice is found by comparing display titles; the last
            // match wins, and with no match clicked stays the current language and nothing
            // happens.
            if (getLang(l.get("language")).equals(item.getTitle())) clicked = l.get("language");
        }
        // Posted to the view's queue so the restart runs after the context menu handling returns.
        if (!lang.equals(clicked)) getView().post(new LangRunnable(clicked));
        return super.onContextItemSelected(item);
    }

    public class LangRunnable implements Runnable{
		String lang;
		
		public LangRunnable(String lang){
			this.lang = lang;
		}
		
		@Override
		public void run() {
			// Stores the language and updates the app's language setting. Clearing timestamps
			// makes the next sync start from scratch, and the app then restarts through Splash.
			User.setPref(getActivity(), "language", lang);
			TCApplication.updatelanguage(getActivity(), eventid);
			DB.clearTimestamp();
			Intent intent = new Intent(getActivity(), Splash.class);
			startActivity(intent);
			getActivity().finish();
		}
	}



    private void edit() {
        Intent intent = new Intent();
        intent.putExtra("attendeeid", UserModule.getAttendeeId(getActivity()));
        Navigation.open(getActivity(), intent, Navigation.PROFILE_EDIT, getArguments().getString("title"));
    }
	

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked == isPushEnabled()) return; // setup() showing the stored state
		// Dismissed by the listener's onComplete, which checks for null because this field is only
		// set once a toggle happens.
		dialog = new ProgressDialog(getActivity());
        dialog.setMessage(Localization.getStringByName(getActivity(),"general_alert_message_loading",R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
		if (isChecked) ProfileRequest.enablePush(listener, getActivity());
		else ProfileRequest.disablePush(listener, getActivity());
		
		// The preference is written right after the request starts, before any response arrives.
		setPushEnabled(isChecked);
	}
	
	private boolean isPushEnabled(){
		// The preferences file is named by the class's toString, "class " plus the full class
		// name; push counts as enabled until it is switched off.
		return getActivity().getSharedPreferences(ProfileFragment.class.toString(), Activity.MODE_PRIVATE).getBoolean("push", true);
	}
	
	private void setPushEnabled(boolean isEnabled){
		// commit writes synchronously, so the next isPushEnabled call sees the new value.
		getActivity().getSharedPreferences(ProfileFragment.class.toString(), Activity.MODE_PRIVATE).edit().putBoolean("push", isEnabled).commit();
	}



	
	private ProfileRequest.ProfileRequestListener listener = new ProfileRequest.ProfileRequestListener() {
        @Override
        public void onError() {
        }

        @Override
        public void onComplete() {
            if (dialog!=null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    private String getLang(String shortLang) {
        // Normalizes a language code to a string-resource key: "zh-Hant" becomes "zh_Hant", then
        // "zh_TW", giving "lang_zh_TW"; "en-GB" gives "lang_en_GB". The result is used both as
        // menu titles and to match a selection back to its code.
        shortLang = shortLang.replace("-", "_").replace("zh_Hans", "zh").replace("zh_Hant", "zh_TW");
        return Localization.getStringByName(getContext(), "lang_" + shortLang);
    }
}
