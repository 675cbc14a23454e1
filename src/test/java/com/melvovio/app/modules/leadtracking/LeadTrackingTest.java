/*
 * Drives the lead tracking screens against the Host rule's backend, whose recorded requests and
 * stored leads several assertions read. open() starts the launcher, logs in by passing the
 * backend's login response to UserModule, taps the Lead Tracking cell and waits for the tabs to
 * sync. tab() and rows() then turn a tab's list into text lines. The tests cover the login
 * redirect, own and all leads with grouping and search, detail screens, badge scanning with
 * duplicate refusal, mailing the leads, and the two sync paths. They share state through the local
 * DB tables leads and registrant, which the assertions also query.
 */
package com.melvovio.app.modules.leadtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.modules.leadtracking.util.LeadRequest;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Lead tracking (module 91) against the backend replacement's stored leads of users expo (exhibitor admin) and booth. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeadTrackingTest {
    @Rule
    public final Host host = new Host();
    /**
     * Kept as a field so that open() and the test bodies act on the same launcher.
     */
    private BaseLauncher launcher;

    /** Logs in (as the login dialog does) and taps the Lead Tracking cell; the tabs sync their leads. */
    private BaseActivity open(String login, String password) throws Exception {
        launcher = host.startApp(BaseLauncher.class);
        // Waits for this translation key before the screen opens, so the tab texts asserted later
        // are already resolved.
        Host.awaitTranslation("leadtracking_label_all_leads");
        // Handles the login response directly instead of going through the dialog, so the user is
        // stored as a normal login would store it.
        UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, login, password));
        Host.tap(launcher.getWindow().getDecorView(), "Lead Tracking");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        // Lets both tabs finish their lead sync before their lists are read.
        host.idleFor(1500);
        return screen;
    }

    /**
     * The tabs are child fragments of the contentbox1 fragment, in order: index 0 is "Your leads"
     * and index 1 is "All leads". For a user with only one tab, index 1 is out of range.
     */
    private static ListView tab(BaseActivity screen, int i) {
        Fragment tabs = screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1);
        return ((LeadTrackingFragment) tabs.getChildFragmentManager().getFragments().get(i)).getListView();
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            TCListObject o = (TCListObject) list.getItemAtPosition(i);
            // Separator rows give only their text. Other rows join text, sub1 and sub2 with " | ",
            // so a missing subtitle appears as the word "null", as in the first all-leads row.
            out.add(o.getText() + (o.isShownAsSeparator() ? "" : " | " + o.getSub1() + " | " + o.getSub2()));
        }
        return out;
    }

    @Test
    public void loginRequiredThenOwnAndAllLeadsGroupedAndSearched() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
        Host.tap(launcher.getWindow().getDecorView(), "Lead Tracking");
        BaseActivity loggedOut = host.follow(BaseActivity.class, 5000);
        // With no login, tapping the cell starts Login instead of the lead screen. host.stop()
        // then ends this app, so open() can start a fresh one.
        assertEquals(Login.class.getName(), shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());
        host.stop();

        BaseActivity screen = open("expo", "expo123");
        Host.screenshot(screen, "leads-own");
        assertTrue(Host.texts(screen).containsAll(Arrays.asList("Your leads", "All leads")));
        assertEquals(Arrays.asList("Ann Lee | CFO | Equity Partners"), rows(tab(screen, 0)));
        // all leads: vCard and mailto codes decoded, the scanner named, the deleted lead left out
        ListView all = tab(screen, 1);
        assertEquals(Arrays.asList("eli@example.org | null | Scanned by Bo Booth",
                "Dana Smit | Fabrikam | HR Director<br>Scanned by Bo Booth",
                "Ann Lee | CFO | Equity Partners<br>Scanned by Erin Expo"), rows(all));

        LeadTrackingFragment allTab = (LeadTrackingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.contentbox1)
                .getChildFragmentManager().getFragments().get(1);
        // The all-leads tab is not the selected one, so its menu is made visible and the toolbar
        // rebuilt before item 0x288 is performed on it.
        allTab.setMenuVisibility(true);
        screen.invalidateOptionsMenu();
        Host.idle();
        // After this action the all-leads list gains a separator per scanner name, each followed
        // by that scanner's leads.
        screen.getToolbar().getMenu().performIdentifierAction(0x288, 0);
        assertEquals(Arrays.asList("Bo Booth", "eli@example.org | null | Scanned by Bo Booth",
                "Dana Smit | Fabrikam | HR Director<br>Scanned by Bo Booth",
                "Erin Expo", "Ann Lee | CFO | Equity Partners<br>Scanned by Erin Expo"), rows(tab(screen, 1)));

        // each tab adds its search bar; the last one is the all-leads tab's
        android.view.Menu menu = screen.getToolbar().getMenu();
        // If no item carries search_bar, search stays null and setQuery below throws.
        SearchView search = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getItemId() == R.id.search_bar)
                search = (SearchView) menu.getItem(i).getActionView();
        // The lowercase query matches a row whose text is capitalised, so the filter ignores case.
        // It runs without submitting.
        search.setQuery("fabrikam", false);
        host.idleFor(300);
        Host.screenshot(screen, "leads-all-search");
        assertEquals(Arrays.asList("Dana Smit | Fabrikam | HR Director<br>Scanned by Bo Booth"), rows(tab(screen, 1)));
    }

    @Test
    public void leadRowsOpenRegistrantVCardAndPlainCodeDetails() throws Exception {
        BaseActivity screen = open("expo", "expo123");
        ListView own = tab(screen, 0);
        // A click only records the started intent. host.launch actually opens the detail screen.
        own.performItemClick(own.getChildAt(0), 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.REGISTRANT_DETAIL, detail.getStringExtra("clazz"));
        BaseActivity registrant = host.launch(detail);
        Host.screenshot(registrant, "lead-registrant");
        assertTrue(Host.texts(registrant).containsAll(Arrays.asList("AL", "Ann Lee", "CFO, Equity Partners", "Interested in plan design.",
                "ann.lee@example.org", "+32 2 555 0101", "Belgium", "Rue Neuve 1, Brussels", "Interest: Stock plans")));

        ListView all = tab(screen, 1);
        // In the all-leads order, position 1 is the vCard row and position 0 is the plain code.
        all.performItemClick(all.getChildAt(1), 1, 0);
        BaseActivity vcard = host.launch(shadowOf(screen).getNextStartedActivity());
        Host.screenshot(vcard, "lead-vcard");
        assertTrue(Host.texts(vcard).containsAll(Arrays.asList("DS", "Dana Smit", "HR Director, Fabrikam", "dana@example.org", "+31 20 555 0199")));

        all.performItemClick(all.getChildAt(0), 0, 0); // a plain code
        BaseActivity plain = host.launch(shadowOf(screen).getNextStartedActivity());
        // A code that is neither a registrant nor a vCard shows only the title and the raw code.
        assertEquals(Arrays.asList("Detail", "MAILTO:Eli@Example.org"), Host.texts(plain));
    }

    /** A registrant whose first name ends in a space: the detail shows the initials of the two names. */
    @Test
    public void registrantInitialsOfAFirstNameEndingInASpace() throws Exception {
        BaseActivity screen = open("expo", "expo123");
        ContentValues spaced = new ContentValues();
        spaced.put("firstname", "Ann ");
        // The registrant row is changed after the sync and before the click, so the detail built
        // on the click reads the spaced first name.
        DB.update("registrant", spaced, "id == '8001'");
        ListView own = tab(screen, 0);
        own.performItemClick(own.getChildAt(0), 0, 0);
        assertTrue(Host.texts(host.launch(shadowOf(screen).getNextStartedActivity())).contains("AL"));
    }

    @Test
    public void scannedBadgeIsAddedWithItsRegistrantAndOpensTheLeadForm() throws Exception {
        BaseActivity screen = open("expo", "expo123");
        screen.findViewById(R.id.add_button).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigation.LEAD_SCAN, scan.getStringExtra("clazz"));
        BaseActivity scanner = host.launch(scan);
        // Feeds the badge code to the scanner view as if the camera had read it.
        Host.scan(scanner.findViewById(R.id.scanner), "GEO-0002");
        host.idleFor(1000);
        Host.screenshot(scanner, "lead-scanned");
        assertTrue(Host.texts(scanner).contains("Ben Okafor has been scanned"));
        assertEquals("8002", DB.getFirstObject("leads", "scannedcode", "GEO-0002").get("scannedregistrantid"));
        // Index 4 means the scanned lead is the fifth lead stored by the backend.
        assertEquals("GEO-0002", host.backend.stored("leads").get(4).get("scannedcode"));
        // After the scan, the scanner opens form 4001 with the scanned code as its barcode extra.
        Intent form = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Navigation.FORM, form.getStringExtra("clazz"));
        assertEquals("4001", form.getStringExtra("formid"));
        assertEquals("GEO-0002", form.getStringExtra("barcode"));

        // the same badge typed in again is refused before any request
        int before = host.backend.requests().size();
        scanner.findViewById(R.id.scan_manual_input).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.email)).setText("usrGEO-0002");
        typed.findViewById(R.id.ok).performClick();
        assertTrue(Host.texts(scanner).contains(scanner.getString(R.string.you_have_allready_scanned)));
        assertEquals(before, host.backend.requests().size());
    }

    @Test
    public void mailsTheLeadsToTheAddressAsked() throws Exception {
        BaseActivity screen = open("booth", "booth123");
        // The booth user gets only the own-leads tab.
        assertFalse(Host.texts(screen).contains("All leads"));
        tab(screen, 0);
        screen.findViewById(R.id.email_button).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.email)).setText("bo@example.org");
        ask.findViewById(R.id.ok).performClick();
        // Gives the lead/mail request time to answer before the confirmation dialog is read.
        host.idleFor(1000);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("The e-mail has been sent.", ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        assertTrue(host.backend.requests().contains("lead/mail"));
    }

    /** sync re-adds unsynced leads, then replaces the local leads with lead/get's; from the receiver (65) it only re-adds. */
    @Test
    public void syncReaddsUnsyncedLeadsAndReloads() throws Exception {
        BaseActivity screen = open("booth", "booth123");
        // After the sync, the booth user has two local leads.
        assertEquals(2, DB.getSize("leads"));
        ContentValues cv = new ContentValues();
        cv.put("guid", "offline-1");
        cv.put("userid", "504");
        cv.put("eventid", "1001");
        cv.put("scannedcode", "GEO-0002");
        // synced "0" marks this lead as added offline. Removing lead-0002 keeps the count at 2,
        // and only lead/get can bring that lead back.
        cv.put("synced", "0");
        cv.put("deleted", "0");
        DB.insert("leads", cv);
        DB.remove("leads", "guid", "lead-0002");

        int before = host.backend.requests().size();
        // The receiver path sends lead/add for the unsynced lead but no lead/get. The lead is
        // marked synced and given registrant 8002, and the count stays at 2.
        new NetworkChangeReceiver().onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(1500);
        List<String> sent = host.backend.requests().subList(before, host.backend.requests().size());
        assertTrue(sent.toString(), sent.contains("lead/add") && !sent.contains("lead/get"));
        assertEquals("8002", DB.getFirstObject("leads", "guid", "offline-1").get("scannedregistrantid"));
        assertEquals("1", DB.getFirstObject("leads", "guid", "offline-1").get("synced"));
        assertEquals(2, DB.getSize("leads"));

        // The lead-screen sync re-adds and then reloads from lead/get. That brings the removed
        // lead back (3 rows), stores registrant 8002, and leaves lead-0004 absent locally.
        LeadRequest.sync(screen, null, LeadRequest.FROM_LEAD_SCREEN);
        host.idleFor(1500);
        assertEquals(3, DB.getSize("leads"));
        assertEquals("Ben", DB.getFirstObject("registrant", "id", "8002").get("firstname"));
        assertNull(DB.getFirstObject("leads", "guid", "lead-0004").get("guid"));
    }

    /** A vCard whose name has a double space shows its detail with both initials. */
    @Test
    public void vCardNameWithADoubleSpace() throws Exception {
        launcher = host.startApp(BaseLauncher.class);
        // Opens the vCard detail straight through Navigation with a "vcard" extra, with no login
        // or lead list involved.
        Navigation.open(launcher, new Intent().putExtra("vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dana  Smit\r\nEND:VCARD\r\n"), Navigation.LEAD_VCARD, "Detail");
        BaseActivity vcard = host.follow(BaseActivity.class, 5000);
        assertTrue(Host.texts(vcard).containsAll(Arrays.asList("DS", "Dana  Smit")));
    }
}
