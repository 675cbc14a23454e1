/*
 * Each test runs on the app database that setUp opens and fills with three sessions rows, and that
 * tearDown closes. The asserted counts rest on those rows. The tests cover reads that match
 * nothing, removal with a null value or column, and a raw statement followed by an update.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;

import com.melvovio.app.Host;
import com.melvovio.app.utils.database.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call forms of the app's database that the start path and the parser rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        DB.openDataBase(Host.app());
        // Each triple is {id, eventid, meeting}: rows 1 and 2 are in event 7 with meeting 0 and 1,
        // and row 3 is in event 8 with meeting 0.
        for (String[] s : new String[][] { { "1", "7", "0" }, { "2", "7", "1" }, { "3", "8", "0" } }) {
            ContentValues cv = new ContentValues();
            cv.put("id", s[0]);
            cv.put("eventid", s[1]);
            cv.put("meeting", s[2]);
            DB.insert("sessions", cv);
        }
    }

    @After
    public void tearDown() {
        DB.getDatabase().close();
    }

    @Test
    public void readsNeverFailOnAMissingRowOrValue() {
        assertFalse(DB.getFirstObject("sessions", "id", "99").has("id"));
        assertFalse(DB.getFirstObject("sessions", "eventid", null).has("id"));
        assertEquals(0, DB.getListFromDb("sessions", "eventid", null, "id").size());
        // The column argument can end a longer condition, and the table argument can carry a whole
        // WHERE clause. Meeting 0 in event 7 matches only row 1 and event 8 matches only row 3, so
        // the sum is 1 + 1 = 2.
        assertEquals(2, DB.getSize("sessions", "meeting == '0' AND eventid", "7") + DB.getSize("sessions WHERE eventid = '8'"));
    }

    @Test
    public void removeWithoutValueClearsEveryEventAndWithoutColumnEverything() {
        // With a null value, both meeting-0 rows (1 in event 7, 3 in event 8) are removed and only
        // row 2 is left.
        DB.remove("sessions", "meeting == '0' AND eventid", null);
        assertEquals(1, DB.getSize("sessions"));
        DB.remove("sessions", null, null);
        assertEquals(0, DB.getSize("sessions"));
    }

    @Test
    public void rawStatementsAndUpdatesChangeRows() {
        // After this statement only rows 1 and 2 remain, both in event 7, so the update reports 2
        // changed rows.
        DB.getQueryFromDb("DELETE FROM sessions WHERE id = '3'");
        ContentValues cv = new ContentValues();
        cv.put("name", "x");
        assertEquals(2, DB.update("sessions", cv, "eventid = '7'"));
        assertEquals(2, DB.getSize("sessions", "name", "x"));
    }
}
