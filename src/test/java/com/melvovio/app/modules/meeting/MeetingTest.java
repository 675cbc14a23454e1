package com.melvovio.app.modules.meeting;

import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.meeting.util.MeetingRequestRequest;
import com.melvovio.app.utils.Navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Meeting invitees (Navigation.MEETING_REQ_ADD_INVITEES) and the meeting requests of MeetingRequestRequest, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingTest {

    @Rule
    public final Host host = new Host();

    private Launcher startLoggedIn(String login, String password, String userid, String attendeeid) throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        logIn(login, password, userid, attendeeid);
        return launcher;
    }

    /** The user as the login dialog stores it. */
    private static void logIn(String login, String password, String userid, String attendeeid) {
        Host.app().getSharedPreferences("usermodule", Context.MODE_PRIVATE).edit().putBoolean("stayloggedin", true)
                .putString("login", login).putString("password", password).putString("userid", userid).putString("attendeeid", attendeeid).commit();
    }

    @Test
    public void pickInviteesReturnsTheTickedAttendees() throws Exception {
        Launcher launcher = startLoggedIn("demo", "demo123", "501", "601");
        Navigation.open(launcher, new Intent().putExtra("eventid", "1001").putExtra("invitees", "603"), Navigation.MEETING_REQ_ADD_INVITEES, "Invitees");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        Host.screenshot(screen, "meeting-invitees");
        assertEquals(Arrays.asList("Kenji Tanaka", "Maria Garcia", "Mark Peters", "Sarah Johnson", "Élodie Étienne"), rows(screen));
        tapRow(screen, "Sarah Johnson");
        tapRow(screen, "Mark Peters");
        shadowOf(screen).clickMenuItem(584); // Done
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("602", shadowOf(screen).getResultIntent().getStringExtra("invitees"));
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
        MeetingRequestRequest.create(launcher, listener, "1001", "", "", "2024-05-14 12:00", "2024-05-14 12:30", "Lounge", "602");
        host.idleFor(700);
        MeetingRequestRequest.create(launcher, listener, "1001", "Coffee", "About plans", "2024-05-14 12:00", "2024-05-14 12:30", "Lounge", "602");
        host.idleFor(700);
        MeetingRequestRequest.setStatus(launcher, listener, "9001", false); // the organizer is no invitee
        host.idleFor(700);
        logIn("sarah", "sarah123", "502", "602");
        MeetingRequestRequest.setStatus(launcher, listener, "9001", true, "See you there");
        host.idleFor(700);
        MeetingRequestRequest.setStatus(launcher, listener, "9002", true);
        host.idleFor(700);
        assertEquals(Arrays.asList("A meeting needs a title.", "ok", "You are not invited to this meeting.", "ok",
                "This meeting no longer exists."), outcomes);
    }
}
