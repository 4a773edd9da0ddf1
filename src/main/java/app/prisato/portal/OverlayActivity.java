/*
 * Shows one overlay link in a picture-in-picture window that holds a locked-down WebView. open
 * checks the link, closes any running overlay, parks the link in the static pending field and
 * starts the activity; onCreate takes and clears that link, builds the viewer and loads it. When
 * the window first gains focus the activity asks for picture-in-picture. Leaving that mode, a stop
 * navigation, a failed required fetch or a lost renderer all end in close. Each intercepted
 * request is either refused or answered by fetch, which downloads one of a fixed set of same-site
 * resources and attaches strict headers.
 */
package app.prisato.portal;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Rational;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class OverlayActivity extends Activity {
	private static final String ENTRY = "https://app.example/overlay";
	static final String STOP = "https://app.example/stop-overlay";
	// Overlay links carry a 64-digit lowercase hex fragment.
	private static final Pattern LINK = Pattern.compile(Pattern.quote(ENTRY) + "#[a-f0-9]{64}");
	private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; connect-src wss://app.example; frame-ancestors 'none'; base-uri 'none'; form-action 'none'";
	/**
	 * Hands the link from open to onCreate; while it is non-null a launch is in flight, so open
	 * ignores further links until onCreate or stopCurrent clears it.
	 */
	private static Uri pending;
	/**
	 * Held weakly so the static field never keeps a dead activity alive; close clears it only
	 * while it still points at that instance.
	 */
	private static WeakReference<OverlayActivity> current = new WeakReference<>(null);
	private WebView viewer;
	/**
	 * Set on the first focus gain so picture-in-picture is requested at most once per instance,
	 * even if focus toggles.
	 */
	private boolean requested;

	static boolean supported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	static boolean accepts(Uri link) {
		return link != null && LINK.matcher(link.toString()).matches();
	}

	static void stopCurrent() {
		pending = null;
		OverlayActivity active = current.get();
		if (active != null) active.close();
	}

	static void open(Activity host, Uri link) {
		// A second open during a launch is dropped here rather than replacing the pending link.
		if (!supported(host) || !accepts(link) || pending != null) return;
		stopCurrent();
		pending = link;
		try {
			host.startActivity(new Intent(host, OverlayActivity.class));
		} catch (IllegalStateException | SecurityException ignored) {
			// Clearing pending on failure keeps later opens from being ignored forever.
			pending = null;
			unavailable(host);
		}
	}

	private static void unavailable(Context context) {
		Toast.makeText(context, "Check your network and allow picture-in-picture for Portal.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Uri link = pending;
		// Consuming the link makes each open load at most once; a recreated instance finishes
		// instead of loading again.
		pending = null;
		if (saved != null || !accepts(link)
			|| !supported(this) || WebView.getCurrentWebViewPackage() == null) {
			finish();
			return;
		}
		current = new WeakReference<>(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		viewer = new WebView(this);
		MainActivity.configure(viewer, false);
		// Minimum sizes of 1 and a text zoom of 100 keep page text at its authored size whatever
		// the system font settings are.
		viewer.getSettings().setMinimumFontSize(1);
		viewer.getSettings().setMinimumLogicalFontSize(1);
		viewer.getSettings().setTextZoom(100);
		viewer.setHorizontalScrollBarEnabled(false);
		viewer.setVerticalScrollBarEnabled(false);
		viewer.setWebViewClient(new ViewerClient());
		setContentView(viewer);
		viewer.loadUrl(link.toString());
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (!focused || requested || viewer == null || isFinishing()) return;
		requested = true;
		try {
			// true means the mode was entered; false or an exception falls through to the message
			// and close.
			if (enterPictureInPictureMode(new PictureInPictureParams.Builder()
				.setAspectRatio(new Rational(16, 9)).build())) return;
		} catch (IllegalStateException | SecurityException ignored) {
		}
		unavailable(this);
		close();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean inPiP, Configuration newConfig) {
		super.onPictureInPictureModeChanged(inPiP, newConfig);
		if (!inPiP) close();
	}

	private void close() {
		// viewer is nulled before destroy, so repeated calls, such as close followed by onDestroy,
		// do nothing further; the view is detached from its parent before it is destroyed.
		if (current.get() == this) current.clear();
		WebView old = viewer;
		viewer = null;
		if (old != null) {
			if (old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);
			old.destroy();
		}
		if (!isFinishing()) finish();
	}

	@Override
	protected void onDestroy() {
		close();
		super.onDestroy();
	}

	// Loads one allowed resource directly, checking status, media type and size.
	private static WebResourceResponse fetch(String url, String mediaType) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try {
			// Redirects are not followed, so a 3xx reply fails the status check below.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(7_000);
			connection.setReadTimeout(8_000);
			connection.setRequestProperty("Accept-Encoding", "identity");
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();
			String contentType = connection.getContentType();
			if (contentType == null) throw new IOException();
			// For example "application/javascript; charset=utf-8" becomes
			// "application/javascript", which is accepted when text/javascript was asked for.
			String actualMediaType = contentType.split(";", 2)[0].trim();
			if (!mediaType.equalsIgnoreCase(actualMediaType)
				&& (!"text/javascript".equals(mediaType) || !"application/javascript".equalsIgnoreCase(actualMediaType))) throw new IOException();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream input = connection.getInputStream()) {
				byte[] buffer = new byte[8_192];
				for (int read; (read = input.read(buffer)) != -1; ) {
					// 2_097_152 is 2 × 1024 × 1024; the check runs before each write, so the body
					// never grows past 2 MiB.
					if (body.size() + read > 2_097_152) throw new IOException();
					body.write(buffer, 0, read);
				}
			}
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Security-Policy", CSP);
			headers.put("Cache-Control", "no-store");
			headers.put("Referrer-Policy", "no-referrer");
			headers.put("X-Content-Type-Options", "nosniff");
			return new WebResourceResponse(mediaType, "image/png".equals(mediaType) ? null : "utf-8", 200, "OK", headers,
				new ByteArrayInputStream(body.toByteArray()));
		} finally {
			connection.disconnect();
		}
	}

	private final class ViewerClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
			// Every navigation is cancelled by returning true, so the page can never leave; only a
			// main-frame move to STOP closes, posted to run after this callback returns.
			if (request.isForMainFrame() && STOP.equals(request.getUrl().toString())) source.post(() -> close());
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView source, WebResourceRequest request) {
			if (!"GET".equals(request.getMethod())) return MainActivity.denied();
			String url = request.getUrl().toString();
			String mediaType;
			// The entry URL and any valid link are both fetched as plain ENTRY, so the fragment
			// never reaches fetch.
			if (request.isForMainFrame() && (ENTRY.equals(url) || accepts(request.getUrl()))) {
				mediaType = "text/html";
				url = ENTRY;
			} else if (!request.isForMainFrame()) {
				if ("https://app.example/assets/stream.js".equals(url)) mediaType = "text/javascript";
				else if ("https://app.example/assets/stream.css".equals(url)) mediaType = "text/css";
				else if ("https://app.example/favicon.png".equals(url)) mediaType = "image/png";
				else return MainActivity.denied();
			} else {
				return MainActivity.denied();
			}
			try {
				return fetch(url, mediaType);
			} catch (IOException ignored) {
				// This callback runs off the UI thread. A failed page, script or style shows the
				// message and closes, while a missing favicon is simply refused; the source check
				// skips a viewer that close has already replaced.
				if (!"image/png".equals(mediaType)) runOnUiThread(() -> {
					if (source == viewer) {
						unavailable(OverlayActivity.this);
						close();
					}
				});
				return MainActivity.denied();
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView source, RenderProcessGoneDetail detail) {
			// Returning true reports the crash as handled, so the app process is not killed along
			// with the renderer.
			close();
			return true;
		}
	}
}
