/*
 * Checks that building a GeckoWebView under the plain Robolectric runner, with a real Activity set
 * as Unity's current one, fails with a message saying the trial has expired.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import android.app.Activity;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {
  @Test
  public void theNativeStandInKeepsTheTrialExpired() {
    UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    Exception exception = assertThrows(Exception.class, () -> new GeckoWebView("WebView", 1, 100, 50, false, false, false, null, null));
    assertTrue(exception.getMessage().startsWith("Your trial of ") && exception.getMessage().contains(" has expired."));
  }
}
