/*
 * Unit tests of AppParser against a real database opened before and closed after each test. The
 * backend answers are written inline with single quotes, which json turns into UTF-8 JSON streams.
 * Each test checks the Action that parseGetApp or parseGetEvent returns and the rows the answer
 * left in the tables.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.melvovio.app.Host;
import com.melvovio.app.utils.database.DB;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the backend's answers become: rows in the database, and the action the start path takes. */
@RunWith(RobolectricTestRunner.class)
public class AppParserTest {

    /**
     * Built once per test, because JUnit makes a new instance for each test method.
     */
    private final AppParser parser = new AppParser(Host.app());

    @Before
    public void setUp() {
        // Parsing writes through DB, so the database is opened first and closed again in tearDown.
        DB.openDataBase(Host.app());
    }

    @After
    public void tearDown() {
        DB.getDatabase().close();
    }

    private static InputStream json(String s) {
        // Every single quote becomes a double quote, so the inline answers cannot hold an
        // apostrophe inside a value.
        return new ByteArrayInputStream(s.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void tablesReplaceTheOldRowsButKeepQueuedUserDataAndEventRowsKeepTheirEvent() {
        ContentValues queued = new ContentValues();
        queued.put("id", "1");
        queued.put("formid", "3");
        DB.insert("formsubmission", queued);
        parser.parseGetApp(json("{'timestamp':'1','app':[{'id':'6274','name':'A'}],'languages':[{'id':'1','language':'en'},{'id':'2','language':'nl'}]}"));
        assertEquals(AppParser.Action.Continue,
                parser.parseGetApp(json("{'timestamp':'2','app':[{'id':'6274','name':'B','unknown':'x'}],'languages':[{'id':'1','language':'en'}]}")));
        assertEquals("B", DB.getFirstObject("app", "id", "6274").get("name"));
        assertEquals(1, DB.getSize("languages"));
        assertEquals("an unsynced form submission survives a refresh", 1, DB.getSize("formsubmission"));

        parser.parseGetEvent(json("{'timestamp':'3','events':[{'id':'9','name':'E'}],'launchers':[{'id':'5','title':'News','moduletypeid':'1'}]}"), "9");
        // The launcher row has no eventid of its own. It gets "9", the event id passed to
        // parseGetEvent.
        assertEquals("9", DB.getFirstObject("launchers", "id", "5").get("eventid"));
    }

    @Test
    public void loginAnswersGiveTheLoginActions() {
        assertEquals(AppParser.Action.LoginText, parser.parseGetApp(json("{'message':'NOT OK'}")));
        // The same "NOT OK" message gives LoginPincode and not LoginText when the settings turn
        // pincodes on.
        assertEquals(AppParser.Action.LoginPincode, parser.parseGetApp(json("{'message':'NOT OK','settings':{'pincodes':'1'}}")));
        assertEquals(AppParser.Action.NoAccess, parser.parseGetEvent(json("{'error':'User has no access to this event'}"), "9"));
    }

    @Test
    public void tablesAfterTheMessageAreStoredAndABrokenAnswerKeepsTheOldRows() {
        assertEquals(AppParser.Action.Continue, parser.parseGetApp(json("{'message':'OK','app':[{'id':'6274','name':'A'}],'languages':[{'id':'1','language':'en'}]}")));
        assertEquals("A", DB.getFirstObject("app", "id", "6274").get("name"));
        // A refused answer gives LoginText even though it also has a timestamp.
        assertEquals(AppParser.Action.LoginText, parser.parseGetApp(json("{'message':'NOT OK','timestamp':'1'}")));

        // Truncated JSON. The checks below show that the earlier rows stay as they were and are
        // not replaced halfway.
        parser.parseGetApp(json("{'timestamp':'2','app':[{'id':'6274','name':'B'}],'languages':[{'id':'1','lang"));
        assertEquals("A", DB.getFirstObject("app", "id", "6274").get("name"));
        assertEquals(1, DB.getSize("languages"));
    }

    @Test
    public void checkloginStoresTheUserOrRefusesIt() {
        SharedPreferences pref = Host.app().getSharedPreferences("usermodule", 0);
        // With the second argument true, stayloggedin is stored as true next to user id 501.
        parser.parseGetApp(json("{'checklogin':{'settings':{'userid':'501','attendeeid':'601','permissions':'loginenabled'},'message':'OK'}}"), true);
        assertTrue(pref.getBoolean("stayloggedin", false));
        assertEquals("501", pref.getString("userid", null));

        assertEquals(AppParser.Action.LoginText, parser.parseGetApp(json("{'checklogin':{'message':'NOT OK'},'message':'NOT OK'}"), true));
        // After the refusal, userid is either removed or set to null.
        assertFalse(pref.contains("userid") && pref.getString("userid", null) != null);
    }
}
