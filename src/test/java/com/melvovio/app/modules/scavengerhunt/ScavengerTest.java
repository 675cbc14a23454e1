/*
 * Tests the scavenger hunt by playing out the whole scanner round trip. A helper clicks the QR
 * button, starts the activity the hunt asked a result from, gives the scanner view a code, and
 * passes its result back to the hunt. A second helper reads the resource id of a row's icon, so
 * ticked and unticked rows can be compared. While the backend is stopped, a find stays in
 * scavengerhunt_queue. A connectivity broadcast after the backend restarts empties the queue.
 * Other tests cover repeated and unknown codes, finding every stand, a double reconnect,
 * subgroups, and back from the scanner on a tablet.
 */
package com.melvovio.app.modules.scavengerhunt;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scavenger hunt of launcher 2012: three stands of group 9401, each with a Scancode metavalue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScavengerTest {

    @Rule
    public final Host host = new Host();

    /** Taps the QR button, scans code with the scanner screen and hands its result back to the hunt. */
    private void scan(BaseActivity hunt, String code) throws Exception {
        hunt.findViewById(R.id.add_button).performClick();
        // This is the intent the hunt started for a result, so the scanner runs in its own
        // activity.
        Intent started = shadowOf(hunt).getNextStartedActivityForResult().intent;
        BaseActivity scanner = host.launch(started);
        Host.scan(scanner.findViewById(R.id.scanner), code);
        // The scanner's result code and intent are handed back as the answer to that same intent,
        // which stands in for the system passing the result back.
        shadowOf(hunt).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        host.idleFor(500);
    }

    private static int icon(ListView list, int row) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so the test can
        // compare it with R.drawable constants. The row index is the position among the list's
        // child views.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void foundItemsAreTickedAndSent() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Scavenger Hunt");
        BaseActivity hunt = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        ListView list = (ListView) hunt.findViewById(android.R.id.list);
        assertTrue(Host.texts(hunt).containsAll(java.util.Arrays.asList("Find the three GEO stands and scan their codes.",
                "Registration desk", "Main stage", "Partner lounge")));
        // Before any scan, row 1 shows the trophy icon; this is the row the stage scan ticks
        // later.
        assertEquals(R.drawable.scavenger_throphy, icon(list, 1));

        host.backend.stop(); // no network: the find stays queued
        scan(hunt, "HUNT-STAGE");
        assertEquals(R.drawable.scavenger_checked, icon(list, 1));
        // Stand 9412 is the one the HUNT-STAGE code maps to. Its find waits in the queue because
        // the backend is down.
        assertEquals(1, DB.getSize("scavengerhunt_queue", "catalogid", "9412"));
        host.startBackend();
        // A connectivity change broadcast, with the backend back up, sends the queued find.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(1000);
        assertEquals(0, DB.getSize("scavengerhunt_queue"));
        assertEquals("9412", host.backend.rows("scavengerhuntfinds").get(0).get("catalogid"));

        // A second scan of the same stand gives a toast and adds no row.
        scan(hunt, "HUNT-STAGE");
        assertEquals("You have already scanned this code.", ShadowToast.getTextOfLatestToast());
        scan(hunt, "HUNT-NOWHERE");
        // A code that matches no stand gives its own toast.
        assertEquals("No results for this code", ShadowToast.getTextOfLatestToast());
        scan(hunt, "HUNT-DESK");
        scan(hunt, "HUNT-LOUNGE");
        Host.screenshot(hunt, "scavenger-hunt");
        // Finding the last stand opens a dialog saying that every stand was found.
        assertEquals("Well done, you found every stand!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, DB.getSize("scavengerhunt_queue"));
        // With the network up, these finds go out directly: three rows in all, one for each stand.
        assertEquals(3, host.backend.rows("scavengerhuntfinds").size());
    }

    /** Finds queued offline are each sent once, though the network comes back twice in a row. */
    @Test
    public void queuedFindsAreSentOnce() throws Exception {
        BaseActivity hunt = openModule(host, "Scavenger Hunt");
        host.backend.stop();
        scan(hunt, "HUNT-STAGE");
        scan(hunt, "HUNT-DESK");
        host.startBackend();
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The second broadcast comes right after the first, while those finds may still be in the
        // queue.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(1500);
        assertEquals(0, DB.getSize("scavengerhunt_queue"));
        // Two rows, not four, show that each queued find was sent exactly once.
        assertEquals(2, host.backend.rows("scavengerhuntfinds").size());
    }

    /** A hunt whose group also has a subgroup lists the subgroup; a scanned stand of the group still counts. */
    @Test
    public void scanInAHuntWithSubgroups() throws Exception {
        // The group's JSON is the text to search for, so the new text adds subgroup 9402 with
        // parentid 9401 right after it.
        String group = "{\"id\": \"9401\", \"eventid\": \"1001\", \"name\": \"GEO stands\", \"parentid\": \"0\", \"order_value\": \"1\"}";
        Host.useData(group, group + ", {\"id\": \"9402\", \"eventid\": \"1001\", \"name\": \"Lounges\", \"parentid\": \"9401\", \"order_value\": \"1\"}");
        BaseActivity hunt = openModule(host, "Scavenger Hunt");
        assertTrue(Host.texts(hunt).contains("Lounges"));
        scan(hunt, "HUNT-STAGE");
        host.idleFor(500);
        // The stage stand, which sits in the main group, is still sent as a find.
        assertEquals("9412", host.backend.rows("scavengerhuntfinds").get(0).get("catalogid"));
    }

    /** On a tablet the scanner opens in place of the hunt; back shows the hunt again. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void backFromTheScannerOnATablet() throws Exception {
        // The tablet qualifiers in Config give the large landscape layout, where the hunt is shown
        // inside this activity.
        BaseActivity drawer = host.drawerWith("Scavenger Hunt");
        // On a tablet the QR button puts the scanner in place of the hunt, as a back-stack entry
        // in the same activity.
        drawer.findViewById(R.id.add_button).performClick();
        Host.idle();
        // Popping the back stack stands in for pressing back, which should show the hunt's stands
        // again.
        drawer.getSupportFragmentManager().popBackStackImmediate();
        Host.idle();
        assertTrue(Host.texts(drawer).contains("Main stage"));
    }
}
