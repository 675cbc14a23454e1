/*
 * Tests meeting requests for a user stored as logged in through the preferences the login dialog
 * writes. The invitee picker is opened through Navigation with invitees already picked, searched
 * online once the event data turns offline attendees off, and left in the middle of a search.
 * MeetingRequestRequest is called directly with a listener that records each outcome in order. The
 * full flow starts at the programme's add button, picks dates in dialogs, gets invitees back as an
 * activity result, sends with the backend down and then up, and checks the stored rows and the
 * programme after a restart.
 */
package com.melvovio.app.modules.meeting;

import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Meeting invitees (Navigation.MEETING_REQ_ADD_INVITEES) and the meeting requests of MeetingRequestRequest, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingTest {

    /**
     * JUnit runs this rule around each test; backend, startBackend and the launch helpers all come
     * from this instance.
     */
    @Rule
    public final Host host = new Host();

    /**
     * The launcher is started before the login is stored, and the same launcher is returned for
     * Navigation calls and taps.
     */
    private Launcher startLoggedIn(String login, String password, String userid, String attendeeid) throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        logIn(login, password, userid, attendeeid);
        return launcher;
    }

    /** The user as the login dialog stores it. */
    private static void logIn(String login, String password, String userid, String attendeeid) {
        // commit() writes the preferences synchronously, so code run right after this sees the new
        // user. Calling logIn again switches users during a test, as the invitee checks below do.
        Host.app().getSharedPreferences("usermodule", Context.MODE_PRIVATE).edit().putBoolean("stayloggedin", true)
                .putString("login", login).putString("password", password).putString("userid", userid).putString("attendeeid", attendeeid).commit();
    }

    @Test
    public void pickInviteesReturnsTheTickedAttendees() throws Exception {
        Launcher launcher = startLoggedIn("demo", "demo123", "501", "601");
        // Attendee 603 is passed in as already picked.
        Navigation.open(launcher, new Intent().putExtra("eventid", "1001").putExtra("invitees", "603"), Navigation.MEETING_REQ_ADD_INVITEES, "Invitees");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        Host.screenshot(screen, "meeting-invitees");
        assertEquals(Arrays.asList("Kenji Tanaka", "Maria Garcia", "Mark Peters", "Sarah Johnson", "Élodie Étienne"), rows(screen));
        // The second tapped row is the preselected 603, so that tap unticks it. With only 602
        // ticked, the result after Done carries just "602".
        tapRow(screen, "Sarah Johnson");
        tapRow(screen, "Mark Peters");
        shadowOf(screen).clickMenuItem(584); // Done
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("602", shadowOf(screen).getResultIntent().getStringExtra("invitees"));
    }

    /** Invitees searched online (no invitees yet): submits a search of text. */
    private BaseActivity searchOnline(String text) throws Exception {
        // Rewrites the event data before the app starts so attendees are not kept offline and the
        // picker searches the backend.
        Host.useData("\"offlineattendees\": \"1\"", "\"offlineattendees\": \"0\"");
        Launcher launcher = startLoggedIn("demo", "demo123", "501", "601");
        // An empty invitees extra leaves nothing preselected.
        Navigation.open(launcher, new Intent().putExtra("eventid", "1001").putExtra("invitees", ""), Navigation.MEETING_REQ_ADD_INVITEES, "Invitees");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        ((SearchView) screen.getToolbar().getMenu().findItem(R.id.search_bar).getActionView()).setQuery(text, true);
        return screen;
    }

    /** Each online search lists its own matches, not the earlier ones. */
    @Test
    public void eachOnlineSearchListsItsOwnMatches() throws Exception {
        // Each query gets exactly one row, and the second query's row replaces the first's instead
        // of adding to it.
        BaseActivity screen = searchOnline("tanaka");
        host.idleFor(1000);
        assertEquals(Arrays.asList("Kenji Tanaka"), rows(screen));
        ((SearchView) screen.getToolbar().getMenu().findItem(R.id.search_bar).getActionView()).setQuery("sarah", true);
        host.idleFor(1000);
        assertEquals(Arrays.asList("Sarah Johnson"), rows(screen));
    }

    /** Leaving the picker while its search runs: the answer is stored, and nothing is shown. */
    @Test
    public void leavingDuringAnOnlineSearch() throws Exception {
        BaseActivity screen = searchOnline("tanaka");
        // Sleeping, instead of idling, lets the search answer arrive while the main looper stays
        // paused, so the fragment is removed before the answer is handled.
        Thread.sleep(1000); // the answer waits for the main thread
        FragmentManager fm = screen.getSupportFragmentManager();
        fm.beginTransaction().remove(fm.findFragmentById(R.id.contentbox1)).commitNow();
        host.idleFor(1000);
        // After the answer runs, the one attendee found is stored in the attendees table even
        // though no view is left to show it.
        assertEquals(1, DB.getSize("attendees"));
    }

    /** Creates, then answers meeting requests; each call reports one outcome: "ok" or the server's error. */
    @Test
    public void meetingRequestsAreCreatedAndAnsweredByTheInvitee() throws Exception {
        Launcher launcher = startLoggedIn("demo", "demo123", "501", "601");
        final List<String> outcomes = new ArrayList<>();
        MeetingRequestRequest.MeetingRequestRequestListener listener = new MeetingRequestRequest.MeetingRequestRequestListener() {
            public void onComplete() {
                outcomes.add("ok");
            }

            public void onError(String error) {
                outcomes.add(error);
            }
        };
        // Without a title the backend refuses, and the error text reaches onError as the first
        // outcome.
        MeetingRequestRequest.create(launcher, listener, "1001", "", "", "2024-05-14 12:00", "2024-05-14 12:30", "Lounge", "602");
        host.idleFor(700);
        // With a title the same request succeeds; the calls below answer the meeting as 9001.
        MeetingRequestRequest.create(launcher, listener, "1001", "Coffee", "About plans", "2024-05-14 12:00", "2024-05-14 12:30", "Lounge", "602");
        host.idleFor(700);
        MeetingRequestRequest.setStatus(launcher, listener, "9001", false); // the organizer is no invitee
        host.idleFor(700);
        // As invitee 602, accepting 9001 with a message succeeds, while 9002 does not exist and
        // yields the server's error; the five calls give five outcomes in call order.
        logIn("sarah", "sarah123", "502", "602");
        MeetingRequestRequest.setStatus(launcher, listener, "9001", true, "See you there");
        host.idleFor(700);
        MeetingRequestRequest.setStatus(launcher, listener, "9002", true);
        host.idleFor(700);
        assertEquals(Arrays.asList("A meeting needs a title.", "ok", "You are not invited to this meeting.", "ok",
                "This meeting no longer exists."), outcomes);
    }

    /** Picks the date and time in the dialogs that a tap on the field opens. */
    private static void pickTime(BaseActivity screen, int field, int hour, int minute) {
        // The tap opens a date dialog, and confirming it opens a time dialog. DatePicker months
        // start at 0, so month 4 gives 2024-05-14.
        screen.findViewById(field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 4, 14);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The programme's add button opens the request; with two invitees picked it is sent (an unreachable backend is told), stored and in the programme. */
    /** On a tablet the invitee picker opens in place of the request; back on the request, the picked names show. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void invitesPickedOnATabletComeBackToTheRequest() throws Exception {
        // The user is stored before the drawer screen is built, and no launcher is started in this
        // case.
        logIn("demo", "demo123", "501", "601");
        BaseActivity screen = host.drawerWith("Request a Meeting");
        // On the tablet the picker opens in the same activity, so its rows are tapped on this
        // screen and Done returns to the request.
        screen.findViewById(R.id.invitees).performClick();
        host.idleFor(300);
        tapRow(screen, "Sarah Johnson");
        shadowOf(screen).clickMenuItem(584); // Done
        host.idleFor(300);
        assertTrue(Host.texts(screen).contains("Invitees: Sarah Johnson"));
    }

    @Test
    public void aRequestFromTheProgrammeIsStoredWithItsInvitees() throws Exception {
        Launcher launcher = startLoggedIn("demo", "demo123", "501", "601");
        Host.tap(launcher.getWindow().getDecorView(), "My Programme");
        // The programme's floating add button starts the request screen, which the next line
        // follows as a new activity.
        host.follow(BaseActivity.class, 5000).findViewById(R.id.fab).performClick();
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        ((EditText) screen.findViewById(R.id.title)).setText("Coffee");
        ((EditText) screen.findViewById(R.id.location)).setText("Lounge");
        // Start 12:30 and end 13:30 on 2024-05-14; the request shows them as "2024-05-14 12:30"
        // and "2024-05-14 13:30".
        pickTime(screen, R.id.starttime, 12, 30);
        pickTime(screen, R.id.endtime, 13, 30);
        screen.findViewById(R.id.invitees).performClick();
        // The invitees field starts the picker for a result. The picker is launched from that
        // intent, and its result intent is handed back to the request with RESULT_OK.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        BaseActivity picker = host.launch(pick.intent);
        tapRow(picker, "Sarah Johnson");
        tapRow(picker, "Mark Peters");
        shadowOf(picker).clickMenuItem(584); // Done
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Host.screenshot(screen, "meeting-request");
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("2024-05-14 12:30", "2024-05-14 13:30", "Invitees: Sarah Johnson, Mark Peters")));

        // With the backend stopped, Send only shows a toast and leaves the request open; after a
        // restart the same Send finishes the screen.
        host.backend.stop();
        shadowOf(screen).clickMenuItem(585); // Send
        host.idleFor(700);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        host.startBackend();
        shadowOf(screen).clickMenuItem(585);
        host.idleFor(700);
        assertTrue(screen.isFinishing());
        List<String> members = new ArrayList<>();
        // Keeps the backend's personalprogramme rows for meeting 9001: the organizer 601 has
        // accepted, and the two invitees 602 and 603 await a response.
        for (Map<String, Object> row : host.backend.rows("personalprogramme"))
            if ("9001".equals(row.get("tableid")))
                members.add(row.get("attendeeid") + " " + row.get("meetingstatus"));
        assertEquals(Arrays.asList("601 accepted", "602 awaiting response", "603 awaiting response"), members);

        Host.tap(launcher.getWindow().getDecorView(), "My Programme"); // its search brings the meeting down
        host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        // Session 3003 comes down as awaiting response, while the new meeting 9001 is stored as
        // accepted for the organizer.
        assertEquals("awaiting response", DB.getFirstObject("persprog", "sessionid", "3003").get("meetingstatus"));
        assertEquals("accepted", DB.getFirstObject("persprog", "sessionid", "9001").get("meetingstatus"));

        // after the next start the meeting's session is listed under its day, and pending in an invitee's programme
        assertEquals(Arrays.asList("PENDING REQUESTS", "Meeting: plan design 11:00 AM - 11:30 AM", "May 14, 2024",
                "Opening keynote 9:00 AM - 10:00 AM", "Coffee 12:30 PM - 1:30 PM"), programme());
        // Switched to invitee 602, the programme holds only the new meeting, under pending
        // requests.
        logIn("sarah", "sarah123", "502", "602");
        assertEquals(Arrays.asList("PENDING REQUESTS", "Coffee 12:30 PM - 1:30 PM"), programme());
    }

    /** Starts the app again and returns the rows of My Programme. */
    private List<String> programme() throws Exception {
        // Goes through Splash again and waits up to 20 seconds for the launcher, then reads the
        // rows of the programme that the launcher opens.
        host.launch(Splash.class);
        Host.tap(host.follow(Launcher.class, 20000).getWindow().getDecorView(), "My Programme");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        return rows(screen);
    }
}
