/*
 * The start: plays the Android host under Robolectric. It starts the server stand-in on the site
 * folder given by -Dsite (else stubs/site), gives the device a WebView provider and
 * picture-in-picture, launches the real MainActivity with window focus, waits for the load and
 * prints the screen. With -Dlink it taps that link in the page and, if an overlay is started,
 * launches OverlayActivity the same way and prints its state.
 * Run: mvn -q test -Dtest=Host [-Dsite=DIR] [-Dlink=URL]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import app.prisato.portal.MainActivity;
import app.prisato.portal.OverlayActivity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void start() throws Exception {
        String site = System.getProperty("site", "");
        if (!site.isEmpty()) Server.site = Path.of(site);
        Server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Unlike a device, whose package manager reports picture-in-picture only when the hardware
        // supports it, this host always reports the feature as present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PackageInfo engine = new PackageInfo();
        engine.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(engine);
        Activity main = launch(Robolectric.buildActivity(MainActivity.class));
        String link = System.getProperty("link", "");
        WebView browser = find(main.getWindow().getDecorView(), WebView.class);
        if (link.isEmpty() || browser == null) return;
        System.out.println("tap " + link);
        ((EngineWebView) Shadow.extract(browser)).navigate(link);
        EngineWebView.settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            show(main.getWindow().getDecorView(), "");
            return;
        }
        Activity overlay = launch(Robolectric.buildActivity(OverlayActivity.class, started));
        System.out.println("picture-in-picture " + overlay.isInPictureInPictureMode()
                + ", finishing " + overlay.isFinishing() + ", toast " + ShadowToast.getTextOfLatestToast());
    }

    private static Activity launch(ActivityController<? extends Activity> controller) {
        // On a device the system grants window focus after the window is shown; here setup() runs
        // create, start, post-create, resume and visible, and focus is then delivered by hand.
        controller.setup().windowFocusChanged(true);
        EngineWebView.settle();
        System.out.println("== " + controller.get().getClass().getSimpleName());
        show(controller.get().getWindow().getDecorView(), "");
        return controller.get();
    }

    private static void show(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\""
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            System.out.println(indent + "WebView " + url);
            WebResourceResponse page = ((EngineWebView) Shadow.extract(view)).answers.get(String.valueOf(url));
            if (page != null) {
                System.out.println(indent + "  " + page.getStatusCode() + " " + page.getMimeType());
                page.getResponseHeaders().forEach((name, value) -> System.out.println(indent + "  " + name + ": " + value));
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
