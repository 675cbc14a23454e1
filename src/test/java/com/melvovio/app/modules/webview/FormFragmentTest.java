/*
 * Tests of native forms opened with Navigation.FORM after logging in as the expo user. They fill
 * fields by their labels, tap "Next" and submit buttons, and answer dialogs. They then check the
 * alert texts, which page is shown, what the local backend stored under "formsubmissions", and
 * what is left in the local formsubmission table. The helpers work together: openForm gives the
 * screen, type and withText find fields by label, find searches a dialog's view tree, and alert
 * reads the latest dialog's message.
 */
package com.melvovio.app.modules.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Native forms (Navigation.FORM): the lead form 4001 and the feedback form 4002 with a page flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFragmentTest {
    @Rule
    public final Host host = new Host();

    /**
     * Starts a fresh app, logs in, and opens the form. The formid extra picks the form. The
     * barcode extra is added only when not null, and the lead test later finds it as the
     * submission's leadcode. The new screen is followed for up to 5000 ms and given 300 ms to lay
     * out.
     */
    private BaseActivity openForm(String formid, String barcode) throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        UserModule.handleResponse(launcher, UserModule.getLoginResponse(launcher, "expo", "expo123"));
        Intent intent = new Intent();
        intent.putExtra("formid", formid);
        if (barcode != null)
            intent.putExtra("barcode", barcode);
        Navigation.open(launcher, intent, Navigation.FORM, "Form");
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        return screen;
    }

    private static String alert() {
        // Expects a dialog with the standard message view to be showing. With no dialog,
        // getLatestDialog gives null and this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and in child order, with the given view checked first. The first match found
        // is returned, or null when the tree holds none. For a view that is not a group the loop
        // condition fails at once.
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Relies on each field's label and its R.id.edittext having the same parent view. A label that
     * is not found makes this throw, not fail quietly.
     */
    private static void type(View root, String label, String text) {
        ((EditText) ((ViewGroup) Host.withText(root, label).getParent()).findViewById(R.id.edittext)).setText(text);
    }

    @Test
    public void leadFormChecksRequiredFieldsGoesOnAndSubmitsWithPhoto() throws Exception {
        BaseActivity screen = openForm("4001", "GEO-0001");
        View root = screen.getWindow().getDecorView();
        Host.screenshot(screen, "form-lead-page1");
        Host.tap(root, "Next");
        // "Next" with the required Interest choice empty shows complete_form and stays on the
        // first page, as the next line checks.
        assertEquals(screen.getString(R.string.complete_form), alert());
        assertTrue(Host.texts(screen).contains("Interest"));

        ((RadioButton) Host.withText(root, "Warm")).setChecked(true);
        Host.tap(root, "Next");
        assertTrue(Host.texts(screen).containsAll(java.util.Arrays.asList("Follow-up e-mail", "Business card", "Save lead")));
        // "Business card" is the photo field, and "Save lead" shows that the second page is the
        // last one.
        type(root, "Follow-up e-mail", "ann.lee@example.org");

        // the photo: the camera app writes the form's file and answers RESULT_OK
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageView picture = (ImageView) screen.findViewById(R.id.picture);
        picture.performClick();
        // Item 0 of the picture menu leads to the camera. The intent it started is read next so
        // the result can be answered for it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // The file is written before the result is sent back, because handling the result loads
        // this file into the picture view. The non-null drawable check depends on this order.
        File photo = new File(Environment.getExternalStorageDirectory(), "MelvoVio/form4207.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap card = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
            card.eraseColor(Color.BLUE);
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(picture.getDrawable());
        Host.screenshot(screen, "form-lead-page2");

        Host.tap(root, "Save lead");
        // 1500 ms covers the photo upload and the form submission to the local backend.
        host.idleFor(1500);
        assertTrue(screen.isFinishing());
        // The local queue stays empty because the submission went out online.
        assertEquals(0, DB.getSize("formsubmission"));
        List<Map<String, Object>> sent = host.backend.stored("formsubmissions");
        assertEquals(1, sent.size());
        assertEquals("GEO-0001", sent.get(0).get("leadcode"));
        String fields = (String) sent.get(0).get("fields");
        // Field 4202 holds the chosen radio text, field 4204 holds the scanned barcode, and field
        // 4207 holds the URL the backend gave the uploaded photo.
        assertTrue(fields, fields.contains("{\"formfieldid\":\"4202\",\"value\":\"Warm\"}")
                && fields.contains("{\"formfieldid\":\"4204\",\"value\":\"GEO-0001\"}")
                && fields.contains("{\"formfieldid\":\"4207\",\"value\":\"http:\\/\\/127.0.0.1:18080\\/photoupload\\/files\\/1.png\"}"));
    }

    /** Without a page flow the screens follow their order, not the order they were stored in. */
    @Test
    public void pagesFollowTheirOrderNotTheStoredOne() throws Exception {
        String lead = "{\"id\": \"4101\", \"eventid\": \"1001\", \"formid\": \"4001\", \"title\": \"Lead\", \"order_value\": \"0\", \"visible\": \"1\"}";
        // The copy gets id 4102, the title "Follow-up" and order_value "1". In the lead row only
        // order_value is exactly "0", so only that value changes.
        String followUp = lead.replace("4101", "4102").replace("Lead", "Follow-up").replace("\"0\"", "\"1\"");
        // Each pair is a text and its replacement. Lead becomes a placeholder, the follow-up row
        // becomes lead, and the placeholder becomes follow-up, so the two rows swap their stored
        // places.
        Host.useData(lead, "#4101#", followUp, lead, "#4101#", followUp);
        BaseActivity screen = openForm("4001", "GEO-0001");
        View root = screen.getWindow().getDecorView();
        ((RadioButton) Host.withText(root, "Warm")).setChecked(true);
        Host.tap(root, "Next");
        assertTrue(Host.texts(screen).containsAll(java.util.Arrays.asList("Follow-up e-mail", "Save lead")));
    }

    /** The photo file an earlier form left is not sent with a form where no photo was taken. */
    @Test
    public void leadFormWithoutPhotoSendsNoPhoto() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "MelvoVio/form4207.png");
        old.getParentFile().mkdirs();
        // The leftover file is empty. The test only needs the file to exist at the path the form
        // uses for its photo.
        new FileOutputStream(old).close();
        BaseActivity screen = openForm("4001", "GEO-0002");
        View root = screen.getWindow().getDecorView();
        ((RadioButton) Host.withText(root, "Warm")).setChecked(true);
        Host.tap(root, "Next");
        type(root, "Follow-up e-mail", "ann.lee@example.org");
        Host.tap(root, "Save lead");
        host.idleFor(1500);
        String fields = (String) host.backend.stored("formsubmissions").get(0).get("fields");
        // With no photo taken, field 4207 is sent with an empty value, not the leftover file's
        // URL.
        assertTrue(fields, fields.contains("{\"formfieldid\":\"4207\",\"value\":\"\"}"));
    }

    @Test
    public void chosenOptionPicksTheNextPageAndSubmitFormConfirms() throws Exception {
        BaseActivity screen = openForm("4002", null);
        View root = screen.getWindow().getDecorView();
        type(root, "Your name", "Ann");
        ((ViewGroup) Host.withText(root, "Topic").getParent()).findViewById(R.id.edittext).performClick();
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 1 picks the second topic, and that choice decides the page "Next" goes to.
        options.performItemClick(null, 1, 1);
        Host.tap(root, "Next");
        Host.screenshot(screen, "form-feedback-venue");
        // the Venue page: its data-source field has the one place module as its single option
        assertEquals("Places", ((EditText) ((ViewGroup) Host.withText(root, "Place").getParent()).findViewById(R.id.edittext)).getText().toString());
        Host.tap(root, "Send feedback");
        host.idleFor(1000);
        assertEquals("Thank you for your feedback.", alert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen.isFinishing());
        assertEquals("4002", host.backend.stored("formsubmissions").get(0).get("formid"));
    }

    /** Queued submissions (as FormFragment stores them offline) go out when the network returns; a refused one stays. */
    @Test
    public void queueIsResentOnReconnectAndARefusedRowStays() throws Exception {
        host.startApp(BaseLauncher.class);
        // Logs in through the application context, because no form screen is open in this test.
        UserModule.handleResponse(Host.app(), UserModule.getLoginResponse(Host.app(), "expo", "expo123"));
        // Five rows with ids 1 to 5. Form 9999 is refused by the backend. The expected result is 3
        // sent and 2 left, and the lowest id left holds 9999. So rows 1 to 3 go out in id order,
        // and sending stops at row 4, leaving rows 4 and 5 in the queue.
        String[][] rows = {{"1", "4001", "GEO-0001"}, {"2", "4001", "GEO-0002"}, {"3", "4002", ""}, {"4", "9999", ""}, {"5", "4002", ""}};
        for (String[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("id", r[0]);
            cv.put("formid", r[1]);
            cv.put("json", "[]");
            cv.put("leadcode", r[2]);
            DB.insert("formsubmission", cv);
        }
        // The connectivity broadcast is delivered directly to the receiver, and the receiver
        // starts resending the queue.
        new NetworkChangeReceiver().onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idleFor(1500);
        assertEquals(3, host.backend.stored("formsubmissions").size());
        assertEquals("GEO-0002", host.backend.stored("formsubmissions").get(1).get("leadcode"));
        assertEquals(2, DB.getSize("formsubmission"));
        // "id +0" sorts the ids as numbers, so the first row left is the lowest remaining id.
        assertEquals("9999", DB.getFirstObject("formsubmission", "id +0").get("formid"));
    }
}
