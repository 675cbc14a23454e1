/*
 * Robolectric tests of the group list screens opened through Navigation for event 1001. open
 * starts the launcher and opens GROUP_LIST for a group id; next waits for the screen and idles.
 * The tests walk from child groups down to members, check that the multiple-choice adapter swaps
 * the checkbox layout when it reuses a row, and check that a group whose exhibitors lie on one map
 * opens that map directly.
 */
package com.melvovio.app.modules.groups;

import static com.melvovio.app.modules.attendees.AttendeesTest.rows;
import static com.melvovio.app.modules.attendees.AttendeesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The group list (Navigation.GROUP_LIST): child groups, then the group's members, and the floor-plan action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupListTest {

    @Rule
    public final Host host = new Host();

    private BaseActivity open(String groupid) throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        // The group id goes in as typeid; the screen is started as a new activity, which next then
        // follows.
        Navigation.open(launcher, new Intent().putExtra("typeid", groupid).putExtra("eventid", "1001"), Navigation.GROUP_LIST, "Groups");
        return next();
    }

    private BaseActivity next() throws Exception {
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        return screen;
    }

    @Test
    public void groupsOpenTheirChildGroupsThenTheirMembers() throws Exception {
        BaseActivity top = open("7101");
        // Group 7101 shows its two child groups rather than members.
        assertEquals(Arrays.asList("Roles", "Press"), rows(top));
        tapRow(top, "Roles");
        BaseActivity roles = next();
        assertEquals(Arrays.asList("Investors", "Speakers"), rows(roles));
        tapRow(roles, "Speakers");
        BaseActivity speakers = next();
        Host.screenshot(speakers, "group-members");
        // the premium member first, then every member
        assertEquals(Arrays.asList("Kenji Tanaka Kabu Holdings", "Kenji Tanaka Kabu Holdings", "Sarah Johnson Equity Partners Ltd"), rows(speakers));
        // Tapping a member opens the attendee screen, whose texts include the job line checked
        // below.
        tapRow(speakers, "Sarah Johnson");
        assertTrue(Host.texts(next()).contains("CFO, Equity Partners Ltd"));
    }

    /** In the multiple-choice list a row the list recycles takes the layout of its new group: a checkbox only for a group without children. */
    @Test
    public void multipleChoiceRowsRecycledAcrossGroupsSwapTheirCheckbox() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        Navigation.open(launcher, new Intent().putExtra("typeid", "7101").putExtra("eventid", "1001"), Navigation.GROUP_LIST_MULTIPLE_CHOICE, "Groups");
        ListView list = (ListView) next().findViewById(android.R.id.list);
        // Positions start at -1 and are set by the scan, which matches by TCListObject text
        // because headers may sit between rows.
        int roles = -1, press = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof TCListObject && ((TCListObject) o).getText().equals("Roles"))
                roles = i;
            if (o instanceof TCListObject && ((TCListObject) o).getText().equals("Press"))
                press = i;
        }
        // With a null convertView the adapter builds a new row; Press has no child groups, so its
        // row has a checkbox.
        View pressRow = list.getAdapter().getView(press, null, list);
        assertNotNull(pressRow.findViewById(R.id.checkbox));
        // Handing Press's row back as convertView for Roles, which has children, must give a row
        // without a checkbox.
        View rolesRow = list.getAdapter().getView(roles, pressRow, list);
        assertNull(rolesRow.findViewById(R.id.checkbox));
        // Reusing the Roles row for Press must bring the checkbox back, so the swap works in both
        // directions.
        assertNotNull(list.getAdapter().getView(press, rolesRow, list).findViewById(R.id.checkbox));
    }

    /** The group's exhibitors lie on one map: the action opens that map with the group. */
    @Test
    public void showOnFloorPlanOpensTheMapWithTheGroup() throws Exception {
        BaseActivity partners = open("7106");
        // Menu item 49843 has the title "Show on Map". With a single map the click opens the map
        // itself, not the map list that ExhibitorsTest sees for two maps.
        assertEquals("Show on Map", partners.getToolbar().getMenu().findItem(49843).getTitle().toString());
        shadowOf(partners).clickMenuItem(49843);
        Intent map = shadowOf(partners).getNextStartedActivity();
        assertEquals(Navigation.MAP, map.getStringExtra("clazz"));
        assertEquals("7161", map.getStringExtra("mapid"));
        assertEquals(Arrays.asList("7106"), map.getStringArrayListExtra("groupid"));
    }
}
