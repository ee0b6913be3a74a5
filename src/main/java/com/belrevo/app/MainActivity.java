/*
 * A Capacitor bridge activity that, on creation, turns on file, content, DOM storage and
 * JavaScript access in the bridge's WebView, asks for the image-reading permission that fits the
 * SDK level, and takes over system back. A back press first asks a page-side JavaScript hook. If
 * the hook does not report it handled, the activity tries native WebView history, then JavaScript
 * history, then a press-twice-to-exit prompt. A main-thread handler and one in-flight flag allow
 * only one back action at a time. Whichever of the JavaScript reply or a timeout runs first clears
 * the flag and decides what happens.
 */
package com.belrevo.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final int MEDIA_PERMISSION_REQUEST = 2401;
    /** How long to wait for the page's back handler to answer before falling back. */
    private static final long BACK_JS_TIMEOUT_MS = 450L;
    /**
     * Example: a first unhandled back at t=0 shows the toast; a second at t=2000 is within 2200
     * and exits, while one at t=2500 only shows the toast again.
     */
    private static final long EXIT_CONFIRM_WINDOW_MS = 2200L;

    /**
     * A value of 0 means no prompt is pending, because the current wall-clock time minus 0 is far
     * beyond the window.
     */
    private long lastExitPromptAt = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from dispatch until the JavaScript reply or the timeout; back presses in between are
     * dropped.
     */
    private boolean backActionInFlight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWebViewForUploads();
        requestMediaPermissionsIfNeeded();
        registerBackHandling();
    }

    /**
     * Routes system back first to {@code window.__lbHandleSystemBack} in the page; if that
     * does not handle it, does WebView/history back, then double-back to exit.
     */
    private void registerBackHandling() {
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        handleSystemBack();
                    }
                }
        );
    }

    private void handleSystemBack() {
        if (backActionInFlight) {
            return;
        }
        final WebView webView;
        if (bridge != null) {
            webView = bridge.getWebView();
        } else {
            webView = null;
        }
        // With no WebView there is nothing to navigate, so the whole task is closed at once.
        if (webView == null) {
            finishAffinity();
            return;
        }

        backActionInFlight = true;
        final Runnable timeoutFallback = () -> {
            if (!backActionInFlight) {
                return;
            }
            backActionInFlight = false;
            navigateBackOrExit(webView);
        };
        // The timeout is scheduled before the script runs, so a page that never answers still gets
        // the fallback after 450 ms.
        mainHandler.postDelayed(timeoutFallback, BACK_JS_TIMEOUT_MS);

        // Yields '1' only when the hook exists and returns truthy; a missing hook or a thrown
        // error yields '0'.
        final String script =
            "(function(){try{return (window.__lbHandleSystemBack&&window.__lbHandleSystemBack())?'1':'0';}catch(e){return '0';}})()";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Rechecking the flag drops a reply that arrives after the timeout already fell
                // back, so navigation never happens twice.
                mainHandler.post(() -> {
                    if (!backActionInFlight) {
                        return;
                    }
                    mainHandler.removeCallbacks(timeoutFallback);
                    backActionInFlight = false;
                    if (isTruthyJs(value)) {
                        return;
                    }
                    navigateBackOrExit(webView);
                });
            }
        });
    }

    private void navigateBackOrExit(WebView webView) {
        // Native back is used only when the previous entry is a real page; otherwise JavaScript
        // history is tried.
        if (webView.canGoBack() && !previousHistoryIsShellOnly(webView)) {
            webView.goBack();
            return;
        }
        // Goes back in page history when it holds more than one entry; a '0' reply leads to the
        // exit prompt.
        final String script =
            "(function(){try{if(window.history&&window.history.length>1){window.history.back();return '1';}return '0';}catch(e){return '0';}})()";
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                mainHandler.post(() -> {
                    if (isTruthyJs(value)) {
                        return;
                    }
                    promptOrExitApp();
                });
            }
        });
    }

    /**
     * True when there is no previous native history entry, or that entry is only the
     * bundled shell or a blank page; in that case JS history is tried instead.
     */
    private boolean previousHistoryIsShellOnly(WebView webView) {
        try {
            WebBackForwardList list = webView.copyBackForwardList();
            int currentIndex = list.getCurrentIndex();
            // An index of 0 means the current entry is the first one, so there is nothing native
            // to return to.
            if (currentIndex <= 0) {
                return true;
            }
            WebHistoryItem item = list.getItemAtIndex(currentIndex - 1);
            if (item == null) {
                return true;
            }
            return isShellOrBlankUrl(item.getUrl());
        } catch (Exception ignored) {
            // If reading the list fails, the previous entry is treated as a real page, so native
            // goBack still runs.
            return false;
        }
    }

    private static boolean isShellOrBlankUrl(String url) {
        if (url == null || url.isEmpty()) {
            return true;
        }
        // Lowercasing with Locale.US keeps the prefix checks case-insensitive whatever the device
        // locale is.
        String u = url.toLowerCase(Locale.US);
        if (u.startsWith("about:") || u.startsWith("file:")) {
            return true;
        }
        if (u.contains("android_asset")) {
            return true;
        }
        if (u.startsWith("http://localhost") || u.startsWith("https://localhost")) {
            return true;
        }
        return false;
    }

    private void promptOrExitApp() {
        long now = System.currentTimeMillis();
        if (now - lastExitPromptAt <= EXIT_CONFIRM_WINDOW_MS) {
            // Resetting means a later launch of the same instance starts without a pending prompt.
            lastExitPromptAt = 0;
            finishAffinity();
            return;
        }
        lastExitPromptAt = now;
        Toast.makeText(this, "Press Back again to exit Gujarati Vaishnav", Toast.LENGTH_SHORT).show();
    }

    private static boolean isTruthyJs(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // evaluateJavascript returns JSON, so the scripts' '1' arrives quoted as "1"; both raw and
        // quoted forms count, while "0" or null do not.
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "\"1\"".equals(v) || "\"true\"".equalsIgnoreCase(v);
    }

    private void configureWebViewForUploads() {
        // Settings are applied only when the bridge already has a WebView at this point in
        // onCreate.
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
    }

    private void requestMediaPermissionsIfNeeded() {
        List<String> needed = new ArrayList<>();
        // API 33 and above use READ_MEDIA_IMAGES, and older versions use READ_EXTERNAL_STORAGE. A
        // permission is listed only if not yet granted, and an empty list shows no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), MEDIA_PERMISSION_REQUEST);
        }
    }
}
