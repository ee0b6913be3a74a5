/*
 * Replaces ServiceWorkerController.getInstance() with a stub during tests, so Capacitor's Bridge
 * can start under Robolectric.
 */
package com.belrevo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the device's WebView: Robolectric serves no ServiceWorkerController, which Capacitor's Bridge asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call returns a new stub whose settings are null and which drops any client it is
        // given.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
