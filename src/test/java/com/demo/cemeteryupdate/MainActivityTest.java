/*
 * The start: MainActivity under Robolectric, this app's Android host, builds the Capacitor bridge
 * with both plugins. start gives the host what Robolectric lacks: a WebView package for Capacitor's
 * version check and, through robolectric.properties, a ServiceWorkerController that does nothing.
 */
package com.demo.cemeteryupdate;

import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static MainActivity start() {
        var webView = new PackageInfo();
        webView.packageName = "com.google.android.webview"; webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void bridgeExposesBothPlugins() {
        var bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("OfflineImagery"));
        assertNotNull(bridge.getPlugin("Rtk"));
    }
}
