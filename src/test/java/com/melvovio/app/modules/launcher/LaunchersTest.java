package com.melvovio.app.modules.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.views.TCDrawer;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each launcher that app.launcherview, a tablet or a wizard module picks, started from Splash on
 * stubs/data/app6274.json cut to its Settings and Check-in modules (and the wizard where a test makes one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchersTest {

    @Rule
    public final Host host = new Host();

    /** Starts the app with launcherview set and the text pairs of the data file replaced; returns the first screen after Splash. */
    private BaseActivity start(String launcherview, String... replace) throws Exception {
        String[] pairs = Arrays.copyOf(replace, replace.length + 2);
        pairs[replace.length] = "\"launcherview\": \"\"";
        pairs[replace.length + 1] = "\"launcherview\": \"" + launcherview + "\"";
        Host.useLaunchers(Arrays.asList("Settings", "Check-in", "Wizard"), pairs);
        BaseActivity a = host.startApp(BaseActivity.class);
        host.idleFor(300);
        Host.screenshot(a, "launcher-" + (launcherview.isEmpty() ? "default" : launcherview) + "-" + a.getClass().getSimpleName());
        return a;
    }

    /** The screens (clazz) of the BaseActivity intents started since the last call. */
    private static List<String> opened() {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; )
            out.add(i.getStringExtra("clazz"));
        return out;
    }

    private static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++)
            out.add(String.valueOf(l.getItemAtPosition(i)));
        return out;
    }

    private static String content(BaseActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getClass().getName();
    }

    @Test
    public void listShowsTheModulesAndOpensTheTappedOne() throws Exception {
        BaseActivity a = start("list");
        assertTrue(a instanceof LauncherList);
        ListView l = (ListView) a.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Settings", "Check-in"), rows(l));
        l.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(Navigation.CHECKIN_TYPE), opened());
    }

    /** A "_2" icon is a full-width tile; single tiles go two to a row, an odd one with an empty filler. */
    @Test
    public void tilesLaidOutByIconName() throws Exception {
        BaseActivity a = start("tile", "\"title\": \"Settings\", \"icon\": \"\"", "\"title\": \"Settings\", \"icon\": \"http://127.0.0.1:18080/settings_2.png\"",
                "\"title\": \"Check-in\", \"icon\": \"\"", "\"title\": \"Check-in\", \"icon\": \"http://127.0.0.1:18080/checkin.png\"");
        assertTrue(a instanceof TileLauncher);
        ViewGroup box = (ViewGroup) a.findViewById(R.id.box);
        assertEquals(2, box.getChildCount());
        assertEquals("Settings", ((TextView) box.getChildAt(0).findViewById(R.id.text)).getText().toString());
        ViewGroup row = (ViewGroup) box.getChildAt(1);
        assertEquals(2, row.getChildCount());
        assertEquals(0, ((ViewGroup) row.getChildAt(1)).getChildCount());
        row.getChildAt(0).performClick();
        assertEquals(Arrays.asList(Navigation.CHECKIN_TYPE), opened());
    }

    /** The event's homescreenurl, and Settings from the menu opens once (no my-profile module here). */
    @Test
    public void webShowsTheEventHomePage() throws Exception {
        BaseActivity a = start("web", "\"moduletypeid\": \"90\"", "\"moduletypeid\": \"0\"");
        assertTrue(a instanceof WebLauncher);
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.contentbox1)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/home?eventid=1001&showads=0", shadowOf(web).getLastLoadedUrl());
        opened();
        shadowOf(a).clickMenuItem(415);
        assertEquals(Arrays.asList(Navigation.SETTINGS), opened());
    }

    /** Phone "slidein": closed drawer with the modules and a Settings row; the first module opens beside it. */
    @Test
    public void drawerOpensTheFirstModule() throws Exception {
        BaseActivity a = start("slidein");
        assertTrue(a instanceof LauncherDrawer);
        assertEquals(Arrays.asList("Settings", "Check-in", "", "SETTINGS"), rows((ListView) a.findViewById(android.R.id.list)));
        assertEquals(Navigation.SETTINGS, content(a));
        assertFalse(((TCDrawer) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    /** A tablet gets the drawer whatever launcherview says; in landscape it is locked open. */
    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletGetsALockedDrawer() throws Exception {
        BaseActivity a = start("list");
        assertTrue(a instanceof LauncherDrawer);
        TCDrawer drawer = (TCDrawer) a.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(Navigation.SETTINGS, content(a));
    }

    /** A wizard module (type 76) comes first, once: OK opens the event's launcher. */
    @Test
    public void wizardBeforeTheLauncher() throws Exception {
        BaseActivity a = start("", "\"moduletypeid\": \"0\", \"module\": \"match\", \"title\": \"Match\"",
                "\"moduletypeid\": \"76\", \"module\": \"wizard\", \"url\": \"http://127.0.0.1:18080/home\", \"title\": \"Wizard\"");
        assertTrue(a instanceof com.melvovio.app.modules.wizard.WizardActivity);
        WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.contentbox1)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/home?appid=6274&eventid=1001"));
        shadowOf(a).clickMenuItem(1);
        assertNotNull(host.follow(Launcher.class, 5000));
        assertFalse(a.getSharedPreferences("first", 0).getBoolean("first", true));
    }

    /** Started by its intent, it lists the modules and opens the first beside the list; Settings opens once. */
    @Test
    public void listLeftByIntent() throws Exception {
        start("", "\"moduletypeid\": \"90\"", "\"moduletypeid\": \"0\"");
        BaseActivity a = host.launch(new Intent(Host.app(), LauncherListLeft.class).putExtra("eventid", "1001"));
        host.idleFor(300);
        Host.screenshot(a, "launcher-listleft");
        assertEquals(Arrays.asList("Settings", "Check-in"), rows((ListView) a.findViewById(android.R.id.list)));
        assertEquals(Navigation.SETTINGS, content(a));
        opened();
        shadowOf(a).clickMenuItem(415);
        assertEquals(Arrays.asList(Navigation.SETTINGS), opened());
    }

    /** A window shorter than one grid cell still gets one row of modules. */
    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void gridInAShortWindow() throws Exception {
        BaseActivity a = start("");
        assertTrue(a instanceof Launcher);
        assertTrue(Host.texts(a).containsAll(Arrays.asList("Settings", "Check-in")));
    }
}
