/*
 * Robolectric tests that start MainActivity through the package's launch intent. They check that
 * the bridge loads the local web app with the GameDeviceLanguages plugin and keeps the system bars
 * hidden, and that a plugin call posted from the page gets the device languages back. They also
 * check that renderer crashes recreate the activity only up to a limit. Work the activity posts to
 * the main looper runs only when a test drains it with idle.
 */
package ai.callenix.rockblox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.LocaleList;
import android.os.Looper;
import android.view.WindowInsets.Type;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        // setup drives the activity through create, start and resume, using the same intent a
        // launcher would send.
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("ai.callenix.rockblox")).setup();
    }

    private static void idle() {
        // Runs only tasks already queued on the main looper, such as posted plugin answers or a
        // posted recreate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsWebAppWithPlugin() {
        MainActivity activity = launch().get();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("GameDeviceLanguages"));
    }

    @Test
    public void fullscreenHidesBarsOnResumeAndOnFocus() {
        MainActivity activity = launch().get();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        int bars = Type.statusBars() | Type.navigationBars();
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
        // Shows the bars again first, so the assert below proves that regaining focus hides them
        // anew.
        insets.show(bars);
        activity.onWindowFocusChanged(true);
        assertEquals(0, insets.getRequestedVisibleTypes() & bars);
    }

    @Test
    public void pageGetsDeviceLanguagesInOrder() throws Exception {
        // Set before launch so the plugin sees it; fr-CA comes first to show the order is kept.
        LocaleList.setDefault(LocaleList.forLanguageTags("fr-CA,en-US"));
        WebView webView = launch().get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":"
                + "\"message\",\"callbackId\":\"7\",\"pluginId\":\"GameDeviceLanguages\",\"methodName\":"
                + "\"getLanguages\",\"options\":{}}");
        // Waits up to about two seconds (100 rounds of 20 ms), draining the looper each round so
        // an answer posted back to the main thread gets evaluated.
        for (int i = 0; i < 100 && shadowOf(webView).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative({") && answer.contains(
                "\"callbackId\":\"7\"") && answer.contains("{\"languages\":[\"fr-CA\",\"en-US\"]}"));
    }

    /**
     * Reports a crashed renderer for view through the bridge WebView's client and returns whether
     * the client handled it.
     */
    private static boolean crash(MainActivity activity, WebView view) {
        return shadowOf(activity.getBridge().getWebView()).getWebViewClient().onRenderProcessGone(view,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
    }

    @Test
    public void rendererCrashRecreatesActivityTwicePerMinute() {
        // Moves the clock more than a minute forward before launch, the window the crash limit is
        // counted in.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        // A crash of some other WebView is declined.
        assertFalse(crash(activity, new WebView(activity)));
        // The bridge's own crash is handled: the view is detached and destroyed and the bridge
        // dropped.
        assertTrue(crash(activity, webView));
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(activity.getBridge());
        // Once handled, a further report for the same view, even with null detail, is declined.
        assertFalse(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        // The recreate is posted, so it runs only after the looper is drained.
        idle();
        assertTrue(activity.isDestroyed());
        MainActivity recreated = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertNotSame(webView, recreated.getBridge().getWebView());

        // A paused activity handles the crash but recreates only once resumed.
        ActivityController<MainActivity> paused = launch().pause();
        activity = paused.get();
        assertTrue(crash(activity, activity.getBridge().getWebView()));
        idle();
        assertFalse(activity.isDestroyed());
        paused.resume();
        idle();
        assertTrue(activity.isDestroyed());
        // A third crash within the minute is declined even on a new instance, so the count
        // outlives one activity.
        assertFalse(crash(recreated, recreated.getBridge().getWebView()));
    }
}
