/*
 * Stand-in for the host's WebView engine: a Robolectric shadow of ServiceWorkerController, whose
 * real getInstance() needs a device. Its settings keep what is set; no service worker ever runs.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces getInstance() with one shared controller whose settings just store and return each
 * value.
 */
@Implements(ServiceWorkerController.class)
public class EngineServiceWorkers {
    private static final Settings SETTINGS = new Settings();
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return SETTINGS;
        }

        // The client is dropped here, unlike Android, where its shouldInterceptRequest sees
        // service worker fetches.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    private static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            contentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return contentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            fileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return fileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean block) {
            blockNetworkLoads = block;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
