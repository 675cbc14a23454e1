/*
 * Opens the Around Me module from the launcher and checks its list against the backend's answer
 * for a device position. The first test sets a last known GPS location before opening the module,
 * and the second opens it with no location at all. The third removes the fragment while a second
 * request to aroundme/getAttendees is still under way.
 */
package com.melvovio.app.modules.aroundme;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentManager;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Around me (launcher Around Me): the attendees near the device's position, nearest first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AroundMeTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void listsTheAttendeesNearTheDeviceNearestFirst() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5007);
        here.setLongitude(-0.1246);
        // The location is set before the module opens, so it is already there when the screen
        // looks for a position.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BaseActivity screen = openModule(host, "Around Me");
        // Gives the backend's answer time to arrive and fill the list before it is read.
        host.idleFor(500);
        Host.screenshot(screen, "around-me");
        // Each row reads as name plus company, in order of distance from the position set above.
        assertEquals(Arrays.asList("Alex Morgan Global Equity Organization", "Sarah Johnson Equity Partners Ltd",
                "Mark Peters Shareplan BV", "Kenji Tanaka Kabu Holdings"), rows(screen));
        tapRow(screen, "Mark Peters");
        // Tapping a row opens the attendee detail as a new screen.
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        assertTrue(Host.texts(detail).contains("Consultant, Shareplan BV"));
    }

    /** Without a position the server's message shows, over an empty list. */
    @Test
    public void withoutAPositionTheServersMessageShows() throws Exception {
        BaseActivity screen = openModule(host, "Around Me");
        host.idleFor(500);
        // With no last known location the list stays empty, and the alert carries the server's
        // text.
        assertEquals(0, rows(screen).size());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Your position is unknown"));
    }

    /** Leaving the screen while a pull to refresh still loads: its answer comes to nothing. */
    @Test
    public void leavingDuringARefresh() throws Exception {
        BaseActivity screen = openModule(host, "Around Me");
        host.idleFor(500);
        FragmentManager fm = screen.getSupportFragmentManager();
        AroundMeFragment around = (AroundMeFragment) fm.findFragmentById(R.id.contentbox1);
        // Starts a second request by hand, as pull to refresh does, and removes the fragment at
        // once, before its answer comes.
        around.getData();
        fm.beginTransaction().remove(around).commitNow();
        host.idleFor(1000);
        // The opening load and the refresh account for two requests. The late answer must be
        // handled without error while the fragment is gone, and it must start no third request.
        assertEquals(2, java.util.Collections.frequency(host.backend.requests(), "aroundme/getAttendees"));
    }
}
