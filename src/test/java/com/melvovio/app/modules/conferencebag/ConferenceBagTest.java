/*
 * Robolectric tests that drive the conference bag against the backend held by the Host rule.
 * Attendees are added by scanning codes on the Match screen, listed on the Conference Bag screen
 * and removed there by a long press. Changes that fail to sync while the backend is stopped are
 * retried by the next sync. The private bag helper reads the backend's stored bag. Every check on
 * it goes through FavoritesV2Test.await, because the syncs finish off the main thread.
 */
package com.melvovio.app.modules.conferencebag;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.modules.match.MatchTest;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConferenceBagTest {
    @Rule
    public final Host host = new Host();

    /** Two matches added through Match are sent at once and show in the Conference Bag; a long press removes one there and on the server. */
    @Test
    public void matchesAddedThroughMatchShowInTheBagAndALongPressRemovesOne() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.idleFor(300);
        Host.tap(launcher.getWindow().getDecorView(), "Match");
        BaseActivity match = host.follow(BaseActivity.class, 5000);
        // The combined code is scanned once first; each loop pass then scans one attendee's code,
        // and that opens a screen offering "Add to Conference Bag".
        MatchTest.scan(match, "/attendees/601/602/605");
        for (String code : new String[] {"/attendees/602", "/attendees/605"}) {
            MatchTest.scan(match, code);
            BaseActivity have = host.follow(BaseActivity.class, 5000);
            Host.tap(have.getWindow().getDecorView(), "Add to Conference Bag");
            Dialog email = ShadowDialog.getLatestDialog();
            if (email.findViewById(R.id.email) != null) { // asked once, for the first
                ((EditText) email.findViewById(R.id.email)).setText("alex.morgan@example.org");
                email.findViewById(R.id.ok).performClick();
            }
            // Lets the add run before the next scan, so the two adds reach the backend in order.
            Host.idle();
        }
        // The server keeps the add order, 602 then 605; await gives the syncs about 100 rounds of
        // 50 ms before it fails.
        FavoritesV2Test.await(() -> bag().equals("[602, 605]"));

        Host.tap(launcher.getWindow().getDecorView(), "Conference Bag");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        Host.screenshot(screen, "conference-bag");
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Rows follow the add order, so position 0 is the attendee with id 602, which the long
        // press below removes.
        assertEquals("[Sarah Johnson, Kenji Tanaka]", FavoritesV2Test.rows(list).toString());
        // The listener is called directly with a null view; the confirm dialog's positive button
        // must be clicked before the list and the server change.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[Kenji Tanaka]", FavoritesV2Test.rows(list).toString());
        FavoritesV2Test.await(() -> bag().equals("[605]"));
    }

    /** A sync while the server cannot be reached says so and keeps the added and the removed item pending; the next sync sends them. */
    @Test
    public void changesThatFailToSyncAreSentByTheNextSync() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        // Row 1 is a pending add (deleted 0) and row 2 a pending removal (deleted 1); both start
        // with synced 0.
        DB.getQueryFromDb("INSERT INTO personal (id, eventid, email, table_value, tableid, deleted, synced) VALUES"
                + " ('1', '1001', 'alex.morgan@example.org', 'attendees', '602', '0', '0'),"
                + " ('2', '1001', 'alex.morgan@example.org', 'attendees', '605', '1', '0')");
        // With the backend stopped the sync fails, so the toast must ask for a connection and both
        // rows must stay at synced 0.
        host.backend.stop();
        Internet.synchConferencebag(launcher, null);
        FavoritesV2Test.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("onference bag"));
        assertEquals("Connect to the internet to sync your conference bag...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DB.getSize("personal", "synced", "0"));

        host.startBackend();
        Internet.synchConferencebag(launcher, null);
        // After the second sync the server holds only 602, and the removed row is dropped locally,
        // leaving the one added row marked synced.
        FavoritesV2Test.await(() -> bag().equals("[602]") && DB.getSize("personal") == 1);
        assertEquals(1, DB.getSize("personal", "synced", "1"));
        FavoritesV2Test.await(() -> "Conference bag synced successfully!".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The attendee ids in the server's conference bag of the e-mail. */
    private String bag() {
        // Keeps only rows for the test e-mail whose table is "attendees", in the server's row
        // order, so the result reads like "[602, 605]".
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> row : host.backend.rows("personalprogramme"))
            if ("alex.morgan@example.org".equals(row.get("email")) && "attendees".equals(row.get("table")))
                ids.add(row.get("tableid"));
        return ids.toString();
    }
}
