package ai.callenix.rockblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ai.callenix.rockblox");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchLoadsWebAppWithPlugin() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("GameDeviceLanguages"));
    }
}
