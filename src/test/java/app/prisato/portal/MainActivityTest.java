/*
 * The portal screen's jobs (J1-J5, J8, J9) as the app runs them against the server stand-in,
 * and the page checks, gate rules and guards they rest on.
 */
package app.prisato.portal;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.EngineWebView;
import stubs.Server;

/**
 * Runs MainActivity against the server with answers set per path and checks what the screen, the
 * engine and the started activities show. The home page appears only when it passes the page
 * checks, and each kind of failure gets its own title over a retry button. The request gate opens
 * the listed assets and the API only after verification, navigation away from home is cancelled,
 * and the browser follows the activity lifecycle. served() and failure() turn one launch into a
 * failure title, or null when the page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    private static final String REFRESH = "تازه‌سازی";
    /**
     * The assets reports.html names, which the engine fetches after the page; each must come back
     * 200 once the page is verified.
     */
    private static final String[] ASSETS = {"/favicon.png", "/assets/fonts/sora.woff2",
            "/assets/fonts/lilita-one.woff2", "/assets/style.css", "/assets/app.js", "/assets/wordmark.png"};

    @Test
    public void launchShowsTheVerifiedHomePage() throws Exception {
        // Holding the page back shows the loading state: the host, a disabled refresh button and
        // the loading text.
        held = new CountDownLatch(1);
        answer("/reports", 200, "text/html", file("portal.example/reports.html"), "Content-Security-Policy", "img-src 'self'");
        MainActivity activity = launch().get();
        assertEquals("portal.example\n" + REFRESH + "\nدر حال دریافت صفحهٔ حساب…", screen(activity));
        assertFalse(button(activity, REFRESH).isEnabled());
        held.countDown();
        EngineWebView.settle();
        assertEquals("portal.example\n" + REFRESH, screen(activity));
        assertTrue(button(activity, REFRESH).isEnabled());
        WebView view = browser(activity);
        assertEquals(HOME, view.getUrl());
        WebResourceResponse page = engine(view).answers.get(HOME);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        Map<String, String> headers = page.getResponseHeaders();
        // The engine sees the app's own policy with the server's img-src appended after a comma,
        // plus no-store, no-referrer and nosniff.
        assertTrue(headers.get("Content-Security-Policy").startsWith("default-src 'self'; "));
        assertTrue(headers.get("Content-Security-Policy").endsWith("worker-src 'none', img-src 'self'"));
        assertEquals("no-store", headers.get("Cache-Control"));
        assertEquals("no-referrer", headers.get("Referrer-Policy"));
        assertEquals("nosniff", headers.get("X-Content-Type-Options"));
        // The user agent carries ZergPiP/1 only while picture-in-picture is supported; the second
        // launch has the feature turned off.
        assertTrue(view.getSettings().getUserAgentString().endsWith(" ZergAI/1.2.0 ZergPiP/1"));
        pictureInPicture(false);
        assertTrue(browser(loaded()).getSettings().getUserAgentString().endsWith(" ZergAI/1.2.0"));
    }

    @Test
    public void eachPageCheckHasItsFailureScreen() throws Exception {
        byte[] page = file("portal.example/reports.html");
        String html = new String(page, UTF_8);
        // Renaming the cr-core-app meta tag fails the page, while the next check shows the tag
        // matches regardless of case, quote style and a self-closing slash.
        assertEquals(INCOMPATIBLE, served(200, "text/html", html.replace("cr-core-app", "core-app").getBytes(UTF_8)));
        assertNull(served(200, "text/html", html.replace("<meta name=\"cr-core-app\" content=\"1\">",
                "<META NAME='CR-CORE-APP' CONTENT='1'/>").getBytes(UTF_8)));
        assertEquals(INCOMPATIBLE, served(200, "text/plain", page));
        // The content type is matched ignoring case and parameters but must be HTML; a redirect is
        // refused rather than followed.
        assertNull(served(200, "TEXT/HTML; charset=utf-8", page));
        assertEquals(INCOMPATIBLE, served(302, "text/html", page, "Location", HOME));
        // 512 KiB (524288 bytes) is the largest page accepted; one byte more fails.
        assertNull(served(200, "text/html", file("portal.example/reports.html", 512 * 1024)));
        assertEquals(INCOMPATIBLE, served(200, "text/html", file("portal.example/reports.html", 512 * 1024 + 1)));
        assertEquals(MISSING, served(404, "text/html", new byte[0]));
        assertEquals(SERVER, served(503, "text/html", new byte[0]));
        // A listed asset that fails after the page arrived also fails the page; this answer stays
        // registered until release() forgets it.
        answer("/assets/app.js", 500, "text/javascript", new byte[0]);
        assertEquals(INCOMPATIBLE, failure(launch().get()));
    }

    @Test
    public void engineAndConnectionFailuresHaveTheirScreens() throws Exception {
        MainActivity activity = loaded();
        // loadUrl skips shouldOverrideUrlLoading, so the main frame really requests another path,
        // and that load ends on the incompatible screen.
        browser(activity).loadUrl(MainActivity.ORIGIN + "/elsewhere");
        assertEquals(INCOMPATIBLE, failure(activity));
        activity = loaded();
        assertTrue(engine(browser(activity)).crash());
        assertEquals(WEBVIEW, failure(activity));
        // init with null managers falls back to the JVM's default trust store, against which the
        // server's certificate is expected to fail, giving the TLS screen.
        SSLContext untrusting = SSLContext.getInstance("TLS");
        untrusting.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            assertEquals(TLS, failure(launch().get()));
        } finally {
            // Restoring the default factory keeps later HTTPS fetches in this JVM unaffected.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        }
        // With no WebView provider installed, the same screen shows as for a lost renderer;
        // device() sets the package again before the next test.
        ShadowWebView.setCurrentWebViewPackage(null);
        assertEquals(WEBVIEW, failure(launch().get()));
    }

    @Test
    public void aPageThatNeverArrivesTimesOutAt18Seconds() throws Exception {
        held = new CountDownLatch(1);
        answer("/reports", 200, "text/html", file("portal.example/reports.html"));
        MainActivity activity = launch().get();
        // The page is held throughout, so only the timeout can end the load: it has not fired by
        // 17.5 s and has fired by 18.5 s.
        ShadowLooper.idleMainLooper(17_500, MILLISECONDS);
        assertNotNull(browser(activity));
        ShadowLooper.idleMainLooper(1_000, MILLISECONDS);
        assertNull(browser(activity));
        // Surrounded by line breaks because the offline title comes after the host and refresh
        // lines and before the retry button.
        assertTrue(screen(activity).contains("\n" + OFFLINE + "\n"));
    }

    @Test
    public void retryAndRefreshConnectAgain() throws Exception {
        // With the server stopped, every fetch fails to connect; Server.start() before the retry
        // brings it back.
        Server.http.stop(0);
        Server.http = null;
        MainActivity activity = launch().get();
        assertEquals(OFFLINE, failure(activity));
        Server.start();
        button(activity, RETRY).performClick();
        assertNull(failure(activity));
        WebView old = browser(activity);
        button(activity, REFRESH).performClick();
        assertNull(failure(activity));
        // Refresh builds a new WebView and destroys the old one rather than reloading it.
        assertNotSame(old, browser(activity));
        assertTrue(engine(old).wasDestroyCalled());
    }

    @Test
    public void theGatePassesOnlyListedAssetsAndTheApiAfterVerification() throws Exception {
        held = new CountDownLatch(1);
        answer("/reports", 200, "text/html", file("portal.example/reports.html"));
        WebView view = browser(launch().get());
        // Before the home page is verified, even listed assets and the API get 403.
        assertEquals(403, through(view, "GET", MainActivity.ORIGIN + "/assets/app.js", false).getStatusCode());
        assertEquals(403, through(view, "POST", MainActivity.ORIGIN + "/api/v1/save", false).getStatusCode());
        held.countDown();
        EngineWebView.settle();
        for (String asset : ASSETS) assertEquals(asset, 200, engine(view).answers.get(MainActivity.ORIGIN + asset).getStatusCode());
        // Once the page is verified, a query string on a listed asset passes, and so does any
        // method under /api/v1.
        assertNull(through(view, "GET", MainActivity.ORIGIN + "/assets/app.js?v=2", false));
        assertNull(through(view, "DELETE", MainActivity.ORIGIN + "/api/v1/reports/list", false));
        assertNull(through(view, "POST", MainActivity.ORIGIN + "/api/v1/save", false));
        // Refused forms are a non-GET asset, an unlisted asset, an explicit :443 port, an empty or
        // dot path segment and another API version, so the URL is checked as written, not
        // normalized.
        for (String refused : new String[] {"POST /assets/app.js", "GET /assets/other.js", "GET :443/assets/app.js",
                "GET /api/v1/a//b", "GET /api/v1/../x", "GET /api/v2/x"}) {
            String[] request = refused.split(" ");
            assertEquals(refused, 403, through(view, request[0], MainActivity.ORIGIN + request[1], false).getStatusCode());
        }
        // Plain HTTP on the portal host and the API path on the overlay host are refused too.
        assertEquals(403, through(view, "GET", "http://portal.example/assets/app.js", false).getStatusCode());
        assertEquals(403, through(view, "GET", "https://app.example/api/v1/save", false).getStatusCode());
    }

    @Test
    public void thePageCannotLeaveHomeAndATappedOverlayLinkOpensTheOverlay() {
        ActivityController<MainActivity> controller = launch();
        EngineWebView.settle();
        WebView view = browser(controller.get());
        // A tapped link elsewhere is cancelled, so the same view keeps HOME.
        engine(view).navigate(MainActivity.ORIGIN + "/elsewhere");
        EngineWebView.settle();
        assertSame(view, browser(controller.get()));
        assertEquals(HOME, view.getUrl());
        // Cancelled are the overlay link without a gesture, a subframe on HOME and a POST; only a
        // tapped main-frame GET to HOME loads.
        assertTrue(cancels(view, LINK, true, "GET", false));
        assertTrue(cancels(view, HOME, false, "GET", true));
        assertTrue(cancels(view, HOME, true, "POST", true));
        assertFalse(cancels(view, HOME, true, "GET", true));
        // Without window focus, even a tapped overlay link starts nothing.
        controller.windowFocusChanged(false);
        engine(view).navigate(LINK);
        assertNull(started());
        controller.windowFocusChanged(true);
        engine(view).navigate(LINK);
        Intent started = started();
        assertEquals(OverlayActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        MainActivity activity = loaded();
        WebView view = browser(activity);
        // A second visit to HOME gives one history entry to step back through before back closes
        // the activity.
        engine(view).navigate(HOME);
        EngineWebView.settle();
        activity.onBackPressed();
        EngineWebView.settle();
        assertFalse(activity.isFinishing());
        assertSame(view, browser(activity));
        assertFalse(view.canGoBack());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheBrowserAndDestroyReleasesIt() throws Exception {
        held = new CountDownLatch(1);
        answer("/reports", 200, "text/html", file("portal.example/reports.html"));
        ActivityController<MainActivity> controller = launch();
        WebView view = browser(controller.get());
        assertTrue(engine(view).wasOnResumeCalled());
        controller.pause();
        assertTrue(engine(view).wasOnPauseCalled());
        // While the page is held, a timeout is pending beyond 18 s; after destroy the browser is
        // detached and no such task remains.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > 18_000);
        controller.stop().destroy();
        assertTrue(engine(view).wasDestroyCalled());
        assertNull(view.getParent());
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < 18_000);
    }

    /** Serves this home page, launches and returns the failure title, or null when the page shows. */
    private String served(int code, String type, byte[] body, String... headers) {
        answer("/reports", code, type, body, headers);
        String title = failure(launch().get());
        // forget() lets the next call register /reports again.
        forget();
        return title;
    }

    /** Waits for the load; the error panel's title, or null while the browser shows. */
    private static String failure(MainActivity activity) {
        EngineWebView.settle();
        if (browser(activity) != null) return null;
        String[] lines = screen(activity).split("\n");
        // The error panel ends in the retry button and puts its title third, after the host and
        // the refresh label.
        assertEquals(RETRY, lines[lines.length - 1]);
        return lines[2];
    }

    /**
     * True when the client cancels this navigation.
     */
    private static boolean cancels(WebView view, String url, boolean main, String method, boolean gesture) {
        return engine(view).getWebViewClient().shouldOverrideUrlLoading(view, new EngineWebView.Request(url, main, method, gesture));
    }
}
