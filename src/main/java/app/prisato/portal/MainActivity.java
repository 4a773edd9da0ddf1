/*
 * Shows one fixed portal page in a locked-down WebView, wrapped in a right-to-left screen with a
 * title bar, a refresh button and a stage that holds either a loading view, the browser or an
 * error panel. connect() builds a fresh WebView and loads the home URL. PortalClient then fetches
 * that page itself, passes it on only when it contains the marker meta tag, and sets the shared
 * verified flag that gates every sub-resource. Any failure reaches showError() on the UI thread,
 * which destroys the browser and offers a retry. The refresh button's enabled state also records
 * whether a load is still pending, which the timeout reads.
 */
package app.prisato.portal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public final class MainActivity extends Activity {
    private static final String HOST = "portal.example";
    static final String ORIGIN = "https://" + HOST;
    private static final String HOME = ORIGIN + "/reports";
    /**
     * Sent as the first policy on the verified page. It allows scripts, styles and fonts only from
     * the page's own origin, sockets only to the same host over wss, and no frames, plugins or
     * workers.
     */
    private static final String CSP = "default-src 'self'; connect-src 'self' wss://" + HOST
            + "; frame-ancestors 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; "
            + "form-action 'self'; worker-src 'none'";
    /**
     * Matches a meta tag named cr-core-app with content 1, in any letter case, with either quote
     * style and an optional self-closing slash. Pages without it are treated as incompatible.
     */
    private static final Pattern MARKER = Pattern.compile(
            "<meta\\s+name=[\"']cr-core-app[\"']\\s+content=[\"']1[\"']\\s*/?>", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so the whole path must fit. For example, /api/v1/reports/list passes,
     * while /api/v1/x?y is judged on its path only and /api/v1/../x fails because a dot is not in
     * the class.
     */
    private static final Pattern API = Pattern.compile("/api/v1/[A-Za-z0-9_/-]+");
    /**
     * Upper limit on the home page body: 512 × 1024 = 524,288 bytes.
     */
    private static final int MAX_HTML = 512 * 1024;
    private static final int BG = 0xFF0C0810;
    private static final int PANEL = 0xFF120E19;
    private static final int MUTED = 0xFFB0A5BF;
    private static final int WHITE = 0xFFF8F6FA;
    private static final int ACCENT = 0xFFFDBC71;
    private static final int FULL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * The six failure kinds. Each one carries the title and message that showError() displays.
     */
    private enum Problem {
        OFFLINE("اتصال برقرار نشد", "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."),
        TLS("تأیید اتصال امن ممکن نشد", "تاریخ و ساعت گوشی را بررسی کنید. اگر مشکل ادامه دارد، با پشتیبانی تماس بگیرید."),
        MISSING("صفحهٔ حساب پیدا نشد", "سرویس هنوز این صفحه را ارائه نمی‌کند. کمی بعد دوباره تلاش کنید."),
        INCOMPATIBLE("صفحه با این نسخه سازگار نیست", "نسخهٔ برنامه را بررسی کنید و در صورت تداوم مشکل به پشتیبانی اطلاع دهید."),
        SERVER("سرویس در دسترس نیست", "کمی بعد دوباره تلاش کنید."),
        WEBVIEW("مرورگر داخلی در دسترس نیست", "وضعیت Android System WebView را در تنظیمات گوشی بررسی کنید.");

        final String title;
        final String message;

        Problem(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Container for the loading view, the browser and the error panel. connect() and showError()
     * empty it before adding anything.
     */
    private FrameLayout stage;
    /**
     * The one live WebView, or null. Callbacks compare against it so that late events from a
     * destroyed view are ignored.
     */
    private WebView browser;
    /**
     * Its enabled state also means "the current load has finished or failed". connect() clears it,
     * and onPageFinished() and showError() set it.
     */
    private Button refresh;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.setBackgroundColor(BG);
        // From API 35, apps that target 35 are drawn edge to edge, so the root pads itself by the
        // system bar insets to keep the bar and stage clear of them.
        if (Build.VERSION.SDK_INT >= 35 && getApplicationInfo().targetSdkVersion >= 35) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });
        }
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(18), 0, dp(10), 0);
        bar.setBackgroundColor(PANEL);
        TextView title = text(HOST, 15, ACCENT, true);
        title.setTextDirection(View.TEXT_DIRECTION_LTR);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        refresh = action("تازه‌سازی", false);
        bar.addView(refresh);
        root.addView(bar, FULL, WRAP);
        stage = new FrameLayout(this);
        // Weight 1 with zero height gives the stage all the space below the bar.
        root.addView(stage, new LinearLayout.LayoutParams(FULL, 0, 1));
        setContentView(root);
        connect();
    }

    /**
     * Starts or restarts a load. It tears down any old browser, shows a clickable loading view
     * that blocks touches to the browser beneath it, arms an 18-second timeout and loads the home
     * URL.
     */
    private void connect() {
        releaseBrowser();
        stage.removeAllViews();
        refresh.setEnabled(false);
        LinearLayout loading = column();
        loading.setBackgroundColor(BG);
        loading.setClickable(true);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(this), dp(40), dp(40));
        loading.addView(text("در حال دریافت صفحهٔ حساب…", 15, MUTED, false));
        stage.addView(loading, FULL, FULL);
        // With no WebView provider installed, creating a WebView would fail, so the error is shown
        // instead.
        if (WebView.getCurrentWebViewPackage() == null) {
            showError(Problem.WEBVIEW);
            return;
        }
        browser = new WebView(this);
        configure(browser, true);
        browser.setWebViewClient(new PortalClient());
        // Index 0 puts the browser under the loading view. onPageFinished() later removes the view
        // at index 1 to reveal it.
        stage.addView(browser, 0, new FrameLayout.LayoutParams(FULL, FULL));
        stage.postDelayed(timeout, 18_000);
        browser.loadUrl(HOME);
    }

    /**
     * Applies the restrictive settings to a WebView. The storage argument turns DOM storage on or
     * off. The debugging flag and the service-worker settings are process-wide, not per view.
     */
    static void configure(WebView view, boolean storage) {
        WebView.setWebContentsDebuggingEnabled(false);
        view.setBackgroundColor(BG);
        view.setSaveEnabled(false);
        view.setSaveFromParentEnabled(false);
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        WebSettings s = view.getSettings();
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Adds a fixed token to the default user agent, plus a second token when
        // OverlayActivity.supported() returns true, so the server can tell which features the app
        // offers.
        s.setUserAgentString(s.getUserAgentString() + " ZergAI/1.2.0"
                + (OverlayActivity.supported(view.getContext()) ? " ZergPiP/1" : ""));
        s.setDomStorageEnabled(storage);
        s.setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        ServiceWorkerWebSettings workers = ServiceWorkerController.getInstance().getServiceWorkerWebSettings();
        workers.setAllowContentAccess(false);
        workers.setAllowFileAccess(false);
        workers.setBlockNetworkLoads(true);
        // An empty listener: download requests are received and dropped.
        view.setDownloadListener((url, agent, disposition, media, length) -> {
        });
    }

    /**
     * The authority is compared exactly in encoded form. An explicit port, user info or different
     * letter case makes the URL fail.
     */
    private static boolean origin(Uri u) {
        return u != null && "https".equals(u.getScheme()) && HOST.equals(u.getEncodedAuthority());
    }

    /**
     * The home page is only /reports with no query string. A fragment is not checked.
     */
    private static boolean home(Uri u) {
        return origin(u) && "/reports".equals(u.getEncodedPath()) && u.getEncodedQuery() == null;
    }

    /**
     * A fixed allow-list of six paths on the origin. A query string is ignored because only the
     * path is compared.
     */
    private static boolean asset(Uri u) {
        if (!origin(u)) return false;
        String p = u.getEncodedPath();
        return "/assets/style.css".equals(p) || "/assets/app.js".equals(p)
                || "/assets/fonts/sora.woff2".equals(p) || "/assets/fonts/lilita-one.woff2".equals(p)
                || "/assets/wordmark.png".equals(p) || "/favicon.png".equals(p);
    }

    /**
     * The extra check rejects empty segments such as /api/v1/a//b, which the pattern alone would
     * accept.
     */
    private static boolean api(Uri u) {
        if (!origin(u)) return false;
        String p = u.getEncodedPath();
        return p != null && API.matcher(p).matches() && !p.contains("//");
    }

    /**
     * Returned to the WebView instead of performing a request: an empty 403 response.
     */
    static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                null, new ByteArrayInputStream(new byte[0]));
    }

    private final class PortalClient extends WebViewClient {
        /**
         * Set only after entry() accepts the page and cleared at the start of each fetch. It is
         * volatile because entry() and shouldInterceptRequest() run off the UI thread, while the
         * navigation callbacks read it on the UI thread.
         */
        private volatile boolean verified;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation. Stale views, subframes and non-GET
            // navigations are never allowed.
            if (view != browser || !request.isForMainFrame() || !"GET".equals(request.getMethod())) {
                return true;
            }
            Uri target = request.getUrl();
            // Overlay actions are honoured only from a verified home page and not from a redirect,
            // so a server redirect cannot trigger them.
            boolean proven = verified && !request.isRedirect()
                    && view.getUrl() != null && home(Uri.parse(view.getUrl()));
            if (proven && "https://portal.example/stop-overlay".equals(target.toString())) {
                OverlayActivity.stopCurrent();
                return true;
            }
            // Opening an overlay also requires a user gesture and window focus, plus the target's
            // approval by OverlayActivity.accepts().
            if (proven && request.hasGesture() && hasWindowFocus() && OverlayActivity.accepts(target)) {
                OverlayActivity.open(MainActivity.this, target);
                return true;
            }
            // Anything else loads only if it is the home page itself. Every other URL is
            // cancelled.
            return !home(target);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri target = request.getUrl();
            // A main-frame request is answered with the app's own fetch of the home page, or
            // refused with an error screen.
            if (request.isForMainFrame()) {
                if (home(target) && "GET".equals(request.getMethod())) {
                    return entry(view);
                }
                return reject(view, Problem.INCOMPATIBLE);
            }
            // A sub-request passes only after verification, and only as a GET for a listed asset
            // or as an API call with any method. For example, a POST to /assets/app.js is denied,
            // but a POST to /api/v1/save passes.
            if (!verified || !(asset(target) && "GET".equals(request.getMethod())) && !api(target)) {
                return denied();
            }
            return null;
        }

        // Fetches the home page itself and only hands it to the WebView when it carries the app marker.
        private WebResourceResponse entry(WebView view) {
            // Cleared first, so sub-requests made while this fetch is running are denied.
            verified = false;
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(HOME).openConnection();
                // Redirects are not followed. A 3xx response therefore fails the 200 check below
                // and counts as incompatible.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(7_000);
                connection.setReadTimeout(8_000);
                connection.setRequestProperty("Accept", "text/html");
                connection.setRequestProperty("Accept-Encoding", "identity");
                int code = connection.getResponseCode();
                if (code == 404) {
                    return reject(view, Problem.MISSING);
                }
                if (code >= 400) {
                    return reject(view, Problem.SERVER);
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared: "text/html;
                // charset=utf-8" yields "text/html".
                if (code != 200 || type == null || !"text/html".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                    return reject(view, Problem.INCOMPATIBLE);
                }
                ByteArrayOutputStream stored = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        // The check runs before each write. With 520,000 bytes stored, only 4,288
                        // remain, so a full 8,192-byte read rejects the page.
                        if (read > MAX_HTML - stored.size()) return reject(view, Problem.INCOMPATIBLE);
                        stored.write(buffer, 0, read);
                    }
                }
                byte[] body = stored.toByteArray();
                String html = new String(body, StandardCharsets.UTF_8);
                if (!MARKER.matcher(html).find()) {
                    return reject(view, Problem.INCOMPATIBLE);
                }
                Map<String, String> headers = new HashMap<>();
                String serverCsp = connection.getHeaderField("Content-Security-Policy");
                // A server policy is appended after a comma, so the page is held to both policies
                // and cannot loosen the built-in one.
                headers.put("Content-Security-Policy",
                        serverCsp == null || serverCsp.isEmpty() ? CSP : CSP + ", " + serverCsp);
                headers.put("Cache-Control", "no-store");
                headers.put("Referrer-Policy", "no-referrer");
                headers.put("X-Content-Type-Options", "nosniff");
                verified = true;
                return new WebResourceResponse("text/html", "utf-8", 200, "OK",
                        headers, new ByteArrayInputStream(body));
            } catch (SSLException e) {
                return reject(view, Problem.TLS);
            } catch (IOException ignored) {
                return reject(view, Problem.OFFLINE);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A page start on any URL other than home stops loading and shows the incompatible
            // error.
            if (view == browser && !home(Uri.parse(url))) {
                view.stopLoading();
                fail(view, Problem.INCOMPATIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only a completed, verified home load stops the timeout and enables refresh.
            if (view != browser || !verified || !home(Uri.parse(url))) {
                return;
            }
            stage.removeCallbacks(timeout);
            refresh.setEnabled(true);
            // Removes the loading view if it is still present above the browser.
            if (stage.getChildCount() > 1) stage.removeViewAt(1);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of the main page or of a listed asset are fatal. Failed API calls are left
            // to the page.
            if (request.isForMainFrame() || asset(request.getUrl())) {
                fail(view, Problem.OFFLINE);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // An HTTP error status on a listed asset counts as an incompatible page.
            if (asset(request.getUrl())) {
                fail(view, Problem.INCOMPATIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the certificate. The page never proceeds past an SSL error.
            handler.cancel();
            fail(view, Problem.TLS);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == browser) showError(Problem.WEBVIEW);
            return true;
        }

        /**
         * Used from shouldInterceptRequest() paths: it schedules the error screen and blocks the
         * request in one step.
         */
        private WebResourceResponse reject(WebView view, Problem problem) {
            fail(view, problem);
            return denied();
        }

        /**
         * Posting moves the work to the UI thread. The identity check drops errors from a browser
         * that has since been replaced or destroyed.
         */
        private void fail(WebView view, Problem problem) {
            stage.post(() -> {
                if (browser == view) showError(problem);
            });
        }
    }

    /**
     * Fires 18 seconds after connect(). It acts only if a browser exists and the refresh button is
     * still disabled, meaning the page has neither finished nor failed.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (browser != null && !refresh.isEnabled()) {
                showError(Problem.OFFLINE);
            }
        }
    };

    /**
     * Always destroys the browser before building the panel, so nothing from the failed page stays
     * reachable, and re-enables refresh.
     */
    private void showError(Problem problem) {
        releaseBrowser();
        stage.removeAllViews();
        refresh.setEnabled(true);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout box = column();
        box.setPadding(dp(28), dp(28), dp(28), dp(28));
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(text(problem.title, 22, WHITE, true));
        box.addView(text(problem.message, 16, MUTED, false));
        box.addView(action("تلاش دوباره", true), FULL, WRAP);
        scroll.addView(box, FULL, WRAP);
        stage.addView(scroll, FULL, FULL);
    }

    private void releaseBrowser() {
        stage.removeCallbacks(timeout);
        WebView old = browser;
        // Nulled before destroy(), so fail() posts and the timeout that are already queued find no
        // matching browser.
        browser = null;
        if (old != null) {
            stage.removeView(old);
            old.destroy();
        }
    }

    @Override
    protected void onPause() {
        if (browser != null) browser.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browser != null) browser.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history when there is any, and otherwise closes the
        // activity.
        if (browser != null && browser.canGoBack()) browser.goBack();
        else finish();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate() ended before the stage existed, because
        // releaseBrowser() uses the stage.
        if (stage != null) releaseBrowser();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with rounding. For example, 18 dp at density 2.75 gives 49.5, which
     * rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sp, int color, boolean strong) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setPadding(0, dp(8), 0, dp(16));
        label.setLineSpacing(dp(4), 1);
        label.setGravity(Gravity.START);
        if (strong) label.setTypeface(Typeface.DEFAULT_BOLD);
        return label;
    }

    private Button action(String value, boolean primary) {
        Button button = new Button(this);
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        button.setText(value);
        button.setTextSize(primary ? 16 : 14);
        button.setTextColor(primary ? BG : WHITE);
        if (primary) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(ACCENT);
            shape.setCornerRadius(dp(12));
            button.setBackground(shape);
        } else {
            button.setBackgroundColor(PANEL);
        }
        // Both the bar button and the error button restart the whole load through connect().
        button.setOnClickListener(source -> connect());
        return button;
    }
}
