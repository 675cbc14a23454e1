/*
 * Drives the app from a fresh start to the linked-items screen and checks its list against a raw
 * SQL query passed in the opening intent. The backend replacement and permissions come first, the
 * Splash leads to the Launcher, and the Launcher is the context that Navigation.open starts the
 * list screen from. The search box in the screen's toolbar then narrows the same ListView that the
 * first assertions counted.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The linked-items list (Navigation.LINKED_ITEMS): rows of its query through TCDBHelper, filtered by its SearchBar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkedFragmentTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Host.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void listsTheRowsOfItsQueryAndTheSearchFiltersThem() throws Exception {
        host.startBackend();
        Host.grantPermissions();
        host.launch(Splash.class);
        Launcher launcher = host.follow(Launcher.class, 20000);

        Intent intent = new Intent();
        // The query aliases its columns to id, text, sub1, sub2 and img, and the extras below name
        // those aliases as the row's text, sub1, sub2 and image fields. The id joins the prefix to
        // the launcher id, so launcher 2008 becomes "launchers:2008".
        intent.putExtra("query", "SELECT 'launchers:' || id AS id, title AS text, module AS sub1, '' AS sub2, '' AS img"
                + " FROM launchers WHERE eventid = '1001' ORDER BY title");
        intent.putExtra("text", "text");
        intent.putExtra("sub1", "sub1");
        intent.putExtra("sub2", "sub2");
        intent.putExtra("image", "img");
        Navigation.open(launcher, intent, Navigation.LINKED_ITEMS, "Modules");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        Host.screenshot(screen, "linked-list");
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // ORDER BY title makes the first row the launcher of event 1001 whose title sorts first.
        assertEquals(26, list.getCount());
        TCListObject first = (TCListObject) list.getItemAtPosition(0);
        assertEquals("launchers:2008", first.getId());
        assertEquals("Activity Feed", first.getText());
        assertEquals("activityfeed", first.getSub1());

        SearchView search = (SearchView) screen.getToolbar().getMenu().findItem(R.id.search_bar).getActionView();
        // The upper-case "FAVOR" still finds "My Favorites", so the filter checked here matches
        // part of the text regardless of case. Passing false leaves the query unsubmitted, so the
        // filtering follows the text change alone.
        search.setQuery("FAVOR", false);
        host.idleFor(300);
        Host.screenshot(screen, "linked-search");
        assertEquals(1, list.getCount());
        assertEquals("My Favorites", ((TCListObject) list.getItemAtPosition(0)).getText());
    }
}
