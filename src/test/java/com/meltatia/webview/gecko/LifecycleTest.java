/*
 * Checks that muting, audio focus recovery, pause and resume, destroy, and crash, kill or close
 * notices reach the sessions and Unity. Each assertion counts or looks for calls that the sessions
 * wrote to the GeckoView log.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.mozilla.geckoview.MediaSession;
import org.robolectric.shadows.ShadowLog;

public class LifecycleTest extends GeckoWebViewTestBase {
  @Test
  public void mutingReachesActiveMediaSessions() throws Exception {
    GeckoWebView webView = create(null);
    webView.setAudioMuted(true);
    // An inactive media session is not muted. An active one gets muteAudio true as soon as it is
    // activated, and later setAudioMuted calls reach it too.
    webView.onActivated(null, new MediaSession(false));
    assertEquals(0, count("muteAudio true"));
    webView.onActivated(null, new MediaSession(true));
    assertEquals(1, count("muteAudio true"));
    webView.setAudioMuted(false);
    assertEquals(1, count("muteAudio false"));
    // A session whose muteAudio throws must not make setAudioMuted fail; the exception only shows
    // up in the log.
    webView.onActivated(null, new MediaSession(true) {
      @Override
      public void muteAudio(boolean mute) {
        throw new IllegalStateException("engine bug");
      }
    });
    webView.setAudioMuted(true);
    assertTrue(logged(null, "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: java.lang.IllegalStateException: engine bug"));
  }

  @Test
  public void audioFocusIsRecoveredOnlyWhenEnabled() throws Exception {
    GeckoWebView webView = create(null);
    String tone = "load data:text/html,<body><script>const context = new AudioContext();";
    // With recovery off, none of these calls loads the tone page.
    webView.onDeactivated(null, null);
    webView.onPause(null, null);
    webView.destroy();
    assertFalse(logged("GeckoView", tone));
    GeckoWebView.setAudioFocusRecoveryEnabled(true);
    // Once recovery is on, each of the four triggers, run alone on a cleared log, has to load the
    // tone page.
    for (Runnable trigger : Arrays.<Runnable>asList(() -> webView.onDeactivated(null, null), () -> webView.onPause(null, null), webView::destroy, GeckoWebView::restoreAudioFocus)) {
      ShadowLog.clear();
      trigger.run();
      assertTrue(logged("GeckoView", tone));
    }
    // The short real-time wait lets the delayed work come due before the main looper is idled.
    Thread.sleep(20);
    idle(); // the delayed retries run here, not in a later test
  }

  @Test
  public void lifecycleReachesTheSessions() throws Exception {
    GeckoWebView first = create(null);
    GeckoWebView second = create(null);
    first.pause();
    first.resume();
    // A pause and a resume on one view give exactly one setActive false.
    assertEquals(1, count("setActive false"));
    GeckoWebView.pauseAll();
    GeckoWebView.resumeAll();
    // Three setActive true calls come from the single resume plus one per view from resumeAll.
    assertEquals(3, count("setActive true"));
    second.destroy();
    assertTrue(logged("GeckoView", "surfaceDestroyed") && logged("GeckoView", "releaseDisplay") && logged("GeckoView", "close"));
    GeckoWebView.pauseAll();
    assertEquals(5, count("setActive false"));

    first.onCrash(null);
    first.onKill(null);
    first.onCloseRequest(null);
    // A crash, a kill and a close request each reach Unity, as HandleTerminated CRASHED,
    // HandleTerminated KILLED and HandleCloseRequested, in that order.
    assertEquals(Arrays.asList("HandleTerminated CRASHED", "HandleTerminated KILLED", "HandleCloseRequested "), last(events(), 3));
    assertNotNull(first.getNativeWebView());
    // getNativeWebView hands back the same object as getGeckoSession.
    assertSame(first.getNativeWebView(), first.getGeckoSession());
  }
}
