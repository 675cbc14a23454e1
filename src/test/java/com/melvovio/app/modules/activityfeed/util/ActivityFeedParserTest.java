/*
 * Feeds hand-built post and leaderboard JSON arrays to ActivityFeedParser and reads back what
 * lands in the posts and userscore tables. The database is opened before each test and closed
 * after it. posts builds the input and stored reads the ids back, so each assertion shows which
 * earlier rows a load kept and which it removed.
 */
package com.melvovio.app.modules.activityfeed.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.melvovio.app.Host;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed's lists rest on: what each load replaces, which posts count as top-level, the leaderboard's rows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFeedParserTest {

    @Before
    public void setUp() {
        // The parser writes through DB, so the database must be open before any test calls it.
        DB.openDataBase(Host.app());
    }

    @After
    public void tearDown() {
        DB.getDatabase().close();
    }

    /**
     * Takes its values in threes: postid, source, and a raw JSON fragment spliced in as it stands.
     * eventid 1001 and author demo are added to every post, so posts("1", "activityfeed", TOP)
     * yields one object whose sessionid and parentpostid are JSON null. A count not divisible by
     * three reads past the array's end.
     */
    private static JSONArray posts(String... posts) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < posts.length; i += 3)
            a.put(new org.json.JSONObject("{\"postid\":\"" + posts[i] + "\",\"eventid\":\"1001\",\"source\":\"" + posts[i + 1]
                    + "\"," + posts[i + 2] + ",\"author\":{\"username\":\"demo\"}}"));
        return a;
    }

    private static final String TOP = "\"sessionid\":null,\"parentpostid\":null";

    /**
     * Collects the postids of the posts table; the assertions expect them in ascending order.
     */
    private static List<String> stored() {
        List<String> ids = new ArrayList<>();
        for (TCObject o : DB.getListFromDb("posts", "postid"))
            ids.add(o.get("postid"));
        return ids;
    }

    @Test
    public void eachLoadReplacesOnlyItsOwnScope() throws Exception {
        // Loading the top-level feed with true stores 1 and its comment 2; the twitter load with
        // false then adds 3 beside them.
        ActivityFeedParser.parsePosts(posts("1", "activityfeed", TOP, "2", "activityfeed", "\"parentpostid\":\"1\""), "1001", null, null, true);
        ActivityFeedParser.parsePosts(posts("3", "twitter", TOP), "1001", null, null, false);
        assertEquals(List.of("1", "2", "3"), stored());

        // Replacing the comments of 1 drops its old comment 2 and keeps 1 and 3.
        ActivityFeedParser.parsePosts(posts("4", "activityfeed", "\"parentpostid\":\"1\""), "1001", null, "1", true); // comments of 1
        assertEquals(List.of("1", "3", "4"), stored());
        // Reloading the top-level activityfeed drops 1 and its comment 4 but keeps twitter post 3;
        // 6 is stored even though it carries no scope keys.
        ActivityFeedParser.parsePosts(posts("5", "activityfeed", TOP, "6", "activityfeed", "\"text\":\"no scope keys\""), "1001", null, null, true);
        // JSON null is stored as the text 'null', so the top-level count of 2 below is posts 3 and
        // 5; 6, sent without the keys, is not counted.
        assertEquals(List.of("3", "5", "6"), stored());

        // the feed lists as top-level only the posts sent with JSON null for sessionid and parentpostid
        assertEquals(2, DB.getSize("posts WHERE sessionid == 'null' AND parentpostid == 'null'"));
        // A post lacking eventid and author makes parsePosts throw JSONException.
        assertThrows(JSONException.class, () -> ActivityFeedParser.parsePosts(
                new JSONArray("[{\"postid\":\"7\",\"source\":\"activityfeed\"}]"), "1001", null, null, true));
    }

    @Test
    public void leaderboardReplacesTheScores() throws Exception {
        ActivityFeedParser.parseLeaderboard(new JSONArray("[{\"score\":\"15\",\"username\":\"a\"},{\"score\":\"11\",\"username\":\"b\"}]"));
        // The second call leaves only its own row, so of a, b and c only c, with attendeeid 601,
        // remains.
        ActivityFeedParser.parseLeaderboard(new JSONArray("[{\"score\":\"3\",\"username\":\"c\",\"attendeeid\":\"601\"}]"));
        List<TCObject> rows = DB.getListFromDb("userscore");
        assertEquals(1, rows.size());
        assertEquals("601", rows.get(0).get("attendeeid"));
    }
}
