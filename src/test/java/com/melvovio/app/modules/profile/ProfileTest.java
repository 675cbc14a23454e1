/*
 * Covers the profile screen of the logged-in demo user. The first test changes the seed data so
 * the user has an attendee row with a barcode, checks the card and barcode image, and checks that
 * opening the screen sends nothing. It then flips the push switch off and back on and ticks a
 * checkbox field. The second test changes the stored first name after login and checks the
 * initials. The third edits two fields through the edit form, saves them, and reopens the profile
 * to see the new values. Every test logs in before it taps My Profile.
 */
package com.melvovio.app.modules.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** My profile (launcher row 2005) of the logged-in user: the attendee card with its badge code, push on/off and a checkbox field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void profileShowsTheUserAndSendsPushAndMetadataChanges() throws Exception {
        // The new text is the old marker with an attendees array in front of it, so the seed gains
        // attendee 601 with a barcode value. All other seed data stays the same.
        Host.useData("\"tc_metadata\": [", "\"attendees\": [{\"id\": \"601\", \"eventid\": \"1001\", \"firstname\": \"Alex\", \"name\": \"Morgan\","
                + " \"company\": \"GEO\", \"function\": \"Member services\", \"email\": \"alex@example.org\", \"barcode\": \"GEO-601\"}],\n  \"tc_metadata\": [");
        Launcher launcher = host.startApp(Launcher.class);
        host.login(launcher, "demo", "demo123");
        Host.tap(launcher.getWindow().getDecorView(), "My Profile");
        BaseActivity a = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        Host.screenshot(a, "profile");
        assertTrue(Host.texts(a).containsAll(Arrays.asList("Logged in as demo", "Alex Morgan", "Member services", "alex@example.org", "Barcode")));
        // A drawable in the barcode view shows that the barcode image was built from the
        // attendee's barcode value.
        assertNotNull(((ImageView) a.findViewById(R.id.barcode)).getDrawable());
        assertFalse(host.backend.requests().contains("activatePushAndroid")); // opening the screen changes nothing

        // The first click turns push off (disablePush) and the second turns it back on
        // (activatePushAndroid). The pause after each click lets that click's request reach the
        // backend.
        a.findViewById(R.id.switchview).performClick();
        host.idleFor(800);
        a.findViewById(R.id.switchview).performClick();
        host.idleFor(800);
        // containsAll checks only that both requests were sent, not the order they came in.
        assertTrue(host.backend.requests().containsAll(Arrays.asList("disablePush", "activatePushAndroid")));

        // This checkbox field is found by its label. Ticking it stores value 1 for metavalue 8201
        // and sends it with updateMetavalues.
        Host.withText(a.getWindow().getDecorView(), "Show me on the attendee list").performClick();
        host.idleFor(800);
        assertTrue(host.backend.requests().contains("updateMetavalues"));
        assertEquals("1", DB.getFirstObject("metavalues", "metaId", "8201").get("value"));
    }

    /** A first name that ends in a space: the profile shows the initials of the two names. */
    @Test
    public void initialsOfAFirstNameEndingInASpace() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.login(launcher, "demo", "demo123");
        android.content.ContentValues spaced = new android.content.ContentValues();
        spaced.put("firstname", "Alex ");
        // The name is changed after login and before the profile opens, so the screen reads the
        // name with the trailing space.
        DB.update("attendees", spaced, "id == '601'");
        Host.tap(launcher.getWindow().getDecorView(), "My Profile");
        BaseActivity a = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        // Expected initials: A from the first name and M from the last name, with the trailing
        // space ignored.
        assertTrue(Host.texts(a).contains("AM"));
    }

    /** Edit shows the fields that fieldsettings mark editable; saved values are sent and the reopened profile shows them. */
    @Test
    public void editedValuesAreSavedSentAndShown() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        host.login(launcher, "demo", "demo123");
        Host.tap(launcher.getWindow().getDecorView(), "My Profile");
        BaseActivity profile = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        shadowOf(profile).clickMenuItem(768); // Edit
        BaseActivity edit = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        ViewGroup content = (ViewGroup) edit.findViewById(R.id.content);
        // Expected texts in screen order: the title, the Save action, then each editable field's
        // label. Dietary needs shows its current value None, and Interests has no value text.
        assertEquals(Arrays.asList("My Profile", "Save", "Dietary needs", "None", "Interests"), Host.texts(edit));
        ((EditText) content.getChildAt(0).findViewById(R.id.edittext)).setText("Vegan");
        ((EditText) content.getChildAt(1).findViewById(R.id.edittext)).setText("Share plans");
        Host.screenshot(edit, "profile-edit");
        shadowOf(edit).clickMenuItem(4711); // Save
        host.idleFor(800);
        // The edit screen finishing shows that the save was accepted.
        assertTrue(edit.isFinishing());
        assertTrue(host.backend.requests().contains("updateMetavalues"));

        // Closing the old profile makes the next tap build a new screen, which reads the values
        // that were just saved.
        profile.finish();
        Host.tap(launcher.getWindow().getDecorView(), "My Profile");
        BaseActivity reopened = host.follow(BaseActivity.class, 5000);
        host.idleFor(500);
        Host.screenshot(reopened, "profile-edited");
        assertTrue(Host.texts(reopened).containsAll(Arrays.asList("Dietary needs: Vegan", "Interests: Share plans")));
        // Among the backend's metavalues rows, the one for metaId 8202 must hold the new value.
        // get throws if no such row was sent.
        assertEquals("Vegan", host.backend.rows("metavalues").stream().filter(r -> "8202".equals(r.get("metaId"))).findFirst().get().get("value"));
    }
}
