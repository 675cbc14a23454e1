package com.melvovio.app.modules.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.map.util.Dijkstra;
import com.melvovio.app.modules.map.util.ExhibitorMarker;
import com.melvovio.app.modules.map.util.Marker;
import com.melvovio.app.modules.map.util.NextPageMarker;
import com.melvovio.app.modules.map.util.ZoomLevel;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.views.imageviewtouch.ImageViewTouch;
import com.melvovio.globalequityorganization5855.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The floor plan (module 72) of stubs/data/app6274.json: Exhibition Hall (stored coordinates twice its image's
 * pixels) with the sub map Upper Floor, their exhibitors, sessions and indoor routing graph.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    @Rule
    public final Host host = new Host();
    private long time = 1000;

    private BaseActivity open(Intent extras) throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        if (extras == null) {
            Host.tap(launcher.getWindow().getDecorView(), "Map");
        } else {
            Navigation.open(launcher, extras, Navigation.MAP, "");
        }
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(1500);
        return screen;
    }

    /** Taps the floor plan at a point given in stored map coordinates. */
    private void tap(BaseActivity screen, float x, float y) throws Exception {
        float[] p = {x / 2, y / 2};
        ((Matrix) field(content(screen), "floorplanMatrix")).mapPoints(p);
        View floorplan = screen.findViewById(R.id.floorplan);
        time += 1000;
        floorplan.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        floorplan.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        Host.idle();
    }

    private static Object content(BaseActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object pin(BaseActivity screen, int container) {
        ViewGroup layer = (ViewGroup) screen.findViewById(container);
        assertEquals(1, layer.getChildCount());
        return layer.getChildAt(0).getTag();
    }

    private static String startedScreen() {
        Intent i = shadowOf(Host.app()).getNextStartedActivity();
        return i.getStringExtra("clazz") + " " + i.getStringExtra("mapid") + " " + i.getStringExtra("id");
    }

    /** A session with two speakers and two tags lists each speaker once in the sessions dialog. */
    @Test
    public void sessionsDialogNamesEachSpeakerOnce() throws Exception {
        BaseActivity screen = open(null);
        com.melvovio.app.utils.database.DB.getDatabase().execSQL("INSERT INTO tagsv2 (itemtype, itemid, tag) VALUES ('session', '9302', 'tax'), ('session', '9302', 'plans')");
        tap(screen, 1000, 250);
        ListView sessions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        TCListObject panel = (TCListObject) sessions.getItemAtPosition(2);
        assertEquals("Equity plans panel", panel.getText());
        assertEquals("Kenji Tanaka, Sarah Johnson", panel.getSub2());
    }

    /** A tap picks the nearest pin, wherever it is: an exhibitor, the sessions at a session's location, a sub map; zoom levels. */
    @Test
    public void aTapOpensTheNearestPin() throws Exception {
        BaseActivity screen = open(null);
        assertEquals(Arrays.asList("Exhibition Hall", "Categories"), Host.texts(screen));

        tap(screen, 500, 300); // nearest: Acme Equity at 400,400
        assertTrue(pin(screen, R.id.markerscontainer) instanceof ExhibitorMarker);
        assertEquals(Navigation.EXHIBITOR_DETAIL + " null 9001", startedScreen());
        Host.screenshot(screen, "map-pin");

        tap(screen, 1000, 250); // the Opening keynote on the Main Stage
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView sessions = (ListView) dialog.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < sessions.getCount(); i++) {
            Object row = sessions.getItemAtPosition(i);
            rows.add(row instanceof TCListObject ? ((TCListObject) row).getText() : "-");
        }
        assertEquals(Arrays.asList("-", "Opening keynote", "Equity plans panel", "-", "Closing remarks"), rows);
        Host.shot(dialog.getWindow().getDecorView(), "map-sessions");
        dialog.dismiss();

        tap(screen, 1700, 250); // the Upper Floor's pin at 1800,200
        assertEquals(Navigation.MAP + " 8002 null", startedScreen());

        // zoomed in past 2, the image of zoom level 200 shows, and stays after a quick pause and resume
        ImageViewTouch floorplan = (ImageViewTouch) screen.findViewById(R.id.floorplan);
        floorplan.zoomBy(2.5f, 0, 0);
        host.idleFor(500);
        assertEquals(2f, ((ZoomLevel) field(content(screen), "activeZoomlevel")).zoomlevel, 0);
        MapFragment map = (MapFragment) content(screen);
        map.onPause();
        map.onResume();
        host.idleFor(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(floorplan.getDrawable());
    }

    /** A zoom image twice the base image's size is drawn at the base image's size, under the same matrix as the pins. */
    @Test
    public void zoomImageIsDrawnAtTheBaseImageSize() throws Exception {
        Host.useData("floorplan_hall_1000x800", "floorplan_hall_500x400");
        BaseActivity screen = open(null);
        ImageViewTouch floorplan = (ImageViewTouch) screen.findViewById(R.id.floorplan);
        floorplan.zoomBy(2.5f, 0, 0);
        host.idleFor(500);
        assertEquals(2f, ((ZoomLevel) field(content(screen), "activeZoomlevel")).zoomlevel, 0);
        assertEquals(500, floorplan.getDrawable().getIntrinsicWidth());
    }

    /** Categories opens the multiple choice; the chosen group's exhibitors get pins, a sub map with some a count. */
    @Test
    public void categoryFilterPinsTheChosenExhibitors() throws Exception {
        BaseActivity screen = open(null);
        Host.tap(screen.getWindow().getDecorView(), "Categories");
        Intent choice = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.GROUP_LIST_MULTIPLE_CHOICE + " 9101", choice.getStringExtra("clazz") + " " + choice.getStringExtra("typeid"));

        // what the multiple choice stores and starts on Done
        Host.app().getSharedPreferences("multiplechoice", 0).edit().putString("selecteditems", "group:9102").commit();
        BaseActivity filtered = host.launch(new Intent(Host.app(), BaseActivity.class).putExtra("clazz", Navigation.MAP)
                .putExtra("eventid", "1001").putExtra("doNotRemoveSelection", true).putExtra("mapid", "8001"));
        host.idleFor(1500);
        Host.screenshot(filtered, "map-filtered");
        // Acme Equity here, Gamma Advisors upstairs
        assertEquals(Arrays.asList("Advisors", "Categories", "Clear", "1"), Host.texts(filtered));
        assertEquals(2, ((ViewGroup) filtered.findViewById(R.id.groupcontainer)).getChildCount());
    }

    /** A route resumed from startId/endId goes through the stairs to the Upper Floor, whose arrow opens it there. */
    @Test
    public void routeCrossesToTheSubMap() throws Exception {
        BaseActivity hall = open(new Intent().putExtra("eventid", "1001").putExtra("mapid", "8001").putExtra("startId", "9001").putExtra("endId", "9003"));
        Host.screenshot(hall, "map-route-hall");
        assertEquals(Arrays.asList("Exhibition Hall", "Categories", "From", "Acme Equity", "To", "Gamma Advisors"), Host.texts(hall));
        assertEquals(Marker.class, pin(hall, R.id.routeacontainer).getClass());
        assertTrue(pin(hall, R.id.routebcontainer) instanceof NextPageMarker);

        ((ViewGroup) hall.findViewById(R.id.routebcontainer)).getChildAt(0).performClick();
        BaseActivity upper = host.launch(shadowOf(hall).getNextStartedActivity());
        host.idleFor(1500);
        Host.screenshot(upper, "map-route-upper");
        assertEquals("Upper Floor", Host.texts(upper).get(0));
        assertTrue(pin(upper, R.id.routeacontainer) instanceof NextPageMarker);
        assertEquals(Marker.class, pin(upper, R.id.routebcontainer).getClass());

        // a cleared start is not routed from any more
        upper.findViewById(R.id.clearStart).performClick();
        upper.findViewById(R.id.navigate).performClick();
        assertEquals(0, ((ViewGroup) upper.findViewById(R.id.routebcontainer)).getChildCount());
        assertTrue(Host.withText(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), "Your route could not be calculated.") != null);
    }

    /** The route's map again, its image cached and its routing graph read before the plan is laid out: pin A stands on Acme Equity (400,400). */
    @Test
    public void routePinsLandOnTheirPointsOverACachedImage() throws Exception {
        host.startApp(BaseLauncher.class);
        Intent route = new Intent(Host.app(), BaseActivity.class).putExtra("clazz", Navigation.MAP).putExtra("eventid", "1001")
                .putExtra("mapid", "8001").putExtra("startId", "9001").putExtra("endId", "9003");
        host.launch(route);
        host.idleFor(800);
        ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class, route).create().start();
        Thread.sleep(300);
        BaseActivity screen = c.postCreate(null).resume().visible().get();
        host.idleFor(800);
        View a = ((ViewGroup) screen.findViewById(R.id.routeacontainer)).getChildAt(0);
        float[] p = {200, 200};
        ((Matrix) field(content(screen), "floorplanMatrix")).mapPoints(p);
        assertEquals(p[0], a.getLeft() + a.getWidth() / 2f, 1);
        assertEquals(p[1], a.getBottom(), 1);
    }

    /** Dijkstra: the shortest of two routes, a route over two maps, and none to a point off the graph. */
    @Test
    public void shortestRoutes() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        Dijkstra dijkstra = new Dijkstra("8001", "1001");
        dijkstra.setup(launcher, () -> { });
        while (!dijkstra.isReady())
            Thread.sleep(20);
        dijkstra.execute(new Dijkstra.Vertex("9401", "8001", "400", "500"));
        assertEquals("[9401, 9402, 9403]", ids(dijkstra.getPath(new Dijkstra.Vertex("9403", "8001", "0", "0"))));
        assertEquals("[9401, 9402, 9404, 9405, 9406]", ids(dijkstra.getPath(new Dijkstra.Vertex("9406", "8002", "0", "0"))));
        assertNull(dijkstra.getPath(new Dijkstra.Vertex("1", "8001", "0", "0")));
    }

    private static String ids(List<Dijkstra.Vertex> path) {
        List<String> ids = new ArrayList<>();
        for (Dijkstra.Vertex v : path)
            ids.add(v.id);
        return ids.toString();
    }
}
