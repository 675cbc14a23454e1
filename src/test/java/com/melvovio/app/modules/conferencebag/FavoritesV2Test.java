/*
 * Robolectric tests for the My Favorites screen and its sync with the Host rule's backend. open
 * starts the launcher, taps "My Favorites" and launches the activity that tap recorded. fragment
 * finds the FavoritesV2Fragment inside it. rows flattens a list into texts, await polls a
 * condition while idling the main looper, and serverProgramme asks the backend which sessions it
 * holds for the stored e-mail. The other conference bag tests also call rows, await and
 * serverProgramme. The tests cover scanned "other" favourites, search and mailing, the favourite
 * cell with its e-mail prompt, retries after a failed sync, and an e-mail change.
 */
package com.melvovio.app.modules.conferencebag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.modules.conferencebag.util.FavoriteV2DBHelper;
import com.melvovio.app.modules.conferencebag.util.FavoritesV2Util;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.notes.NotesSync;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.app.views.Cell;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesV2Test {
    @Rule
    public final Host host = new Host();

    private BaseActivity open() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        Host.tap(launcher.getWindow().getDecorView(), "My Favorites");
        // Tapping only records the intent under Robolectric, so host.launch creates the favourites
        // activity from it.
        BaseActivity screen = host.launch(shadowOf(launcher).getNextStartedActivity());
        host.idleFor(300);
        return screen;
    }

    private static FavoritesV2Fragment fragment(BaseActivity screen) {
        return (FavoritesV2Fragment) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    /**
     * TCListObject rows give their text and any other item its toString, so section headers and
     * entries both appear, e.g. "[Sessions, Opening keynote, Other, ...]".
     */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            out.add(o instanceof TCListObject ? ((TCListObject) o).getText() : o.toString());
        }
        return out;
    }

    /** "+" scans a code that is kept as an "other" favourite; the list is grouped, searched and mailed. */
    @Test
    public void addsAScannedCodeSearchesAndMailsTheList() throws Exception {
        BaseActivity screen = open();
        Host.screenshot(screen, "favourites-empty");
        assertTrue(Host.texts(screen).contains(screen.getString(R.string.no_favorites)));

        Host.tap(screen.getWindow().getDecorView(), "+");
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.SCAN_MANUAL, scan.getStringExtra("clazz"));
        // the scanner screen answers as BaseActivity hands a result on
        fragment(screen).onActivityResult(1612, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://example.org/booth12"));
        // The session favourite is written straight into the table, so the onResume below must
        // reload from the database to show it.
        DB.getQueryFromDb("INSERT INTO favoritesv2 (tableid, eventid, table_value, isDeleted, isSynced) VALUES ('3001', '1001', 'sessions', '0', '0')");
        fragment(screen).onResume();
        host.idleFor(300);
        Host.screenshot(screen, "favourites-list");
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // Each group is a header followed by its entries, with Sessions before Other.
        assertEquals("[Sessions, Opening keynote, Other, http://example.org/booth12]", rows(list).toString());

        SearchView search = (SearchView) screen.getToolbar().getMenu().findItem(R.id.search_bar).getActionView();
        // With submit false the filter follows the typed text; only the Other group still has a
        // match for "booth".
        search.setQuery("booth", false);
        host.idleFor(300);
        assertEquals("[Other, http://example.org/booth12]", rows(list).toString());

        // The started intent carries the mail intent in EXTRA_INTENT. Its text still holds the
        // session filtered out by the search, so the mail covers every favourite: title, time
        // line, blank line, then the scanned URL.
        shadowOf(screen).clickMenuItem(649);
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Opening keynote\n09:00 - 10:00\n\nhttp://example.org/booth12",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }

    /** Polls until the condition holds (the syncs run on their own threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of idling plus a 50 ms sleep, about five seconds; the final call
        // decides, so a timeout fails the assertion.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Host.idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The event's programme that the server returns for the e-mail now stored. */
    static List<String> serverProgramme(Activity screen) throws Exception {
        // Emptying persprog first means every row read afterwards came from this search alone.
        DB.remove("persprog", null, null);
        // A one-element array lets the listener set the flag, since a captured local must be
        // effectively final.
        final boolean[] done = {false};
        PersonalProgramSync.search(screen, "1001", new PersonalProgramSync.onFinishedListener() {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        List<String> ids = new ArrayList<String>();
        for (TCObject row : DB.getListFromDb("persprog"))
            ids.add(row.get("sessionid"));
        return ids;
    }

    /** A screen's favourite cell asks for the e-mail first (an invalid one is refused), then adds and removes the item on the server. */
    @Test
    public void cellAsksForTheEmailThenAddsAndRemovesTheFavourite() throws Exception {
        BaseActivity screen = open();
        LinearLayout parent = new LinearLayout(screen);
        // The cell is added to a throwaway LinearLayout and read back as its first child.
        new FavoritesV2Util(fragment(screen), DB.getFirstObject("sessions", "id", "3002"), "sessions").addCell(parent);
        Cell cell = (Cell) parent.getChildAt(0);
        assertEquals("Add to My Favorites", cell.getText().toString());

        cell.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.email)).setText("ann@");
        ask.findViewById(R.id.ok).performClick();
        assertEquals(screen.getString(R.string.invalidemail), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.email)).setText("ann@example.org");
        ask.findViewById(R.id.ok).performClick();
        assertEquals("ann@example.org", EmailDialog.getEmail(screen));
        assertEquals("Remove from My Favorites", cell.getText().toString());
        // The add syncs on its own thread, so the server is queried only once the local row is
        // marked synced.
        await(() -> DB.getSize("favoritesv2", "isSynced", "1") == 1);
        assertEquals(Arrays.asList("3002"), serverProgramme(screen));

        // After a successful add the latest dialog is an alert; its negative button, "Show My
        // Favorites", opens the favourites screen.
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Show My Favorites", added.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        added.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(Navigation.FAVORITES_V2, shadowOf(screen).getNextStartedActivity().getStringExtra("clazz"));

        // A second click on the same cell removes the favourite; the local row goes once the
        // removal has synced, and the server list becomes empty.
        cell.performClick();
        assertEquals("Add to My Favorites", cell.getText().toString());
        await(() -> DB.getSize("favoritesv2") == 0);
        assertEquals(Arrays.asList(), serverProgramme(screen));
    }

    /** A favourite whose add fails while the server cannot be reached stays unsynced and goes with the next sync. */
    @Test
    public void favouriteThatFailsToSyncIsSentByTheNextSync() throws Exception {
        BaseActivity screen = open();
        // Storing the e-mail under the "melvovio" + App.id preferences skips the e-mail dialog;
        // serverProgramme reads the address from there too.
        screen.getSharedPreferences("melvovio" + App.id, 0).edit().putString("email", "ann@example.org").commit();
        FavoriteV2DBHelper.add("sessions", DB.getFirstObject("sessions", "id", "3002"));
        host.backend.stop();
        Internet.syncFavorites(screen);
        // A fixed idle is used because the condition checked next is one that must stay false, and
        // await cannot wait for that.
        host.idleFor(1500);
        assertEquals(0, DB.getSize("favoritesv2", "isSynced", "1"));

        host.startBackend();
        Internet.syncFavorites(screen);
        await(() -> DB.getSize("favoritesv2", "isSynced", "1") == 1);
        assertEquals(Arrays.asList("3002"), serverProgramme(screen));
    }

    /** Changing the e-mail moves the favourites from the old address to the new one and sends the notes with it. */
    @Test
    public void changedEmailResyncsFavouritesAndNotes() throws Exception {
        BaseActivity screen = open();
        // Logs in as the demo user, so the note can be sent for a user id.
        UserModule.handleResponse(screen, UserModule.getLoginResponse(screen, "demo", "demo123"));
        screen.getSharedPreferences("melvovio" + App.id, 0).edit().putString("email", "ann@example.org").commit();
        FavoriteV2DBHelper.add("sessions", DB.getFirstObject("sessions", "id", "3002"));
        Internet.syncFavorites(screen);
        await(() -> DB.getSize("favoritesv2", "isSynced", "1") == 1);
        DB.getQueryFromDb("INSERT INTO note (id, eventid, type, typeid, title, text, guid) VALUES ('1', '1001', 'sessions', '3002', 'Q&A', 'Ask about vesting', 'g-1')");

        // Menu item 234 opens the e-mail dialog, which is filled in with the current address.
        shadowOf(screen).clickMenuItem(234);
        Dialog change = ShadowDialog.getLatestDialog();
        assertEquals("ann@example.org", ((EditText) change.findViewById(R.id.email)).getText().toString());
        ((EditText) change.findViewById(R.id.email)).setText("bob@example.org");
        change.findViewById(R.id.ok).performClick();
        // Two addToPersonalProgramme requests in all: the first sync for the old address and one
        // more after the change, together with addNote.
        await(() -> host.backend.requests().contains("addNote") && Collections.frequency(host.backend.requests(), "addToPersonalProgramme") == 2);
        await(() -> DB.getSize("favoritesv2", "isSynced", "1") == 1);
        assertTrue(serverProgramme(screen).contains("3002"));
        // Putting the old address back in the preferences makes serverProgramme ask for it; 3002
        // is missing there, so the favourite was moved, not copied.
        screen.getSharedPreferences("melvovio" + App.id, 0).edit().putString("email", "ann@example.org").commit();
        assertFalse(serverProgramme(screen).contains("3002"));

        // the note is on the server for the user: getNotes brings it back
        DB.remove("note", null, null);
        final boolean[] done = {false};
        NotesSync.get(screen, UserModule.getUserId(screen), () -> done[0] = true);
        await(() -> done[0]);
        assertEquals("Ask about vesting", DB.getFirstObject("note", "guid", "g-1").get("text"));
    }
}
