/*
 * Tests that open Settings from the launcher and drive its language menu, the logout warning and
 * the device settings page. A new BaseLauncher is started before each test. openSettings taps the
 * launcher cell and passes the started intent to host.launch, so the new screen becomes the last
 * entry of host.screens, which screen() returns. Results that Settings sets are fed back into the
 * launcher by hand, and the launcher's restart is then followed until a new BaseLauncher appears.
 */
package com.melvovio.app.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @Rule
    public final Host host = new Host();
    /**
     * Set in start() before every test. Tests that restart the app keep using it to take the
     * result.
     */
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
    }

    /** Opens Settings from its launcher cell; returns the started intent, the screen is host.screens' last. */
    private Intent openSettings(BaseLauncher from) throws Exception {
        // Waits for the English strings before the tap below, because the tap finds the cell by
        // its English label.
        Host.awaitTranslation("lang_en");
        Host.tap(from.getWindow().getDecorView(), "Settings");
        Intent intent = shadowOf(from).getNextStartedActivity();
        host.launch(intent);
        // Gives the new screen 300 ms to fill its list before callers read its texts.
        host.idleFor(300);
        return intent;
    }

    private Activity screen() {
        // Depends on host.launch adding screens in order. With no screen launched the list is
        // empty and get(-1) throws.
        return host.screens.get(host.screens.size() - 1);
    }

    /** Picking Dutch in the language menu restarts the app, which then shows its settings in Dutch. */
    @Test
    public void languageChangeRestartsTheApp() throws Exception {
        Intent intent = openSettings(launcher);
        Activity settings = screen();
        // An exact match that includes order: title, the Language row, the current language name,
        // then the version line.
        assertEquals("[Settings, Language, English, Version 1.0]", Host.texts(settings).toString());
        Host.screenshot(settings, "settings");

        Host.tap(settings.getWindow().getDecorView(), "Language");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.shot(menu.getWindow().getDecorView(), "settings-languages");
        // Index 1 is the second entry. The stored "nl" checked below shows that this entry is
        // Dutch.
        shadowOf(menu).clickOnItem(1);
        host.idleFor(300);
        assertTrue(settings.isFinishing());
        assertEquals("nl", User.getPref(settings, "language"));

        // The result code and intent that Settings set are passed to the launcher with
        // receiveResult. This makes the launcher start the restart activity that is launched next.
        shadowOf(launcher).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        host.launch(shadowOf(launcher).getNextStartedActivity());
        // The restart can take a long time, so up to 20000 ms are allowed for the new
        // BaseLauncher.
        BaseLauncher restarted = host.follow(BaseLauncher.class, 20000);
        openSettings(restarted);
        // The new launcher reads the stored "nl" preference, so its settings list names the
        // language "Nederlands".
        assertTrue(Host.texts(screen()).contains("Nederlands"));
    }

    /** Logout warns while a form submission waits to be synced; going on logs the user out and restarts (415). */
    @Test
    public void logoutWarnsAboutUnsyncedQueue() throws Exception {
        UserModule.getLoginResponse(launcher, "demo", "demo123");
        // A checklogin answer with user id 501 and loginenabled permission stores a logged-in
        // user, so Settings shows "Log out".
        UserModule.handleResponse(launcher, "{\"checklogin\":{\"settings\":{\"userid\":\"501\",\"permissions\":\"loginenabled\"}}}");
        ContentValues pending = new ContentValues();
        pending.put("id", "1");
        pending.put("formid", "3001");
        // A row left in formsubmission stands for a submission that has not been synced yet, and
        // that row triggers the warning.
        DB.insert("formsubmission", pending);

        openSettings(launcher);
        Activity settings = screen();
        Host.tap(settings.getWindow().getDecorView(), "Log out");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.not_all_content_has_been_synced),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        Host.shot(warning.getWindow().getDecorView(), "settings-logout-warning");
        // Showing the warning changes nothing. Logout happens only through the positive button.
        assertTrue(UserModule.isLoggedIn(settings));

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(UserModule.isLoggedIn(settings));
        // Going on with logout also deletes the queued row. The RESTART result tells the launcher
        // that takes it to restart the app.
        assertEquals(0, DB.getSize("formsubmission"));
        assertEquals(BaseLauncher.RESTART, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    /** A launcher that needs Bluetooth opens the device settings page while Bluetooth is off; it closes once it is on. */
    @Test
    public void deviceSettingsWhileBluetoothOff() throws Exception {
        ContentValues required = new ContentValues();
        required.put("bluetoothrequired", "1");
        // Marks launcher 2007 as needing Bluetooth. A new Launcher for event 1001 is then started
        // so that it reads the changed row.
        DB.update("launchers", required, "id = ?", new String[] {"2007"});
        Intent intent = new Intent(launcher, Launcher.class).putExtra("eventid", "1001");
        BaseLauncher again = host.launch(intent);
        // The launcher does not open the page directly. It starts a BaseActivity whose clazz extra
        // names the device settings page.
        Intent device = shadowOf(again).getNextStartedActivity();
        assertEquals(Navigation.SETTINGS_DEVICE, device.getStringExtra("clazz"));

        // The page is built with its own controller, so the test can drive pause, resume and
        // destroy by hand.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, device).setup();
        BaseActivity page = controller.get();
        host.idleFor(300);
        List<String> texts = Host.texts(page);
        assertTrue(texts.toString(), texts.contains(page.getString(R.string.permission_bluetooth_button)));
        Host.screenshot(page, "settings-device");
        Host.tap(page.getWindow().getDecorView(), page.getString(R.string.permission_bluetooth_button));
        // The Bluetooth button starts the system Bluetooth settings screen and does not turn
        // Bluetooth on itself.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Bluetooth state is checked again on resume. A pause and resume with Bluetooth now on
        // makes the page finish itself.
        controller.pause().resume();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
    }
}
