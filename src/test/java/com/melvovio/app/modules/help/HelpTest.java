/*
 * Single Robolectric test that opens the help screen with the screen extra "lead" and checks every
 * shown text in order: the title, then four heading and body pairs.
 */
package com.melvovio.app.modules.help;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Host;
import com.melvovio.app.modules.launcher.Launcher;
import com.melvovio.app.utils.Navigation;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The lead-scanning help (Navigation.HELP_SCREEN, screen=lead), as the lead scanner's info item opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void leadHelpShowsFourSections() throws Exception {
        Launcher launcher = host.startApp(Launcher.class);
        // Waits until the translation with this key is available, so the screen is opened only
        // afterwards.
        Host.awaitTranslation("leadtracking_label_explain_manual_input_text");
        Navigation.open(launcher, new Intent().putExtra("screen", "lead"), Navigation.HELP_SCREEN, "Help");
        BaseActivity help = host.follow(BaseActivity.class, 5000);
        host.idleFor(300);
        Host.screenshot(help, "help-lead");
        // Host.texts gives the visible texts in order, so this checks both the wording and the
        // sequence of the sections.
        assertEquals(Arrays.asList("Help", "Dark location", "Move to a brighter spot or turn on the flash.", "Reflections",
                "Tilt the badge so that no light reflects on the code.", "Print quality",
                "A badly printed code may not scan: type it in instead.", "Manual input",
                "Tap the keyboard button to type the code by hand."), Host.texts(help));
    }
}
