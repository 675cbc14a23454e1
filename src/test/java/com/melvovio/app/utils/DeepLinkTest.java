package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Launcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {
    @Rule
    public final Host host = new Host();
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        // a module whose screen the app lacks
        Host.useData("{\"id\": \"2018\"", "{\"id\": \"2019\", \"eventid\": \"1001\", \"moduletypeid\": \"19\", \"title\": \"Sponsors\"}, {\"id\": \"2018\"");
        launcher = host.startApp(BaseLauncher.class);
    }

    private Intent follow(String link) throws Exception {
        BaseLauncher l = host.launch(new Intent(launcher, Launcher.class).putExtra("eventid", "1001").putExtra("linktomodule", link));
        return shadowOf(l).getNextStartedActivity();
    }

    /** A launcher started with linktomodule opens the linked module, detail or group. */
    @Test
    public void launcherOpensLinkedModule() throws Exception {
        Intent settings = follow("/launcherId:2015");
        assertEquals(Navigation.SETTINGS, settings.getStringExtra("clazz"));
        assertEquals("1001", settings.getStringExtra("eventid"));

        Intent detail = follow("/launcherId:2003/detailId:77");
        assertEquals(Navigation.PLACES_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("77", detail.getStringExtra("id"));

        Intent group = follow("/launcherId:2003/groupId:5");
        assertEquals(Navigation.PLACES_LIST, group.getStringExtra("clazz"));
        assertEquals("5", group.getStringExtra("groupid"));
    }

    /** The other link forms, and links to what the app cannot show (the tab form threw when its module has no screen). */
    @Test
    public void pathForms() throws Exception {
        assertEquals(Navigation.SETTINGS, PathHelper.getNavigationObject(launcher, "/2015").clazz);
        assertEquals("news", PathHelper.getNavigationObject(launcher, "/launcherId:2015/news").intent.getStringExtra("tab"));
        assertEquals(Navigation.PLACES_DETAIL, PathHelper.getNavigationObject(launcher, "/2003/77").clazz);
        assertEquals("news", PathHelper.getNavigationObject(launcher, "/launcherId:2001/news").intent.getStringExtra("tab"));
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:2019/news"));
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:9999"));
        assertNull(PathHelper.getNavigationObject(launcher, "/launcherId:2015/detailId:77"));
        assertNull(follow("/launcherId:2019/news"));
    }
}
