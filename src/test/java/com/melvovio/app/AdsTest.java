/*
 * Runs the app against the backend from Splash to the Launcher. It then checks the banner fragment
 * on the launcher and on the Settings screen, and the full-screen ad that a resume opens as a
 * BaseActivity. The full-screen test drives the timing itself: it ages the stored timestamp in
 * shared preferences, rebuilds the launcher to get a resume, and moves the main looper's clock to
 * run the ad's countdown.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** Banner ads on the launcher and module screens, and the rotating full-screen ad (ad rows in stubs/data/app6274.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

    @Rule
    public final Host host = new Host();
    private Launcher launcher;

    @Before
    public void start() throws Exception {
        launcher = host.startApp(Launcher.class);
        // Gives the launcher's background loads, such as the banner image, time to post back.
        host.idleFor(1500);
    }

    @Test
    public void bannerShowsOnLauncherAndHidesOnScreenWithoutAd() throws Exception {
        ImageView banner = (ImageView) launcher.getAdFragment().getView();
        Host.screenshot(launcher, "ads-launcher");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getDrawable());

        // the Settings tile: its screen asks for no ad
        GridView grid = (GridView) launcher.findViewById(R.id.grid);
        // Grid children start at the first tile, so a tile's index in texts minus one, for the
        // title, is its grid position.
        grid.getChildAt(Host.texts(launcher).indexOf("Settings") - 1).performClick(); // texts: title, then the tiles
        BaseActivity settings = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        Host.screenshot(settings, "ads-settings");
        assertEquals(View.GONE, settings.getAdFragment().getView().getVisibility());
    }

    @Test
    public void fullScreenAdOpensOnResumeOnceAnIntervalHasPassed() throws Exception {
        // the launcher's first resume only starts the interval (60 s in the data)
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // The ad state is stored per event, here event 1001.
        SharedPreferences pref = launcher.getSharedPreferences("fullscreenads_1001", 0);
        // Moves the last-shown time 61 s back, past the 60 s interval; commit writes it before the
        // resume below reads it.
        pref.edit().putLong("previousadtimestamp", pref.getLong("previousadtimestamp", 0) - 61000).commit();

        // A new Launcher built with the same intent; setup runs its resume, which starts the ad.
        ActivityController<Launcher> back = Robolectric.buildActivity(Launcher.class, launcher.getIntent()).setup();
        Intent ad = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Navigation.FULL_SCREEN_AD, ad.getStringExtra("clazz"));
        assertEquals("3002", ad.getStringExtra("adid"));
        ShadowChoreographer.setPaused(true); // frames (layout, the countdown) only as the test moves the clock
        BaseActivity shown = host.launch(ad);
        host.idleFor(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.screenshot(shown, "ads-fullscreen");
        assertNotNull(((ImageView) shown.findViewById(R.id.imageView)).getDrawable());
        // the countdown ("time", 5 s) closes it
        assertFalse(shown.isFinishing());
        // Six seconds is past the 5 s countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shown.isFinishing());

        // The ad was just shown, so the next resume must not start another one.
        back.pause().resume();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        // an ad without interval and time shows on each resume and closes at once
        DB.getDatabase().execSQL("UPDATE ad SET interval = NULL, time = NULL");
        back.pause().resume();
        BaseActivity again = host.launch(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(again.isFinishing());
        // This controller was built here rather than through host.launch, so the host's teardown
        // does not reach it.
        back.pause().stop().destroy();
    }
}
