/*
 * Before each test a fixed ANDROID_ID is set and the app is started, and the device id and bundle
 * id are then read through DB. The messenger fragment is opened from those two values in a plain
 * FragmentActivity, and the test backend records what it receives. The tests cover the analytics
 * hits, chat messages, connections, callback requests and geofence visits. One test restarts the
 * app with chat and the call button switched off, and another moves the simulated GPS position.
 */
package com.melvovio.tcanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.tcanalytics.actions.fragment.ActionMessengerFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The analytics library as the app joins it: logging from the start, the messenger screen, geofence entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TCAnalyticsTest {
    @Rule
    public final Host host = new Host();
    private BaseLauncher launcher;
    private FragmentActivity screen;
    /**
     * deviceid and bundle are read once the app has started and are the values that newInstance
     * and the backend checks expect.
     */
    private String deviceid, bundle;

    @Before
    public void start() throws Exception {
        // The app must start after this line, since the hits are expected to carry this value as
        // their deviceid.
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d2e714b68");
        launcher = host.startApp(BaseLauncher.class);
        deviceid = DB.getDeviceId(launcher);
        bundle = DB.getTapTargetBundleid(launcher);
    }

    @Test
    public void screensAreLoggedUnderTheSession() throws Exception {
        // Polls for at most 40 × 50 ms = 2 s until the backend has at least two hits, then checks
        // the latest one.
        for (int i = 0; i < 40 && host.backend.analyticsLog().size() < 2; i++)
            host.idleFor(50);
        Map<String, String> hit = host.backend.analyticsLog().get(host.backend.analyticsLog().size() - 1);
        assertEquals("1", TCAnalytics.getSessionid());
        assertEquals("1", hit.get("sessionid"));
        assertEquals("5f3a9c0d2e714b68", hit.get("deviceid"));
        assertEquals("com.melvovio.globalequityorganization5855", hit.get("bundle"));
        assertEquals("6274", hit.get("appid"));
    }

    /** A screen that opens the messenger as its content, as newInstance is meant to be used. */
    private ViewPager openMessenger() throws Exception {
        screen = host.launch(FragmentActivity.class);
        screen.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ActionMessengerFragment.newInstance(deviceid, bundle)).commit();
        host.idleFor(1500);
        return (ViewPager) screen.findViewById(1);
    }

    @Test
    public void chatSendsAndReloadsOnEachMessage() throws Exception {
        ViewPager pager = openMessenger();
        // With the default settings there are two pages, chat and call.
        assertEquals(2, pager.getAdapter().getCount());
        Host.screenshot(screen, "messenger-chat");
        EditText input = (EditText) pager.findViewById(R.id.message);
        input.setText("Where is room B?");
        Host.tap(pager, "Send");
        host.idleFor(1000);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // After one send the list holds that one message and the input is cleared.
        assertEquals(1, list.getCount());
        assertEquals("", input.getText().toString());

        // A message pushed by the backend must appear without a new send, growing the list from 1
        // to 2.
        host.backend.organiserMessage(bundle, deviceid, "First floor, on the left.");
        host.idleFor(1000);
        assertEquals(2, list.getCount());
        Host.screenshot(screen, "messenger-chat-answer");
        assertTrue(Host.texts(screen).contains("First floor, on the left."));
    }

    @Test
    public void callOpensTheDialerAndAsksForACallback() throws Exception {
        ViewPager pager = openMessenger();
        // Page 1 is the call page, and false switches to it without a smooth scroll.
        pager.setCurrentItem(1, false);
        host.idleFor(300);
        Host.screenshot(screen, "messenger-call");
        Host.tap(pager, "Call the organiser");
        Host.tap(pager, "Ask to be called back");
        host.idleFor(1000);
        // The dialer intent is the only activity started. The callback request reaches the backend
        // as a callbacks row for this device.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31201234567", dial.getDataString());
        assertEquals(deviceid, host.backend.rows("callbacks").get(0).get("deviceid"));
    }

    @Test
    public void settingsWithoutChatShowOnlyTheCallPage() throws Exception {
        // The app started in start() is stopped and started again with both the chat and
        // callButton settings switched from "1" to "0".
        host.stop();
        Host.useData("\"chat\": \"1\"", "\"chat\": \"0\"", "\"callButton\": \"1\"", "\"callButton\": \"0\"");
        launcher = host.startApp(BaseLauncher.class);
        ViewPager pager = openMessenger();
        assertEquals(1, pager.getAdapter().getCount());
        // Only the callback part remains: exactly its two texts, with no Call the organiser button
        // and no chat page.
        assertEquals("[Ask to be called back, The organiser calls you back.]", Host.texts(screen).toString());
    }

    @Test
    public void aRecreatedMessengerChatsAsTheSameDeviceOverOneConnection() throws Exception {
        // The controller makes recreate possible. After it, the backend must still count one chat
        // client, and the recreated screen must send as the same device.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ActionMessengerFragment.newInstance(deviceid, bundle)).commit();
        host.idleFor(1500);
        c.recreate();
        host.idleFor(1500);
        screen = c.get();
        assertEquals(1, host.backend.chatClients());
        ((EditText) screen.findViewById(R.id.message)).setText("Is there a cloakroom?");
        Host.tap(screen.findViewById(1), "Send");
        host.idleFor(1000);
        List<Map<String, Object>> sent = host.backend.rows("chatmessages");
        assertEquals(deviceid, sent.get(sent.size() - 1).get("deviceid"));
        assertTrue(Host.texts(screen).contains("Is there a cloakroom?"));
    }

    @Test
    public void theMessengerComesBackFromTheBackStack() throws Exception {
        ViewPager pager = openMessenger();
        // The messenger is replaced by an empty fragment kept on the back stack, then popped back.
        // It must still hold one connection and two pages.
        screen.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        host.idleFor(500);
        screen.getSupportFragmentManager().popBackStack();
        host.idleFor(1500);
        assertEquals(1, host.backend.chatClients());
        assertEquals(2, pager.getChildCount());
    }

    /**
     * Simulates a GPS fix at the given coordinates with the current time, then idles 800 ms so the
     * app can react before the next move.
     */
    private void moveTo(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        host.idleFor(800);
    }

    @Test
    public void enteringGeofencesReportsEachFenceOnce() throws Exception {
        moveTo(52.3744, 4.8902);
        moveTo(52.3745, 4.8903);
        List<Map<String, Object>> visits = host.backend.rows("geofencevisits");
        // After both moves there are exactly two visits, one per fence, so the second position
        // adds no repeat entry.
        assertEquals(2, visits.size());
        // each fence in a request of its own, sent in any order
        assertEquals(new HashSet<Object>(Arrays.asList("801", "802")),
                new HashSet<Object>(Arrays.asList(visits.get(0).get("geofenceid"), visits.get(1).get("geofenceid"))));
        // In this table the visit flags inside as "1" and names the device under the key deviceId.
        assertEquals("1", visits.get(1).get("inside"));
        assertEquals(deviceid, visits.get(1).get("deviceId"));
    }
}
