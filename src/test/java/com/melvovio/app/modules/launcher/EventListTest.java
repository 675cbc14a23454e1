/*
 * Robolectric tests of EventsLauncher for an app with several events, read from the stub data file
 * named in setUp. tap clicks the event row with a given name. The tests cover the grouped list and
 * opening an event into its Launcher, and a protected event that goes to Login. They also check
 * that a restart from an event's launcher, passed back through the loading screen and the list,
 * gives exactly one new Splash start, and that the list shows again after a back-stack pop.
 */
package com.melvovio.app.modules.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * An app with several events (stubs/data/app6274-events.json): the event list, and a tapped event
 * loaded into its launcher, or Login for a protected event.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventListTest {

    @Rule
    public final Host host = new Host();
    private EventsLauncher list;

    @Before
    public void setUp() throws Exception {
        // The property is set before startApp, so the app is started with this multi-event data.
        System.setProperty("backend.data", "stubs/data/app6274-events.json");
        list = host.startApp(EventsLauncher.class);
        host.idleFor(300);
    }

    /** Taps the event row named name. */
    private void tap(String name) {
        // Clicks every row whose text equals name; with no match nothing happens, and the follow
        // that comes next fails.
        ListView l = (ListView) list.findViewById(android.R.id.list);
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i) instanceof TCListObject && ((TCListObject) l.getItemAtPosition(i)).getText().equals(name))
                l.performItemClick(null, i, i);
    }

    @Test
    public void groupsTheEventsAndOpensTheTappedOne() throws Exception {
        Host.screenshot(list, "events-list");
        // Each group is a header, the event's name, a second line with its dates or for permanent
        // events the header text again, and then a " " spacer row.
        assertEquals(Arrays.asList("Global Equity Organization",
                "Current events", "GEO Annual Conference", "1/1/20 - 12/31/99", " ",
                "Permanent events", "Equity Compensation Library", "Permanent events", " ",
                "Future events", "Members' Summit 2099", "3/10/99 - 3/12/99", " ",
                "Past events", "GEO Conference 2000", "5/2/00 - 5/4/00", " "), Host.texts(list));
        tap("GEO Annual Conference");
        // follow waits up to 20000 ms for the event's Launcher to start.
        Launcher launcher = host.follow(Launcher.class, 20000);
        host.idleFor(300);
        Host.screenshot(launcher, "events-launcher");
        assertEquals(Arrays.asList("GEO Annual Conference", "Check-in", "Programme", "Settings"), Host.texts(launcher));
    }

    @Test
    public void protectedEventAsksForALogin() throws Exception {
        tap("Members' Summit 2099");
        Login login = host.follow(Login.class, 20000);
        assertNotNull(login);
        // Login gets event 1003 with deleteAllEventData set to true.
        assertEquals("1003", login.getIntent().getStringExtra("eventid"));
        assertTrue(login.getIntent().getBooleanExtra("deleteAllEventData", false));
    }

    /** A restart asked for in the event's launcher goes back through the loading screen and the list: one new start. */
    @Test
    public void restartFromTheEventLauncherStartsTheAppOnce() throws Exception {
        tap("GEO Annual Conference");
        Launcher launcher = host.follow(Launcher.class, 20000);
        // The screen before the launcher in host.screens is the loading screen that started it.
        Activity loading = host.screens.get(host.screens.size() - 2);
        shadowOf(launcher).setCallingActivity(loading.getComponentName()); // it was started for a result
        host.idleFor(300);
        ((GridView) launcher.findViewById(R.id.grid)).getChildAt(2).performClick(); // Settings
        Intent settings = shadowOf(launcher).getNextStartedActivityForResult().intent;
        while (shadowOf(Host.app()).getNextStartedActivity() != null) ;
        // Results are passed up by hand: Settings returns RESTART to the launcher, the launcher's
        // result goes to the loading screen, and that one's result goes to the list.
        shadowOf(launcher).receiveResult(settings, BaseLauncher.RESTART, new Intent().putExtra("eventid", "1001"));
        shadowOf(loading).receiveResult(launcher.getIntent(), shadowOf(launcher).getResultCode(), shadowOf(launcher).getResultIntent());
        shadowOf(list).receiveResult(loading.getIntent(), shadowOf(loading).getResultCode(), shadowOf(loading).getResultIntent());
        // Only starts of Splash are counted; the assertion requires exactly one.
        int starts = 0;
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(Splash.class.getName()))
                starts++;
        assertEquals(1, starts);
    }

    /** Back from a screen opened over the list in the same activity (a back-stack entry), the list shows again. */
    @Test
    public void listShowsAgainBackFromAScreenOpenedOverIt() throws Exception {
        // ActivityChild opens Settings inside the list's own activity, adding a back-stack entry.
        Navigation.open(list, new Intent(), Navigation.SETTINGS, "Settings", Navigation.OpenType.ActivityChild, false);
        Host.idle();
        // popBackStackImmediate pops that entry right away, and the idle then lets the list
        // redraw.
        list.getSupportFragmentManager().popBackStackImmediate();
        host.idleFor(300);
        assertTrue(Host.texts(list).contains("GEO Annual Conference"));
    }
}
