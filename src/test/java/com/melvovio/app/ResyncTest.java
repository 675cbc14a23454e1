/*
 * Checks the timed resync on resume. The launcher's lifecycle is driven by hand through an
 * ActivityController, and the Robolectric clock is moved on between resumes. The backend's request
 * log tells how many times each endpoint was called. A launcher row is removed beforehand, so its
 * return shows that the second download really rewrote the database.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;

import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.database.DB;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

/** TCActivity is instrumented so that its System.currentTimeMillis reads Robolectric's clock, which the test moves on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.melvovio.app.TCActivity")
public class ResyncTest {
    @Rule
    public final Host host = new Host();

    /**
     * Counts exact matches of the endpoint in the backend's request log, so the test can compare
     * counts before and after each resume rather than look for a single call.
     */
    private int count(String endpoint) {
        int n = 0;
        for (String r : host.backend.requests())
            n += r.equals(endpoint) ? 1 : 0;
        return n;
    }

    /** A resume after the sync interval downloads the app and the current event again. */
    @Test
    public void resumeAfterIntervalResyncs() throws Exception {
        host.startBackend();
        Host.grantPermissions();
        host.launch(Splash.class);
        BaseLauncher first = host.follow(BaseLauncher.class, 20000);
        // A controller built from the first launcher's intent lets the test call pause and resume
        // itself.
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, first.getIntent()).setup();
        DB.remove("launchers", "id", "2001");
        // These are baselines, because the start itself has already called both endpoints.
        int getApp = count("getApp"), getEvent = count("getEvent");

        // A resume four minutes on is too soon, so the getApp count must not move.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        launcher.pause().resume();
        host.idleFor(500);
        assertEquals(getApp, count("getApp"));

        // Eleven minutes in all is past the interval, so this resume downloads again and brings
        // back row 2001 with its title.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7));
        launcher.pause().resume();
        host.idleFor(1500);
        assertEquals(getApp + 1, count("getApp"));
        assertEquals(getEvent + 1, count("getEvent"));
        assertEquals("News", DB.getFirstObject("launchers", "id", "2001").get("title"));
        launcher.pause().stop().destroy();
    }
}
