/*
 * Each load runs synchronously, so its delegate calls have all happened before load, goBack,
 * goForward or reload returns; GeckoView loads asynchronously in its engine.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for GeckoView's GeckoSession: a tab. Loads run the page cycle through the delegates in
 * the engine's order, with a history list; file:, data:, about: and http(s) URIs are read for
 * real, and other responses than pages go to onExternalResponse. What only the engine can start
 * (prompts, popups, permissions, crashes, extension ports) is not simulated.
 */
public class GeckoSession {
  public static final int FINDER_FIND_BACKWARDS = 1;
  public static final int HEADER_FILTER_UNRESTRICTED_UNSAFE = 1;

  private final GeckoSessionSettings settings;
  private final SessionTextInput textInput = new SessionTextInput();
  private final PanZoomController panZoomController = new PanZoomController();
  private final SessionFinder finder = new SessionFinder(this);
  private final WebExtensionController webExtensionController = new WebExtensionController(null);
  private ContentDelegate contentDelegate;
  private NavigationDelegate navigationDelegate;
  private ProgressDelegate progressDelegate;
  private PermissionDelegate permissionDelegate;
  private List<String> history = new ArrayList<>();
  private int index = -1;
  String pageText = "";

  public GeckoSession(GeckoSessionSettings settings) {
    this.settings = settings;
  }

  public GeckoSessionSettings getSettings() {
    return settings;
  }

  public SessionTextInput getTextInput() {
    return textInput;
  }

  public PanZoomController getPanZoomController() {
    return panZoomController;
  }

  public SessionFinder getFinder() {
    return finder;
  }

  public WebExtensionController getWebExtensionController() {
    return webExtensionController;
  }

  public void setContentDelegate(ContentDelegate delegate) {
    contentDelegate = delegate;
  }

  public void setNavigationDelegate(NavigationDelegate delegate) {
    navigationDelegate = delegate;
  }

  public void setProgressDelegate(ProgressDelegate delegate) {
    progressDelegate = delegate;
  }

  /**
   * Ignores the delegate, where GeckoView stores it and reports media sessions to it.
   */
  public void setMediaSessionDelegate(MediaSession.Delegate delegate) {
  }

  public void setPermissionDelegate(PermissionDelegate delegate) {
    permissionDelegate = delegate;
  }

  /**
   * The engine asks this delegate for permissions.
   */
  public PermissionDelegate getPermissionDelegate() {
    return permissionDelegate;
  }

  /**
   * The prompt delegate is dropped, so no prompt reaches it; GeckoView keeps it and calls it for
   * page prompts.
   */
  public void setPromptDelegate(PromptDelegate delegate) {
  }

  /**
   * The runtime argument is ignored; GeckoView's open attaches the session to it.
   */
  public void open(GeckoRuntime runtime) {
    Log.i("GeckoView", "open");
    load(new Loader().uri("about:blank"));
  }

  /**
   * Only logs, as stop, setActive and setFocused below do; in GeckoView these close the session,
   * halt loading and change its active and focus state.
   */
  public void close() {
    Log.i("GeckoView", "close");
  }

  public void load(Loader loader) {
    Log.i("GeckoView", "load " + loader.uri + " " + loader.headers);
    visit(loader.uri, loader.headers, true);
  }

  public void goBack() {
    if (index > 0) {
      visit(history.get(--index), null, false);
    }
  }

  public void goForward() {
    if (index < history.size() - 1) {
      visit(history.get(++index), null, false);
    }
  }

  public void reload() {
    if (index >= 0) {
      visit(history.get(index), null, false);
    }
  }

  public void restoreState(SessionState state) {
    history = new ArrayList<>(state.history);
    index = state.index;
    reload();
  }

  public void stop() {
    Log.i("GeckoView", "stop");
  }

  public void setActive(boolean active) {
    Log.i("GeckoView", "setActive " + active);
  }

  public void setFocused(boolean focused) {
    Log.i("GeckoView", "setFocused " + focused);
  }

  public GeckoDisplay acquireDisplay() {
    return new GeckoDisplay();
  }

  public void releaseDisplay(GeckoDisplay display) {
    Log.i("GeckoView", "releaseDisplay");
  }

  private void visit(String uri, Map<String, String> headers, boolean addToHistory) {
    // Without a progress delegate nothing loads and history is untouched; GeckoView loads whether
    // or not delegates are set.
    if (progressDelegate == null) {
      return;
    }
    WebResponse response;
    try {
      response = fetch(uri, headers);
    } catch (IOException exception) {
      progressDelegate.onPageStart(this, uri);
      int code = exception instanceof FileNotFoundException ? WebRequestError.ERROR_FILE_NOT_FOUND : WebRequestError.ERROR_CONNECTION_REFUSED;
      // The GeckoResult onLoadError returns is dropped, while GeckoView shows the error page at
      // the URI it resolves to.
      navigationDelegate.onLoadError(this, uri, new WebRequestError(code));
      progressDelegate.onPageStop(this, false);
      return;
    }
    if (response == null) {
      progressDelegate.onPageStart(this, uri);
      progressDelegate.onPageStop(this, false);
      return;
    }
    String type = response.headers.get("content-type");
    String disposition = response.headers.get("content-disposition");
    if ((disposition != null && disposition.contains("attachment")) || (type != null && !type.startsWith("text/"))) {
      contentDelegate.onExternalResponse(this, response);
      return;
    }
    try (InputStream body = response.body) {
      pageText = readAll(body).replaceAll("<[^>]*>", "");
    } catch (IOException exception) {
      pageText = "";
    }
    if (addToHistory) {
      history.subList(index + 1, history.size()).clear();
      history.add(uri);
      index++;
    }
    progressDelegate.onPageStart(this, uri);
    navigationDelegate.onLocationChange(this, uri);
    progressDelegate.onProgressChange(this, 100);
    progressDelegate.onSessionStateChange(this, new SessionState(history, index));
    navigationDelegate.onCanGoBack(this, index > 0);
    navigationDelegate.onCanGoForward(this, index < history.size() - 1);
    progressDelegate.onPageStop(this, true);
  }

  /**
   * Returns null for a scheme it doesn't know.
   */
  private static WebResponse fetch(String uri, Map<String, String> headers) throws IOException {
    Map<String, String> responseHeaders = new HashMap<>();
    InputStream body;
    if (uri.startsWith("about:")) {
      body = new ByteArrayInputStream(new byte[0]);
    } else if (uri.startsWith("data:")) {
      int comma = uri.indexOf(',');
      // The part after 'data:' becomes the content type as is and the rest is the body as text,
      // with none of the base64 or percent decoding GeckoView applies.
      responseHeaders.put("content-type", uri.substring("data:".length(), comma));
      body = new ByteArrayInputStream(uri.substring(comma + 1).getBytes(StandardCharsets.UTF_8));
    } else if (uri.startsWith("file:")) {
      File file = new File(Uri.parse(uri).getPath());
      String type = URLConnection.guessContentTypeFromName(file.getName());
      if (type != null) {
        responseHeaders.put("content-type", type);
      }
      body = new FileInputStream(file);
    } else if (uri.startsWith("http:") || uri.startsWith("https:")) {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      if (headers != null) {
        headers.forEach(connection::setRequestProperty);
      }
      body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
      for (String name : connection.getHeaderFields().keySet()) {
        if (name != null) {
          responseHeaders.put(name.toLowerCase(), connection.getHeaderField(name));
        }
      }
    } else {
      return null;
    }
    return new WebResponse(uri, responseHeaders, body == null ? new ByteArrayInputStream(new byte[0]) : body);
  }

  static String readAll(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
    return output.toString("UTF-8");
  }

  public static class Loader {
    private String uri;
    private Map<String, String> headers;

    public Loader uri(String uri) {
      this.uri = uri;
      return this;
    }

    public Loader data(String data, String mimeType) {
      return uri("data:" + mimeType + "," + data);
    }

    public Loader additionalHeaders(Map<String, String> headers) {
      this.headers = headers;
      return this;
    }

    /**
     * The filter is ignored; GeckoView uses it to decide which additional headers are sent.
     */
    public Loader headerFilter(int filter) {
      return this;
    }
  }

  /**
   * The history: its URIs and the current index.
   */
  public static class SessionState {
    private final List<String> history;
    private final int index;

    SessionState(List<String> history, int index) {
      this.history = new ArrayList<>(history);
      this.index = index;
    }

    public static SessionState fromString(String state) {
      try {
        JSONObject json = new JSONObject(state);
        JSONArray uris = json.getJSONArray("history");
        List<String> history = new ArrayList<>();
        for (int i = 0; i < uris.length(); i++) {
          history.add(uris.getString(i));
        }
        return new SessionState(history, json.getInt("index"));
      } catch (JSONException exception) {
        throw new IllegalArgumentException("Not a session state: " + state, exception);
      }
    }

    @Override
    public String toString() {
      try {
        return new JSONObject().put("history", new JSONArray(history)).put("index", index).toString();
      } catch (JSONException exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  public static class FinderResult {
    public final int total;
    public final int current;

    public FinderResult(int total, int current) {
      this.total = total;
      this.current = current;
    }
  }

  public interface ContentDelegate {
    void onCloseRequest(GeckoSession session);

    void onCrash(GeckoSession session);

    void onKill(GeckoSession session);

    void onExternalResponse(GeckoSession session, WebResponse response);
  }

  public interface NavigationDelegate {
    void onCanGoBack(@NonNull GeckoSession session, boolean canGoBack);

    void onCanGoForward(@NonNull GeckoSession session, boolean canGoForward);

    GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error);

    void onLocationChange(GeckoSession session, String url);

    GeckoResult<GeckoSession> onNewSession(@NonNull GeckoSession session, @NonNull String uri);
  }

  public interface ProgressDelegate {
    void onPageStart(@NonNull GeckoSession session, @NonNull String url);

    void onPageStop(@NonNull GeckoSession session, boolean success);

    void onProgressChange(@NonNull GeckoSession session, int progress);

    void onSessionStateChange(GeckoSession session, SessionState sessionState);
  }

  public interface TextInputDelegate {
    int RESTART_REASON_FOCUS = 0;

    void restartInput(GeckoSession session, int reason);
  }

  public interface PromptDelegate {
    /**
     * Tells which answer completed a prompt.
     */
    class PromptResponse {
      private final String answer;

      PromptResponse(String answer) {
        this.answer = answer;
      }

      @Override
      public String toString() {
        return answer;
      }
    }

    abstract class BasePrompt {
      public final String title;
      private boolean complete;

      BasePrompt(String title) {
        this.title = title;
      }

      public boolean isComplete() {
        return complete;
      }

      public PromptResponse dismiss() {
        return answer("dismiss");
      }

      PromptResponse answer(String answer) {
        complete = true;
        return new PromptResponse(answer);
      }
    }

    class AlertPrompt extends BasePrompt {
      public final String message;

      public AlertPrompt(String title, String message) {
        super(title);
        this.message = message;
      }
    }

    class ButtonPrompt extends BasePrompt {
      public enum Type { POSITIVE, NEGATIVE }

      public final String message;

      public ButtonPrompt(String title, String message) {
        super(title);
        this.message = message;
      }

      public PromptResponse confirm(Type type) {
        return answer(type.name());
      }
    }

    class BeforeUnloadPrompt extends BasePrompt {
      public BeforeUnloadPrompt() {
        super(null);
      }

      public PromptResponse confirm(AllowOrDeny allowOrDeny) {
        return answer(allowOrDeny.name());
      }
    }

    class PopupPrompt extends BasePrompt {
      public final String targetUri;

      public PopupPrompt(String targetUri) {
        super(null);
        this.targetUri = targetUri;
      }

      public PromptResponse confirm(AllowOrDeny allowOrDeny) {
        return answer(allowOrDeny.name());
      }
    }

    class FilePrompt extends BasePrompt {
      public enum Type { SINGLE, MULTIPLE }

      public final Type type;
      public final String[] mimeTypes;

      public FilePrompt(Type type, String[] mimeTypes) {
        super(null);
        this.type = type;
        this.mimeTypes = mimeTypes;
      }

      public PromptResponse confirm(Context context, Uri[] uris) {
        return answer(Arrays.toString(uris));
      }
    }

    GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt);

    GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt);

    GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt);

    GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);

    GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt);
  }

  public interface PermissionDelegate {
    int PERMISSION_GEOLOCATION = 0;
    int PERMISSION_AUTOPLAY_INAUDIBLE = 1;
    int PERMISSION_AUTOPLAY_AUDIBLE = 2;
    int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 3;
    int PERMISSION_XR = 4;

    interface Callback {
      void grant();

      void reject();
    }

    interface MediaCallback {
      void grant(MediaSource video, MediaSource audio);

      void reject();
    }

    class MediaSource {
    }

    class ContentPermission {
      public static final int VALUE_ALLOW = 1;
      public static final int VALUE_DENY = 2;
      public final int permission;

      public ContentPermission(int permission) {
        this.permission = permission;
      }
    }

    void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);

    GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm);

    void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback);
  }
}
