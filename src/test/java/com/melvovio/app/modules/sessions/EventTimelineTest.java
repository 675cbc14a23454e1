/*
 * Tests that the Sessions launcher cell shows a timeline built from session rows added to the
 * backend data, and that tapping a session opens its detail. Each test splices a "sessions" array
 * into the data with Host.useData and then opens the module through AttendeesTest.openModule. The
 * test reads the rendered texts and the intent the tap starts.
 */
package com.melvovio.app.modules.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.attendees.AttendeesTest;
import com.melvovio.app.utils.Navigation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The sessions module (launcher Sessions) shows the timeline: one page per room, a tapped session opens its detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTimelineTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void showsTheEventsSessionsPerRoom() throws Exception {
        // Row template with slots for id, name, location, start and end labels, and the hour and
        // minute parts of startdate and enddate. Every row has the same eventid and meeting "0",
        // so it counts as a session and not as a meeting.
        String row = "{\"id\": \"%s\", \"eventid\": \"1001\", \"meeting\": \"0\", \"name\": \"%s\", \"location\": \"%s\", \"starttime\": \"%s\","
                + " \"endtime\": \"%s\", \"startdate\": \"2024-05-14 %s:00\", \"enddate\": \"2024-05-14 %s:00\"}";
        // The replacement text ends with the "tc_metadata" key it matched, so the sessions array
        // goes in front of that key and the key is kept. The two rows are in different rooms, so
        // the timeline needs two pages.
        Host.useData("\"tc_metadata\": [", "\"sessions\": [" + String.format(row, "9001", "Opening", "Hall A", "09h00", "10h00", "09:00", "10:00")
                + ", " + String.format(row, "9002", "Workshop", "Room 2", "10h30", "12h00", "10:30", "12:00") + "],\n  \"tc_metadata\": [");
        BaseActivity a = AttendeesTest.openModule(host, "Sessions");
        Host.screenshot(a, "sessions-timeline");
        // Room names come from the page titles and session names from the rows, so one text list
        // shows both pages were built.
        assertTrue(Host.texts(a).containsAll(Arrays.asList("Hall A", "Room 2", "Opening", "Workshop")));

        Host.tap(a.getWindow().getDecorView(), "Workshop");
        // The tap does not open the detail screen here. The intent it starts is read from the
        // shadow activity.
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(Navigation.SESSION_DETAIL, detail.getStringExtra("clazz"));
        // The id extra is the tapped row's own id, 9002 for "Workshop", not its position in the
        // list.
        assertEquals("9002", detail.getStringExtra("id"));
    }

    /** A meeting held in one of the rooms stays off the timeline. */
    @Test
    public void meetingsStayOffTheTimeline() throws Exception {
        String row = "{\"id\": \"%s\", \"eventid\": \"1001\", \"meeting\": \"%s\", \"name\": \"%s\", \"location\": \"Hall A\", \"starttime\": \"09h00\","
                + " \"endtime\": \"10h00\", \"startdate\": \"2024-05-14 09:00:00\", \"enddate\": \"2024-05-14 10:00:00\"}";
        // The rows differ only in id, meeting flag and name, so the meeting flag "1" alone must
        // keep "Private meeting" off the page.
        Host.useData("\"tc_metadata\": [", "\"sessions\": [" + String.format(row, "9001", "0", "Opening") + ", "
                + String.format(row, "9003", "1", "Private meeting") + "],\n  \"tc_metadata\": [");
        BaseActivity a = AttendeesTest.openModule(host, "Sessions");
        assertTrue(Host.texts(a).contains("Opening"));
        assertFalse(Host.texts(a).contains("Private meeting"));
    }
}
