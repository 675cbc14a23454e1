/*
 * The test starts the app and calls IntentIntegrator.initiateScan twice, each time following the
 * scanner screen that this opens. The first run turns the flash on and feeds a code through
 * Host.scan as a camera frame would. The second types a code into the manual-input dialog instead.
 * Both runs must end with that code as the SCAN_RESULT extra of the screen's result.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.globalequityorganization5855.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The scanner screen (Navigation.SCAN_MANUAL, as IntentIntegrator opens it): a code read from a camera frame or typed in comes back as SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void returnsTheCodeOfACameraFrameOrTheTypedCode() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        IntentIntegrator.initiateScan(null, launcher);
        // host.follow waits up to 5000 ms for the next started BaseActivity and returns it
        // running.
        BaseActivity screen = host.follow(BaseActivity.class, 5000);
        ZXingScannerView scanner = (ZXingScannerView) screen.findViewById(R.id.scanner);
        screen.findViewById(R.id.scan_flash).performClick();
        // A single click on the flash control must leave the scanner view's flash on.
        assertTrue(scanner.getFlash());
        Host.screenshot(screen, "scanner");
        Host.scan(scanner, "usr4711");
        // One decoded frame is enough to finish the screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("usr4711", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));

        // The first screen is finishing, so a second scan opens a new scanner screen.
        IntentIntegrator.initiateScan(null, launcher);
        screen = host.follow(BaseActivity.class, 5000);
        screen.findViewById(R.id.scan_manual_input).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("A-12");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("A-12", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
