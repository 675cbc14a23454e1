/*
 * Drives the places module from the launcher. It checks the list rows and a place's detail screen,
 * then switches the pager to the map tab and counts markers by reading the map fragment's private
 * markers field. The filter screen is started from the intent the places screen asks for: a choice
 * is ticked there, and the filter's result is handed back by hand, after which the list and the
 * markers both shrink. A tablet case pops the back stack after opening the filter and expects the
 * places to show again.
 */
package com.melvovio.app.modules.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.places.PlaceMapFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Places (module 54): the list and map tabs of the launcher's places, narrowed by the category filter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesTest {
    /**
     * JUnit runs this rule around each test; startApp, follow, launch and idleFor all come from
     * this instance.
     */
    @Rule
    public final Host host = new Host();

    /**
     * There are four places in the list but three markers, because the place at 0,0 gets none;
     * with one category chosen, both counts fall to two.
     */
    @Test
    public void listAndMapShowThePlacesOfTheChosenCategories() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Places");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(1000);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        assertEquals(Arrays.asList("Places", "List", "Map", "Airport shuttle", "Ask at the registration desk", "Brasserie Central",
                "Grand Place 1, Brussels"), Host.texts(screen).subList(0, 7));
        list.performItemClick(list.getChildAt(1), 1, 1); // a row opens the place
        // Under Robolectric the row click only records the started intent, so the detail screen is
        // launched from it here.
        BaseActivity place = host.launch(shadowOf(screen).getNextStartedActivity());
        assertEquals(Arrays.asList("Detail", "Brasserie Central", "Belgian cooking on the Grand Place, open until midnight.",
                "Grand Place 1, Brussels"), Host.texts(place));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        // Idles so the map tab's fragment exists and has built its markers before markers() looks
        // for it.
        host.idleFor(1500);
        Host.screenshot(screen, "places-map");
        // the place at 0,0 has no marker
        assertEquals(3, markers(screen).size());

        // Menu item 41 asks for the filter, and the next started intent names Navigation.FILTER.
        shadowOf(screen).clickMenuItem(41);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.FILTER, open.getStringExtra("clazz"));
        BaseActivity filter = host.launch(open);
        host.idleFor(300);
        assertEquals(Arrays.asList("Filter", "OK", "Hotels", "Restaurants"), Host.texts(filter));
        ListView choices = (ListView) filter.findViewById(android.R.id.list);
        // Ticks the choice at list position 1; menu item 1 then ends the filter with result code
        // -1, which is Activity.RESULT_OK.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(filter).clickMenuItem(1);
        assertEquals(-1, shadowOf(filter).getResultCode());
        // Delivers the filter's result to the places screen with the same intent that started it,
        // as Android does when the filter returns.
        shadowOf(screen).receiveResult(open, -1, shadowOf(filter).getResultIntent());
        host.idleFor(1500);
        assertEquals(2, list.getCount());
        assertEquals(2, markers(screen).size());
        Host.screenshot(screen, "places-map-filtered");
    }

    /** On a tablet the filter opens in place of the places; back shows them again. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void backFromTheFilterOnATablet() throws Exception {
        // On this tablet configuration the module is opened through the host's drawer screen, and
        // the same menu item 41 shows the filter there.
        BaseActivity drawer = host.drawerWith("Places");
        host.idleFor(700);
        shadowOf(drawer).clickMenuItem(41);
        Host.idle();
        // popBackStackImmediate pops the filter's entry synchronously, so the check below sees the
        // places list right away.
        drawer.getSupportFragmentManager().popBackStackImmediate();
        host.idleFor(300);
        assertTrue(Host.texts(drawer).contains("Brasserie Central"));
    }

    /**
     * Searches the child fragments of the content fragment for the map tab's fragment and returns
     * its markers map; returns null if no PlaceMapFragment is among them.
     */
    private static Map<?, ?> markers(BaseActivity screen) throws Exception {
        for (Object f : screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getChildFragmentManager().getFragments())
            if (f instanceof PlaceMapFragment)
                return (Map<?, ?>) MapTest.field(f, "markers");
        return null;
    }
}
