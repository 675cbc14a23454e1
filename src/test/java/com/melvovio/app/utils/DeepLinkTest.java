/*
 * The app is started on test data that gains a module 2019, and links are then resolved in two
 * ways. One way launches the Launcher with the extras eventid and linktomodule and reads the
 * activity it starts. The other calls PathHelper.getNavigationObject directly. For detail links,
 * the started intent is launched in turn, given idle time, and checked against the texts it shows.
 * Some of those screens are then tapped, through a cell or a list row, and the next activity they
 * start is checked in the same way.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {
    @Rule
    public final Host host = new Host();
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        // a module whose screen the app lacks
        Host.useData("{\"id\": \"2018\"", "{\"id\": \"2019\", \"eventid\": \"1001\", \"moduletypeid\": \"19\", \"title\": \"Sponsors\"}, {\"id\": \"2018\"");
        // The running launcher serves as the Context for PathHelper and as the package context of
        // each Intent that follow builds.
        launcher = host.startApp(BaseLauncher.class);
    }

    private Intent follow(String link) throws Exception {
        // The activity that the Launcher starts next is its answer to the link. It is null when it
        // starts none, as pathForms expects for a tab link to module 2019.
        BaseLauncher l = host.launch(new Intent(launcher, Launcher.class).putExtra("eventid", "1001").putExtra("linktomodule", link));
        return shadowOf(l).getNextStartedActivity();
    }

    /** Opens the screen of the link. */
    private BaseActivity detail(String link) throws Exception {
        // The 300 ms of idle time lets the screen settle before callers read its texts or tap it.
        BaseActivity screen = host.launch(follow(link));
        host.idleFor(300);
        return screen;
    }

    /** A launcher started with linktomodule opens the linked module, detail or group. */
    @Test
    public void launcherOpensLinkedModule() throws Exception {
        // A bare launcher link opens the module's own screen and carries the event id from the
        // Launcher's extras.
        Intent settings = follow("/launcherId:2015");
        assertEquals(Navigation.SETTINGS, settings.getStringExtra("clazz"));
        assertEquals("1001", settings.getStringExtra("eventid"));

        // A detailId segment becomes the id extra of the detail screen, and a groupId segment
        // becomes the groupid extra of the list screen.
        Intent detail = follow("/launcherId:2003/detailId:77");
        assertEquals(Navigation.PLACES_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("77", detail.getStringExtra("id"));

        Intent group = follow("/launcherId:2003/groupId:5");
        assertEquals(Navigation.PLACES_LIST, group.getStringExtra("clazz"));
        assertEquals("5", group.getStringExtra("groupid"));
    }

    /** The other link forms, and links to what the app cannot show (the tab form threw when its module has no screen). */
    @Test
    public void pathForms() throws Exception {
        // Without the launcherId: prefix, the first segment is still the launcher and a numeric
        // second segment is the detail id. A trailing word such as news becomes the tab extra.
        assertEquals(Navigation.SETTINGS, PathHelper.getNavigationObject(launcher, "/2015").clazz);
        assertEquals("news", PathHelper.getNavigationObject(launcher, "/launcherId:2015/news").intent.getStringExtra("tab"));
        assertEquals(Navigation.PLACES_DETAIL, PathHelper.getNavigationObject(launcher, "/2003/77").clazz);
        assertEquals("news", PathHelper.getNavigationObject(launcher, "/launcherId:2001/news").intent.getStringExtra("tab"));
        // Module 2019 comes from the data in start() and has no screen, so its tab link resolves
        // to null. The same holds for an unknown launcher and for a detail link to the settings
        // module.
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:2019/news"));
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:9999"));
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:2015/detailId:77"));
        // Through the Launcher, such a link starts nothing.
        assertNull(follow("/launcherId:2019/news"));
    }

    private Intent tap(BaseActivity screen, String text) {
        // Host.tap looks for the given text in the whole window of the screen. The return value is
        // null when the tap started no activity.
        Host.tap(screen.getWindow().getDecorView(), text);
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent tapRow(BaseActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // ListView.getChildAt counts only the rows that are laid out, so the position must be one
        // of those on screen.
        list.performItemClick(list.getChildAt(position), position, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Each table's detail shows its row; a cell opens the screen it names: {link, cell, screen it opens, texts shown...}. */
    @Test
    public void eachLinkShowsItsRowAndItsCellsOpenTheirScreens() throws Exception {
        // Row[3], the first text shown, also names the screenshot by its first word, for example
        // detail-Kenji. A null screen in row[2] skips the tap. The row for 2024 names a cell but
        // is never tapped.
        String[][] walk = {
            {"/launcherId:2018/detailId:9301", "Kenji Tanaka", Navigation.SPEAKER_DETAIL, "Opening keynote", "May 14, 2024", "\nMain Stage",
                "Welcome, and the year in equity compensation.", "Show on Exhibition Hall", "Add to My Favorites"},
            {"/launcherId:2031/detailId:9001", "Show on Exhibition Hall", Navigation.MAP, "Acme Equity", "Location: A1",
                "Share plan administration for listed companies.", "+32 2 555 0110", "info@acme-equity.example.org", "Sessions (1)", "Catalog (1)"},
            {"/2020/9414", "http://127.0.0.1:18080/home?eventid=1001", Navigation.WEBVIEW, "Plan design handbook", "EUR 25",
                "A practical guide to designing employee share plans.", "Add to My Favorites"},
            {"/launcherId:2021/detailId:9501", "Equity plans panel", Navigation.SESSION_DETAIL, "Kenji Tanaka",
                "Keynote speaker, Kabu Holdings", "Thirty years of employee ownership in Japan.", "Opening keynote"},
            {"/launcherId:2003/detailId:9201", null, null, "Brasserie Central", "Grand Place 1, Brussels"},
            {"/launcherId:2022/detailId:9611", null, null, "Shareplan BV", "Gold sponsors", "Plan administration across Europe."},
            {"/launcherId:2023/detailId:1001", null, null, "GEO Annual Conference", "May 14, 2024 - May 16, 2024",
                "Three days of sessions and networking."},
            {"/launcherId:2024/detailId:9701", "+32 2 555 0100", null, "Brussels Congress Centre", "08:00 - 19:00", "Coudenberg 3, Brussels"},
        };
        for (String[] row : walk) {
            BaseActivity screen = detail(row[0]);
            Host.screenshot(screen, "detail-" + row[3].split(" ")[0]);
            // Because the texts are joined with line breaks, an entry such as "\nMain Stage"
            // matches only at the start of a text after the first.
            String shown = String.join("\n", Host.texts(screen));
            for (String text : Arrays.asList(row).subList(3, row.length))
                assertTrue(row[0] + ": " + text + " in " + shown, shown.contains(text));
            if (row[2] != null)
                assertEquals(row[2], tap(screen, row[1]).getStringExtra("clazz"));
        }
    }

    /** Added from the exhibitor's detail, the exhibitor is in the favourites list, whose row opens it again. */
    @Test
    public void addedFromItsDetailAFavouriteShowsInTheList() throws Exception {
        BaseActivity detail = detail("/launcherId:2031/detailId:9001");
        // The tap opens a dialog that asks for an email address. Once it is confirmed, the
        // detail's button reads Remove from My Favorites.
        tap(detail, "Add to My Favorites");
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.email)).setText("ann@example.org");
        ask.findViewById(R.id.ok).performClick();
        assertTrue(Host.texts(detail).contains("Remove from My Favorites"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();

        // The detail's next started activity is taken as the favourites list, and the texts
        // checked below confirm that it is.
        BaseActivity favourites = host.launch(shadowOf(detail).getNextStartedActivity());
        host.idleFor(300);
        Host.screenshot(favourites, "detail-favourites");
        assertTrue(Host.texts(favourites).containsAll(Arrays.asList("Exhibitors", "Acme Equity", "Location: A1")));
        // The row at position 1 is expected to be the exhibitor, and its click must start
        // EXHIBITOR_DETAIL with id 9001.
        Intent again = tapRow(favourites, 1);
        // Both extras are compared in one string, so a failure shows the screen and the id
        // together.
        assertEquals(Navigation.EXHIBITOR_DETAIL + " 9001", again.getStringExtra("clazz") + " " + again.getStringExtra("id"));
    }

    /** The exhibitor's linked sessions list, whose row opens the session. */
    @Test
    public void aLinkedItemOpensItsDetail() throws Exception {
        // The Sessions (1) cell of exhibitor 9001 opens its linked list. Row 0 there must open the
        // keynote that the walk also shows under speaker 9301.
        BaseActivity linked = host.launch(tap(detail("/launcherId:2031/detailId:9001"), "Sessions (1)"));
        host.idleFor(300);
        BaseActivity session = host.launch(tapRow(linked, 0));
        host.idleFor(300);
        assertTrue(Host.texts(session).containsAll(Arrays.asList("Opening keynote", "Welcome, and the year in equity compensation.")));
    }
}
