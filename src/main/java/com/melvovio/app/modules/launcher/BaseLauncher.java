/*
 * Base activity for the app's launcher screens. onCreate works out whether the launcher is scoped
 * to a venue, an event or the whole app, and stores that as type and typeid for subclasses. It
 * then shows any notification text, records a first run, starts geofencing and follows a module
 * link. onResume reapplies language and event scope on every return, then may show a rotating
 * full-screen ad whose progress is kept in shared preferences. Settings and login menu entries
 * open other screens, and their results come back through onActivityResult, where a logout or
 * restart code replaces this activity.
 */
package com.melvovio.app.modules.launcher;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Splash;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PathHelper;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;
import com.melvovio.tcanalytics.utils.beacon.TCGeoFences;

import java.util.List;

public class BaseLauncher extends BaseActivity {

    /**
     * SETTINGS and RESTART share the value 415, but SETTINGS is a menu item id and RESTART is an
     * activity result code, so they are compared in different places.
     */
    private final int SETTINGS = 415;
    private final int LOGIN = 4215;
    public static final int RESTART = 415;

    public static final int LOGOUT = 245;

    /**
     * type holds the intent extra key that selected the scope ("venueid", "eventid" or "appid")
     * and typeid holds its value; subclasses pass both on to their fragments.
     */
    protected String type;
    protected String typeid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are checked in a fixed order, so venueid wins over eventid when both are present,
        // and with neither the launcher falls back to the app id. Only the event case sets the
        // shared Event id and loads that event's language.
        if(getIntent().hasExtra("venueid")){
            type = "venueid";
            typeid = getIntent().getStringExtra("venueid");
        }else if(getIntent().hasExtra("eventid")){
            type = "eventid";
            typeid = getIntent().getStringExtra("eventid");
            Event.getInstance().setId(typeid);

            User.getLanguage(this, typeid);
            TCApplication.updatelanguage(this, typeid);
        }else{
            type = "appid";
            typeid = App.id;
        }

        if(getIntent().hasExtra("notification")){
            String message = getIntent().getStringExtra("notification");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }

        firstRun();
        if(TCGeoFences.servicesConnected(this)){
            new TCGeoFences(this).init();
        }
        // Links are also handled in onNewIntent, so a linktomodule extra is followed both when the
        // launcher starts and when an intent reaches it while it is running.
        checkForLink(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(App.typeid.equals("3") && DB.getSize("events") > 1 && !type.equals("eventid")) {
            // Show language only if there are multiple
            boolean hasLanguages = DB.getSize("languages") > 1;
            // Hide the language settings when my profile is enabled
            boolean hasMyProfileAndWithinEvent = type.equals("eventid") && ModuleUtil.hasModule(ModuleUtil.LAUNCHER_MY_PROFILE, typeid);
            boolean loggedin = UserModule.isLoggedIn(this);

            if((hasLanguages || loggedin) && !hasMyProfileAndWithinEvent)
                menu.add(0, SETTINGS, 0, Localization.getStringByName(this, "general_alert_button_settings", R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // The login entry appears only while permissions report loginenabled and the user is not
        // logged in; its result comes back through onActivityResult.
        if(UserModule.getPermissions(this).equals("loginenabled") && !UserModule.isLoggedIn(this) ) {
            menu.add(0, LOGIN, 0, Localization.getStringByName(this, "settings_action_login", R.string.Log_in)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean event_consumed = true;

        if(item.getItemId() == SETTINGS)
            Navigation.open(this, new Intent(), Navigation.SETTINGS, getString(R.string.settings));
        else if(item.getItemId() == LOGIN){
            final Intent intent = new Intent(this, Login.class);
            intent.putExtra("homebutton", true);
            intent.putExtra("restart", true);
            startActivityForResult(intent, 0);
        }
        else
            event_consumed = super.onOptionsItemSelected(item);

        return event_consumed;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForLink(intent);
    }

    /**
     * Fullscreen ads for the current event are read in descending order_value and shown one at a
     * time in rotation. The last shown id and time are kept in a preferences file per event id.
     * For ids A, B, C, B is followed by C and C wraps to A, and an empty or unknown previous id
     * also gives A.
     */
    protected void showFullScreenAd() {
        SharedPreferences pref = getSharedPreferences("fullscreenads_" + Event.getInstance().getId(), 0);
        String previousadid = pref.getString("previousadid", "");
        long previousadtimestamp = pref.getLong("previousadtimestamp", 0);

        long now = System.currentTimeMillis();

        // On the very first call the timestamp is seeded with now, so the difference below is 0
        // and no ad is shown until a full interval has passed.
        if(previousadtimestamp == 0){
            previousadid = "";
            previousadtimestamp = now;
            SharedPreferences.Editor e = pref.edit();
            e.putString("previousadid", previousadid);
            e.putLong("previousadtimestamp", previousadtimestamp);
            e.commit();

        }


        List<TCObject> ads = DB.getListFromDb("ad", "type = 'fullscreen' AND eventid", Event.getInstance().getId(),"order_value DESC");
        if(ads.size() > 0){
            TCObject nextAd = null;
            if(ads.size() == 1 || previousadid.equals("")){ //only one ad --> always show ad + firsttime
                nextAd = ads.get(0);
            }else if(ads.get(ads.size()-1).get("id").equals(previousadid)){ //if last seen one, start over
                nextAd = ads.get(0);
            }else{
                //show the one after this one
                if(ads.size() > 0)
                    nextAd = ads.get(0);
                for(int i=0; i<ads.size()-1; i++){
                    if(ads.get(i).get("id").equals(previousadid)){
                        nextAd = ads.get(i+1);
                    }
                }
            }

            if(nextAd != null && nextAd.has("id")){
                // interval is in seconds: with interval 30, the ad shows only when more than 30000
                // ms have passed. The id and time are saved before opening it, so the next call
                // advances the rotation.
                long interval = Long.parseLong(nextAd.get("interval", "0"));
                long difference = now - previousadtimestamp;
                if(difference > (interval * 1000)){
                    SharedPreferences.Editor e = pref.edit();
                    e.putString("previousadid", nextAd.get("id"));
                    e.putLong("previousadtimestamp", now);
                    e.commit();
                    Intent intent = new Intent();
                    intent.putExtra("adid", nextAd.get("id"));
                    Navigation.open(this, intent, Navigation.FULL_SCREEN_AD, "");
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, so a changed language is picked up and the shared Event scope
        // is reset before the ad check, which reads that event id.
        User.getLanguage(this, null);
        TCApplication.updatelanguage(this, typeid);

        if(type.equals("eventid"))
            Event.getInstance().setId(typeid);
        else
            Event.getInstance().clear();

        showFullScreenAd();
    }

    /**
     * The flag in the "first" preferences file defaults to true, so the analytics entry is logged
     * once and never again after the commit.
     */
    public void firstRun(){
        SharedPreferences pref = getSharedPreferences("first", android.content.Context.MODE_PRIVATE); //first time? analytics tracker
        if(pref.getBoolean("first", true)){
            TCAnalytics.log(this, "/" + getString(R.string.app_name) + "/pushenabled", "", null);
            SharedPreferences.Editor edit  = pref.edit();
            edit.putBoolean("first", false);
            edit.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than LOGOUT (245) or RESTART (415), including a plain cancel,
        // leaves the launcher as it is. A launcher started for a result (an event's launcher under
        // its loading screen) leaves the restart to its caller, which gets the 415 from BaseActivity.
        if(resultCode == LOGOUT)
            logout();
        else if(resultCode == RESTART && getCallingActivity() == null){
            restart(data);
        }
    }

    /**
     * Clears the user module session and database login state, then replaces the launcher with
     * Login; finish keeps the old launcher off the back stack.
     */
    public void logout(){
        UserModule.logout(BaseLauncher.this);
        DB.logout();
        final Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the app back through Splash, forwarding only eventid and linktomodule from the result
     * so that the restarted app can reopen that event or module.
     */
    public void restart(Intent data){
        final Intent intent = new Intent(this, Splash.class);
        if(data != null && data.hasExtra("eventid"))
            intent.putExtra("eventid",data.getStringExtra("eventid"));
        if(data != null && data.hasExtra("linktomodule"))
            intent.putExtra("linktomodule",data.getStringExtra("linktomodule"));
        startActivity(intent);
        finish();
    }

    private void checkForLink(Intent intent){
        if(intent.hasExtra("linktomodule")){
            String linktomodule = intent.getStringExtra("linktomodule");
            // A null navigation object means the path could not be resolved, and then nothing
            // opens.
            Navigation.NavigationObject navObj = PathHelper.getNavigationObject(BaseLauncher.this, linktomodule);
            if(navObj!= null)
                Navigation.open(BaseLauncher.this, navObj.intent, navObj.clazz, navObj.title);
        }
    }

}
