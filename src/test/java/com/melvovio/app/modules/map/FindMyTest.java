/*
 * Exercises the Find My screen with simulated GPS fixes. moveTo feeds a location through the
 * shadow LocationManager and idles, and the car button saves the latest fix as the pin. The text
 * then shows the distance and walking time from the pin to the current fix. The tests check those
 * texts, that the pin survives reopening the screen, that a second tap replaces the pin, and that
 * the screen survives recreation.
 */
package com.melvovio.app.modules.map;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.findmy.FindMyFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Find my car: the pin saved at the current position, then the distance and walking time to it as the user moves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindMyTest {
    @Rule
    public final Host host = new Host();

    /**
     * Each fix is timestamped now and delivered to the listeners before the method returns,
     * because it idles the main looper.
     */
    private static void moveTo(double lat, double lon) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Host.idle();
    }

    @Test
    public void savesThePositionAndShowsDistanceAndWalkingTime() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Find My");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        moveTo(50.8466, 4.3528);
        screen.findViewById(R.id.car_button).performClick();
        // Moving 0.01° north of the pin gives the distance and time asserted next.
        moveTo(50.8566, 4.3528);
        // 1112 m at 1.1 m/s
        assertEquals(Arrays.asList("Find My", "1.1km", "16m 51s"), Host.texts(screen));
        Host.screenshot(screen, "findmy");

        // Reopening the module must still find the saved pin. 0.001° north is about 111 m, and
        // 111.2 / 1.1 ≈ 101 s, which shows as "01m 41s".
        screen.finish();
        Host.tap(launcher.getWindow().getDecorView(), "Find My");
        BaseActivity again = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        moveTo(50.8476, 4.3528);
        assertEquals(Arrays.asList("Find My", "111m", "01m 41s"), Host.texts(again));
    }

    /** Tapping the car button again moves the pin: the map keeps one. */
    @Test
    public void aNewPinReplacesTheOld() throws Exception {
        // Opens the module through the shared helper from the attendees tests.
        BaseActivity screen = openModule(host, "Find My");
        moveTo(50.8466, 4.3528);
        screen.findViewById(R.id.car_button).performClick();
        moveTo(50.8566, 4.3528);
        screen.findViewById(R.id.car_button).performClick();
        FindMyFragment.MySupportMapFragment map = (FindMyFragment.MySupportMapFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.contentbox1).getChildFragmentManager().findFragmentById(R.id.map);
        // The map's private markers list is read by reflection. Two taps leave one marker, so the
        // second pin replaced the first.
        assertEquals(1, ((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getField(map.getMap(), "markers")).size());
    }

    /** A rotation recreates the screen and its map from the saved state. */
    @Test
    public void survivesRecreation() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Find My");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        // Builds a second activity from the same intent and recreates it, as a rotation would. The
        // assertions then use only that recreated screen and its map.
        BaseActivity again = Robolectric.buildActivity(BaseActivity.class, screen.getIntent()).setup().recreate().get();
        host.idleFor(300);
        moveTo(50.8466, 4.3528);
        again.findViewById(R.id.car_button).performClick();
        moveTo(50.8476, 4.3528);
        assertEquals(Arrays.asList("Find My", "111m", "01m 41s"), Host.texts(again));
    }
}
