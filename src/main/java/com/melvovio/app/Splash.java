/*
 * Shows the splash image, asks for the two location permissions, registers for push messages and
 * then decides how to leave the splash. getData reads the cached app record: with one, it starts
 * UpdateService when online and a 3-second delay thread; without one, it depends on the update
 * broadcast, or shows the "unable" view when offline. The broadcast, or the end of the delay,
 * leads to startNextActivity, which posts to the handler that opens the app. A broadcast that
 * arrives while the permission dialog is open is stored and replayed in
 * onRequestPermissionsResult.
 */
package com.melvovio.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppLauncherUtil;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

public class Splash extends TCActivity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * result.
     */
    private final int REQUEST_PERMISSIONS = 244;
    /**
     * Last update broadcast, kept so it can be replayed once the permission dialog closes.
     */
    private Intent updateIntent;
    /**
     * True from the permission request until its result arrives; while set, the receiver only
     * records the broadcast.
     */
    private boolean isRequestingPermissions;
    private boolean updateFinished;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-picks the drawable, because the tablet splash has separate portrait and landscape
        // images.
        setCorrectSplash();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Chooses one of three drawables: tablet landscape, tablet portrait, or the phone splash when
     * Check.useTabletSplash is false.
     */
    public void setCorrectSplash() {
        ImageView splashimg = (ImageView) findViewById(R.id.splash);

        if (Check.useTabletSplash(getApplicationContext())) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splashimg.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splashimg.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            splashimg.setImageResource(R.drawable.splash);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before setCorrectSplash can find the ImageView;
        // super.onCreate then fixes orientation and opens the DB.
        setContentView(R.layout.splash);
        setCorrectSplash();
        super.onCreate(savedInstanceState);

        // set spinner colors
        UI.setSplashLoadingBarColors(this);

        // Both permissions are requested if either one is missing, and the flag makes the receiver
        // defer any update broadcast.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
            isRequestingPermissions = true;
        }

        // Action is the package name plus ".update"; the receiver is unregistered in onDestroy.
        registerReceiver(updateListener, new IntentFilter(getPackageName() + ".update"));

        com.melvovio.tcanalytics.DB.setTapcreatorAppid(this, App.id);

        // A "payload" extra is logged as a push tap, e.g. payload "x" becomes the path
        // "/pushtapped/x".
        if (getIntent().hasExtra("payload")) {
            com.melvovio.tcanalytics.TCAnalytics.log(this, "/pushtapped/" + getIntent().getStringExtra("payload"), "", null);
        }

        /* PUSH */
        try {

            // These checks can throw; the catch lets the splash continue without push
            // registration.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            String projectid = "YOUR_GCM_SENDER_ID";
            String regid = GCMRegistrar.getRegistrationId(this);
            // Registers with the sender id only when no registration id is stored yet (empty
            // string).
            if (regid.equals("")) {
                GCMRegistrar.register(this, projectid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        getData();
    }

    @Override
    protected void onDestroy() {
        GCMRegistrar.onDestroy(this);
        unregisterReceiver(updateListener);
        super.onDestroy();
    }



    private BroadcastReceiver updateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Stores the intent, stops the 3-second fallback and marks the update done before any
            // early return, so a later replay has what it needs.
            updateIntent = intent;
            delay.interrupt();
            updateFinished = true;

            // While the permission popup is open, onRequestPermissionsResult replays this intent later
            if (isRequestingPermissions) {
                return;
            }

            // Three outcomes: an "updatingEvent" extra only sets isEventLoading (true blocks
            // startNextActivity, false allows it), "startnext" true opens the app, otherwise Login
            // opens with the homebutton and isPincode flags.
            boolean updatingEvent = intent.getBooleanExtra("updatingEvent", false);
            if (intent.hasExtra("updatingEvent")) {
                isEventLoading = updatingEvent;
            } else {
                if (intent.getBooleanExtra("startnext", false)) {
                    startNextActivity();
                } else {
                    Intent loginintent = new Intent(Splash.this, Login.class);
                    loginintent.putExtra("homebutton", intent.getBooleanExtra("homebutton", false));
                    loginintent.putExtra("isPincode", intent.getBooleanExtra("isPincode", false));
                    startActivity(loginintent);
                }
            }
        }
    };

    /**
     * Fallback navigation: after 3000 ms it calls startNextActivity on the UI thread, and an
     * interrupt during the sleep ends it silently.
     */
    Thread delay = new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startNextActivity();
                    }
                });
            } catch (InterruptedException e) {
            }
        }
    };

    private void getData() {
        Intent svc;
        // The cached app row; an "apptypeid" value means app data was stored by an earlier run.
        final TCObject app = DB.getFirstObject("app", "id", App.id);

        if (app.has("apptypeid"))
            App.typeid = app.get("apptypeid");

        boolean checklogin = false;

        SharedPreferences settings = getSharedPreferences("usermodule", Context.MODE_PRIVATE);
        settings.getBoolean("stayloggedin", false);

        if (checklogin) {
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("homebutton", false);
            startActivity(intent);
            finish();
        } else if (app.has("apptypeid") && !checklogin) {
            if (Check.isConnectedToInternet(getApplicationContext())) {
                svc = new Intent(this, UpdateService.class);
                startService(svc);
            }
            delay.start();
        } else if (Check.isConnectedToInternet(getApplicationContext())) {
            svc = new Intent(this, UpdateService.class);
            startService(svc);

        } else {
            // Offline with nothing cached, so only the unable message can be shown.
            findViewById(R.id.unable).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set once navigation has begun, so a second startNextActivity call, from the receiver or the
     * delay, does nothing.
     */
    private boolean isEventLoading = false;

    /**
     * When there is exactly one event and its splash appearance row has a value, that image
     * replaces the splash for 3 seconds before the handler is signalled; otherwise the handler is
     * signalled at once from a new thread.
     */
    public void startNextActivity(){
        if (!isEventLoading) { // Just make sure this doesn't run twice
            TCObject eventappearance = DB.getFirstObject("eventappearance", "controlname", "splashscreeniPhone5");
            if (DB.getSize("events") == 1 && eventappearance.has("value")){
                isEventLoading = true;
                ImageView splashimg = (ImageView) findViewById(R.id.splash);
                new FastImageLoader(this).DisplayImage(eventappearance.get("value"), splashimg);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            } else {
                isEventLoading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        }
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                final TCObject app = DB.getFirstObject("app", "id", App.id);
                // Starts an analytics session under the app row's bundle, falling back to the
                // package name.
                com.melvovio.tcanalytics.TCAnalytics.startSession(Splash.this, app.get("bundle", getPackageName()));
                if (app.has("apptypeid"))
                    AppLauncherUtil.open(Splash.this, getIntent());
                else
                    findViewById(R.id.unable).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Clears the flag and replays any broadcast received while the dialog was open, whether or not
     * the permissions were granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            switch (requestCode) {
                case REQUEST_PERMISSIONS:
                    isRequestingPermissions = false;
                    if (updateFinished) {
                        updateListener.onReceive(this, updateIntent);
                    }
                    break;
            }
    }
}
