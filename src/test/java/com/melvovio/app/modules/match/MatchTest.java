/*
 * Tests badge matching. The first scan sets the user's own badge, later scans of other badges are
 * checked against it, and a match can be added to the conference bag. The scan helper acts as the
 * scanner: it taps Scan now, checks the started scanner intent, and feeds back a result intent
 * carrying SCAN_RESULT. MatchUtil is also driven directly, showing the three match outcomes and
 * that getMatchesLeft drops from 3 to 2 after one new match and returns to 3 after clear().
 */
package com.melvovio.app.modules.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.attendees.AttendeesTest;
import com.melvovio.app.modules.attendees.util.MatchUtil;
import com.melvovio.app.modules.attendees.util.MatchUtil.ScanStatus;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** "Do we match" (launcher Match): own badge, then others' badges, a match added to the conference bag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

    /**
     * JUnit runs this rule around each test, and every helper here goes through it.
     */
    @Rule
    public final Host host = new Host();

    /** Taps Scan now and hands the scanner's result back to the screen, as BaseActivity receives it. */
    public static void scan(BaseActivity screen, String code) {
        Host.tap(screen.getWindow().getDecorView(), screen.getString(R.string.scan_now));
        // The tap must start the manual scan screen for a result with request code 1612, and the
        // result below is delivered under that same intent.
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Navigation.SCAN_MANUAL, scanner.intent.getStringExtra("clazz"));
        assertEquals(1612, scanner.requestCode);
        // Hands the code back in SCAN_RESULT with RESULT_OK, as a finished scan would; Host.idle
        // then runs what the screen posts in response.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        Host.idle();
    }

    @Test
    public void ownBadgeThenAMatchThatGoesIntoTheConferenceBag() throws Exception {
        // With no own badge yet, the screen prompts for the user's own code first.
        BaseActivity match = AttendeesTest.openModule(host, "Match");
        assertTrue(Host.texts(match).contains(match.getString(R.string.scan_first_qrcode)));

        // The first scan sets the own badge: a dialog greets the user by name, and the prompt then
        // offers talking to three attendees.
        scan(match, "/attendees/601/602/605");
        assertEquals("Hi Morgan", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(Host.texts(match).contains(match.getString(R.string.lets_talk_talk_to_attendees, "3")));

        // Attendee 602 is a match, so a separate match screen is started; it is followed and idled
        // before its texts are read.
        scan(match, "/attendees/602");
        BaseActivity have = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        Host.screenshot(have, "match-have");
        assertTrue(Host.texts(have).containsAll(Arrays.asList("Congratulations, you match!", "Johnson\nCFO\nEquity Partners Ltd", "Add to Conference Bag")));

        // Adding to the bag first asks for an email address; after OK, one personal row for table
        // id 602 is stored and a confirmation alert shows.
        Host.tap(have.getWindow().getDecorView(), "Add to Conference Bag");
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email)).setText("alex.morgan@example.org");
        email.findViewById(R.id.ok).performClick();
        Host.idle();
        assertEquals(1, DB.getSize("personal", "tableid", "602"));
        assertEquals("Added to Conference Bag", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void matchUtilStatuses() {
        // clear() starts the checks from no own badge and the full count of matches.
        MatchUtil util = MatchUtil.getInstance(Host.app());
        util.clear();
        // A URL that is not an attendee path is refused and leaves no own badge set.
        assertFalse(util.setMe("http://example.org/badge"));
        assertNull(util.getMe());
        assertTrue(util.setMe("/attendees/601/602/605"));
        assertEquals("601", util.getMe());
        // Scanning 602 twice gives Match and then ExistingMatch, 603 gives NoMatch, and a bare
        // "602" without the path gives a result with a null id. Only the one new match is counted,
        // so matches left go from 3 to 2.
        assertEquals(ScanStatus.Match, util.addAttendee("/attendees/602").status);
        assertEquals(ScanStatus.ExistingMatch, util.addAttendee("/attendees/602").status);
        assertEquals(ScanStatus.NoMatch, util.addAttendee("/attendees/603").status);
        assertNull(util.addAttendee("602").id);
        assertEquals(2, util.getMatchesLeft());
        util.clear();
        assertEquals(3, util.getMatchesLeft());
    }

    /** On a tablet the scanner opens in place of the screen; back shows it again. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void backFromTheScannerOnATablet() throws Exception {
        // In the tablet drawer the scanner replaces the match screen; popping the back stack must
        // bring the scan button back into view.
        BaseActivity drawer = host.drawerWith("Match");
        drawer.findViewById(R.id.scan).performClick();
        Host.idle();
        drawer.getSupportFragmentManager().popBackStackImmediate();
        Host.idle();
        assertTrue(drawer.findViewById(R.id.scan).isShown());
    }
}
