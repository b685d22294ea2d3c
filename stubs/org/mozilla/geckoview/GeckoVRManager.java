package org.mozilla.geckoview;

import android.util.Log;

/**
 * Stand-in for GeckoView's GeckoVRManager: logs the context it is given.
 */
public class GeckoVRManager {
  public static void setExternalContext(long externalContext) {
    Log.i("GeckoView", "setExternalContext " + externalContext);
  }
}
