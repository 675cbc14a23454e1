/*
 * Opens the attendee list, taps a row by its text prefix, goes from the attendee detail to the
 * note form, fills in the note and saves it. It then checks both ends of the save: the row stored
 * locally in table note and the last row the fake backend received in usernotes. The two are tied
 * together by the stored guid.
 */
package com.melvovio.app.modules.notes;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A note on an attendee, from the attendee detail's notes action (the event has a notes module, launcher 2035). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddNoteTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void noteOnAnAttendeeIsStoredAndSent() throws Exception {
        // tapRow matches the row by the start of its text, so the trailing space keeps the first
        // name from matching a longer name.
        tapRow(openModule(host, "Attendees"), "Sarah ");
        BaseActivity detail = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        // Clicking this menu item starts the note form as a new activity, which follow then waits
        // for.
        shadowOf(detail).clickMenuItem(5333);
        BaseActivity add = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        ViewGroup content = (ViewGroup) add.findViewById(R.id.content);
        // The first form field comes filled in with the attendee's full name, so the note's title
        // is taken from the attendee row rather than typed.
        assertEquals("Sarah Johnson", ((EditText) content.getChildAt(0).findViewById(R.id.edittext)).getText().toString());
        ((EditText) content.getChildAt(1).findViewById(R.id.edittext)).setText("Ask about plan design");
        Host.screenshot(add, "add-note");
        shadowOf(add).clickMenuItem(4711); // Save
        host.idleFor(1000);
        assertTrue(add.isFinishing());

        // The note is looked up by typeid 602, the id of the attendee it is attached to.
        TCObject note = DB.getFirstObject("note", "typeid", "602");
        // Joining four fields into one string lets a single failing assertion show all of them at
        // once.
        assertEquals("attendees 14 Sarah Johnson Ask about plan design", note.get("type") + " " + note.get("moduletypeid") + " " + note.get("title") + " " + note.get("text"));
        List<Map<String, Object>> notes = host.backend.rows("usernotes");
        // Only the last row is checked, so any usernotes rows seeded before the save do not affect
        // the result.
        Map<String, Object> sent = notes.get(notes.size() - 1);
        assertEquals(note.get("guid") + " attendees 602 Ask about plan design", sent.get("guid") + " " + sent.get("object") + " " + sent.get("objectid") + " " + sent.get("message"));
    }
}
