/*
 * Robolectric test of the My Programme screen for the logged-in demo user. open logs in through
 * UserModule, taps "My Programme", launches the recorded intent and returns the list after the
 * programme has loaded. The test checks the row order, that a read-only programme ignores a long
 * press, and that a confirmed long press removes a session locally and on the server while the
 * pending meeting stays.
 */
package com.melvovio.app.modules.conferencebag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.widget.ListView;

import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalProgramTest {
    @Rule
    public final Host host = new Host();

    private ListView open() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "demo", "demo123"));
        Host.tap(launcher.getWindow().getDecorView(), "My Programme");
        Activity screen = host.launch(shadowOf(launcher).getNextStartedActivity());
        // 1500 ms lets the programme arrive from the backend before the rows are read.
        host.idleFor(1500);
        Host.screenshot(screen, "personal-programme");
        return (ListView) screen.findViewById(android.R.id.list);
    }

    /** The attendee's programme from the server, pending meeting requests first; a long press removes a session there too. */
    @Test
    public void listsTheProgrammeAndRemovesASession() throws Exception {
        ListView list = open();
        // Index 3 is the "Opening keynote" row, after the PENDING REQUESTS header, the meeting and
        // the row that follows the meeting.
        assertEquals("[PENDING REQUESTS, Meeting: plan design, May 14, 2024, Opening keynote]", FavoritesV2Test.rows(list).toString());

        // read-only programme: a long press does nothing
        ContentValues readonly = new ContentValues();
        // With myagendareadonly at "1" the long-press listener returns false, and no dialog is
        // shown.
        readonly.put("myagendareadonly", "1");
        DB.update("personalsettings", readonly);
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3));
        readonly.put("myagendareadonly", "0");
        DB.update("personalsettings", readonly);

        // Once read-only is off, the listener returns true and shows a confirm dialog; its
        // positive button does the removal.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idleFor(500);
        assertEquals("[PENDING REQUESTS, Meeting: plan design, May 14, 2024]", FavoritesV2Test.rows(list).toString());
        // Session 3001 is gone from the local table before the server request is checked.
        assertEquals(0, DB.getSize("persprog", "sessionid", "3001"));
        FavoritesV2Test.await(() -> host.backend.requests().contains("personalprogram/remove"));

        // the next search no longer has it on the server
        assertEquals(Arrays.asList("3003"), FavoritesV2Test.serverProgramme((Activity) list.getContext()));
        assertEquals("awaiting response", DB.getFirstObject("persprog").get("meetingstatus"));
    }
}
