/*
 * Drives MainActivity under Robolectric to check the URL it loads, its WebView settings, its
 * photo-permission request and its back-press handling. A back press runs as a chain: the activity
 * first evaluates a script asking the page, and if the page answers unhandled it takes a history
 * step, and after that it shows an exit toast or finishes. Helpers press back, answer the last
 * evaluateJavascript callback and advance the main looper's clock. This lets the exit window and
 * the page timeout run without real waiting.
 */
package com.belrevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

/**
 * Instruments the app's own package too, next to the ServiceWorkerController shadow the Bridge
 * needs at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class, instrumentedPackages = "com.belrevo.app")
public class MainActivityTest {
    /**
     * The tests look for this text in the last evaluated script to tell whether the activity fell
     * back to the page's own history step.
     */
    private static final String HISTORY_SCRIPT = "history.back()";

    @Before
    public void setUp() {
        // Stands for the device's WebView package, which Capacitor checks at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "webview";
        webViewPackage.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, so the Bridge and its WebView exist when this
        // returns; every call builds a new activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    private static void back(MainActivity activity) {
        // Goes through the dispatcher, so the activity's registered back callback gets the press
        // as it would on a device.
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    private static void idle(long millis) {
        // Advances the main looper's fake clock and runs every task due by then; with 0 it runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void answer(ShadowWebView web, String value) {
        // Answers whatever script the activity evaluated last, then idles so any follow-up the
        // activity posts to the main looper runs before the test checks it.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle(0);
    }

    @Test
    public void startLoadsBundledApp() throws Exception {
        MainActivity activity = start();
        assertEquals("https://localhost", web(activity).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
    }

    @Test
    public void webViewIsReadyForUploads() {
        MainActivity activity = start();
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        assertTrue(settings.getAllowFileAccess() && settings.getAllowContentAccess());
        assertTrue(settings.getDomStorageEnabled() && settings.getJavaScriptEnabled());
        // Camera capture in Capacitor's file chooser hands its photo out through the app's FileProvider.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo.jpg");
        assertEquals("content://com.belrevo.app.fileprovider/my_images/Pictures/photo.jpg",
                FileProvider.getUriForFile(activity, "com.belrevo.app.fileprovider", photo).toString());
    }

    @Test
    public void requestsPhotoPermissionOnlyWhenNotGranted() {
        PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        assertEquals(2401, request.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void backGoesToPageThenNativeHistoryThenPageHistory() {
        MainActivity activity = start();
        ShadowWebView web = web(activity);
        // Each of these answers counts as handled by the page, so no history step follows.
        for (String handled : new String[] {"1", "\"1\"", "true"}) {
            back(activity);
            assertTrue(web.getLastEvaluatedJavascript().contains("__lbHandleSystemBack"));
            answer(web, handled);
            assertFalse(web.getLastEvaluatedJavascript().contains(HISTORY_SCRIPT));
        }
        // When the previous entry is one of these shell URLs, the activity evaluates
        // history.back() instead of calling native goBack; answering "1" ends each press there.
        for (String shell : new String[] {"", "about:blank", "file:///x", "content://android_asset/x", "http://localhost/", "https://localhost/a"}) {
            web.pushEntryToHistory(shell);
            web.pushEntryToHistory("https://webapp.example/current");
            back(activity);
            answer(web, "0");
            assertTrue(shell, web.getLastEvaluatedJavascript().contains(HISTORY_SCRIPT));
            answer(web, "1");
        }
        // goBack stayed unused in every shell case, so the count of 1 below comes only from the
        // real previous page.
        assertEquals(0, web.getGoBackInvocations());

        web.pushEntryToHistory("https://webapp.example/previous");
        web.pushEntryToHistory("https://webapp.example/current");
        back(activity);
        answer(web, "0");
        assertEquals(1, web.getGoBackInvocations());
        // A native back step uses up the press, so no exit toast is shown and the activity does
        // not finish.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    private static void backUnhandled(MainActivity activity) {
        // The first "0" declines the page question and the second declines the history step, which
        // leaves the press to the exit logic.
        back(activity);
        answer(web(activity), "0");
        answer(web(activity), "0");
    }

    @Test
    public void secondBackWithinWindowExits() {
        idle(5000); // a device's clock is far past the exit window
        MainActivity activity = start();
        backUnhandled(activity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Press Back again to exit"));

        // 2300 ms is outside the exit window, so this press only shows a second toast.
        idle(2300);
        backUnhandled(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // 2000 ms is inside the window, so the activity finishes; together these pin the window
        // between 2000 and 2300 ms.
        idle(2000);
        backUnhandled(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredPageFallsBackAfterTimeout() {
        MainActivity activity = start();
        ShadowWebView web = web(activity);
        back(activity);
        ValueCallback<String> pageAsked = web.getLastEvaluatedJavascriptCallback();
        back(activity);
        // A press while the page question is still pending evaluates nothing new.
        assertSame(pageAsked, web.getLastEvaluatedJavascriptCallback());

        // With no answer after 450 ms, the activity moves on to the history step.
        idle(450);
        ValueCallback<String> historyAsked = web.getLastEvaluatedJavascriptCallback();
        assertTrue(web.getLastEvaluatedJavascript().contains(HISTORY_SCRIPT));
        // The late page answer must not start another evaluation.
        pageAsked.onReceiveValue("0");
        idle(0);
        assertSame(historyAsked, web.getLastEvaluatedJavascriptCallback());
    }
}
