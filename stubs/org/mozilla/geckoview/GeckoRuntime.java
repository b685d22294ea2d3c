/*
 * create only logs the settings; unlike GeckoView's, it starts no Gecko engine.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for GeckoView's GeckoRuntime: keeps its context and settings, and hands out the
 * extension and storage controllers.
 */
public class GeckoRuntime {
  final Context context;
  private final GeckoRuntimeSettings settings;
  private final WebExtensionController webExtensionController = new WebExtensionController(this);
  private final StorageController storageController = new StorageController();

  private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
    this.context = context;
    this.settings = settings;
  }

  public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
    Log.i("GeckoView", "GeckoRuntime.create " + settings);
    return new GeckoRuntime(context, settings);
  }

  public GeckoRuntimeSettings getSettings() {
    return settings;
  }

  public WebExtensionController getWebExtensionController() {
    return webExtensionController;
  }

  public StorageController getStorageController() {
    return storageController;
  }
}
