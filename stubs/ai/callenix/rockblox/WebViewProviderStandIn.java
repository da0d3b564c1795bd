// Stand-in for the WebView provider that a device has and Robolectric lacks: Robolectric shadows,
// registered in src/test/resources/robolectric.properties, that report an installed WebView
// package and hand out a service worker controller for Capacitor's bridge.
package ai.callenix.rockblox;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {}

    @Implements(WebView.class)
    public static class ShadowProviderWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            info.versionName = "120.0.0.0";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowProviderServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            private ServiceWorkerClient client;

            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                this.client = client;
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
