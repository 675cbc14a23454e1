/*
 * Logs the demo user in through UserModule directly instead of the login screen, then opens Notes
 * and checks the rows synced from the fake backend. A long press and the dialog's positive button
 * remove the first note, locally and on the server. The Send menu item then asks for an e-mail
 * address in a dialog before the notes go out.
 */
package com.melvovio.app.modules.notes;

import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes module (launcher Notes) for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {

    @Rule
    public final Host host = new Host();

    /** The user's notes come down from the server; a long press removes one there too, send mails the rest to the e-mail given. */
    @Test
    public void showsTheUsersNotesRemovesOneAndSendsTheRest() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        // Login has to happen before Notes is opened, because the module shows notes for the
        // logged-in user only.
        UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "demo", "demo123"));
        Host.tap(launcher.getWindow().getDecorView(), "Notes");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        Host.screenshot(screen, "notes");
        // rows joins each row's texts into one string, so each entry reads title then note text,
        // in list order.
        assertEquals(Arrays.asList("Sarah Johnson Ask about the equity plan survey.", "Opening keynote Slides come by mail."), rows(screen));

        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The listener is called directly with a null view, so the row to remove is chosen only by
        // position 0, the first note.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idleFor(500);
        assertEquals(Arrays.asList("Opening keynote Slides come by mail."), rows(screen));
        // One row left on the backend shows that the removal was sent to the server too, not only
        // deleted from the local list.
        assertEquals(1, host.backend.rows("usernotes").size());

        shadowOf(screen).clickMenuItem(587); // Send: asks for the e-mail first
        // The latest dialog is the e-mail prompt just opened by Send.
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email)).setText("alex.morgan@example.org");
        email.findViewById(R.id.ok).performClick();
        host.idleFor(500);
        assertEquals("Sending your notes to alex.morgan@example.org", ShadowToast.getTextOfLatestToast());
        // The fake backend records each request by its name, so this confirms the send call went
        // out after the dialog's OK.
        assertTrue(host.backend.requests().contains("sendNote"));
    }
}
