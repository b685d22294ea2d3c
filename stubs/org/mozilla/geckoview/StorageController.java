package org.mozilla.geckoview;

import android.util.Log;

/**
 * Stand-in for GeckoView's StorageController: logs what it is asked to clear.
 */
public class StorageController {
  public static class ClearFlags {
    public static final long ALL = 512;
  }

  public GeckoResult<Void> clearData(long flags) {
    Log.i("GeckoView", "clearData " + flags);
    return GeckoResult.fromValue(null);
  }
}
