// Stand-in for the device and the web layer: launches MainActivity in Robolectric with the account
// server stand-in on loopback and calls prepare as Capacitor's native-bridge.js does (see README).
package com.ellavia.nivo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  private static int callbacks;

  /** Gives Robolectric what the device has: a WebView package and a fresh AndroidKeyStore. */
  public static void device() {
    final PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  public static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Posts prepare(options) to the bridge and answers what came back through fromNative. */
  public static JSONObject prepare(final MainActivity activity, final JSONObject options) throws Exception {
    final WebView view = activity.getBridge().getWebView();
    final String id = String.valueOf(++callbacks);
    ((MessageHandler) shadowOf(view).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("type", "message").put("callbackId", id).put("pluginId", "NivoAndroidSession")
      .put("methodName", "prepare").put("options", options).toString());
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // Only the last evaluated script is read after each idle, unlike the web layer, which
      // receives every fromNative call, so an answer followed by a later evaluation is missed and
      // the call fails after 500 polls, at least ten seconds.
      final String answer = shadowOf(view).getLastEvaluatedJavascript();
      if (answer != null && answer.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.lastIndexOf(')')));
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no answer to prepare " + options);
  }

  @Test
  public void start() throws Exception {
    final String invite = System.getProperty("invite", "");
    final String path = System.getProperty("path", "/yardim");
    device();
    final AccountServer server = new AccountServer(Set.of(invite));
    try {
      System.out.println(prepare(launch(), new JSONObject().put("path", path).put("inviteToken", invite)));
      System.out.println(prepare(launch(), new JSONObject().put("path", path)));
    } finally {
      server.stop();
    }
  }
}
