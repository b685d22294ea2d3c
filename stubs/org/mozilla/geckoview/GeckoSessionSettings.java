/*
 * The builder's build and the setters log what they get, which GeckoView's do not, and nothing
 * here applies the settings to a session.
 */
package org.mozilla.geckoview;

import android.util.Log;

/**
 * Stand-in for GeckoView's GeckoSessionSettings. The setters of built settings log what they got.
 */
public class GeckoSessionSettings {
  public static final int USER_AGENT_MODE_MOBILE = 0;
  public static final int USER_AGENT_MODE_DESKTOP = 1;

  public static class Builder {
    private final GeckoSessionSettings settings = new GeckoSessionSettings();

    public Builder usePrivateMode(boolean flag) {
      settings.privateMode = flag;
      return this;
    }

    public Builder userAgentMode(int mode) {
      settings.userAgentMode = mode;
      return this;
    }

    public Builder userAgentOverride(String userAgent) {
      settings.userAgentOverride = userAgent;
      return this;
    }

    public Builder suspendMediaWhenInactive(boolean flag) {
      settings.suspendMediaWhenInactive = flag;
      return this;
    }

    public GeckoSessionSettings build() {
      Log.i("GeckoView", "session settings " + settings);
      return settings;
    }
  }

  private boolean privateMode;
  private int userAgentMode;
  private String userAgentOverride;
  private boolean suspendMediaWhenInactive;

  public void setUserAgentMode(int mode) {
    userAgentMode = mode;
    Log.i("GeckoView", "setUserAgentMode " + mode);
  }

  public void setUserAgentOverride(String userAgent) {
    userAgentOverride = userAgent;
    Log.i("GeckoView", "setUserAgentOverride " + userAgent);
  }

  @Override
  public String toString() {
    return "privateMode=" + privateMode + " userAgentMode=" + userAgentMode + " userAgentOverride=" + userAgentOverride + " suspendMediaWhenInactive=" + suspendMediaWhenInactive;
  }
}
