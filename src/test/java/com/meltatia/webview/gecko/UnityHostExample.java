package com.meltatia.webview.gecko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README's start command; `mvn test` skips it): Unity's part and no more. It prints
 * what the constructor says and every message sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void start() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    GeckoWebView.setPixelDensity(2f);
    GeckoWebView.setRemoteDebuggingEnabled(true);
    try {
      GeckoWebView webView = new GeckoWebView("WebViewPrefab", 1, 1280, 720, false, false, false, (text, object) -> System.out.println("Event: " + text), null);
      webView.loadHtml("<h1>Hello from Unity</h1>");
      shadowOf(Looper.getMainLooper()).idle();
    } catch (Exception exception) {
      System.out.println("new GeckoWebView(...) threw: " + exception.getMessage());
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("UnitySendMessage: " + item.msg);
    }
  }
}
