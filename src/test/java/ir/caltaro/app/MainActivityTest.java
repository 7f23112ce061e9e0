/*
 * Exercises MainActivity's WebView. It covers the start URL with and without internet, deep links,
 * which links stay inside, download requests, the offline page and retry, back navigation, the
 * progress bar, restored history, the bridge's store and version, and the gift check on resume.
 */
package ir.caltaro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.*;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.ProgressBar;

import java.lang.reflect.Proxy;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTest {
    /**
     * HOME is the site root the tests expect, and OFFLINE is the bundled page shown on load
     * errors.
     */
    static final String HOME = "https://lessons.example/", OFFLINE = "file:///android_asset/offline.html";
    WebViewClient client;

    @Before
    public void setUp() {
        start(null);
        client = web().getWebViewClient();
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other method with true. That fits
     * only boolean getters such as isForMainFrame, and a method with another return type would
     * fail its cast.
     */
    WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    /**
     * True means the WebView does not load the URL itself.
     */
    boolean leaves(String url) {
        return client.shouldOverrideUrlLoading(main.mWebview, request(url));
    }

    @Test
    public void launchesOnlineOrOffline() {
        // No network is set up at first, so the start URL is the library path. After the active
        // network gains the internet capability, a new start loads the root with a source
        // parameter.
        assertEquals(HOME + "library", web().getLastLoadedUrl());
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), internet);
        start(null);
        assertEquals(HOME + "?source=direct", web().getLastLoadedUrl());
    }

    @Test
    public void opensDeepLinks() {
        // A link given at launch and one given later through newIntent are each loaded as they
        // are.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "lesson/4")));
        assertEquals(HOME + "lesson/4", web().getLastLoadedUrl());
        run.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "lesson/9")));
        assertEquals(HOME + "lesson/9", web().getLastLoadedUrl());
    }

    @Test
    public void routesLinks() {
        // These stay in the WebView. A host that only ends in a similar name is handed to another
        // activity, with the URL as its data.
        for (String url : new String[] {HOME, "https://www.lessons.example/", "https://zibal.ir/",
                "https://pay.shaparak.ir/", "https://next.zarinpal.com/", OFFLINE}) {
            assertFalse(url, leaves(url));
        }
        assertTrue(leaves("https://evilzibal.ir/"));
        assertEquals("https://evilzibal.ir/", shadowOf(main).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an activity that nothing resolves throws. The mailto
        // link then finds no handler and a toast is shown instead.
        shadowOf(app).checkActivities(true);
        assertTrue(leaves("mailto:a@b.example"));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void enqueuesDownloads() {
        String url = HOME + "book.pdf";
        // The cookie stored for the URL must go out as a Cookie header before the User-Agent given
        // to the listener. The title is taken from the last path segment.
        CookieManager.getInstance().setCookie(url, "session=7");
        web().getDownloadListener().onDownloadStart(url, "UA/1", "", "application/pdf", 9);
        ShadowDownloadManager.ShadowRequest request = shadowOf(
                shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        assertEquals("book.pdf", request.getTitle());
        assertEquals("[Pair{Cookie session=7}, Pair{User-Agent UA/1}]", request.getRequestHeaders().toString());
    }

    @Test
    public void showsOfflinePageAndRetries() {
        // An error on the main request swaps in the offline page. retry goes back to the start
        // URL, which is the library path without internet.
        client.onReceivedError(main.mWebview, request(HOME), null);
        assertEquals(OFFLINE, web().getLastLoadedUrl());
        bridge.retry();
        assertEquals(HOME + "library", web().getLastLoadedUrl());
    }

    @Test
    public void goesBackInWebView() {
        // Back steps through WebView history while it can, and otherwise finishes the activity.
        web().setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsProgress() {
        // The bar is taken as the second child of the WebView's parent. It shows from page start
        // to page finish and takes its value from the chrome client.
        ProgressBar bar = (ProgressBar) ((ViewGroup) main.mWebview.getParent()).getChildAt(1);
        client.onPageStarted(main.mWebview, HOME, null);
        web().getWebChromeClient().onProgressChanged(main.mWebview, 40);
        assertTrue(bar.isShown());
        assertEquals(40, bar.getProgress());
        client.onPageFinished(main.mWebview, HOME);
        assertFalse(bar.isShown());
    }

    @Test
    public void restoresState() {
        // main is replaced by the restored activity, so web() reads the new WebView. It must load
        // the saved history entry rather than the start URL.
        web().pushEntryToHistory(HOME + "lesson/2");
        Bundle state = new Bundle();
        run.saveInstanceState(state);
        main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(HOME + "lesson/2", web().getLastLoadedUrl());
    }

    @Test
    public void tellsStoreAndVersion() {
        assertEquals("direct", bridge.store());
        assertEquals("1.0.7", bridge.version());
    }

    @Test
    public void checksGiftOnlyAfterPageLoaded() {
        // After only the offline page has finished, resume evaluates nothing. Once HOME has
        // finished, resume calls the page's gift check, guarded by a test that it exists.
        client.onPageFinished(main.mWebview, OFFLINE);
        run.pause().resume();
        assertNull(web().getLastEvaluatedJavascript());
        client.onPageFinished(main.mWebview, HOME);
        run.pause().resume();
        assertEquals("window.__dpCheckGift&&window.__dpCheckGift()", web().getLastEvaluatedJavascript());
    }
}
