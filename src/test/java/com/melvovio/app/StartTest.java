/*
 * Starts the app through Host under different backend data and device states, and checks which
 * screen the start path ends on. Host.useLaunchers and Host.useData change the data before
 * startApp. The backend's request and analytics logs show what was downloaded or sent. After a
 * start, follow is asked once more to prove that a screen opened only once.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.app.modules.launcher.EventsLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.settings.SettingsFragment;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start path as a user meets it: Splash, the download, and the grid launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void firstStartOnlineShowsTheGridLauncherWithTheEventsModules() throws Exception {
        // Sponsors is in the data but, as asserted below, gets no cell.
        Host.useLaunchers(Arrays.asList("Settings", "Check-in", "Conference Bag", "Request a Meeting", "Notes", "Sponsors"));
        Launcher launcher = host.startApp(Launcher.class);
        assertNotNull("launcher opened", launcher);
        host.idleFor(300);

        assertEquals("GEO Annual Conference", DB.getFirstObject("events", "id", "1001").get("name"));
        assertTrue(Host.texts(launcher).containsAll(Arrays.asList("Settings", "Check-in", "Conference Bag", "Request a Meeting", "Notes")));
        assertTrue("modules without a screen stay off", !Host.texts(launcher).contains("Sponsors"));
        // The analytics call is awaited in real time rather than by idling the looper: at most 40
        // times 50 ms, two seconds, until the first entry arrives.
        for (int i = 0; i < 40 && host.backend.analyticsLog().isEmpty(); i++)
            Thread.sleep(50);
        assertTrue(host.backend.requests().containsAll(Arrays.asList("getApplocalizations", "1.0/analyticsservice/startSession")));
        // The first analytics entry is the push-enabled path under the app's name taken from its
        // string resources.
        assertEquals("/" + launcher.getString(R.string.app_name) + "/pushenabled", host.backend.analyticsLog().get(0).get("path"));
    }

    @Test
    public void secondStartShowsTheCachedLauncherOnceWhileRefreshing() throws Exception {
        // The first start fills the database, so the second start has cached data to show while it
        // downloads again.
        assertNotNull(host.startApp(Launcher.class));
        host.stop();
        assertNotNull(host.startApp(Launcher.class));
        host.idleFor(4000);
        // A null from follow here means the refresh started no second Launcher.
        assertEquals("the launcher opens once", null, host.follow(Launcher.class, 500));
        assertEquals(Collections.singletonList("getApp"), host.backend.requests().subList(0, 1));
    }

    /** With several events, a refresh that ends after the splash's three seconds opens the event list no second time. */
    @Test
    public void refreshEndingAfterTheSplashWaitOpensTheEventListOnce() throws Exception {
        // The events file gives the app several events, so the start ends on the event list
        // instead of a launcher.
        System.setProperty("backend.data", "stubs/data/app6274-events.json");
        assertNotNull(host.startApp(EventsLauncher.class));
        host.stop();
        System.setProperty("backend.data", "stubs/data/app6274-events.json");
        host.startBackend();
        host.launch(Splash.class);
        // Sleeps in real time rather than idling, so the splash wait runs out while the refresh
        // may still be going; both then have a chance to open the list.
        Thread.sleep(3500);
        assertNotNull(host.follow(EventsLauncher.class, 20000));
        host.idleFor(1000);
        assertEquals("the event list opens once", null, host.follow(EventsLauncher.class, 500));
    }

    @Test
    public void startOfflineWithNoDataShowsTheUnableText() throws Exception {
        Host.grantPermissions();
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, and with no earlier start there is
        // nothing stored to show.
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = host.launch(Splash.class);
        host.idleFor(200);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.unable).getVisibility());
    }

    @Test
    public void appThatNeedsAPincodeLoginOpensTheLoginScreenInPincodeMode() throws Exception {
        // Rewrites the app data before the start reads it, so login is required with pincodes.
        Host.useData("\"loginrequired\": \"0\"", "\"loginrequired\": \"1\", \"pincodes\": \"1\"");
        Login login = host.startApp(Login.class);
        assertNotNull("login opened", login);
        assertTrue(login.getIntent().getBooleanExtra("isPincode", false));
    }

    @Test
    public void tappingAModuleCellOpensItsScreen() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.idleFor(300);
        // Finds and taps the module's cell by its visible text.
        Host.tap(launcher.getWindow().getDecorView(), "Settings");

        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        assertNotNull(screen);
        // The module's screen is a BaseActivity whose contentbox1 holds the module's fragment.
        Fragment content = screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        assertTrue(content instanceof SettingsFragment);
    }

    @Test
    public void aSingleModuleOpensDirectly() throws Exception {
        Host.useLaunchers(Arrays.asList("Settings"));
        Launcher launcher = host.startApp(Launcher.class);
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        // With only one module, the launcher finishes itself after opening that module's screen.
        assertTrue(launcher.isFinishing());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof SettingsFragment);
    }
}
