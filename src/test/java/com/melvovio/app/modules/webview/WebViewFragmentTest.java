/*
 * Tests of in-app web pages. Each test opens a screen with Navigation.open, using a URL on the
 * local backend and an optional formid. It then simulates link taps by calling the installed
 * client's shouldOverrideUrlLoading directly. The results are read from the intents the screen
 * starts, the last URL the WebView loaded, the dialogs shown, and the rows written to the
 * database.
 */
package com.melvovio.app.modules.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** In-app web pages (WebViewFragment with MyWebviewClient): links into the app, the attendee fetch, the submitted form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewFragmentTest {
    @Rule
    public final Host host = new Host();

    /**
     * Opens clazz with the local home URL for event 1001. formid is added only when given. The new
     * screen is followed for up to 5000 ms and given 300 ms to settle.
     */
    private BaseActivity open(BaseLauncher launcher, String clazz, String formid) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("url", "http://127.0.0.1:18080/home?eventid=1001");
        if (formid != null)
            intent.putExtra("formid", formid);
        Navigation.open(launcher, intent, clazz, "Web");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        return screen;
    }

    private static boolean click(BaseActivity screen, String url) {
        // The fragment in contentbox1 has the WebView as its root view, so getView() can be cast
        // directly.
        WebView web = (WebView) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The type check makes sure the link handling being tested is the app's client, not a
        // default one.
        assertTrue(client instanceof MyWebviewClient);
        // Returns whether the client handled the URL itself.
        return client.shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void pathLinksOpenModulesAndFetchAMissingAttendee() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        BaseActivity screen = open(launcher, Navigation.WEBVIEW, null);
        // A "path:" link with a launcher id is handled in the app and starts that launcher's
        // module, whose clazz comes from LauncherUtil for id 2006.
        assertTrue(click(screen, "path:/launcherId:2006"));
        Intent module = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherUtil.getNavigationObject(screen, "2006").clazz, module.getStringExtra("clazz"));

        ContentValues online = new ContentValues();
        online.put("eventid", "1001");
        online.put("offlineattendees", "0");
        // offlineattendees "0" for event 1001 makes the app look up attendees online, and attendee
        // 9901 exists only on the backend.
        DB.insert("attendeessettings", online);
        Map<String, Object> attendee = new LinkedHashMap<>();
        attendee.put("id", "9901");
        attendee.put("eventid", "1001");
        attendee.put("firstname", "Ivo");
        attendee.put("name", "Online");
        host.backend.stored("attendees").add(attendee);
        assertTrue(click(screen, "http://path:/launcherId:2002/detailId:9901"));
        host.idleFor(1000);
        assertEquals("Ivo", DB.getFirstObject("attendees", "id", "9901").get("firstname"));
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.ATTENDEE_DETAIL, detail.getStringExtra("clazz"));
        assertEquals("9901", detail.getStringExtra("id"));

        // an ordinary link loads once, in the view, with the session cookies set
        assertTrue(click(screen, "http://127.0.0.1:18080/home?eventid=1001&page=2"));
        WebView web = (WebView) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getView();
        assertEquals("http://127.0.0.1:18080/home?eventid=1001&page=2", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void submittedWebFormSaysSoAndCloses() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        BaseActivity form = open(launcher, Navigation.FORM_OLD, "3001");
        // The submitted=1 query on the form's URL is what brings up the "submitted" dialog.
        click(form, "http://127.0.0.1:18080/forms/3001?submitted=1");
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("Your form has been submitted", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) done).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(form.isFinishing());
    }

    /** Logged in, a web form's own pages get the user name; a mail link and another site's page do not. */
    @Test
    public void formSendsTheUserNameToItsOwnSiteOnly() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        // Only a logged-in user has a name to send, so the test logs in before opening the form.
        UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "demo", "demo123"));
        BaseActivity form = open(launcher, Navigation.FORM_OLD, "3001");
        WebView web = (WebView) form.getSupportFragmentManager().findFragmentById(R.id.contentbox1).getView();
        click(form, "http://127.0.0.1:18080/forms/3001?page=2");
        // A page of the form's own site gets set_userloginname added after the existing query.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/forms/3001?page=2&set_userloginname="));
        click(form, "mailto:info@example.org");
        // A mailto link leaves the WebView and is passed on as an intent with that address as its
        // data.
        assertEquals("mailto:info@example.org", shadowOf(form).getNextStartedActivity().getDataString());
        click(form, "http://example.org/page");
        // A page on another host loads exactly as given, with nothing added.
        assertEquals("http://example.org/page", shadowOf(web).getLastLoadedUrl());
    }
}
