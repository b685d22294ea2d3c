package com.meltatia.webview.gecko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Behind the trial check: Unity's part (its activity, a web view created as a prefab does) and
 * GeckoWebView's static state set back before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeckoWebViewTestBase.NotExpired.class)
public abstract class GeckoWebViewTestBase {
  @Implements(GeckoWebView.class)
  public static class NotExpired extends ShadowGeckoWebView {
    @Implementation
    protected static boolean iet(String identifier) {
      return false;
    }
  }

  protected Activity activity;

  @Before
  public void setUpUnity() throws Exception {
    setStatic("runtimeResult", null);
    setStatic("builtInExtension", null);
    setStatic("instances", new ArrayList<GeckoWebView>());
    setStatic("sharedSession", null);
    setStatic("runtimeSettingsBuilder", new GeckoRuntimeSettings.Builder());
    setStatic("pixelDensity", 1f);
    setStatic("preferences", null);
    setStatic("locales", null);
    setStatic("xrContextSet", false);
    setStatic("storageEnabled", true);
    setStatic("userAgentMode", 0);
    setStatic("globalUserAgent", null);
    setStatic("audioFocusRecoveryEnabled", false);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = activity;
  }

  private static void setStatic(String name, Object value) throws Exception {
    Field field = GeckoWebView.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  protected static GeckoWebView create(StringAndObjectCallback eventCallback) throws Exception {
    GeckoWebView webView = new GeckoWebView("WebView", 1, 100, 50, false, false, false, eventCallback, null);
    idle();
    return webView;
  }

  /** Writes a page into the cache folder and gives its file URL. */
  protected String page(String name, String html) throws Exception {
    File file = new File(activity.getCacheDir(), name);
    Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
    return "file://" + file.getPath();
  }

  /** The URLs of the UrlChanged events, in order. */
  protected static List<String> urlChanges() throws Exception {
    List<String> urls = new ArrayList<>();
    for (String event : events()) {
      if (event.contains("meltatia.webview.urlChanged")) {
        urls.add(new JSONObject(event.substring(event.indexOf(' ') + 1)).getJSONObject("urlAction").getString("Url"));
      }
    }
    return urls;
  }

  @SuppressWarnings("unchecked")
  protected static <T> T valueOf(GeckoResult<T> result) {
    Object[] value = new Object[1];
    result.then(v -> {
      value[0] = v;
      return null;
    });
    return (T) value[0];
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The messages sent to Unity, as "HandleX message". */
  protected static List<String> events() {
    return logs("Unity").stream().map(m -> m.substring(m.indexOf(' ') + 1)).collect(Collectors.toList());
  }

  /** The messages logged under a tag, or under any tag when it is null. */
  protected static List<String> logs(String tag) {
    return (tag == null ? ShadowLog.getLogs() : ShadowLog.getLogsForTag(tag)).stream().map(log -> log.msg).collect(Collectors.toList());
  }

  /** The last n messages of a list. */
  protected static List<String> last(List<String> messages, int n) {
    return messages.subList(messages.size() - n, messages.size());
  }

  /** How many GeckoView stand-in log messages equal the given one. */
  protected static long count(String message) {
    return logs("GeckoView").stream().filter(message::equals).count();
  }

  protected static boolean logged(String tag, String text) {
    return logs(tag).stream().anyMatch(m -> m.contains(text));
  }
}
