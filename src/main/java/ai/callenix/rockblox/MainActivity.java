package ai.callenix.rockblox;

import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * BridgeActivity — boots the Capacitor WebView that hosts the game.
 *
 * Shows a full-immersive fullscreen. On notched / punch-hole screens the window uses
 * SHORT_EDGES so the content extends into the cutout area; the bars auto-hide behind a swipe.
 * If the WebView renderer process dies, the activity is rebuilt (at most twice per minute).
 */
public class MainActivity extends BridgeActivity {

    private boolean activityResumed = false;
    private boolean rendererRecoveryPending = false;

    /**
     * Static so the count and window survive recreate(), which builds a new instance; they reset
     * only when the process dies.
     */
    private static int rendererRecoveries = 0;
    private static long recoveryWindowStarted = 0;

    private boolean recoverRenderer(WebView view, RenderProcessGoneDetail detail) {
        // Only the bridge's own WebView is rebuilt; a null bridge means a rebuild is already under
        // way.
        if (bridge == null || bridge.getWebView() != view) return false;
        long now = SystemClock.elapsedRealtime();
        // Window of 60 s from the first crash in it. Example: crashes at 0 s, 10 s and 20 s give
        // counts 1, 2 and 3, so the third returns false.
        if (now - recoveryWindowStarted > 60_000L) {
            recoveryWindowStarted = now;
            rendererRecoveries = 0;
        }
        rendererRecoveries++;
        if (rendererRecoveries > 2) return false;

        Log.w("GameRenderer", "WebView renderer terminated; rebuilding activity. crashed="
                + detail.didCrash());

        Bridge old = bridge;
        // Cleared before teardown, so another callback for the same view stops at the check above.
        bridge = null;
        // Detach before destroy(), because a WebView still attached to a parent must not be
        // destroyed.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        old.onDestroy();
        view.destroy();

        rendererRecoveryPending = true;
        // Posted so recreate() runs after this callback has returned.
        getWindow().getDecorView().post(this::resumeRendererRecovery);
        return true;
    }

    private void resumeRendererRecovery() {
        // If the activity is paused, the pending flag keeps the request, and onResume retries it.
        if (!rendererRecoveryPending || !activityResumed || isFinishing() || isDestroyed()) {
            return;
        }
        rendererRecoveryPending = false;
        recreate();
    }

    /** Reports the device's preferred language tags to the web app. */
    @CapacitorPlugin(name = "GameDeviceLanguages")
    public static class GameDeviceLanguagesPlugin extends Plugin {
        @PluginMethod
        public void getLanguages(PluginCall call) {
            LocaleList locales = LocaleList.getDefault();
            JSArray languages = new JSArray();
            // An empty locale list yields an empty array.
            for (int i = 0; i < locales.size(); i++) {
                languages.put(locales.get(i).toLanguageTag());
            }
            JSObject result = new JSObject();
            result.put("languages", languages);
            call.resolve(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from bridgeBuilder.
        registerPlugin(GameDeviceLanguagesPlugin.class);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                return recoverRenderer(view, detail);
            }
        });
        super.onCreate(savedInstanceState);
        // Allow edge-to-edge drawing into the display cutout (SHORT_EDGES). API 28+ only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        resumeRendererRecovery();
        goImmersive();
    }

    @Override
    public void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) goImmersive(); // re-hide the bars after regaining focus
    }

    /** Hide NAVIGATION + STATUS bars and show them only transiently on an edge swipe. */
    private void goImmersive() {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

}
