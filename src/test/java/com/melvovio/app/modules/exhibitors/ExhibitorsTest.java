/*
 * Robolectric tests of the Exhibitors module and the floor plan's route picker, using the
 * openModule, rows and tapRow helpers from AttendeesTest. next waits for the next BaseActivity and
 * idles so that its list is filled. One test lists every exhibitor and opens one, one lists a
 * category's maps and opens one with its pins, and one picks two exhibitors and checks the drawn
 * route. pick runs the picker activity and hands its result back to the map by hand.
 */
package com.melvovio.app.modules.exhibitors;

import static com.melvovio.app.modules.attendees.AttendeesTest.openModule;
import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.map.util.Marker;
import com.melvovio.app.utils.Navigation;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The Exhibitors module (launcher 2031, the categories of group 9101): all exhibitors, a category's maps, the route picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorsTest {

    @Rule
    public final Host host = new Host();

    /**
     * Waits up to 5000 ms for the next screen, then idles 500 ms so its rows exist before they are
     * read.
     */
    private BaseActivity next() throws Exception {
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        return screen;
    }

    /** The categories' exhibitors action lists every exhibitor of the event; a tap opens the exhibitor. */
    @Test
    public void exhibitorsActionListsAllExhibitors() throws Exception {
        BaseActivity categories = openModule(host, "Exhibitors");
        Host.screenshot(categories, "exhibitor-categories");
        assertEquals(Arrays.asList("Advisors", "Software"), rows(categories));
        // Menu item 3231 on the categories screen opens the list of every exhibitor of the event.
        shadowOf(categories).clickMenuItem(3231);
        BaseActivity list = next();
        Host.screenshot(list, "exhibitor-list");
        assertEquals(Arrays.asList("Equity Partners stand B12", "Acme Equity A1", "Beta Plans", "Delta Shares", "Gamma Advisors"), rows(list));
        tapRow(list, "Beta Plans");
        Intent detail = shadowOf(list).getNextStartedActivity();
        // Class and id are joined with a space so that one assertion checks both, e.g.
        // EXHIBITOR_DETAIL + " 9002".
        assertEquals(Navigation.EXHIBITOR_DETAIL + " 9002", detail.getStringExtra("clazz") + " " + detail.getStringExtra("id"));
    }

    /** A category whose exhibitors lie on two maps: "show on" lists both, and a tap opens that map with the category's pins. */
    @Test
    public void showOnFloorPlanListsTheMaps() throws Exception {
        tapRow(openModule(host, "Exhibitors"), "Advisors");
        BaseActivity advisors = next();
        // Menu item 49843, titled "Show on Map" in GroupListTest, lists both maps here because
        // this category's exhibitors lie on two.
        shadowOf(advisors).clickMenuItem(49843);
        BaseActivity maps = next();
        Host.screenshot(maps, "map-list");
        assertEquals(Arrays.asList("Exhibition Hall", "Upper Floor"), rows(maps));
        tapRow(maps, "Upper Floor");
        BaseActivity upper = next();
        host.idleFor(1000);
        Host.screenshot(upper, "map-list-upper");
        // Joined the same way: map 8002 and the one-element group list [9102].
        assertEquals("8002 [9102]", upper.getIntent().getStringExtra("mapid") + " " + upper.getIntent().getStringArrayListExtra("groupid"));
        assertTrue(((ViewGroup) upper.findViewById(R.id.groupcontainer)).getChildCount() > 0); // Gamma Advisors' pin
    }

    /** The floor plan's From and To pick exhibitors on the maps; the route between the picks is drawn. */
    @Test
    public void routeBetweenPickedExhibitors() throws Exception {
        BaseActivity map = openModule(host, "Map");
        host.idleFor(1000);
        // Opening navigation gives the map its From and To buttons, which pick then clicks.
        map.findViewById(R.id.openNavigate).performClick();
        pick(map, R.id.from, "Acme Equity");
        pick(map, R.id.to, "Beta Plans");
        map.findViewById(R.id.navigate).performClick();
        host.idleFor(500);
        Host.screenshot(map, "map-route-picked");
        assertTrue(Host.texts(map).containsAll(Arrays.asList("Acme Equity", "Beta Plans")));
        // The first child of each route container carries a Marker as its tag: one for the start
        // pick, one for the end pick.
        assertEquals(Marker.class, ((ViewGroup) map.findViewById(R.id.routeacontainer)).getChildAt(0).getTag().getClass());
        assertEquals(Marker.class, ((ViewGroup) map.findViewById(R.id.routebcontainer)).getChildAt(0).getTag().getClass());
        // The path is a private field of the path drawer, so it is read through ReflectionHelpers.
        List<?> path = ReflectionHelpers.getField(map.findViewById(R.id.pathdrawer), "path");
        assertEquals(5, path.size()); // Acme Equity, three routing points, Beta Plans
    }

    /**
     * Clicks the button, launches the recorded picker intent, taps the exhibitor and checks that
     * the picker finishes. Its result code and intent are then delivered with receiveResult,
     * because Robolectric does not return a finished activity's result by itself.
     */
    private void pick(BaseActivity map, int button, String exhibitor) throws Exception {
        map.findViewById(button).performClick();
        Intent started = shadowOf(map).getNextStartedActivity();
        BaseActivity picker = host.launch(started);
        host.idleFor(300);
        Host.screenshot(picker, "exhibitor-picker");
        // Each picker row shows the exhibitor followed by its map's name, and the list is the same
        // for From and To.
        assertEquals(Arrays.asList("Acme Equity Exhibition Hall", "Beta Plans Exhibition Hall", "Gamma Advisors Upper Floor"), rows(picker));
        tapRow(picker, exhibitor);
        assertTrue(picker.isFinishing());
        shadowOf(map).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
