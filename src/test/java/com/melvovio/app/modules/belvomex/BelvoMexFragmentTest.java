/*
 * Opens the scanner screen for a result from the launcher and drives it through SktScanDevice's
 * arrive, scan and fail calls. The screen shows a loading dialog until a scanner arrives. It then
 * returns the first scanned code as SCAN_RESULT with RESULT_OK. On a scanner error it finishes and
 * shows a toast.
 */
package com.melvovio.app.modules.belvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.BelvoMex.ScanAPI.SktScanDevice;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Navigation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth scanner screen (Navigation.SOCKET_MOBILE) opened for a result, fed by the stand-in scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BelvoMexFragmentTest {
    @Rule
    public final Host host = new Host();
    private BaseActivity screen;

    @Before
    public void openScanner() throws Exception {
        BaseLauncher launcher = host.startApp(BaseLauncher.class);
        // Opened for a result, so the result the screen sets can be read back through its shadow;
        // 1612 is only the request code.
        Navigation.openForResult(launcher, new Intent(), Navigation.SOCKET_MOBILE, "Scan", 1612);
        screen = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
    }

    @Test
    public void returnsTheFirstScannedCode() throws Exception {
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The scanner's arrival is what closes the loading dialog.
        SktScanDevice.arrive("Scanner 7Ci");
        host.idleFor(500);
        assertFalse(loading.isShowing());
        Host.screenshot(screen, "belvomex-scanning");

        SktScanDevice.scan("4006381333931");
        host.idleFor(500);
        // The first scan both finishes the screen and sets the result.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("4006381333931", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void aScannerErrorClosesTheScreenWithAToast() throws Exception {
        // An error before any scanner arrives also closes the loading dialog, not only the screen.
        SktScanDevice.fail(-12);
        host.idleFor(500);
        assertTrue(screen.isFinishing());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
