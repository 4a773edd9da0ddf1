/*
 * Stand-in for the host's WebView engine: a Robolectric shadow of WebView, not a browser. A load
 * runs as an engine runs it, off the UI thread: the client's shouldInterceptRequest for the main
 * frame, else a plain HTTPS fetch; onPageStarted; each resource the HTML names (link href,
 * script src, img src) through shouldInterceptRequest or a fetch, with onReceivedHttpError and
 * onReceivedError; onPageFinished. Callbacks run on the main looper. It renders nothing and runs
 * no script. navigate() is a link activation, crash() a lost renderer, settle() waits for loads.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class EngineWebView extends ShadowWebView {
    private static final Pattern RESOURCE = Pattern.compile(
            "<(?:link|script|img)\\b[^>]*?\\b(?:href|src)=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "engine-network");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger LOADING = new AtomicInteger();

    @RealObject
    private WebView view;
    /** Every answer the page got, by URL, as the engine received it. */
    public final Map<String, WebResourceResponse> answers = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        load(url, true);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        load(getUrl(), false);
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean back = canGoBack();
        super.goBack();
        if (back) load(getUrl(), false);
    }

    @Implementation
    protected void stopLoading() {
        stopped = true;
    }

    /** A tapped link in the page: the client may cancel it, else the target loads. */
    public void navigate(String url) {
        if (!getWebViewClient().shouldOverrideUrlLoading(view, new Request(url, true, "GET", true))) {
            load(url, true);
        }
    }

    /** The renderer process died. */
    public boolean crash() {
        return getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return WebView.RENDERER_PRIORITY_IMPORTANT;
            }
        });
    }

    /** Runs the network and the main looper until no load is left. */
    public static void settle() {
        do {
            try {
                NETWORK.submit(() -> { }).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (LOADING.get() > 0);
    }

    private void load(String url, boolean push) {
        WebViewClient client = getWebViewClient();
        stopped = false;
        LOADING.incrementAndGet();
        NETWORK.execute(() -> {
            try {
                WebResourceResponse page = request(client, url, true);
                deliver(() -> {
                    if (push) pushEntryToHistory(url);
                    client.onPageStarted(view, url, null);
                });
                if (page != null && page.getStatusCode() < 400 && "text/html".equals(page.getMimeType())) {
                    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
                    Matcher found = RESOURCE.matcher(html);
                    while (found.find() && !stopped) request(client, URI.create(url).resolve(found.group(1)).toString(), false);
                }
            } catch (IOException ignored) {
                // A body that can't be read ends the page early, as a cut connection would.
            } finally {
                deliver(() -> client.onPageFinished(view, url));
                LOADING.decrementAndGet();
            }
        });
    }

    private WebResourceResponse request(WebViewClient client, String url, boolean main) {
        Request request = new Request(url, main, "GET", false);
        WebResourceResponse answer = client.shouldInterceptRequest(view, request);
        try {
            if (answer == null) answer = fetch(url);
        } catch (IOException e) {
            deliver(() -> client.onReceivedError(view, request, new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_CONNECT;
                }

                @Override
                public CharSequence getDescription() {
                    return String.valueOf(e);
                }
            }));
            return null;
        }
        answers.put(url, answer);
        WebResourceResponse error = answer;
        if (answer.getStatusCode() >= 400) deliver(() -> client.onReceivedHttpError(view, request, error));
        return answer;
    }

    private static WebResourceResponse fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        int code = connection.getResponseCode();
        String type = connection.getContentType() == null ? "application/octet-stream" : connection.getContentType();
        Map<String, String> headers = new HashMap<>();
        connection.getHeaderFields().forEach((name, values) -> {
            if (name != null) headers.put(name, String.join(", ", values));
        });
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] data = body == null ? new byte[0] : body.readAllBytes();
        String reason = connection.getResponseMessage();
        return new WebResourceResponse(type.split(";", 2)[0].trim(), "utf-8", code,
                reason == null || reason.isEmpty() ? "Status" : reason, headers, new ByteArrayInputStream(data));
    }

    private void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!wasDestroyCalled()) callback.run();
        });
    }

    /** A request as the engine hands it to the client. */
    public static final class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean main;
        private final String method;
        private final boolean gesture;

        public Request(String url, boolean main, String method, boolean gesture) {
            this.url = Uri.parse(url);
            this.main = main;
            this.method = method;
            this.gesture = gesture;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return main;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return gesture;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Map.of();
        }
    }
}
