/*
 * Serves as the base of the Robolectric tests. start builds MainActivity through setup and keeps
 * its controller, the activity and the JavaScript interface registered as "CaltaroNative". Tests
 * can then call the page-facing Bridge methods directly. start must run before web() or bridge is
 * used, and calling it again replaces all three fields.
 */
package ir.caltaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> run;
    MainActivity main;
    MainActivity.Bridge bridge;

    void start(Intent intent) {
        run = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = run.get();
        bridge = (MainActivity.Bridge) web().getJavascriptInterface("CaltaroNative");
    }

    ShadowWebView web() {
        return shadowOf(main.mWebview);
    }
}
