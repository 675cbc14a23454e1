package com.melvovio.app.modules.attendees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** The attendee list (module 14) and the attendee detail, started from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttendeesTest.NavigateUp.class, instrumentedPackages = "com.melvovio.app.modules.groups") // a sandbox of its own, so that the shadow applies
public class AttendeesTest {

    /** Plays the platform's part in Activity.navigateUpTo, which Robolectric leaves out: the up intent starts and this screen closes. */
    @Implements(Activity.class)
    public static class NavigateUp extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            real.startActivity(upIntent);
            real.finish();
            return true;
        }
    }

    @Rule
    public final Host host = new Host();

    /** The rows of the screen's list: separators as their text, attendees by their first two texts. */
    public static List<String> rows(BaseActivity screen) {
        ListView l = (ListView) screen.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++) {
            Object o = l.getItemAtPosition(i);
            String sub = o instanceof TCListObject ? ((TCListObject) o).getSub1() : null;
            out.add(o instanceof TCListObject ? ((TCListObject) o).getText() + (sub == null || sub.isEmpty() ? "" : " " + sub) : String.valueOf(o));
        }
        return out;
    }

    /** The row of the screen's list that shows text. */
    public static View row(BaseActivity screen, String text) {
        ListView l = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < l.getChildCount(); i++)
            if (Host.withText(l.getChildAt(i), text) != null)
                return l.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the screen's list that shows text. */
    public static void tapRow(BaseActivity screen, String text) {
        ListView l = (ListView) screen.findViewById(android.R.id.list);
        View row = row(screen, text);
        l.performItemClick(row, l.getPositionForView(row), 0);
        Host.idle();
    }

    /** Starts the app and taps the launcher cell of that title; returns the module's screen. */
    public static BaseActivity openModule(Host host, String title) throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.idleFor(300);
        Host.tap(launcher.getWindow().getDecorView(), title);
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        return screen;
    }

    private BaseActivity openList() throws Exception {
        return openModule(host, "Attendees");
    }

    private BaseActivity next() throws Exception {
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        return screen;
    }

    private static void search(BaseActivity screen, String text, boolean submit) {
        ((SearchView) screen.getToolbar().getMenu().findItem(R.id.search_bar).getActionView()).setQuery(text, submit);
    }

    @Test
    public void listSortsSearchesAndOpensTheDetail() throws Exception {
        BaseActivity screen = openList();
        Host.screenshot(screen, "attendees-list");
        assertEquals(Arrays.asList("E", "Élodie Étienne", "G", "Maria Garcia", "J", "Sarah Johnson", "M", "Alex Morgan",
                "P", "Mark Peters", "T", "Kenji Tanaka"), rows(screen));

        shadowOf(screen).clickMenuItem(1); // sort by first name
        host.idleFor(500);
        assertEquals(Arrays.asList("A", "Alex Morgan", "E", "Élodie Étienne", "K", "Kenji Tanaka", "M", "Maria Garcia",
                "Mark Peters", "S", "Sarah Johnson"), rows(screen));

        search(screen, "equity", false); // company; separators without rows go
        host.idleFor(300);
        assertEquals(Arrays.asList("A", "Alex Morgan", "S", "Sarah Johnson"), rows(screen));

        tapRow(screen, "Sarah ");
        BaseActivity detail = next();
        Host.screenshot(detail, "attendee-detail");
        assertEquals(Arrays.asList("Sarah Johnson", "CFO, Equity Partners Ltd", "Twenty years of employee share plans.",
                "sarah.johnson@example.org", "+44 20 7946 0001", "LinkedIn profile", "United Kingdom", "Add to contacts",
                "1 Market Street, London", "Add to My Favorites", "Dietary needs: Vegetarian", "Attendees (1)"),
                Host.texts(detail).subList(Host.texts(detail).indexOf("Sarah Johnson"), Host.texts(detail).size()));

        Host.tap(detail.getWindow().getDecorView(), "Attendees (1)"); // linked items
        assertEquals(Arrays.asList("Mark Peters"), rows(next()));
    }

    /** Categories: the multiple-choice group list saves the ticks, Done goes back to the list, which shows that category. */
    @Test
    public void categoryFilterAndClear() throws Exception {
        BaseActivity list = openList();
        shadowOf(list).clickMenuItem(0);
        BaseActivity groups = next();
        Host.screenshot(groups, "attendee-categories");
        assertEquals(Arrays.asList("Roles", "Press"), rows(groups));
        row(groups, "Press").findViewById(R.id.checkbox).performClick();
        tapRow(groups, "Roles"); // a group with child groups opens in the same screen
        host.idleFor(300);
        assertEquals(Arrays.asList("Investors", "Speakers"), rows(groups));
        row(groups, "Speakers").findViewById(R.id.checkbox).performClick();

        shadowOf(groups).clickMenuItem(64); // Done
        Intent back = shadowOf(groups).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_LIST, back.getStringExtra("clazz"));
        BaseActivity filtered = host.launch(back);
        host.idleFor(500);
        Host.screenshot(filtered, "attendees-filtered");
        assertEquals(Arrays.asList("E", "Élodie Étienne", "G", "Maria Garcia", "J", "Sarah Johnson", "T", "Kenji Tanaka"), rows(filtered));
        assertEquals("Press, Speakers", filtered.getSupportActionBar().getTitle());

        shadowOf(filtered).clickMenuItem(2); // clear filters: the list restarts unfiltered
        BaseActivity all = host.launch(shadowOf(filtered).getNextStartedActivity());
        host.idleFor(500);
        assertEquals(12, rows(all).size());
    }

    /** Online-only attendees: the list starts empty and a submitted search asks attendees/search. */
    @Test
    public void onlineOnlySearchAsksTheServer() throws Exception {
        Host.useData("\"offlineattendees\": \"1\"", "\"offlineattendees\": \"0\"");
        BaseActivity screen = openList();
        assertTrue(Host.texts(screen).contains("Start typing a name"));
        search(screen, "tanaka", true);
        host.idleFor(1000);
        Host.screenshot(screen, "attendees-online");
        assertEquals(Arrays.asList("T", "Kenji Tanaka"), rows(screen));
        assertEquals(1, DB.getSize("attendees"));
    }

    /** A first name that ends in a space: the detail shows the initials of the two names. */
    @Test
    public void detailInitialsOfAFirstNameEndingInASpace() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        ContentValues spaced = new ContentValues();
        spaced.put("firstname", "Kenji ");
        DB.update("attendees", spaced, "id == '605'");
        Navigation.open(launcher, new Intent().putExtra("id", "605"), Navigation.ATTENDEE_DETAIL, "Detail");
        assertTrue(Host.texts(next()).contains("KT"));
    }

    /** A detail for an attendee that is not in the database is fetched with attendees/get first. */
    @Test
    public void detailOfAnUnknownAttendeeIsFetched() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        DB.remove("attendees", "id", "605");
        Navigation.open(launcher, new Intent().putExtra("id", "605"), Navigation.ATTENDEE_DETAIL, "Detail");
        host.idleFor(1000);
        BaseActivity detail = next();
        assertTrue(Host.texts(detail).containsAll(Arrays.asList("Kenji Tanaka", "Speaker, Kabu Holdings", "+81 3 0000 0005")));
        assertEquals(1, DB.getSize("attendees", "id", "605"));
    }

    /** A fetch answered by an error page instead of attendee data closes its loading dialog and opens no detail. */
    @Test
    public void failedFetchOfAnUnknownAttendeeClosesTheLoadingDialog() throws Exception {
        BaseActivity screen = openList();
        host.backend.stop();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.PORT), 0);
        down.createContext("/", ex -> {
            byte[] page = "<html><body>Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(503, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        down.start();
        try {
            DB.remove("attendees", "id", "605");
            Navigation.open(screen, new Intent().putExtra("id", "605"), Navigation.ATTENDEE_DETAIL, "Detail");
            host.idleFor(1000);
            assertFalse(((BaseFragment) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1)).loading.isShowing());
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        } finally {
            down.stop(0);
        }
    }
}
