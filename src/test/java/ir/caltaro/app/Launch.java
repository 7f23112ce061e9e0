package ir.caltaro.app;

import org.junit.Test;

/** The host's part: starts the app by its launcher intent; prints what the WebView loaded. */
public class Launch extends AppTest {
    @Test
    public void start() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("loaded " + web().getLastLoadedUrl());
    }
}
