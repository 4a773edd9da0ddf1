/*
 * What the app's tests share: a device with a WebView provider and picture-in-picture, the server
 * stand-in with answers a test sets per path (held back while held is up), and readers of the
 * screen.
 */
package app.prisato.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import stubs.EngineWebView;
import stubs.Server;

/**
 * Shared base for the Robolectric tests. Before each test it starts the server, turns
 * picture-in-picture on and installs a WebView provider package; after each test it frees held
 * answers, waits for loads and removes the paths it served. A test registers answers per path with
 * answer(), optionally holding them back through held. It then launches MainActivity with launch()
 * or loaded() and reads the visible view tree through screen(), button() and browser(), while
 * through() and started() reach the WebView client and the activity-start queue directly.
 */
abstract class AppTest {
    static final String HOME = MainActivity.ORIGIN + "/reports";
    /**
     * The fragment is 64 lower-case hex digits (the 16-digit pattern four times); the overlay
     * tests change its case, length, query or host to show that only this exact form opens.
     */
    static final String LINK = "https://app.example/overlay#" + "0123456789abcdef".repeat(4);
    /**
     * Button and failure-title texts as the app shows them; screen(), button() and the tests
     * compare them character for character.
     */
    static final String RETRY = "تلاش دوباره";
    static final String OFFLINE = "اتصال برقرار نشد";
    static final String TLS = "تأیید اتصال امن ممکن نشد";
    static final String MISSING = "صفحهٔ حساب پیدا نشد";
    static final String INCOMPATIBLE = "صفحه با این نسخه سازگار نیست";
    static final String SERVER = "سرویس در دسترس نیست";
    static final String WEBVIEW = "مرورگر داخلی در دسترس نیست";
    private final List<String> paths = new ArrayList<>();
    /**
     * A count of 0 lets every handler answer at once; a test swaps in a latch of 1 to keep each
     * request waiting until it counts down. Handlers read the field on server threads when a
     * request arrives, hence volatile.
     */
    volatile CountDownLatch held = new CountDownLatch(0);

    @Before
    public void device() throws Exception {
        Server.start();
        pictureInPicture(true);
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(engine);
        OverlayActivity.stopCurrent();
    }

    /**
     * Order matters: held is counted down first to free any handler still waiting, or settle()
     * could block on a fetch that never returns; forget() then frees the paths for the next test.
     */
    @After
    public void release() {
        held.countDown();
        EngineWebView.settle();
        forget();
    }

    static void pictureInPicture(boolean supported) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, supported);
    }

    /** Serves path (on both hosts) with this answer until forget(). */
    void answer(String path, int code, String type, byte[] body, String... headers) {
        paths.add(path);
        Server.http.createContext(path, exchange -> {
            try (exchange) {
                held.await();
                exchange.getResponseHeaders().set("Content-Type", type);
                for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
                // HttpExchange takes -1 as no body, while 0 would mean a chunked body, so an empty
                // 404 goes out with no body at all.
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                if (body.length > 0) exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
    }

    void forget() {
        paths.forEach(Server.http::removeContext);
        paths.clear();
    }

    static byte[] file(String name) throws IOException {
        return Files.readAllBytes(Path.of("stubs/site", name));
    }

    /** The file, padded with spaces to exactly size bytes. */
    static byte[] file(String name, int size) throws IOException {
        byte[] body = file(name);
        // copyOf pads with zero bytes, which fill turns into spaces, giving exactly size bytes; a
        // size below the body's length truncates it and makes fill throw.
        byte[] padded = Arrays.copyOf(body, size);
        Arrays.fill(padded, body.length, size, (byte) ' ');
        return padded;
    }

    /**
     * Runs the activity up to resumed and gives it window focus, which overlay links need before
     * they open; the home page may still be loading when this returns.
     */
    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    static MainActivity loaded() {
        MainActivity activity = launch().get();
        EngineWebView.settle();
        return activity;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // An invisible view hides its whole subtree, so panels that are gone never reach screen()
        // or button().
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** The texts on screen, one a line, in order. */
    static String screen(Activity activity) {
        return views(activity, TextView.class).stream().map(view -> view.getText().toString()).collect(Collectors.joining("\n"));
    }

    static Button button(Activity activity, String label) {
        return views(activity, Button.class).stream().filter(view -> label.contentEquals(view.getText())).findFirst().orElseThrow();
    }

    static WebView browser(Activity activity) {
        List<WebView> found = views(activity, WebView.class);
        // Null when no WebView is visible, which the portal tests read as the error panel showing.
        return found.isEmpty() ? null : found.get(0);
    }

    static EngineWebView engine(WebView view) {
        return Shadow.extract(view);
    }

    /** The view's client's answer to a request as the engine hands it over; null lets it through. */
    static WebResourceResponse through(WebView view, String method, String url, boolean main) {
        // Calls the client directly, so nothing is fetched or recorded in answers; a 403 response
        // or null is the gate's verdict.
        return engine(view).getWebViewClient().shouldInterceptRequest(view, new EngineWebView.Request(url, main, method, false));
    }

    /** The next activity the app started, or null. */
    static Intent started() {
        // Each call removes the intent it returns, so a second call after a single start gives
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
