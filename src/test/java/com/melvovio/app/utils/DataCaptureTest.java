/*
 * End-to-end test of the first start of an event whose data has a data-capture launcher. Splash
 * starts against a backend that serves an alternate data file, and the first screen must be the
 * old web form pointed at the data-capture URL. After the completed flag is set in the event's
 * user preferences, a second start must reach a BaseLauncher instead.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataCaptureTest {
    @Rule
    public final Host host = new Host();

    /** An event with a data-capture launcher (type 99) opens its web form first, until the form is completed. */
    @Test
    public void firstOpenShowsDataCaptureForm() throws Exception {
        // Set before startBackend so the backend serves the data-capture data file. The path
        // starts from the stubs.dir property.
        System.setProperty("backend.data", System.getProperty("stubs.dir") + "/data/app6274-datacapture.json");
        host.startBackend();
        // Permissions are granted before Splash starts, so the start is not stopped by a
        // permission request.
        Host.grantPermissions();
        Splash splash = host.launch(Splash.class);
        BaseActivity form = host.follow(BaseActivity.class, 20000);
        host.idleFor(300);
        assertEquals(Navigation.FORM_OLD, form.getIntent().getStringExtra("clazz"));
        assertTrue(splash.isFinishing());
        WebView web = (WebView) form.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getView();
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the app and event ids first and ends with the datacapture flag and this
        // device's id.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/forms/3001?appid=6274&eventid=1001")
                && url.endsWith("&datacapture=1&udid=" + User.getDeviceId(form)));
        Host.screenshot(form, "datacapture-form");

        // commit() writes at once, so the second Splash start below already sees the form as
        // completed for event 1001.
        form.getSharedPreferences("usermodule_1001", 0).edit().putString("datacapturemodulecompleted", "1").commit();
        host.launch(Splash.class);
        assertTrue(host.follow(BaseActivity.class, 20000) instanceof BaseLauncher);
    }
}
