package org.mozilla.geckoview;

import android.util.Log;
import java.io.InputStream;
import org.json.JSONObject;

/**
 * Stand-in for GeckoView's extension controllers: the runtime's installs built-in extensions by
 * reading their manifest.json from the assets folder that resource://android/assets/ names; a
 * session's records the message delegate it is given.
 */
public class WebExtensionController {
  private static final String ASSETS_PREFIX = "resource://android/assets/";
  private final GeckoRuntime runtime;

  WebExtensionController(GeckoRuntime runtime) {
    this.runtime = runtime;
  }

  public GeckoResult<WebExtension> installBuiltIn(String uri) {
    if (!uri.startsWith(ASSETS_PREFIX)) {
      return GeckoResult.fromException(new IllegalArgumentException("Not a built-in extension: " + uri));
    }
    String folder = uri.substring(ASSETS_PREFIX.length());
    try (InputStream input = runtime.context.getAssets().open(folder + (folder.endsWith("/") ? "" : "/") + "manifest.json")) {
      JSONObject json = new JSONObject(GeckoSession.readAll(input));
      String id = json.getJSONObject("browser_specific_settings").getJSONObject("gecko").getString("id");
      Log.i("GeckoView", "installed " + id + " from " + uri);
      return GeckoResult.fromValue(new WebExtension(id));
    } catch (Exception exception) {
      return GeckoResult.fromException(exception);
    }
  }

  /**
   * The id is ignored and the install always runs, whereas GeckoView skips it when that extension
   * is already installed.
   */
  public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
    return installBuiltIn(uri);
  }

  /**
   * This only logs and drops the delegate, so onConnect is never called here, unlike GeckoView.
   */
  public void setMessageDelegate(WebExtension extension, WebExtension.MessageDelegate delegate, String nativeApp) {
    Log.i("GeckoView", "setMessageDelegate " + (extension == null ? null : extension.id) + " " + nativeApp);
  }
}
