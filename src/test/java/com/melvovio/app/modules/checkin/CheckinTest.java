/*
 * Runs the check-in module from the launcher against the backend's data and checks counters, lists
 * and stored records. openEventCheckin logs in as demo and reaches the event detail. From there
 * the helpers move screen by screen with next, pick list rows with click or row, and open the
 * scanner after granting the camera. Tests read the three counters, the synced and deleted flags
 * of the checkins table, and the requests the backend received. Most of them idle after an action
 * so that the backend's answer arrives before the assertion.
 */
package com.melvovio.app.modules.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Check-in (module 93) against the backend replacement, whose data has Sarah (602) checked in and Élodie (604)
 * checked in and out of the event; demo's attendee is Alex (601).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckinTest {

    @Rule
    public final Host host = new Host();

    /** Taps the launcher's Check-in cell, logs in as demo (the module is secured) and picks the event. */
    private BaseActivity openEventCheckin() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Check-in");
        // The module is secured, so the tap opens a login dialog rather than a screen; demo's
        // credentials go in before OK.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.ok).performClick();
        // After login the event list opens, and the event's check-in detail is the screen after
        // it.
        click(open(), "GEO Annual Conference");
        return next();
    }

    private BaseActivity next() throws Exception {
        // Waits up to 5000 ms for the next screen, then idles 300 ms so its first load can finish.
        BaseActivity a = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        return a;
    }

    private ListView open() throws Exception {
        // Returns the list of the screen that opens next.
        return (ListView) next().findViewById(android.R.id.list);
    }

    /**
     * Searches the adapter's items, not just the shown rows, for a TCListObject whose text matches
     * exactly, then clicks it by position with no view. Other items such as separators are
     * skipped. Throws when nothing matches, so a missing entry fails the test right where it is
     * looked for.
     */
    static void click(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) instanceof TCListObject && text.equals(((TCListObject) list.getItemAtPosition(i)).getText())) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(text + " not in the list");
    }

    /** The shown row that holds the text. */
    static View row(ListView list, String text) {
        // Unlike click, this looks only at the children laid out on screen, so a row scrolled out
        // of view is not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Host.withText(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        throw new AssertionError(text + " not shown");
    }

    /** The Scan button, once the camera is allowed. */
    private BaseActivity openScanner(BaseActivity detail) throws Exception {
        // The permission is granted before the tap, as the scanner needs the camera.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        detail.findViewById(R.id.scan).performClick();
        return next();
    }

    /** The screen shows again, as after the one above it closed. */
    private static void resume(BaseActivity a) {
        // Pausing and then resuming the detail, as when a screen above it closes, lets the
        // counters asserted afterwards take in changes made on other screens.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        Host.idle();
    }

    private static String counters(BaseActivity detail) {
        // Joins three counters as checkins/current/checkouts. The expected values fit these
        // counts: attendees with any check-in, those in now, and those whose last record is a
        // check-out. At the start Sarah and Élodie have checked in, Sarah is in and Élodie is out,
        // which gives 2/1/1.
        return ((TextView) detail.findViewById(R.id.checkins)).getText() + "/" + ((TextView) detail.findViewById(R.id.current)).getText()
                + "/" + ((TextView) detail.findViewById(R.id.checkouts)).getText();
    }

    @Test
    public void countersSearchCheckinAndScanCheckin() throws Exception {
        BaseActivity detail = openEventCheckin();
        Host.screenshot(detail, "checkin-detail");
        assertEquals("2/1/1", counters(detail));

        detail.findViewById(R.id.search).performClick();
        BaseActivity search = next();
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertEquals(6, list.getCount());
        // Taps the Check in button inside Mark's row, which records the check-in and sends it.
        Host.tap(row(list, "Mark Peters"), "Check in");
        // Idles so the backend's answer can mark the record synced.
        host.idleFor(1000);
        Host.screenshot(search, "checkin-search");
        assertTrue(Host.texts(search).toString().contains("Mark Peters, Checked in at "));
        assertEquals("1", DB.getFirstObject("checkins", "attendeeid", "603").get("synced")); // stored by the backend
        // Closes the search screen so that the detail, with its Scan button, is on top again.
        search.finish();

        BaseActivity scan = openScanner(detail);
        Host.scan(scan.findViewById(R.id.scanner), "601"); // Alex's code is stored as usr601
        Host.screenshot(scan, "checkin-scan");
        // The scanner shows the attendee's name in capitals together with the outcome.
        assertTrue(Host.texts(scan).contains("ALEX MORGAN CHECKED IN"));
        host.idleFor(1000);
        assertEquals("1", DB.getFirstObject("checkins", "attendeeid", "601").get("synced"));
        scan.finish();
        resume(detail);
        // Mark and Alex each add one to the attendees checked in and to those in now, so 2/1/1
        // becomes 4/3/1.
        assertEquals("4/3/1", counters(detail));
    }

    /** Scan codes match with or without a usr/USR prefix, or through a Scancode metavalue; the check-out page checks out. */
    @Test
    public void scanCodesFindTheAttendee() throws Exception {
        BaseActivity detail = openEventCheckin();
        BaseActivity scan = openScanner(detail);
        View scanner = scan.findViewById(R.id.scanner);
        Host.scan(scanner, "usr604"); // stored as USR604
        Host.scan(scanner, "B-603"); // metavalue Scancode of Mark
        // An unknown code shows an error line instead of a check-in.
        Host.scan(scanner, "NOBODY");
        assertTrue(Host.texts(scan).containsAll(java.util.Arrays.asList("\u00c9LODIE \u00c9TIENNE CHECKED IN", "MARK PETERS CHECKED IN", "SOMETHING WENT WRONG")));
        ((android.support.v4.view.ViewPager) scan.findViewById(R.id.pager)).setCurrentItem(1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After switching to the second page and confirming its dialog, a scan checks the attendee
        // out.
        Host.scan(scanner, "USR602");
        assertTrue(Host.texts(scan).contains("SARAH JOHNSON CHECKED OUT"));
        host.idleFor(1000);
        scan.finish();
        resume(detail);
        // Élodie is back in, Mark is in and Sarah is out. That makes three who have checked in,
        // two in now (Élodie and Mark), and only Sarah ending on a check-out, so 3/2/1; Élodie's
        // earlier check-out no longer counts.
        assertEquals("3/2/1", counters(detail));
    }

    /** The attendee's history; a swiped record is deleted on the backend and then locally. */
    @Test
    public void historySwipeDeletesARecord() throws Exception {
        BaseActivity detail = openEventCheckin();
        // Élodie has both a check-in and a check-out, so her history holds two records.
        click((ListView) detail.findViewById(android.R.id.list), "\u00c9lodie \u00c9tienne");
        BaseActivity history = next();
        Host.screenshot(history, "checkin-history");
        ListView list = (ListView) history.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // The newest record, her check-out, is listed first.
        assertTrue(((TCListObject) list.getItemAtPosition(0)).getSub1().startsWith("Checked out at "));

        View row = list.getChildAt(0);
        // The swipe runs along the vertical middle of the first row, from x 10 to 10 short of the
        // right edge, in four events 50 ms apart.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        // Lets the main looper run the row's removal; the idle after it gives the delete request
        // time to reach the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.idleFor(1000);
        assertEquals(1, list.getCount());
        // Record 3, the check-out shown first, is gone locally once the backend delete is done.
        assertEquals(0, DB.getSize("checkins", "id", "3"));
        assertTrue(host.backend.requests().contains("checkin/delete"));
    }

    @Test
    public void checkoutAllAttendees() throws Exception {
        BaseActivity detail = openEventCheckin();
        // Menu item 43 asks for confirmation before checking everyone out.
        shadowOf(detail).clickMenuItem(43);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idleFor(1000);
        // Nobody is in afterwards, and both attendees who had checked in now end on a check-out.
        assertEquals("2/0/2", counters(detail));
        assertTrue(host.backend.requests().contains("checkin/checkoutAllAttendees"));
    }

    /** With a sessions module, a logged-in user's check-in of the event's sessions, by day. */
    private BaseActivity openSessionsByDay() throws Exception {
        // Inserts a sessions module for event 1001 ahead of module 2015 in the backend data.
        Host.useData("{\"id\": \"2015\"", "{\"id\": \"2030\", \"eventid\": \"1001\", \"moduletypeid\": \"10\", \"title\": \"Sessions\"}, {\"id\": \"2015\"");
        Launcher launcher = host.startApp(Launcher.class);
        // Stores a user who stays logged in, so the secured module opens without the login dialog.
        launcher.getSharedPreferences("usermodule", 0).edit().putBoolean("stayloggedin", true).putString("userid", "501").commit();
        Host.tap(launcher.getWindow().getDecorView(), "Check-in");
        // With a sessions module the list offers a Sessions entry.
        click(open(), "Sessions");
        return next();
    }

    /** With a sessions module, the event's sessions by day, each with its own check-in. */
    @Test
    public void sessionsByDay() throws Exception {
        BaseActivity days = openSessionsByDay();
        Host.screenshot(days, "checkin-sessions");
        TextView day = (TextView) days.findViewById(R.id.group);
        assertEquals("Tue 14 May", day.getText().toString());
        // The next button moves the shown day forward.
        days.findViewById(R.id.next).performClick();
        assertEquals("Wed 15 May", day.getText().toString());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) days.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount()); // 16 May has only a session without a meeting value
        // Takes the second day's page from the adapter.
        android.support.v4.app.ListFragment page = (android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
        click(page.getListView(), "Closing panel");
        BaseActivity detail = next();
        assertEquals("Closing panel", detail.getSupportActionBar().getTitle());
        // A session's own check-in starts with all counters at zero.
        assertEquals("0/0/0", counters(detail));
    }

    /** The sessions by day come back after a rotation recreates the screen. */
    @Test
    public void sessionsByDaySurviveRecreation() throws Exception {
        BaseActivity days = openSessionsByDay();
        // Builds the activity again from the same intent and recreates it once it is set up, as a
        // rotation does.
        BaseActivity again = org.robolectric.Robolectric.buildActivity(BaseActivity.class, days.getIntent()).setup().recreate().get();
        host.idleFor(300);
        assertTrue(Host.texts(again).contains("Tue 14 May"));
    }

    /** Without a my-profile module the launcher menu offers self check-in: a login first, then check in and out. */
    @Test
    public void selfCheckinFromTheLauncherMenu() throws Exception {
        // Switches module type 90 off in the data, which leaves the launcher without a my-profile
        // module.
        Host.useData("\"moduletypeid\": \"90\"", "\"moduletypeid\": \"0\"");
        Launcher launcher = host.startApp(Launcher.class);
        // Rebuilds the toolbar menu after the data change, so the check-in item is there to look
        // up.
        launcher.invalidateOptionsMenu();
        Host.idle();
        android.view.Menu menu = launcher.getToolbar().getMenu();
        assertEquals("Check in", menu.findItem(68434).getTitle().toString());
        menu.performIdentifierAction(68434, 0);
        // With no user logged in, the action starts Login instead of checking in.
        assertEquals(com.melvovio.app.modules.launcher.Login.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // With a logged-in user linked to attendee 601, the same item checks that attendee in.
        launcher.getSharedPreferences("usermodule", 0).edit().putBoolean("stayloggedin", true).putString("userid", "501").putString("attendeeid", "601").commit();
        menu.performIdentifierAction(68434, 0);
        assertEquals("Thank you, you are checked in to GEO Annual Conference.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The item now offers the opposite action.
        assertEquals("Check out", menu.findItem(68434).getTitle().toString());
        host.idleFor(1000);
        assertEquals("1", DB.getFirstObject("checkins", "attendeeid", "601").get("synced"));
    }

    /** Check-ins and deletes made without network stay queued and are sent when the network returns. */
    @Test
    public void queueSentOnReconnect() throws Exception {
        BaseActivity detail = openEventCheckin();
        // With the backend down every request fails, so changes stay queued locally.
        host.backend.stop();
        detail.findViewById(R.id.search).performClick();
        BaseActivity search = next();
        ListView list = (ListView) search.findViewById(android.R.id.list);
        Host.tap(row(list, "Alex Morgan"), "Check in");
        host.idleFor(1000);
        // The check-in is stored but not yet sent.
        assertEquals("0", DB.getFirstObject("checkins", "attendeeid", "601").get("synced"));
        com.melvovio.app.modules.checkin.util.CheckinUtil.delete(search, "1"); // as a swipe in Sarah's history does
        host.idleFor(1000);
        // A delete is kept as a flag on the record until the backend confirms it.
        assertEquals("1", DB.getFirstObject("checkins", "id", "1").get("deleted"));

        host.startBackend();
        // The connectivity broadcast sends the queue; the backend is started first so that the
        // sends succeed.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(1500);
        assertEquals("1", DB.getFirstObject("checkins", "attendeeid", "601").get("synced"));
        // Once the delete is sent, the flagged record is removed locally.
        assertEquals(0, DB.getSize("checkins", "id", "1"));
        assertEquals("601", host.backend.rows("checkins").get(2).get("attendeeid")); // record 1 deleted, 4 added
    }
}
