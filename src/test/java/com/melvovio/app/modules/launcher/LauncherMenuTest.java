/*
 * Checks the launcher's toolbar and drawer entries: the login item of a login-enabled app and the
 * restart its result triggers, the Settings item in a multi-event list, and the first drawer row
 * when there are several events. Each test begins from the app started by the Host rule in
 * start(), and menu() rebuilds the toolbar menu so that each assertion sees the preferences and
 * database rows the test has just changed.
 */
package com.melvovio.app.modules.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherMenuTest {
    @Rule
    public final Host host = new Host();
    /**
     * Set by start() before every test, so each test begins from a freshly started launcher.
     */
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
    }

    /**
     * The launcher builds its toolbar menu when it is invalidated. Idling the main looper after
     * invalidateOptionsMenu lets that rebuild finish, so the returned menu reflects the current
     * preferences and login state.
     */
    private Menu menu(BaseLauncher l) {
        l.invalidateOptionsMenu();
        Host.idle();
        return l.getToolbar().getMenu();
    }

    /** A login-enabled app without a user shows "Log in"; the login answers RESTART, and the launcher restarts through Splash. */
    @Test
    public void loginEntryRestartsAfterLogin() throws Exception {
        // commit() writes the permission synchronously, so the menu rebuilt on the next line
        // already shows item 4215 as "Log in".
        launcher.getSharedPreferences("usermodule", 0).edit().putString("permissions", "loginenabled").commit();
        assertEquals("Log in", menu(launcher).findItem(4215).getTitle().toString());
        Host.screenshot(launcher, "launcher-menu-login");

        // The intent started by the click is kept, so the same request can later be answered
        // through receiveResult.
        shadowOf(launcher).clickMenuItem(4215);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("restart", false));
        Login login = host.launch(started);
        ((EditText) login.findViewById(R.id.login)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.ok).performClick();
        // Gives the login request time to finish before its result code is read.
        host.idleFor(1000);
        assertEquals(BaseLauncher.RESTART, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity()); // the launcher restarts, not the Login screen

        // Robolectric does not pass Login's result back to the launcher by itself. Feeding RESTART
        // here for the same intent makes the launcher start Splash and finish itself.
        shadowOf(launcher).receiveResult(started, BaseLauncher.RESTART, null);
        assertEquals(Splash.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // A user is now stored, so the rebuilt menu no longer has the login item.
        assertNull(menu(launcher).findItem(4215));
    }

    /**
     * Adds a second events row (1002) next to the existing 1001, so the app counts more than one
     * event. Both the Settings test and the drawer test depend on this.
     */
    private static void addSecondEvent() {
        ContentValues event = new ContentValues();
        event.put("id", "1002");
        event.put("name", "GEO Regional Meeting");
        DB.insert("events", event);
    }

    /** The event list of a multi-event app (type 3) offers Settings when there are several languages. */
    @Test
    public void settingsEntryInEventList() throws Exception {
        addSecondEvent();
        ContentValues type3 = new ContentValues();
        type3.put("apptypeid", "3");
        // Setting apptypeid to 3 in the app row before Splash starts is what sends Splash on to
        // EventsLauncher. follow waits up to 20000 ms for that screen.
        DB.update("app", type3);
        host.launch(Splash.class);
        BaseLauncher list = host.follow(EventsLauncher.class, 20000);
        host.idleFor(300);
        Host.screenshot(list, "launcher-menu-settings");

        assertEquals("Settings", menu(list).findItem(415).getTitle().toString());
        shadowOf(list).clickMenuItem(415);
        // Settings is opened as a generic screen whose "clazz" extra names Navigation.SETTINGS.
        assertEquals(Navigation.SETTINGS, shadowOf(list).getNextStartedActivity().getStringExtra("clazz"));
    }

    /** With several events the drawer's first row leads back to the event list; it reads "Back" (it read "Settings"). */
    @Test
    public void drawerBackRow() throws Exception {
        addSecondEvent();
        // The drawer is started directly for event 1001, with 1002 also in the table, so it counts
        // several events.
        BaseLauncher drawer = host.launch(new Intent(launcher, LauncherDrawer.class).putExtra("eventid", "1001"));
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        host.idleFor(300);
        Host.screenshot(drawer, "launcher-drawer");
        ListView rows = (ListView) drawer.findViewById(android.R.id.list);
        assertEquals("Back", ((TextView) rows.getChildAt(0).findViewById(android.support.design.R.id.text)).getText().toString());
    }
}
