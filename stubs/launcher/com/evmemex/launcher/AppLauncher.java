// The start command's entry (the host's part, see AppHost): `mvn -q -Pstart test` starts the stand-in server,
// runs the app from its launcher activity with the real MyApplication, prints each screen's activity and
// visible texts, and writes a PNG of the last screen to target/last-screen.png.
package com.evmemex.launcher;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("stand-in server: " + AppHost.startServer().url());
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        long seconds = Long.getLong("launcher.seconds", 15);
        Activity shown = null;
        List<String> texts = null;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            host.runUntil(() -> false, 500);
            List<String> now = AppHost.visibleTexts();
            if (host.current() != shown || !now.equals(texts)) {
                shown = host.current();
                texts = now;
                System.out.println("screen: " + (shown == null ? "(none)" : shown.getClass().getName()));
                System.out.println("  texts: " + String.join(" | ", texts));
            }
        }
        File png = new File("target/last-screen.png");
        AppHost.writePng(png);
        System.out.println("last screen drawn to " + png.getAbsolutePath());
    }
}
