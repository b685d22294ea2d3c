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
 * The start: does Unity's part and no more. Unity's activity becomes UnityPlayer.currentActivity,
 * the C# side sets a few options at start-up, and a prefab creates a web view and loads a page.
 * Every message sent to Unity, and what the constructor says, is printed. Run it with README's
 * start command; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  @Test
  public void start() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    System.out.println("SetPixelDensity: " + GeckoWebView.setPixelDensity(2f));
    GeckoWebView.setRemoteDebuggingEnabled(true);
    GeckoWebView.setAutoplayEnabled(true);
    try {
      GeckoWebView webView = new GeckoWebView("WebViewPrefab", 1, 1280, 720, false, false, false, (text, object) -> System.out.println("Event callback: " + text + " " + object), null);
      webView.loadHtml("<h1>Hello from Unity</h1>");
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("Created the web view.");
    } catch (Exception exception) {
      System.out.println("new GeckoWebView(...) threw: " + exception.getMessage());
    }
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
      System.out.println("UnitySendMessage: " + item.msg);
    }
  }
}
