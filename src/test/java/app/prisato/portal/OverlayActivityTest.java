/*
 * The overlay's jobs (J6, J7) as a tapped link on the verified portal opens it, and the link
 * check and fetch limits they rest on.
 */
package app.prisato.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.EngineWebView;

/**
 * Loads the portal before each test, then taps LINK through the portal's engine to start
 * OverlayActivity and runs it with focus until its loads settle. The tests check that the viewer
 * runs in picture-in-picture with its own files and headers, that each ending closes it, that only
 * the exact link opens one overlay at a time, and that its fetches keep to their paths, types and
 * sizes.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest extends AppTest {
    private static final String SITE = "https://app.example";
    /**
     * The verified portal whose browser taps the link; each overlay in these tests starts from it.
     */
    private MainActivity main;

    @Before
    public void portal() {
        main = loaded();
    }

    @Test
    public void aTappedLinkOpensThePictureInPictureViewer() {
        OverlayActivity overlay = open();
        assertTrue(overlay.isInPictureInPictureMode());
        assertFalse(overlay.isFinishing());
        EngineWebView viewer = engine(browser(overlay));
        assertEquals(LINK, browser(overlay).getUrl());
        String[][] expected = {{LINK, "text/html"}, {SITE + "/assets/stream.js", "text/javascript"},
                {SITE + "/assets/stream.css", "text/css"}, {SITE + "/favicon.png", "image/png"}};
        for (String[] resource : expected) {
            WebResourceResponse answer = viewer.answers.get(resource[0]);
            assertEquals(resource[0], 200, answer.getStatusCode());
            assertEquals(resource[1], answer.getMimeType());
            // Every viewer file carries a policy starting with default-src 'none', along with
            // no-store.
            assertTrue(answer.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'; "));
            assertEquals("no-store", answer.getResponseHeaders().get("Cache-Control"));
        }
        // The PNG comes with no text encoding.
        assertNull(viewer.answers.get(SITE + "/favicon.png").getEncoding());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachEndClosesTheOverlay() throws IOException {
        OverlayActivity overlay = open();
        // Five endings are tried: navigating to STOP, leaving picture-in-picture, a lost renderer,
        // the portal loading /stop-overlay and a missing stream.js, the last one also showing a
        // toast.
        engine(browser(overlay)).navigate(OverlayActivity.STOP);
        assertClosed(overlay);
        overlay = open();
        overlay.onPictureInPictureModeChanged(false, new Configuration());
        assertClosed(overlay);
        overlay = open();
        assertTrue(engine(browser(overlay)).crash());
        assertClosed(overlay);
        overlay = open();
        engine(browser(main)).navigate(MainActivity.ORIGIN + "/stop-overlay");
        assertClosed(overlay);
        answer("/assets/stream.js", 404, "text/javascript", new byte[0]);
        assertClosed(open());
        assertEquals("Check your network and allow picture-in-picture for Portal.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAnExactLinkOpensAndOneLaunchRunsAtATime() {
        String hex = LINK.substring(LINK.indexOf('#') + 1);
        // Refused forms are upper-case hex, 63 or 65 digits, a query before the fragment and
        // another host.
        for (String link : new String[] {SITE + "/overlay#" + hex.toUpperCase(), SITE + "/overlay#" + hex.substring(1),
                LINK + "0", SITE + "/overlay?a=1#" + hex, "https://other.example/overlay#" + hex}) {
            engine(browser(main)).navigate(link);
            assertNull(link, started());
        }
        engine(browser(main)).navigate(LINK);
        // Two taps start only one overlay.
        engine(browser(main)).navigate(LINK);
        Intent launch = started();
        assertNull(started());
        OverlayActivity first = start(launch);
        // Starting the same intent again while the first overlay runs finishes the new activity at
        // once, but a fresh tap closes the first overlay and keeps the new one.
        assertTrue(Robolectric.buildActivity(OverlayActivity.class, launch).setup().get().isFinishing());
        OverlayActivity second = open();
        assertClosed(first);
        assertFalse(second.isFinishing());
        pictureInPicture(false);
        engine(browser(main)).navigate(LINK);
        assertNull(started());
    }

    @Test
    public void theViewerFetchesOnlyItsOwnFilesWithinTheirLimits() throws IOException {
        WebView viewer = browser(open());
        // Refused are a POST, an unlisted file, and a script or another path requested as the main
        // frame.
        assertEquals(403, through(viewer, "POST", SITE + "/assets/stream.js", false).getStatusCode());
        assertEquals(403, through(viewer, "GET", SITE + "/assets/other.js", false).getStatusCode());
        assertEquals(403, through(viewer, "GET", SITE + "/assets/stream.js", true).getStatusCode());
        assertEquals(403, through(viewer, "GET", SITE + "/other", true).getStatusCode());
        // The overlay closes on a redirect, a non-HTML page or a stylesheet served as text/plain;
        // the script accepts a JavaScript type with parameters, up to 2 MiB (2097152 bytes).
        assertTrue(ends("/overlay", 302, "text/html", file("app.example/overlay.html"), "Location", LINK));
        assertTrue(ends("/overlay", 200, "text/plain", file("app.example/overlay.html")));
        assertTrue(ends("/assets/stream.css", 200, "text/plain", file("app.example/assets/stream.css")));
        assertFalse(ends("/assets/stream.js", 200, "application/javascript; charset=utf-8", file("app.example/assets/stream.js")));
        assertFalse(ends("/assets/stream.js", 200, "text/javascript", file("app.example/assets/stream.js", 2_097_152)));
        assertTrue(ends("/assets/stream.js", 200, "text/javascript", file("app.example/assets/stream.js", 2_097_153)));
        // A missing favicon does not close the overlay; the engine receives 403 in place of the
        // server's 404.
        answer("/favicon.png", 404, "image/png", new byte[0]);
        OverlayActivity overlay = open();
        assertFalse(overlay.isFinishing());
        assertEquals(403, engine(browser(overlay)).answers.get(SITE + "/favicon.png").getStatusCode());
    }

    /** Taps the overlay link on the portal and runs the overlay it starts. */
    private OverlayActivity open() {
        engine(browser(main)).navigate(LINK);
        return start(started());
    }

    private static OverlayActivity start(Intent launch) {
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, launch).setup().windowFocusChanged(true).get();
        EngineWebView.settle();
        return overlay;
    }

    /** Serves path with this answer to a new overlay; whether that overlay closed. */
    private boolean ends(String path, int code, String type, byte[] body, String... headers) {
        answer(path, code, type, body, headers);
        OverlayActivity overlay = open();
        // Forgets the path once the overlay has settled, so the next answer can register it again.
        forget();
        return overlay.isFinishing();
    }

    private static void assertClosed(OverlayActivity overlay) {
        // Settles first so that the closing callbacks have run.
        EngineWebView.settle();
        assertTrue(overlay.isFinishing());
        assertNull(browser(overlay));
    }
}
