/*
 * Test stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: a
 * Robolectric shadow whose getInstance returns one controller that keeps the client the app sets.
 */
package com.dratabex.twopython;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  static ServiceWorkerClient client;
  private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
  };

  @Implementation protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
