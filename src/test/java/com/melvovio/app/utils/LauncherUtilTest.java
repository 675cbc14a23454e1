/*
 * Before each test the app database is opened and given three launchers rows in event 7, and after
 * each test it is closed. Row 1 is type 49 (settings), row 2 is type 19 (sponsors), and row 3 is
 * type 0 with a URL that already has a query. The tests check which rows count as having a screen,
 * the extras a navigation object carries, and how handleUrl extends the URL.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.melvovio.app.Host;
import com.melvovio.app.utils.database.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a launcher row is routed to its screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherUtilTest {

    @Before
    public void setUp() {
        DB.openDataBase(Host.app());
        launcher("1", "49", "settings", null);
        launcher("2", "19", "sponsors", null);
        // The URL already has a query, so handleUrl must join its parameters with & instead of
        // starting a query with ?.
        launcher("3", "0", "unknown", "http://127.0.0.1:18080/page?x=1");
    }

    @After
    public void tearDown() {
        DB.getDatabase().close();
    }

    /**
     * The title repeats the module name, and url may be null, as for rows 1 and 2.
     */
    private static void launcher(String id, String type, String module, String url) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("eventid", "7");
        cv.put("moduletypeid", type);
        cv.put("module", module);
        cv.put("title", module);
        cv.put("url", url);
        DB.insert("launchers", cv);
    }

    @Test
    public void onlyRowsWithAScreenInTheAppAreShownAndOpened() {
        assertTrue(LauncherUtil.hasFragment(DB.getFirstObject("launchers", "id", "1")));
        assertFalse(LauncherUtil.hasFragment(DB.getFirstObject("launchers", "id", "2")));
        // Row 2 exists but has no screen, and 404 matches no row, so both give null rather than a
        // navigation object.
        assertNull(LauncherUtil.getNavigationObject(Host.app(), "2"));
        assertNull(LauncherUtil.getNavigationObject(Host.app(), "404"));
    }

    @Test
    public void theScreenGetsTheLauncherAndItsEvent() {
        Navigation.NavigationObject nav = LauncherUtil.getNavigationObject(Host.app(), "1");
        assertEquals(Navigation.SETTINGS, nav.clazz);
        // The screen learns its launcher as launcherid and its scope as the pair type=eventid and
        // typeid=7, the event of row 1.
        assertEquals("1", nav.intent.getStringExtra("launcherid"));
        assertEquals("eventid", nav.intent.getStringExtra("type"));
        assertEquals("7", nav.intent.getStringExtra("typeid"));
    }

    @Test
    public void handleUrlAddsParametersToTheQuery() {
        String url = LauncherUtil.handleUrl(Host.app(), DB.getFirstObject("launchers", "id", "3"), false);
        // The original URL is kept intact as the prefix, and the added parameters follow after &,
        // including eventid=7 from the row.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/page?x=1&"));
        assertTrue(url, url.contains("eventid=7"));
    }
}
