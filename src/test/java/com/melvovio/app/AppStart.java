package com.melvovio.app;

import android.app.Activity;

import com.melvovio.app.modules.launcher.BaseLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as a user would on this machine. It starts the backend replacement,
 * grants the location permission, launches Splash and follows each started activity to the
 * launcher, printing each screen's texts and saving its picture under target/screens/.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host().startBackend();
        try {
            Host.grantPermissions();
            host.launch(Splash.class);
            host.follow(BaseLauncher.class, 20000);
            host.idleFor(1500);
            int n = 0;
            for (Activity screen : host.screens) {
                String name = (++n) + "-" + screen.getClass().getSimpleName();
                System.out.println("SCREEN " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
                System.out.println("  texts: " + Host.texts(screen));
                System.out.println("  picture: " + Host.screenshot(screen, name));
            }
        } finally {
            host.stop();
        }
    }
}
