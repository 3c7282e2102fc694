// The start command's entry (the host's part, see AppHost): `mvn -q -Pstart test` starts the stand-in server,
// runs the app from its launcher activity with the real MyApplication, prints each screen's activity and
// visible texts, and writes a PNG of the last screen to target/last-screen.png.
package com.evmemex.launcher;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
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
        List<Object> shown = new ArrayList<>();
        host.runUntil(() -> {
            try {
                List<Object> now = List.of(String.valueOf(host.current()), AppHost.visibleTexts());
                if (!now.equals(shown)) {
                    shown.clear();
                    shown.addAll(now);
                    System.out.println("screen: " + (host.current() == null ? "(none)" : host.current().getClass().getName()));
                    System.out.println("  texts: " + String.join(" | ", AppHost.visibleTexts()));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return false;
        }, Long.getLong("launcher.seconds", 15) * 1000);
        File png = new File("target/last-screen.png");
        AppHost.writePng(png);
        System.out.println("last screen drawn to " + png.getAbsolutePath());
    }
}
