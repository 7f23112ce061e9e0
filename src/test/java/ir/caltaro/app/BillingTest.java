/*
 * Drives purchases through the bridge, with the store's purchase screen run as a Robolectric
 * activity. It checks each outcome by the last JavaScript the WebView evaluated.
 */
package ir.caltaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.store.StoreClient;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends AppTest {
    /** The store set to paid, in tests only. */
    public static class Paid extends StoreClient.PurchaseScreen {
        @Override
        protected boolean pays() {
            return true;
        }
    }

    @Before
    public void setUp() {
        start(null);
    }

    /**
     * Runs the given screen on a copy of the started intent so it sees the same extras. Its result
     * goes back with the original intent, so the request code matches Billing's. The result intent
     * is returned, and it is null when the screen cancels.
     */
    Intent buy(Class<? extends Activity> screen) {
        bridge.buy("gems", "o1", "p");
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(screen, new Intent(sent)).setup().get());
        shadowOf(main).receiveResult(sent, answer.getResultCode(), answer.getResultIntent());
        return answer.getResultIntent();
    }

    void page(String... parts) {
        for (String part : parts) {
            // The failure message shows the whole script so a mismatch can be read.
            assertTrue(web().getLastEvaluatedJavascript(), web().getLastEvaluatedJavascript().contains(part));
        }
    }

    @Test
    public void unpaidBuyIsCancelled() {
        buy(StoreClient.PurchaseScreen.class);
        page("window.__dpIap(\"cancelled\",", "o1");
    }

    @Test
    public void paidBuyIsConsumedOnce() {
        // The token is held until consumed: pending finds it, the first consume succeeds, the
        // second fails, and pending then reports "none".
        String token = buy(Paid.class).getStringExtra("token");
        page("(\"purchased\",", token, "o1");
        bridge.pending("o1");
        page("(\"purchased\",", token);
        bridge.consume("gems", token);
        page("(\"consumed\",");
        bridge.consume("gems", token);
        page("(\"error\",");
        bridge.pending("o1");
        page("(\"none\",");
    }

    @Test
    public void pendingUnknownOrderIsNone() {
        bridge.pending("o9");
        page("(\"none\",", "o9");
    }

    @Test
    public void foreignResultIsLeftToActivity() {
        // Code 7 is not Billing's, so no event reaches the page and nothing is evaluated.
        main.onActivityResult(7, Activity.RESULT_OK, null);
        assertNull(web().getLastEvaluatedJavascript());
    }
}
