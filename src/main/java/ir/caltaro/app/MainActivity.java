/*
 * Hosts the lessons site in a full-screen WebView and connects it to native features. onCreate
 * builds the layout, configures the WebView and its clients, and loads either a deep link or a
 * home URL chosen by connectivity; later deep links arrive through onNewIntent. Every navigation
 * the WebView offers to the client passes through route, which keeps the site, the listed payment
 * domains and file URLs inside and hands everything else to other apps. The page reaches native
 * code through Bridge, exposed as CaltaroNative, whose calls run on the UI thread against Billing
 * and Birthday, while billing results return to the page through evaluateJavascript. Main-frame
 * load errors swap in a bundled offline page.
 */
package ir.caltaro.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Used in the user agent, the home URL's source parameter and Bridge.store, and its value
     * decides whether route keeps the payment domains in the WebView.
     */
    private static final String STORE = "direct";
    private static final String VERSION = "1.0.7";

    private static final String OFFLINE_URL = "file:///android_asset/offline.html";

    private ProgressBar bar;
    private Billing billing;
    /**
     * Set only after a non-file page finishes, so onResume skips the gift check until the real
     * site has loaded at least once; the offline page never sets it.
     */
    private boolean loadedOnce;
    protected WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.parseColor("#17392E"));
        layout.setFitsSystemWindows(true);
        mWebview = new WebView(this);
        mWebview.setBackgroundColor(Color.parseColor("#F7F3EA"));
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowFileAccess(false);
        // Appends a build tag to the default agent, giving "<default agent>
        // ExampleApp/direct/1.0.7" with the current constants.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " ExampleApp/" + STORE + "/" + VERSION);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, false);
        // billing results are handed back to the page's IAP callback
        billing = new Billing(this,
                (event, data) -> mWebview.evaluateJavascript("window.__dpIap&&window.__dpIap(" + JSONObject.quote(event) + ","
                        + JSONObject.quote(data.toString()) + ")", null));
        mWebview.addJavascriptInterface(new Bridge(), "CaltaroNative");
        mWebview.setWebViewClient(new CustomWebClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());
        // Downloads go through the system DownloadManager; if building or enqueuing the request
        // throws, the URL is handed to another app instead.
        mWebview.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Forwarding the page's cookies and user agent makes the download request carry
                // the same session as the WebView.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setTitle(filename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The guessed name is used both as the notification title and as the file name
                // under the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(this,
                        "\u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0631\u0648\u0639 \u0634\u062f\u061b \u0628\u0631\u0627\u06cc \u062e\u0648\u0627\u0646\u062f\u0646 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0627\u0632 \u00ab\u06a9\u062a\u0627\u0628\u062e\u0627\u0646\u0647\u200c\u06cc \u0645\u0646\u00bb \u0647\u0645 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc.",
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // fall back to an external app when the download manager can't take it
                openExternal(Uri.parse(url));
            }
        });
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.getProgressDrawable().setTint(Color.parseColor("#FFD23F"));
        layout.addView(mWebview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so the FrameLayout draws this 8-pixel bar on top of the page's
        // upper edge.
        layout.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 8));
        setContentView(layout);
        // On recreation the saved WebView state is restored instead of loading the start URL
        // again.
        if (savedInstanceState != null) {
            mWebview.restoreState(savedInstanceState);
        } else {
            mWebview.loadUrl(startUrl(getIntent()));
        }
    }

    private String startUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "lessons.example".equals(data.getHost())) {
            return data.toString();
        }
        return "https://lessons.example" + (online() ? "/?source=" + STORE : "/library");
    }

    private boolean online() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // Online means the active network exists and reports internet capability; no active
            // network yields null capabilities and so false.
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            // assume online when connectivity can't be queried
            return true;
        }
    }

    /** Returns true when the link was handed to another app instead of the WebView. */
    private boolean route(Uri uri) {
        // Missing scheme or host become empty strings so the comparisons below cannot throw. A
        // false result lets the WebView load the URL; true means it was opened elsewhere.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();

        // Only https on the bare or www host qualifies, so an http link to the site is sent to
        // another app.
        if ("https".equals(scheme) && (host.equals("lessons.example") || host.equals("www.lessons.example"))) {
            return false;
        }
        // payment gateways stay inside the WebView for the direct build
        if ("direct".equals(STORE) && "https".equals(scheme)
                && (matchesDomain(host, "zibal.ir") || matchesDomain(host, "shaparak.ir")
                        || matchesDomain(host, "zarinpal.com"))) {
            return false;
        }
        if ("file".equals(scheme)) {
            return false;
        }
        // Any remaining URL, such as another site or a non-web scheme, is opened externally and
        // the WebView does not load it.
        openExternal(uri);
        return true;
    }

    /**
     * The leading dot makes "pay.zibal.ir" match "zibal.ir" while "xzibal.ir" does not.
     */
    private static boolean matchesDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this,
                    "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any intent with data reloads, even one whose host does not match, in which case startUrl
        // returns the home URL.
        if (intent.getData() != null) {
            mWebview.loadUrl(startUrl(intent));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that billing does not claim fall through to the default handling.
        if (!billing.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // go back in mWebview, if you can
        if (mWebview.canGoBack()) {
            mWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebview.saveState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Birthday.catchUp(this);
        mWebview.onResume();
        // The gift check runs only after the site has loaded once, and the optional function guard
        // keeps pages without it from failing.
        if (loadedOnce) {
            mWebview.evaluateJavascript("window.__dpCheckGift&&window.__dpCheckGift()", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebview.onPause();
        // Flushing on pause writes cookies to storage so the session survives if the process is
        // killed.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Billing is closed before the WebView is destroyed, so its result callback has no later
        // page to call into.
        billing.close();
        mWebview.destroy();
        super.onDestroy();
    }

    protected class CustomWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning route's result makes the WebView skip loading any link that was handed to
            // another app.
            return route(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bar.setVisibility(View.GONE);
            if (!url.startsWith("file:")) {
                loadedOnce = true;
            }
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures are ignored; only a failed main document replaces the page with
            // the offline one.
            if (request.isForMainFrame()) {
                view.loadUrl(OFFLINE_URL);
            }
        }
    }

    protected class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebChromeClient reports progress from 0 to 100, matching the bar's maximum set in
            // onCreate.
            bar.setProgress(progress);
        }
    }

    /**
     * JavaScript interface methods are called off the main thread, so calls that touch billing,
     * the WebView or notifications are posted with runOnUiThread, while getters return directly.
     */
    class Bridge {
        @JavascriptInterface
        public String store() {
            return STORE;
        }

        @JavascriptInterface
        public String version() {
            return VERSION;
        }

        @JavascriptInterface
        public void buy(String sku, String orderId, String payload) {
            runOnUiThread(() -> billing.buy(sku, orderId, payload));
        }

        @JavascriptInterface
        public void consume(String sku, String token) {
            runOnUiThread(() -> billing.consume(sku, token));
        }

        @JavascriptInterface
        public void pending(String orderId) {
            runOnUiThread(() -> billing.pending(orderId));
        }

        @JavascriptInterface
        public void scheduleBday(String millis, String name) {
            // A missing or non-numeric millis string is swallowed and leaves the time at 0.
            long time = 0L;
            try {
                time = Long.parseLong(millis);
            } catch (Exception e) {}
            String trimmed = name == null ? "" : name.trim();
            long birthday = time;
            // the stored name is capped at 30 characters
            String shortName = trimmed.length() > 30 ? trimmed.substring(0, 30) : trimmed;
            runOnUiThread(() -> Birthday.save(MainActivity.this, birthday, shortName));
        }

        @JavascriptInterface
        public String bdayInfo() {
            // Runs on the calling thread and returns Birthday's string to the page synchronously.
            return Birthday.info(MainActivity.this);
        }

        @JavascriptInterface
        public void testBday() {
            runOnUiThread(() -> {
                // Without permission the test only asks for it; once allowed, a notification is
                // shown with false as the second argument.
                if (!Birthday.allowed(MainActivity.this)) {
                    Birthday.askPermission(MainActivity.this);
                } else {
                    Birthday.notify(MainActivity.this, false);
                }
            });
        }

        @JavascriptInterface
        public void retry() {
            // Rebuilds the same home URL as startUrl's fallback, rechecking connectivity at the
            // moment of the retry.
            runOnUiThread(() -> mWebview.loadUrl("https://lessons.example"
                    + (online() ? "/?source=" + STORE : "/library")));
        }
    }
}
