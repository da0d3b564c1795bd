// Stand-in for a device's WebView provider, which Robolectric lacks: shadows, registered in
// robolectric.properties, that report an installed WebView and give a service worker controller.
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

    @Implements(WebView.class)
    public static class ShadowProviderWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            // A fixed package, where Android reports whichever WebView provider is installed.
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            info.versionName = "120.0";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ShadowProviderServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, unlike Android, whose controller returns a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // No service workers run here, so the client is never called.
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
