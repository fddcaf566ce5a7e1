// Stand-in for the device's WebView service worker controller, which Robolectric lacks:
// getInstance() answers a controller that does nothing.
package com.ellavia.nivo;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Null here, where the real controller returns a settings object.
        return null;
      }

      @Override
      public void setServiceWorkerClient(final ServiceWorkerClient client) {}
    };
  }
}
