package org.mozilla.geckoview;

import android.util.Log;

/**
 * Stand-in for GeckoView's MediaSession: whether it is active, and a muteAudio that logs.
 */
public class MediaSession {
  public interface Delegate {
    void onActivated(GeckoSession session, MediaSession mediaSession);

    void onDeactivated(GeckoSession session, MediaSession mediaSession);

    void onPause(GeckoSession session, MediaSession mediaSession);
  }

  private final boolean active;

  public MediaSession(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }

  public void muteAudio(boolean mute) {
    Log.i("GeckoView", "muteAudio " + mute);
  }
}
