/*
 * Each test starts from a running BaseLauncher. A tap on the Check-in cell opens a LoginDialog,
 * and a tap on the Settings cell leads, through the LOGOUT result, to the Login screen. After each
 * submission the app gets 1000 ms of idle time, and then the test checks the alert text, the login
 * state in UserModule, the next started activity and the database. The last test calls UserModule
 * and DB directly to fix the rules of an accepted answer and what logout keeps.
 */
package com.melvovio.app.utils.usermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.Splash;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
    @Rule
    public final Host host = new Host();
    private BaseLauncher launcher;

    @Before
    public void start() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
    }

    /**
     * Fills both fields of the dialog and clicks OK. The 1000 ms idle lets the login's answer be
     * handled before the caller checks.
     */
    private void submit(Dialog d, String login, String password) throws Exception {
        ((EditText) d.findViewById(R.id.login)).setText(login);
        ((EditText) d.findViewById(R.id.password)).setText(password);
        d.findViewById(R.id.ok).performClick();
        host.idleFor(1000);
    }

    private String alertText() {
        // After a refused login, the latest dialog is the alert, so its android.R.id.message holds
        // the refusal text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Check-in (2007) is in securedmodules: its cell asks for a login, refuses a wrong password, then opens the module. */
    @Test
    public void protectedModuleOpensAfterLoginDialog() throws Exception {
        Host.tap(launcher.getWindow().getDecorView(), "Check-in");
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog);
        Host.shot(login.getWindow().getDecorView(), "login-dialog");

        // A wrong password leaves the same dialog usable, so the second call below reuses it.
        submit(login, "demo", "wrong");
        assertEquals(launcher.getString(R.string.login_failed), alertText());
        assertFalse(UserModule.isLoggedIn(launcher));
        // A refused login starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        submit(login, "demo", "demo123");
        Intent module = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Navigation.CHECKIN_TYPE, module.getStringExtra("clazz"));
        // The accepted login stores user id 501, and the messages addressed to that user are then
        // in the database.
        assertEquals("501", UserModule.getUserId(launcher));
        assertEquals(2, DB.getSize("messages", "recipientuserid", "501")); // NotificationsFragment.sync after the dialog
    }

    /** The dialog's Register button opens the account request form, which asks for every field. */
    @Test
    public void registerOpensTheAccountRequestForm() throws Exception {
        Host.tap(launcher.getWindow().getDecorView(), "Check-in");
        // The Register button starts an activity from the launcher, not from the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.register).performClick();
        BaseActivity form = host.launch(shadowOf(launcher).getNextStartedActivity());
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.contentbox1) instanceof RequestAccountFragment);
        // Send with every field still empty must be refused with the complete_form toast.
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.complete_form), ShadowToast.getTextOfLatestToast());
    }

    /** Logout (result 245) goes to the Login screen, which refuses a wrong password and restarts the app after a login. */
    @Test
    public void loginScreenAfterLogout() throws Exception {
        Host.tap(launcher.getWindow().getDecorView(), "Settings");
        // The Settings cell starts an activity, and feeding LOGOUT back as that activity's result
        // makes the launcher move on to the Login screen within 2000 ms.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), BaseLauncher.LOGOUT, null);
        Login login = host.follow(Login.class, 2000);
        assertTrue(launcher.isFinishing());
        assertEquals(0, DB.getSize("launchers")); // DB.logout
        Host.screenshot(login, "login-screen");

        ((EditText) login.findViewById(R.id.login)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("nope");
        login.findViewById(R.id.ok).performClick();
        host.idleFor(1000);
        assertEquals(login.getString(R.string.login_failed), alertText());
        // A refused password keeps the Login screen open.
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("demo123");
        login.findViewById(R.id.ok).performClick();
        host.idleFor(1000);
        assertTrue(login.isFinishing());
        // An accepted login closes the Login screen and starts Splash, so the app runs again from
        // its start.
        assertEquals(Splash.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserModule.isLoggedIn(login));
    }

    /** The rules the login rests on: refused and accepted answers, and what logout clears. */
    @Test
    public void handleResponseAndLogout() throws Exception {
        Context c = launcher;
        // An answer whose message is not OK is refused, and so is an OK answer with user id 0.
        assertFalse(UserModule.handleResponse(c, "{\"checklogin\":{\"message\":\"NOT OK\"}}"));
        assertFalse(UserModule.handleResponse(c, "{\"checklogin\":{\"settings\":{\"userid\":\"0\"},\"message\":\"OK\"}}"));
        assertFalse(UserModule.isLoggedIn(c));

        // The password given here is the one later found in the usermodule preferences.
        UserModule.getLoginResponse(c, "demo", "demo123");
        // Besides user id and message OK, the accepted answer carries an attendee id, permissions
        // and a null role.
        assertTrue(UserModule.handleResponse(c, "{\"checklogin\":{\"settings\":{\"userid\":\"501\",\"attendeeid\":\"601\","
                + "\"permissions\":\"loginenabled\",\"role\":null},\"message\":\"OK\"}}"));
        assertEquals("601", UserModule.getAttendeeId(c));
        assertEquals("demo123", c.getSharedPreferences("usermodule", 0).getString("password", null));

        // UserModule.logout clears the stored login and the logged-in state but keeps the
        // permissions. DB.logout empties launchers but leaves rows in appearance.
        UserModule.logout(c);
        DB.logout();
        assertFalse(UserModule.isLoggedIn(c));
        assertNull(c.getSharedPreferences("usermodule", 0).getString("login", null));
        assertEquals("loginenabled", UserModule.getPermissions(c));
        assertEquals(0, DB.getSize("launchers"));
        assertTrue(DB.getSize("appearance") > 0);
    }
}
