/*
 * Bridges a Unity C# layer to GeckoView. Each instance owns one GeckoSession, which renders either
 * into a SurfaceTexture bound to a GL texture or into an ImageReader whose frames become Vulkan
 * images, and the instance reports page events back by calling UnitySendMessage with its object
 * name. Static fields hold one lazily created GeckoRuntime (runtimeResult), settings staged in
 * runtimeSettingsBuilder before that runtime starts, and the list of initialized instances. Most
 * calls hop to the UI thread; initSession creates the session there, and only after the runtime
 * resolves does the instance acquire its display, join instances and send HandleInitFinished.
 * JavaScript runs through a WebExtension port, and scripts sent before the port connects are
 * queued until onConnect.
 */
package com.meltatia.webview.gecko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import support.ByteArrayResult;
import support.PdfViewerHtml;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoVRManager;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.ScreenLength;
import org.mozilla.geckoview.StorageController;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/**
 * Proxies calls from the Unity C# classes to the native GeckoView APIs,
 * converting between C# objects and Android objects in the process. There
 * is a single static GeckoRuntime, and each instance of this
 * class has a GeckoSession that represents a tab.
 */
public class GeckoWebView implements GeckoSession.ContentDelegate, GeckoSession.NavigationDelegate, GeckoSession.ProgressDelegate, GeckoSession.PromptDelegate, GeckoSession.TextInputDelegate, ImageReader.OnImageAvailableListener, MediaSession.Delegate, SurfaceTexture.OnFrameAvailableListener, WebExtension.MessageDelegate, WebExtension.PortDelegate {

  /**
   * Answers GeckoView permission requests from the static option flags. initSession installs a
   * fresh one on each session, so changing a flag affects later requests on every session.
   */
  private class GeckoPermissionDelegate implements GeckoSession.PermissionDelegate {
    @Override
    public void onAndroidPermissionsRequest(GeckoSession session, final String[] permissions, final Callback callback) {
      if (permissions == null || !geolocationEnabled) {
        callback.reject();
        return;
      }
      // Check that all the permissions requested by Gecko are
      // valid location permissions.
      final List<String> locationPermissions = Arrays.asList("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION");
      // Stays true only if every requested permission is one of the two location permissions. For
      // example, {ACCESS_FINE_LOCATION} is granted, but {ACCESS_FINE_LOCATION, CAMERA} is
      // rejected. An empty array never clears the flag, so it is granted whenever geolocation is
      // enabled.
      boolean isLocationAccess = true;
      for (String permission : permissions) {
        if (!locationPermissions.contains(permission)) {
          isLocationAccess = false;
          break;
        }
      }
      if (isLocationAccess) {
        callback.grant();
      } else {
        callback.reject();
      }
    }

    @Override
    public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {

      boolean permissionGranted = false;

      // Inaudible autoplay is always allowed. Audible autoplay, geolocation, DRM key systems and
      // WebXR each follow their own static flag. Any other permission type keeps the false default
      // and is denied.
      if (perm.permission == PERMISSION_AUTOPLAY_INAUDIBLE) {
        permissionGranted = true;
      } else if (perm.permission == PERMISSION_AUTOPLAY_AUDIBLE) {
        permissionGranted = autoplayEnabled;
      } else if (perm.permission == PERMISSION_GEOLOCATION) {
        permissionGranted = geolocationEnabled;
      } else if (perm.permission == PERMISSION_MEDIA_KEY_SYSTEM_ACCESS) {
        permissionGranted = drmEnabled;
      } else if (perm.permission == PERMISSION_XR) {
        permissionGranted = xrContextSet;
      }
      return GeckoResult.fromValue(permissionGranted ? ContentPermission.VALUE_ALLOW : ContentPermission.VALUE_DENY);
    }

    @Override
    public void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
      if (cameraAndMicrophoneEnabled) {
        // Grants only the first offered video source and the first offered audio source. When
        // either array is null, null is passed for that kind.
        callback.grant(video == null ? null : video[0], audio == null ? null : audio[0]);
      } else {
        callback.reject();
      }
    }
  }

  /**
   * sendTouchEvent looks up these values by the ordinal that the caller sends, so 0 is END, 1 is
   * START, 2 is MOVE and 3 is CANCEL. Reordering the constants changes what callers' numbers mean.
   */
  private enum TouchEventType {
    END, START, MOVE, CANCEL
  }

  /**
   * The declaration order fixes the ordinals 0, 1 and 2 that setPopupMode accepts, and
   * onNewSession switches on the chosen value.
   */
  private enum PopupMode {
    LOAD_IN_ORIGINAL_WEBVIEW,
    LOAD_IN_NEW_WEBVIEW,
    NOTIFY_WITHOUT_LOADING
  }

  /**
   * Tracks one active finger in the touches list. The startTime of the first touch in the list
   * becomes the downTime of every multi-touch MotionEvent built from the list.
   */
  private class TouchPointer {
    long startTime;
    MotionEvent.PointerProperties properties;
    MotionEvent.PointerCoords coords;
  }

  static {

    // Runs once when the class is initialized. It calls the native lookup, so the native library
    // must already be linked by then; otherwise class initialization fails with a link error.
    Log.i("3D WebView", String.format(
      "Using Acme 3D WebView for Android with Gecko Engine %s %s",
      "v4.7",
      lookupString("00000000-0000-0000-0000-000000000000")
    ));
  }

  /**
   * Maps DOM KeyboardEvent.key names of non-printing keys to Android key codes. Membership in this
   * map is also what makes sendKeyInternal send key events instead of committing text. Single
   * printable characters are not listed here; getKeyCode resolves them through keyCharacterMap.
   */
  private static final HashMap<String, Integer> keyCodes = new HashMap<String, Integer>() {{
    put("Alt", KeyEvent.KEYCODE_ALT_LEFT);
    put("CapsLock", KeyEvent.KEYCODE_CAPS_LOCK);
    put("Control", KeyEvent.KEYCODE_CTRL_LEFT);
    put("Fn", KeyEvent.KEYCODE_FUNCTION);
    put("Meta", KeyEvent.KEYCODE_META_LEFT);
    put("NumLock", KeyEvent.KEYCODE_NUM_LOCK);
    put("ScrollLock", KeyEvent.KEYCODE_SCROLL_LOCK);
    put("Shift", KeyEvent.KEYCODE_SHIFT_LEFT);
    put("Symbol", KeyEvent.KEYCODE_SYM);
    put("Enter", KeyEvent.KEYCODE_ENTER);
    put("Tab", KeyEvent.KEYCODE_TAB);
    put("ArrowDown", KeyEvent.KEYCODE_DPAD_DOWN);
    put("ArrowLeft", KeyEvent.KEYCODE_DPAD_LEFT);
    put("ArrowRight", KeyEvent.KEYCODE_DPAD_RIGHT);
    put("ArrowUp", KeyEvent.KEYCODE_DPAD_UP);
    put("End", KeyEvent.KEYCODE_MOVE_END);
    put("Home", KeyEvent.KEYCODE_MOVE_HOME);
    put("PageDown", KeyEvent.KEYCODE_PAGE_DOWN);
    put("PageUp", KeyEvent.KEYCODE_PAGE_UP);
    put("Backspace", KeyEvent.KEYCODE_DEL);
    put("Clear", KeyEvent.KEYCODE_CLEAR);
    put("Delete", KeyEvent.KEYCODE_FORWARD_DEL);
    put("Insert", KeyEvent.KEYCODE_INSERT);
    put("Accept", KeyEvent.KEYCODE_DPAD_CENTER);
    put("ContextMenu", KeyEvent.KEYCODE_MENU);
    put("Escape", KeyEvent.KEYCODE_ESCAPE);
    put("Help", KeyEvent.KEYCODE_HELP);
    put("Pause", KeyEvent.KEYCODE_BREAK);
    put("Select", KeyEvent.KEYCODE_BUTTON_SELECT);
    put("ZoomIn", KeyEvent.KEYCODE_ZOOM_IN);
    put("ZoomOut", KeyEvent.KEYCODE_ZOOM_OUT);
    put("BrightnessDown", KeyEvent.KEYCODE_BRIGHTNESS_DOWN);
    put("BrightnessUp", KeyEvent.KEYCODE_BRIGHTNESS_UP);
    put("Eject", KeyEvent.KEYCODE_MEDIA_EJECT);
    put("Power", KeyEvent.KEYCODE_POWER);
    put("PrintScreen", KeyEvent.KEYCODE_SYSRQ);
    put("Standby", KeyEvent.KEYCODE_SLEEP);
    put("WakeUp", KeyEvent.KEYCODE_WAKEUP);
    put("Convert", KeyEvent.KEYCODE_HENKAN); // 0xD6
    put("GroupNext", KeyEvent.KEYCODE_LANGUAGE_SWITCH); // 0xCC
    put("ModeChange", KeyEvent.KEYCODE_SWITCH_CHARSET);
    put("NonConvert", KeyEvent.KEYCODE_MUHENKAN); // 0xD5
    put("F1", KeyEvent.KEYCODE_F1);
    put("F2", KeyEvent.KEYCODE_F2);
    put("F3", KeyEvent.KEYCODE_F3);
    put("F4", KeyEvent.KEYCODE_F4);
    put("F5", KeyEvent.KEYCODE_F5);
    put("F6", KeyEvent.KEYCODE_F6);
    put("F7", KeyEvent.KEYCODE_F7);
    put("F8", KeyEvent.KEYCODE_F8);
    put("F9", KeyEvent.KEYCODE_F9);
    put("F10", KeyEvent.KEYCODE_F10);
    put("F11", KeyEvent.KEYCODE_F11);
    put("F12", KeyEvent.KEYCODE_F12);
    put("Call", KeyEvent.KEYCODE_CALL);
    put("Camera", KeyEvent.KEYCODE_CAMERA);
    put("CameraFocus", KeyEvent.KEYCODE_FOCUS);
    put("EndCall", KeyEvent.KEYCODE_ENDCALL);
    put("GoBack", KeyEvent.KEYCODE_BACK);
    put("GoHome", KeyEvent.KEYCODE_HOME);
    put("HeadsetHook", KeyEvent.KEYCODE_HEADSETHOOK);
    put("Notification", KeyEvent.KEYCODE_NOTIFICATION);
    put("VoiceDial", KeyEvent.KEYCODE_VOICE_ASSIST);
    put("ChannelDown", KeyEvent.KEYCODE_CHANNEL_DOWN);
    put("ChannelUp", KeyEvent.KEYCODE_CHANNEL_UP);
    put("MediaFastForward", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
    put("MediaPause", KeyEvent.KEYCODE_MEDIA_PAUSE);
    put("MediaPlay", KeyEvent.KEYCODE_MEDIA_PLAY);
    put("MediaPlayPause", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    put("MediaRecord", KeyEvent.KEYCODE_MEDIA_RECORD);
    put("MediaRewind", KeyEvent.KEYCODE_MEDIA_REWIND);
    put("MediaStop", KeyEvent.KEYCODE_MEDIA_STOP);
    put("MediaTrackNext", KeyEvent.KEYCODE_MEDIA_NEXT);
    put("MediaTrackPrevious", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    put("AudioVolumeDown", KeyEvent.KEYCODE_VOLUME_DOWN);
    put("AudioVolumeMute", KeyEvent.KEYCODE_VOLUME_MUTE);
    put("AudioVolumeUp", KeyEvent.KEYCODE_VOLUME_UP);
    put("MicrophoneVolumeMute", KeyEvent.KEYCODE_MUTE);
    put("Decimal", KeyEvent.KEYCODE_NUMPAD_DOT);
    put("Multiply", KeyEvent.KEYCODE_NUMPAD_MULTIPLY);
    put("Add", KeyEvent.KEYCODE_NUMPAD_ADD);
    put("Clear", KeyEvent.KEYCODE_CLEAR);
    put("Divide", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
    put("Subtract", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
    put("Separator", KeyEvent.KEYCODE_NUMPAD_COMMA);
  }};

  /**
   * onPageStop uses these schemes to classify failed loads. A URL that starts with none of them
   * followed by ":" is reported as ERROR_UNKNOWN_PROTOCOL.
   */
  private static final List<String> allowedProtocols = Arrays.asList(
    "http",
    "https",
    "file",
    "about",
    "jar"
  );

  /**
   * Caches values() once, so each touch event indexes a shared array instead of allocating a new
   * copy.
   */
  private static final TouchEventType[] touchEventTypes = TouchEventType.values();
  /**
   * Holds only instances whose initSession callback has run; destroy removes them. The static
   * pause, resume and user-agent helpers walk this list.
   */
  private static ArrayList<GeckoWebView> instances = new ArrayList<>();

  // Cached values
  private static boolean audioFocusRecoveryEnabled = false;
  /**
   * Captures the quoted filename lazily up to the first closing quote. For example, attachment;
   * filename="a.pdf" yields a.pdf.
   */
  private static Pattern contentDispositionPattern = Pattern.compile("filename=\"(.+?)\"");
  /**
   * Matches the extended filename*=UTF-8'' form and captures everything after it. For example,
   * filename*=UTF-8''my%20file.txt yields my%20file.txt, which onExternalResponse URL-decodes to
   * "my file.txt".
   */
  private static Pattern filenameStarPattern = Pattern.compile("filename\\*=UTF\\-8''(.+)");
  private static boolean autoplayEnabled;
  /**
   * Read by createSession(null) for new sessions. The value 0 is the default mode until
   * globallySetUserAgent(boolean) replaces it.
   */
  private static int userAgentMode = 0;
  /**
   * A null value means no override. createSession(null) passes the current value to each new
   * session.
   */
  private static String globalUserAgent;
  private static boolean drmEnabled;
  /**
   * Absolute paths of asset files copied during this process. resolveAssetUrl copies an asset
   * folder again when the target path is not listed here, so cache files left from earlier runs
   * are refreshed once per process.
   */
  private static Set<String> savedAssetPaths = new HashSet<>();
  /**
   * Multiplied into every surface size and input coordinate, and passed as the runtime's display
   * density override. setPixelDensity refuses changes once runtimeResult exists.
   */
  private static float pixelDensity = 1f;
  private static String[] locales;
  /**
   * Extra Gecko preferences. writePrefsFile consumes them and resets the field to null when the
   * runtime is first built.
   */
  private static Map<String, String> preferences;
  /**
   * A hidden session used only to play the inaudible audio tone. getSharedSession creates it once
   * and keeps it for the life of the process.
   */
  private static GeckoSession sharedSession;
  /**
   * Collects runtime settings until getRuntime builds them once. Setters that can also change a
   * live runtime apply the value here as well, so it is used if the runtime has not started yet.
   */
  private static GeckoRuntimeSettings.Builder runtimeSettingsBuilder = new GeckoRuntimeSettings.Builder();
  /**
   * Stays null until getRuntime first runs. Being non-null is the sign that the runtime has
   * started, which several setters check to reject or redirect changes.
   */
  private static GeckoResult<GeckoRuntime> runtimeResult;
  /**
   * Set when the built-in extension installs successfully, and stays null if the install fails.
   * initSession passes it to setMessageDelegate.
   */
  private static WebExtension builtInExtension;
  /**
   * When false, createSession(null) builds sessions in private mode.
   */
  private static boolean storageEnabled = true;

  // True if an external XR context has been set, which allows
  // WebXR permission requests to be granted.
  private static boolean xrContextSet;

  // Options
  private static boolean cameraAndMicrophoneEnabled;
  private static boolean geolocationEnabled;
  private static boolean ignoreCertificateErrors;

  // Instance variables
  private boolean audioMuted;
  private boolean backAvailable;
  private boolean consoleMessageEventsEnabled;
  private boolean downloadsEnabled;
  private boolean forwardAvailable;
  private boolean loading;
  private boolean nativeDialogsEnabled = true;
  private boolean pageStarted;
  /**
   * If this is true at the moment rendering is re-enabled, setRenderingEnabled latches one frame
   * immediately.
   */
  private boolean pendingTextureUpdate;
  /**
   * When true, textures are updated from Unity's render() calls rather than inside
   * onFrameAvailable.
   */
  private boolean renderOnFrame;
  private boolean suppressPopupDialogs;
  /**
   * Chosen at construction. It selects the ImageReader and Vulkan path or the SurfaceTexture path
   * for resizing, rendering and teardown.
   */
  private boolean useImageReader;
  /**
   * width and height are logical sizes. The real surface size is each value times pixelDensity and
   * zoomFactor.
   */
  private int width;
  private FileSelectionCallback fileSelectionHandler;
  /**
   * Scales the surface size and all native input coordinates. zoomIn and zoomOut change it by 0.1
   * steps.
   */
  private float zoomFactor = 1f;
  private GeckoDisplay display;
  private GeckoSession.SessionState sessionState;
  private int height;
  /**
   * Remembers the button from the last native pointerDown, so hover moves report the same button
   * state while it is held.
   */
  private int pointerButton = MotionEvent.BUTTON_PRIMARY;
  /**
   * Queues [javaScript, resultCallbackId] pairs while no port is connected. onConnect replays them
   * in order.
   */
  private ArrayList<String[]> pendingScripts = new ArrayList<>();
  /**
   * Atomic because the frame callback reads it while Unity-side calls such as pause and resume
   * write it.
   */
  private AtomicBoolean renderingEnabled = new AtomicBoolean(true);
  /**
   * Counts frames signalled by onFrameAvailable since the last drain. updateTexture resets it to
   * zero and latches that many frames.
   */
  private AtomicInteger frameCounter = new AtomicInteger(0);
  private ImageReader imageReader;
  private KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
  /**
   * The downTime shared by every mouse MotionEvent. It is refreshed only on ACTION_DOWN, so later
   * moves and ups belong to the same gesture.
   */
  private long lastDownTime;
  private MediaSession mediaSession;
  private PopupMode popupMode = PopupMode.LOAD_IN_ORIGINAL_WEBVIEW;
  /**
   * Starts as an empty string, so the first non-null URL is always emitted. emitUrlChanged
   * compares against it to suppress repeats.
   */
  private String lastUrl = "";
  /**
   * URL of the load in progress. onPageStart sets it and onPageStop clears it; a failed stop uses
   * it to name the URL that failed.
   */
  private String pageUrl;
  private String unityObjectName;
  private StringAndBooleanDelegateCallback scriptAlertHandler;
  private StringAndBooleanDelegateCallback scriptConfirmHandler;
  private StringAndObjectCallback eventCallback;
  /**
   * defaultSurface is the surface of this instance's own reader or texture, while surface is what
   * the display actually draws to. setSurface can point surface elsewhere and later reset it to
   * defaultSurface.
   */
  private Surface defaultSurface;
  private Surface surface;
  private SurfaceTexture surfaceTexture;
  /**
   * The top-level frame's port to the built-in extension. It is null until onConnect and set back
   * to null by onDisconnect, and executeJavaScript queues scripts while it is null.
   */
  private WebExtension.Port port;
  /**
   * Active touches in start order. A touch's index in this list becomes its pointer index in the
   * MotionEvents.
   */
  private ArrayList<TouchPointer> touches = new ArrayList<>();
  private GeckoSession session;

  private static String joinPath(String path, String name) {
    // Goes through File so exactly one separator ends up between the parts. For example, ("/a/",
    // "b") gives /a/b.
    return new File(new File(path), name).getPath();
  }

  private static native String gtifvs(String identifier);

  private static native boolean iet(String identifier);

  private native long createVulkanImage(Object hardwareBuffer);

  /**
   * Runs on the UI thread. getRuntime there starts the runtime if it has not started yet, then
   * clears every kind of stored data.
   */
  public static void clearAllData() {
    runOnUiThread(GeckoWebView::clearAllStorage);
  }

  public static void ensureBuiltInExtension(final String id, final String url) {
    runOnUiThread(() -> ensureBuiltIn(id, url));
  }

  /**
   * Starts the runtime if needed and passes it to the callback with a null string once the runtime
   * resolves.
   */
  public static void getGeckoRuntime(StringAndObjectCallback callback) {
    getRuntime().then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoRuntime runtime) {
        callback.callback(null, runtime);
        return GeckoResult.fromValue(null);
      }
    });
  }

  private static String lookupString(final String identifier) {
    return gtifvs(identifier);
  }

  private static boolean isLicenseExpired(final String identifier) {
    return iet(identifier);
  }

  public static void pauseAll() {

    // Iterates over a clone so that changes to instances during the loop cannot throw
    // ConcurrentModificationException.
    for (final GeckoWebView instance : (ArrayList<GeckoWebView>) instances.clone()) {
      instance.pause();
    }
  }

  public static void resumeAll() {

    for (final GeckoWebView instance : (ArrayList<GeckoWebView>) instances.clone()) {
      instance.resume();
    }
  }

  public static void restoreAudioFocus() {
    // Plays the silent tone in the shared session on the UI thread. recoverAudioFocus calls this.
    runOnUiThread(GeckoWebView::playAudioTestTone);
  }

  public static void setAudioFocusRecoveryEnabled(boolean enabled) {
    audioFocusRecoveryEnabled = enabled;
  }

  public static void setAutoplayEnabled(boolean enabled) {
    autoplayEnabled = enabled;
  }

  public static void setCameraAndMicrophoneEnabled(boolean enabled) {
    cameraAndMicrophoneEnabled = enabled;
  }

  public static void setConsoleOutputEnabled(boolean enabled) {
    // Always records the value on the builder, so it applies if the runtime has not started. If
    // the runtime already exists, the value is also set on the live settings once the runtime
    // resolves. setEnterpriseRootsEnabled and setRemoteDebuggingEnabled follow the same pattern.
    runtimeSettingsBuilder.consoleOutput(enabled);
    if (runtimeResult != null) {
      runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setConsoleOutputEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }

  public static void setDebugLoggingEnabled(boolean enabled) {
    // Only updates the builder, so the value has an effect only if called before getRuntime first
    // runs.
    runtimeSettingsBuilder.debugLogging(enabled);
  }

  public static void setDrmEnabled(boolean drmEnabled) {
    GeckoWebView.drmEnabled = drmEnabled;
  }

  public static void setEnterpriseRootsEnabled(boolean enabled) {
    runtimeSettingsBuilder.enterpriseRootsEnabled(enabled);
    if (runtimeResult != null) {
      runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setEnterpriseRootsEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }

  public static void setGeolocationEnabled(boolean enabled) {
    geolocationEnabled = enabled;
  }

  public static void setIgnoreCertificateErrors(boolean enabled) {
    ignoreCertificateErrors = enabled;
  }

  public static void setLocales(final String[] localeArray) {

    // Before the runtime starts, the array is stored and applied by getRuntime. Afterwards, it is
    // applied to the live settings once the runtime resolves.
    if (runtimeResult == null) {
      locales = localeArray;
    } else {
      runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setLocales(localeArray);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }

  public static String setPixelDensity(float density) {
    // Returns null on success or an error message otherwise. The started-runtime check comes
    // first, so after startup even an invalid value such as 0 gets the "already started" message.
    // Before startup, values of 0 or less are rejected.
    if (runtimeResult != null) {
      return "The pixel density cannot be changed because the Gecko runtime has already been started. To avoid this issue, please call SetPixelDensity() from within Awake().";
    }
    if (density <= 0) {
      return "Invalid pixel density: " + density;
    }
    pixelDensity = density;
    return null;
  }

  /**
   * Accepts a Map of user preference names and values, or null for no user preferences.
   * Returns true if user preferences were set, otherwise returns false.
   */
  public static boolean setPreferences(Map<String, String> preferences) {
    // Once the runtime exists, preferences can no longer be written into its config file, so the
    // map is refused.
    if (runtimeResult != null) {
      return false;
    }
    GeckoWebView.preferences = preferences;
    return true;
  }

  public static void setRemoteDebuggingEnabled(boolean enabled) {
    runtimeSettingsBuilder.remoteDebuggingEnabled(enabled);
    if (runtimeResult != null) {
      runtimeResult.then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
        @Override
        public GeckoResult<Void> onValue(GeckoRuntime runtime) {
          runtime.getSettings().setRemoteDebuggingEnabled(enabled);
          return GeckoResult.fromValue(null);
        }
      });
    }
  }

  public static void setStorageEnabled(boolean enabled) {
    storageEnabled = enabled;
    // Disabling also clears all stored data. Only sessions created afterwards by
    // createSession(null) switch to private mode; existing sessions keep their settings.
    if (!enabled) {
      clearAllData();
    }
  }

  /**
   * Sets the external XR context used to enable WebXR. Returns false
   * if the Gecko runtime has already been started, in which case the
   * context isn't set.
   */
  public static boolean setXRContext(long contextPointer) {

    // Must run before the runtime starts. Setting xrContextSet is what lets the permission
    // delegate grant WebXR requests.
    if (runtimeResult != null) {
      return false;
    }
    xrContextSet = true;
    GeckoVRManager.setExternalContext(contextPointer);
    return true;
  }

  public static void globallySetUserAgent(boolean mobile) {
    // Clears any global override and applies the mode to every initialized instance, also clearing
    // each instance's own override. Sessions created later by createSession(null) pick up the new
    // static values.
    userAgentMode = mobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP;
    globalUserAgent = null;
    for (final GeckoWebView instance : instances) {
      instance.session.getSettings().setUserAgentMode(userAgentMode);
      instance.session.getSettings().setUserAgentOverride(null);
    }
  }

  public static void globallySetUserAgent(String userAgent) {
    // Applies the override to every initialized instance and stores it for sessions created later
    // by createSession(null).
    globalUserAgent = userAgent;
    for (final GeckoWebView instance : instances) {
      instance.session.getSettings().setUserAgentOverride(userAgent);
    }
  }

  public GeckoWebView(String unityObjectName, int textureId, int widthPixels, int heightPixels, boolean renderOnFrame, boolean useImageReader, boolean suppressPopupDialogs, StringAndObjectCallback eventCallback, GeckoSession session) throws Exception {

    // Checked before any field is set, so a failing check leaves no render target or session
    // behind.
    if (isLicenseExpired("00000000-0000-0000-0000-000000000000")) {
      throw new Exception("Your trial of 3D WebView for Android with Gecko Engine has expired. Please purchase a license to continue using it.");
    }
    this.unityObjectName = unityObjectName;
    this.renderOnFrame = renderOnFrame;
    this.useImageReader = useImageReader;
    this.suppressPopupDialogs = suppressPopupDialogs;
    width = widthPixels;
    height = heightPixels;
    this.eventCallback = eventCallback;
    // The render target is created on the calling thread at the scaled size, and the session is
    // set up later on the UI thread. Until initSession runs, session is null, so methods that use
    // it directly, such as goBack, reload or find, need initialization to have happened first.
    if (useImageReader) {
      recreateImageReader(getWidthPixels(), getHeightPixels());
    } else {
      setupSurfaceTexture(textureId, getWidthPixels(), getHeightPixels());
    }
    runOnUiThread(() -> initSession(session));
  }

  public boolean canGoBack() {
    // Reports the value last cached by onCanGoBack; canGoForward does the same with
    // onCanGoForward.
    return backAvailable;
  }

  public boolean canGoForward() {
    return forwardAvailable;
  }

  public void captureScreenshot(final ByteArrayCallback callback) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Before the first page stop sets pageStarted, and whenever the capture fails, the
        // callback receives an empty array. Otherwise it receives PNG bytes at quality 100.
        if (!pageStarted) {
          callback.callback(new ByteArrayResult(new byte[0]));
          return;
        }
        final GeckoResult<Bitmap> result = display.capturePixels();
        result.then(new GeckoResult.OnValueListener<Bitmap, Void>() {
          @Override
          public GeckoResult<Void> onValue(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            callback.callback(new ByteArrayResult(byteArray));
            // The bitmap is recycled after the callback returns; the callback only ever receives
            // the encoded bytes.
            bitmap.recycle();
            return GeckoResult.fromValue(null);
          }
        }, new GeckoResult.OnExceptionListener<Void>() {
          @Override
          public GeckoResult<Void> onException(Throwable exception) {
            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
            callback.callback(new ByteArrayResult(new byte[0]));
            return GeckoResult.fromValue(null);
          }
        });
      }
    });
  }

  public void clearFindMatches() {
    session.getFinder().clear();
  }

  public void click(int x, int y, boolean preventStick) {

    if (preventStick) {
      // The injected-script path scales coordinates by zoomFactor only, not by pixelDensity. For
      // example, x=100 with zoomFactor 1.2 becomes 120. The native path through simulateClick uses
      // scaleToPixels, which multiplies by both.
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.click(%d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor)), null);
      return;
    }
    runOnUiThread(() -> simulateClick(x, y));
  }

  public void destroy() {
    // Removal happens right away, so static loops skip this instance, while the session teardown
    // itself is posted to the UI thread.
    instances.remove(this);
    runOnUiThread(this::closeSession);
  }

  public void executeJavaScript(final String javaScript, final String resultCallbackId) {
    // Without a port the script is queued and onConnect replays it. Otherwise it is posted as
    // {"type":"meltatia.executeJavaScript","javaScript":...}, and resultCallbackId is included
    // only when it is non-null.
    if (port == null) {
      pendingScripts.add(new String[]{javaScript, resultCallbackId});
      return;
    }
    try {
      final JSONObject json = new JSONObject();
      json.put("type", "meltatia.executeJavaScript");
      json.put("javaScript", javaScript);
      if (resultCallbackId != null) {
        json.put("resultCallbackId", resultCallbackId);
      }
      port.postMessage(json);
    } catch (JSONException exception) {
      Log.e("3D WebView", "A JSONException occurred.", exception);
    }
  }

  public void find(final String text, final boolean forward, final String callbackId) {

    // A flag value of 0 searches forward. The result goes to Unity as "callbackId,total,index".
    // For example, Gecko reporting match 1 of 3 gives "id,3,0". Any failure gives "id,0,0".
    GeckoResult<GeckoSession.FinderResult> result = session.getFinder().find(text, forward ? 0 : GeckoSession.FINDER_FIND_BACKWARDS);
    result.then(new GeckoResult.OnValueListener<GeckoSession.FinderResult, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoSession.FinderResult finderResult) {
        // Note that we subtract 1 from finderResult.current here because
        // Gecko returns a value that's 1 higher than we expect.
        sendUnityMessage("HandleFindResult", String.format("%s,%d,%d", callbackId, finderResult.total, finderResult.current - 1));
        return GeckoResult.fromValue(null);
      }
    }, new GeckoResult.OnExceptionListener<Void>() {
      @Override
      public GeckoResult<Void> onException(Throwable exception) {
        Log.e("3D WebView", "An exception occurred while calling SessionFinder.find: " + exception);
        sendUnityMessage("HandleFindResult", callbackId + ",0,0");
        return GeckoResult.fromValue(null);
      }
    });
  }

  public GeckoSession getGeckoSession() {
    return getNativeWebView();
  }

  public GeckoSession getNativeWebView() {
    return session;
  }

  public void getRawTextureData(final ByteArrayCallback callback) {

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Uses the same pageStarted guard and failure handling as captureScreenshot, but returns
        // raw pixels instead of PNG bytes.
        if (!pageStarted) {
          callback.callback(new ByteArrayResult(new byte[0]));
          return;
        }
        final GeckoResult<Bitmap> result = display.capturePixels();
        result.then(new GeckoResult.OnValueListener<Bitmap, Void>() {
          @Override
          public GeckoResult<Void> onValue(Bitmap bitmap) {
            // Flip the bitmap over and copy it to a ByteBuffer.
            Matrix matrix = new Matrix();
            // Mirrors the image about its horizontal center line, so the first row of the returned
            // data is the image's bottom row.
            matrix.postScale(1, -1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            // Sized at four bytes per pixel. For example, a 1024x768 bitmap gives 3,145,728 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getWidth() * flipped.getHeight() * 4);
            flipped.copyPixelsToBuffer(buffer);
            callback.callback(new ByteArrayResult(buffer.array()));
            return GeckoResult.fromValue(null);
          }
        }, new GeckoResult.OnExceptionListener<Void>() {
          @Override
          public GeckoResult<Void> onException(Throwable exception) {
            Log.e("3D WebView", "An exception occurred while calling GeckoDisplay.capturePixels: " + exception);
            callback.callback(new ByteArrayResult(new byte[0]));
            return GeckoResult.fromValue(null);
          }
        });
      }
    });
  }

  public String getSessionState() {
    // Returns the string form of the state last reported by onSessionStateChange.
    // restoreSessionState accepts this string, and the result is null before any report arrives.
    return sessionState == null ? null : sessionState.toString();
  }

  public void goBack() {
    session.goBack();
  }

  public void goForward() {
    session.goForward();
  }

  public void keyDown(String value, int modifiers) {
    // keyDown sends only the down half, keyUp only the up half, and sendKey sends both with no
    // modifiers.
    sendKeyEvent(value, true, false, modifiers);
  }

  public void keyUp(String value, int modifiers) {
    sendKeyEvent(value, false, true, modifiers);
  }

  public void loadHtml(String html) {
    loadUrl(bytesToUrl(html.getBytes()));
  }

  public void loadUrl(String url) {
    loadUrl(url, null);
  }

  public void loadUrl(String url, Map<String, String> additionalHeaders) {
    if (additionalHeaders != null) {
      for (String key : additionalHeaders.keySet()) {
        // The header name is matched case-insensitively and only a warning is logged; the headers
        // are still passed to loadUrlInternal unchanged.
        if (key.toLowerCase().equals("accept-language")) {
          Log.e("3D WebView", "An Accept-Language header was passed to LoadUrl(url, headers), but in order to set the Accept-Language header for Gecko, the AndroidGeckoWebView.SetLocales() method must be used instead: https://docs.example/webview/AndroidGeckoWebView#SetLocales");
        }
      }
    }
    runOnUiThread(() -> loadUrlInternal(url, additionalHeaders));
  }

  public void movePointer(int x, int y, boolean isEnterEvent) {
    // An enter event always moves to (0,0). Every move is sent as a hover with the last pressed
    // button as its button state.
    if (isEnterEvent) {
      x = 0;
      y = 0;
    }
    sendPointer(MotionEvent.ACTION_HOVER_MOVE, x, y, pointerButton);
  }

  @Override
  public void onActivated(GeckoSession session, MediaSession mediaSession) {
    this.mediaSession = mediaSession;
    // Apply the muted state to the MediaSession only while it's active.
    if (!mediaSession.isActive() || !audioMuted) {
      return;
    }
    try {
      mediaSession.muteAudio(audioMuted);
    } catch (Exception exception) {
      Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + exception);
    }
  }

  @Override
  public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, final AlertPrompt prompt) {
    final GeckoResult<PromptResponse> result = new GeckoResult<>();

    // First, check for a script alert handler.
    if (scriptAlertHandler != null) {
      scriptAlertHandler.callback(prompt.message, new BooleanCallback() {
        @Override
        public void callback(boolean confirmed) {
          result.complete(prompt.dismiss());
        }
      });
      return result;
    }

    // Dismiss native popups if they've been disabled.
    if (!nativeDialogsEnabled) {
      result.complete(prompt.dismiss());
      return result;
    }

    // Show the popup for the alert prompt.
    if (suppressPopupDialogs) {
      logPopupBlocked("alert", "ScriptAlerted");
      result.complete(prompt.dismiss());
      return result;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity)
      .setTitle(prompt.title)
      .setMessage(prompt.message)
      .setPositiveButton(android.R.string.ok, null);
    AlertDialog dialog = buildPromptDialog(builder, prompt, result);
    dialog.show();
    return result;
  }

  @Override
  public GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, final BeforeUnloadPrompt prompt) {
    GeckoResult<PromptResponse> result = new GeckoResult<>();
    // Always allow the page to unload.
    result.complete(prompt.confirm(AllowOrDeny.ALLOW));
    return result;
  }

  @Override
  public GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, final ButtonPrompt prompt) {
    final GeckoResult<PromptResponse> result = new GeckoResult<>();

    // First, check for a script confirm handler.
    if (scriptConfirmHandler != null) {
      scriptConfirmHandler.callback(prompt.message, new BooleanCallback() {
        @Override
        public void callback(boolean confirmed) {
          if (confirmed) {
            result.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE));
          } else {
            result.complete(prompt.dismiss());
          }
        }
      });
      return result;
    }

    // Dismiss native popups if they've been disabled.
    if (!nativeDialogsEnabled) {
      result.complete(prompt.dismiss());
      return result;
    }

    // Show the popup for the button (i.e. confirm) prompt.
    if (suppressPopupDialogs) {
      logPopupBlocked("confirm", "ScriptConfirmRequested");
      result.complete(prompt.dismiss());
      return result;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity)
      .setTitle(prompt.title)
      .setMessage(prompt.message);

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          result.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE));
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
          result.complete(prompt.confirm(ButtonPrompt.Type.NEGATIVE));
        } else {
          result.complete(prompt.dismiss());
        }
      }
    };
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    // buildPromptDialog adds a dismiss listener, so closing the dialog without a button still
    // answers the prompt.
    AlertDialog dialog = buildPromptDialog(builder, prompt, result);
    dialog.show();
    return result;
  }

  @Override
  public void onCanGoBack(@NonNull GeckoSession session, boolean canGoBack) {
    backAvailable = canGoBack;
  }

  @Override
  public void onCanGoForward(@NonNull GeckoSession session, boolean canGoForward) {
    forwardAvailable = canGoForward;
  }

  @Override
  public void onCloseRequest(GeckoSession session) {
    // Sends an empty payload; Unity decides whether to close.
    sendUnityMessage("HandleCloseRequested", "");
  }

  @Nullable
  @Override
  public void onConnect(@NonNull WebExtension.Port port) {
    // Every port gets this object as its delegate, so messages from any frame arrive in
    // onPortMessage. Only the top-level frame's port is used to send scripts.
    port.setDelegate(this);
    if (port.sender.isTopLevel()) {
      this.port = port;
      if (pendingScripts.size() > 0) {
        // The queue is copied and cleared before the replay. With port now set, each replayed
        // script posts directly instead of being queued again into the list being read.
        final ArrayList<String[]> pendingScriptsCopy = (ArrayList<String[]>) pendingScripts.clone();
        pendingScripts.clear();
        for (String[] params : pendingScriptsCopy) {
          executeJavaScript(params[0], params[1]);
        }
      }
    }
  }

  @Override
  public void onCrash(GeckoSession session) {
    Log.e("3D WebView", "GeckoSession.ContentDelegate.onCrash() was called, which indicates that the browser crashed.");
    // Sends HandleTerminated with CRASHED; onKill sends KILLED for a killed process.
    sendUnityMessage("HandleTerminated", "CRASHED");
  }

  @Override
  public void onDeactivated(GeckoSession session, MediaSession mediaSession) {
    // The field is cleared only when the deactivated session is the remembered one, so a late
    // deactivation of an older session cannot drop a newer one.
    if (this.mediaSession == mediaSession) {
      this.mediaSession = null;
    }
    recoverAudioFocus("MediaSession deactivated");
  }

  @Override
  public void onDisconnect(@NonNull WebExtension.Port port) {
    // Only losing the top-level port clears the field; later executeJavaScript calls then queue
    // until a new top-level port connects.
    if (port == this.port) {
      this.port = null;
    }
  }

  @Override
  public void onExternalResponse(GeckoSession session, WebResponse response) {
    // Render PDF documents within the WebView.
    if (response.uri.indexOf(".pdf") != -1) {
      try (InputStream in = response.body) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The body is copied in 10 KiB chunks into memory before the bytes are written to a cache
        // file by bytesToUrl.
        byte[] buffer = new byte[10 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
          output.write(buffer, 0, n);
        }
        // Create an internal URL for the PDF's byte data
        // and load the PDF viewer's HTML within the WebView.
        String pdfUrl = bytesToUrl(output.toByteArray());
        String html = PdfViewerHtml.toHtml(pdfUrl);
        loadHtml(html);
      } catch (IOException exception) {
        Log.e("3D WebView", "An exception occurred while downloading the PDF.", exception);
      }
      return;
    }
    if (!downloadsEnabled) {
      return;
    }
    // Extract the filename from the `Content-Disposition` header,
    // if available.
    String filename = null;
    // Header lookups use lowercase names. A missing content-type is put into the event as a null
    // value.
    String contentType = response.headers.get("content-type");
    String contentDisposition = response.headers.get("content-disposition");
    if (contentDisposition != null) {
      Matcher filenameMatcher = contentDispositionPattern.matcher(contentDisposition);
      if (filenameMatcher.find()) {
        filename = filenameMatcher.group(1);
      } else {
        filenameMatcher = filenameStarPattern.matcher(contentDisposition);
        if (filenameMatcher.find()) {
          String escapedFilename = filenameMatcher.group(1);
          try {
            filename = URLDecoder.decode(escapedFilename, "UTF-8");
          } catch (UnsupportedEncodingException exception) {
            // We already know the character encoding, so this should never happen.
          }
        }
      }
    }
    // If the filename wasn't specified in the `Content-Disposition` header,
    // attempt to get it from the URL, but only if the URL doesn't contain a
    // data URI or blob URL.
    if (filename == null && !response.uri.startsWith("data:") && !response.uri.startsWith("blob:")) {
      try {
        URL url = new URL(response.uri);
        String urlPath = url.getPath();
        if (urlPath != null && urlPath.length() > 0) {
          String[] pathComponents = urlPath.split("/");
          filename = pathComponents.length == 1 ? urlPath : pathComponents[pathComponents.length - 1];
        }
      } catch (MalformedURLException exception) {
        Log.e("3D WebView", "MalformedURLException while preparing a download", exception);
      }
    }
    if (filename != null) {
      // Keep only the last path component so that the file stays in the downloads folder.
      filename = new File(filename).getName();
      if (filename.length() == 0 || filename.equals("..")) {
        filename = null;
      }
    }
    if (filename == null) {
      // When no usable name exists, a nanoTime-based name such as download-123456789 is used.
      filename = "download-" + System.nanoTime();
    }

    String downloadsFolder = getAppContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/downloads";
    String filePath = downloadsFolder + "/" + filename;

    // Avoid overwriting an existing file by inserting the copy number
    // in parentheses just before the file extension.
    int copyCount = 0;
    while (new File(filePath).exists()) {
      // Each suffix is built from the original name, so the counter climbs instead of stacking.
      // The split is at the first dot: if report.tar.gz exists, the next tries are report
      // (1).tar.gz, then report (2).tar.gz.
      String copySuffix = String.format(" (%d)", ++copyCount);
      int extensionDelimiterIndex = filename.indexOf(".");
      String augmentedFileName;
      if (extensionDelimiterIndex == -1) {
        augmentedFileName = filename + copySuffix;
      } else {
        augmentedFileName = filename.substring(0, extensionDelimiterIndex) + copySuffix + filename.substring(extensionDelimiterIndex);
      }
      filePath = downloadsFolder + "/" + augmentedFileName;
    }

    try {
      // Emit the download progress event indicating that the download
      // has started.
      JSONObject eventData = new JSONObject();
      // Type 0 with Progress 0 marks the start. The same object, and therefore the same Id, is
      // reused for the finish event so Unity can pair the two.
      eventData.put("ContentType", contentType);
      eventData.put("FilePath", filePath);
      eventData.put("Id", UUID.randomUUID().toString());
      eventData.put("Progress", 0);
      eventData.put("Type", 0);
      eventData.put("Url", response.uri);
      sendUnityMessage("HandleDownloadProgressChanged", eventData.toString());
      // Write the response to a file and then emit the download
      // progress event indicating that the download has finished.
      try {
        // writeStream closes response.body in every case. An IOException is only logged, so the
        // finish event below is still sent.
        writeStream(response.body, filePath);
      } catch (IOException exception) {
        Log.e("3D WebView", "An IOException occurred while processing a download", exception);
      }
      eventData.put("Progress", 1);
      eventData.put("Type", 1);
      sendUnityMessage("HandleDownloadProgressChanged", eventData.toString());
    } catch (JSONException exception) {
      Log.e("3D WebView", "A JSONException occurred while processing a download", exception);
    }
  }

  @Override
  public GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, final FilePrompt prompt) {
    // Without a handler the prompt is dismissed at once. Otherwise the result stays pending until
    // the handler calls either the file callback or the cancel callback.
    if (fileSelectionHandler == null) {
      return GeckoResult.fromValue(prompt.dismiss());
    }

    final GeckoResult<PromptResponse> result = new GeckoResult<>();
    try {
      JSONObject eventData = new JSONObject();
      // The handler receives JSON shaped like {"AcceptFilters":[mime
      // types],"MultipleAllowed":bool}.
      eventData.put("AcceptFilters", new JSONArray(Arrays.asList(prompt.mimeTypes)));
      MeltatiaCallback fileCallback = new MeltatiaCallback<String[]>() {
        @Override
        public void callback(String[] filePaths) {
          Uri[] uris = new Uri[filePaths.length];
          for (int i = 0; i < filePaths.length; i++) {
            uris[i] = Uri.fromFile(new File(filePaths[i]));
          }
          result.complete(prompt.confirm(getAppContext(), uris));
        }
      };
      BooleanCallback cancelCallback = new BooleanCallback() {
        @Override
        public void callback(boolean cancelled) {
          result.complete(prompt.dismiss());
        }
      };
      eventData.put("MultipleAllowed", prompt.type == FilePrompt.Type.MULTIPLE);
      fileSelectionHandler.callback(eventData.toString(), fileCallback, cancelCallback);
    } catch (JSONException exception) {
      Log.e("3D WebView", "An exception occurred while emitting the FileSelectionRequested event.", exception);
      result.complete(prompt.dismiss());
    }
    return result;
  }

  @Override
  public void onFrameAvailable(SurfaceTexture st) {

    try {

      // Counts every frame the producer delivers. updateTexture latches one frame per count, so
      // none are left queued behind the texture.
      frameCounter.incrementAndGet();

      // If Render() isn't being called by Unity, then update the
      // texture here.
      if (!renderOnFrame) {
        // In this mode the texture is updated from the frame callback itself; otherwise it waits
        // for render().
        updateTexture();
      }

    } catch (Exception exception) {
      // Avoid throwing the exception out of this callback.
      Log.e("3D WebView", "An unexpected exception occurred in onFrameAvailable", exception);
    }
  }

  @Override
  public void onImageAvailable(ImageReader reader) {

    // The reader was built with maxImages 1, so each image has to be closed before the next one
    // can be acquired. A null return just means no frame is ready.
    Image image = reader.acquireNextImage();
    // No image may be available.
    if (image == null) {
      return;
    }

    HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
    // The native side makes an image from the hardware buffer before the Image and the buffer are
    // closed. The handle is then sent to Unity as unsigned decimal, so values with the top bit set
    // are not printed as negative numbers.
    final long rawTextureHandle = createVulkanImage(hardwareBuffer);
    image.close();
    hardwareBuffer.close();

    sendUnityMessage("HandleTextureChanged", Long.toUnsignedString(rawTextureHandle));
  }

  @Override
  public void onKill(GeckoSession session) {
    Log.e("3D WebView", "GeckoSession.ContentDelegate.onKill() was called, which indicates the browser process was killed.");
    sendUnityMessage("HandleTerminated", "KILLED");
  }

  @Override
  public GeckoResult<String> onLoadError(GeckoSession session, String url, WebRequestError error) {
    // When the `ignoreCertificateErrors` option was enabled, return a data URI
    // that calls `document.addCertException(true)` and then reloads the page.
    if (error.code == WebRequestError.ERROR_SECURITY_BAD_CERT && ignoreCertificateErrors) {
      String addCertExceptionUri = "data:text/html,<script>document.addCertException(true);location.reload()</script>";
      return GeckoResult.fromValue(addCertExceptionUri);
    }
    String errorCodeName = errorCodeName(error);
    Log.w("3D WebView", String.format("Page load failed with error code: %s, url: %s", errorCodeName, url));
    emitUrlChanged(url);
    emitLoadFailed(errorCodeName, url);
    // Return null to use the default error page.
    return null;
  }

  @Override
  public void onLocationChange(GeckoSession session, String url) {
    // Ignored until the first page stop has happened, in the same way as onPageStart.
    if (pageStarted) {
      emitUrlChanged(url);
    }
  }

  @Override
  public GeckoResult<GeckoSession> onNewSession(@NonNull GeckoSession session, @NonNull String uri) {
    // Load window.open() URLs in the current webview or in a new webview.
    switch (popupMode) {
      // Mode 0 reuses this session for the popup URL. Mode 1 creates a session that shares this
      // session's settings object, hands it to Unity through eventCallback, and returns it to
      // Gecko. Mode 2 only notifies Unity with a null session.
      case LOAD_IN_ORIGINAL_WEBVIEW:
        loadUrl(uri);
        return GeckoResult.fromValue(null);
      case LOAD_IN_NEW_WEBVIEW:
        GeckoSession newSession = createSession(this.session.getSettings());
        eventCallback.callback(uri, newSession);
        return GeckoResult.fromValue(newSession);
      case NOTIFY_WITHOUT_LOADING:
        eventCallback.callback(uri, null);
        return GeckoResult.fromValue(null);
    }
    Log.e("3D WebView", String.format("Unrecognized popup mode: %s", popupMode));
    return GeckoResult.fromValue(null);
  }

  @Override
  public void onPageStart(@NonNull GeckoSession session, @NonNull String url) {

    // The first onPageStop after creation only sets pageStarted, so start, progress-gated and URL
    // events from that first load are never reported; later loads report them all.
    if (!pageStarted) {
      return;
    }
    pageUrl = url;
    loading = true;
    emitUrlChanged(url);
    sendUnityMessage("HandleLoadStarted", "");
  }

  @Override
  public void onPageStop(@NonNull GeckoSession session, boolean success) {

    if (!pageStarted) {
      pageStarted = true;
      return;
    }
    String failedUrl = pageUrl;
    pageUrl = null;
    loading = false;
    // A successful stop, or one with no recorded URL, finishes normally. A failed http(s), file,
    // about or jar load also reports HandleLoadFinished, because onLoadError has already reported
    // its error. For example, a failed mailto:x becomes "ERROR_UNKNOWN_PROTOCOL,mailto:x".
    if (success || failedUrl == null) {
      sendUnityMessage("HandleLoadFinished", "");
      return;
    }
    // A failed load of a URL with an unsupported protocol is
    // reported as a load failure instead of a finished load.
    boolean unsupportedProtocol = true;
    for (String allowedProtocol : allowedProtocols) {
      if (failedUrl.startsWith(allowedProtocol + ":")) {
        unsupportedProtocol = false;
        break;
      }
    }
    if (unsupportedProtocol) {
      emitLoadFailed("ERROR_UNKNOWN_PROTOCOL", failedUrl);
    } else {
      sendUnityMessage("HandleLoadFinished", "");
    }
  }

  @Override
  public void onPause(GeckoSession session, MediaSession mediaSession) {
    // Like onDeactivated and closeSession, this triggers recoverAudioFocus, which does nothing
    // unless recovery is enabled.
    recoverAudioFocus("MediaSession paused");
  }

  @Override
  public GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) {
    Log.i("3D WebView", "PromptDelegate.onPopupPrompt() indicated that JavaScript opened a popup that wasn't in response to a user interaction: " + prompt.targetUri);
    // Popups opened without a user gesture are always allowed; onNewSession then decides where
    // they go.
    return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.ALLOW));
  }

  @Override
  public void onPortMessage(@NonNull Object message, @NonNull WebExtension.Port port) {

    String jsonString = message.toString();
    // Handle internal-only methods.
    if (jsonString.equals("meltatia.webview.gecko.browserAgentReady")) {
      if (!consoleMessageEventsEnabled) {
        executeJavaScript("window._meltatiaConsoleEnabled = false;", null /* resultCallbackId */);
      }
      return;
    }
    // Transparency messages are dropped. Every other message is forwarded unchanged to Unity as
    // HandleMessageEmitted.
    if (jsonString.contains("meltatia.webview.pageTransparencyDetermined")) {
      return;
    }

    // Handle other methods.
    emitEvent(jsonString);
  }

  @Override
  public void onProgressChange(@NonNull GeckoSession session, int progress) {

    // Progress is sent only between onPageStart and onPageStop. The 0–100 value is sent as a
    // fraction, so 45 becomes "0.45".
    if (!loading) {
      return;
    }
    sendUnityMessage("HandleLoadProgressUpdate", String.valueOf(progress / 100.0));
  }

  @Override
  public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState state) {
    sessionState = state;
  }

  public void pause() {
    // Rendering stops before the session deactivates, and resume reverses the order. Re-enabling
    // rendering also reapplies the display size, so the resumed session redraws.
    setRenderingEnabled(false);
    session.setActive(false);
  }

  public void pointerDown(int x, int y, int type, int clickCount, boolean preventStick) {

    // Double-clicks, secondary-button presses and preventStick presses go through the injected
    // script, with coordinates scaled by zoomFactor only. Other presses become native mouse
    // events, and the chosen button is remembered in pointerButton for later hover moves.
    if (preventStick || clickCount == 2 || type == 1) {
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerDown(%d, %d, %d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor), type, clickCount), null);
      return;
    }
    pointerButton = toAndroidButton(type);
    sendPointer(MotionEvent.ACTION_DOWN, x, y, pointerButton);
  }

  public void pointerUp(int x, int y, int type, int clickCount, boolean preventStick) {

    if (preventStick || clickCount == 2 || type == 1) {
      executeJavaScript(String.format("_meltatiaInternal?.pointerInputManager.pointerUp(%d, %d, %d, %d);", (int) (x * zoomFactor), (int) (y * zoomFactor), type, clickCount), null);
      return;
    }
    // A native release carries button state 0, because no button is held after it.
    sendPointer(MotionEvent.ACTION_UP, x, y, 0);
  }

  public void reload() {
    session.reload();
  }

  public void render() {
    // Only the SurfaceTexture path uses this, and only when renderOnFrame is set. The ImageReader
    // path delivers frames through onImageAvailable instead.
    if (!renderOnFrame) {
      return;
    }
    if (!useImageReader) {
      updateTexture();
    }
  }

  public void resize(int widthPixels, int heightPixels) {
    width = widthPixels;
    height = heightPixels;
    // The logical size changes first, so resizeSurfaces computes the new pixel size from it.
    resizeSurfaces();
  }

  /**
   * A restart for focus is reported as TEXT. Any other reason is reported as NONE.
   */
  @Override
  public void restartInput(GeckoSession session, int reason) {
    sendUnityMessage("HandleFocusedInputFieldChanged", reason == RESTART_REASON_FOCUS ? "TEXT" : "NONE");
  }

  public void restoreSessionState(String stateString) {
    // A null string leaves the session as it is; otherwise the string must come from
    // getSessionState.
    if (stateString == null) {
      return;
    }
    GeckoSession.SessionState state = GeckoSession.SessionState.fromString(stateString);
    session.restoreState(state);
  }

  public void resume() {
    session.setActive(true);
    setRenderingEnabled(true);
  }

  public void scroll(int scrollX, int scrollY) {
    // Without a position, the page scrolls programmatically through the pan-zoom controller. The
    // overload with a position sends a mouse-wheel event at (x,y).
    runOnUiThread(() -> scrollByPixels(scrollX, scrollY));
  }

  public void scroll(int scrollX, int scrollY, int x, int y) {
    sendPointerWithScroll(MotionEvent.ACTION_SCROLL, x, y, 0, scrollX, scrollY);
  }

  public void sendKey(String value) {
    sendKeyEvent(value, true, true, 0);
  }

  public void sendTouchEvent(int pointerId, int touchTypeOrdinal, int xPixels, int yPixels, float radiusXPixels, float radiusYPixels, float rotationAngle, float pressure) {

    // The ordinal must be 0 to 3, or the array lookup throws. The touch is matched by pointerId
    // among the active touches.
    final TouchEventType type = touchEventTypes[touchTypeOrdinal];
    TouchPointer touch =
      touches.stream().filter(t -> t.properties.id == pointerId).findAny().orElse(null);

    // Handle redundant START events.
    if (touch != null && type == TouchEventType.START) {
      Log.w("3D WebView",
          String.format("IWithTouch.SendTouchEvent() was called with TouchEventType.Start for touch ID %d, but that touch has already started. So, it will be ignored.", pointerId));
      return;
    }

    // Check if this is a valid or new touch event.
    if (touch == null) {
      if (type != TouchEventType.START) {
        Log.w("3D WebView",
            String.format("IWithTouch.SendTouchEvent() was called with type %s for touch ID %d, but that touch has not yet started. So, it will be ignored.", type.toString(), pointerId));
        return;
      }
      // The pointer hasn't been seen before.
      touch = new TouchPointer();
      touch.startTime = SystemClock.uptimeMillis();
      touch.properties = new MotionEvent.PointerProperties();
      touch.properties.id = pointerId;
      touch.properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
      touch.coords = new MotionEvent.PointerCoords();
      touches.add(touch);
    }
    // Positions are scaled like all native input. A pressure or X radius of 0 or less is sent as
    // 1.
    touch.coords.x = scaleToPixels(xPixels);
    touch.coords.y = scaleToPixels(yPixels);
    touch.coords.pressure = pressure > 0 ? pressure : 1;
    touch.coords.size = radiusXPixels > 0 ? radiusXPixels : 1;
    int pointerIndex = touches.indexOf(touch);

    // Send the touch events to Gecko.
    int eventAction = MotionEvent.ACTION_UP;
    switch (type) {
      case START:
        if (touches.size() == 1) {
          eventAction = MotionEvent.ACTION_DOWN;
        } else {
          // When more than one touch is active, the touch's list index is packed into the action.
          // For example, a second touch at index 1 gives ACTION_POINTER_DOWN (5) + (1 << 8) = 261,
          // and POINTER_UP is encoded the same way.
          eventAction = MotionEvent.ACTION_POINTER_DOWN + (pointerIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        break;
      case MOVE:
        eventAction = MotionEvent.ACTION_MOVE;
        break;
      case END:
        if (touches.size() == 1) {
          eventAction = MotionEvent.ACTION_UP;
        } else {
          eventAction = MotionEvent.ACTION_POINTER_UP + (pointerIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        break;
      case CANCEL:
        eventAction = MotionEvent.ACTION_CANCEL;
        break;
      default:
        Log.e("3D WebView", "Unrecognized TouchEventType: " + touchTypeOrdinal);
        return;
    }
    // Every active touch is included, and the first touch's start time is the gesture's downTime.
    // This is the pattern Android uses for multi-pointer events.
    final MotionEvent event = MotionEvent.obtain(
      touches.get(0).startTime,
      SystemClock.uptimeMillis(),
      eventAction,
      touches.size(),
      touches.stream().map(t -> t.properties).toArray(MotionEvent.PointerProperties[]::new),
      touches.stream().map(t -> t.coords).toArray(MotionEvent.PointerCoords[]::new),
      0, // metaState
      0, // buttonState
      1, // xPrecision
      1, // yPrecision
      0, // deviceId
      0, // edgeFlags
      InputDevice.SOURCE_TOUCHSCREEN,
      0 // flags
    );
    runOnUiThread(() -> session.getPanZoomController().onTouchEvent(event));

    if (type == TouchEventType.END || type == TouchEventType.CANCEL) {
      // An ending touch is removed only after its event is built, so it still appears in its own
      // up or cancel event. CANCEL removes only this touch.
      touches.remove(touch);
    }
  }

  /**
   * Attempts to restore audio focus by calling `restoreAudioFocus()`
   * immediately and then again after 1 ms.
   */
  private static void recoverAudioFocus(String reason) {

    // Each triggered recovery creates a new Timer for the delayed second attempt.
    if (!audioFocusRecoveryEnabled) {
      return;
    }
    Log.d("3D WebView", "Audio focus recovery triggered for reason: " + reason);
    restoreAudioFocus();
    new Timer().schedule(new TimerTask() {
      @Override
      public void run() {
        restoreAudioFocus();
      }
    }, 1);
  }

  public void setAudioMuted(boolean muted) {
    // The value is stored even without an active media session, so onActivated can apply it later.
    audioMuted = muted;
    if (mediaSession == null || !mediaSession.isActive()) {
      return;
    }
    try {
      mediaSession.muteAudio(audioMuted);
    } catch (Exception exception) {
      Log.w("3D WebView", "An exception occurred while calling muteAudio(). This sometimes occurs due to a bug in GeckoView. Exception: " + exception);
    }
  }

  public void setConsoleMessageEventsEnabled(boolean enabled) {
    consoleMessageEventsEnabled = enabled;
    // Sent now, and queued if no port exists yet. When the setting is false, onPortMessage also
    // sends it again after every agent-ready signal.
    executeJavaScript("window._meltatiaConsoleEnabled = " + enabled + ";", null /* resultCallbackId */);
  }

  public void setDownloadsEnabled(boolean enabled) {
    downloadsEnabled = enabled;
  }

  public void setFileSelectionHandler(FileSelectionCallback callback) {
    fileSelectionHandler = callback;
  }

  public void setFocused(boolean focused) {
    if (session != null) {
      session.setFocused(focused);
    }
  }

  public void setFocusedInputFieldEventsEnabled(boolean enabled) {
    // Intentionally does nothing.
  }

  public void setNativeJavaScriptDialogsEnabled(boolean enabled) {
    nativeDialogsEnabled = enabled;
  }

  /**
   * @param popupMode the ordinal of a PopupMode value (0, 1, or 2).
   */
  public void setPopupMode(int popupMode) {
    // Values outside 0 to 2 throw ArrayIndexOutOfBoundsException.
    this.popupMode = PopupMode.values()[popupMode];
  }

  public void setRenderingEnabled(boolean enabled) {

    renderingEnabled.set(enabled);
    // Latches one pending frame under the same lock that updateTexture and resizeSurfaces use.
    if (enabled && pendingTextureUpdate) {
      pendingTextureUpdate = false;
      synchronized (surfaceTexture) {
        surfaceTexture.updateTexImage();
      }
    }
    if (enabled) {
      // Reapply the display size so that the surface is redrawn.
      runOnUiThread(this::applyDisplaySize);
    }
  }

  public void setScriptAlertHandler(StringAndBooleanDelegateCallback eventHandler) {
    scriptAlertHandler = eventHandler;
  }

  public void setScriptConfirmHandler(StringAndBooleanDelegateCallback eventHandler) {
    scriptConfirmHandler = eventHandler;
  }

  /**
   * Sets a custom android.view.Surface to render to, which overrides
   * the default surface.
   *
   * @param surface The custom surface to use for rendering, or null to revert to the default surface.
   */
  public void setSurface(Surface surface) {

    // null restores this instance's own reader or texture surface. In ImageReader mode, a later
    // resize or zoom replaces any custom surface with the new reader's surface, because
    // recreateImageReader assigns both fields.
    if (surface == null) {
      Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface(null) to revert to the original surface.");
      this.surface = defaultSurface;
    } else {
      Log.i("3D WebView", "The application called AndroidGeckoWebView.SetSurface() to set a custom surface.");
      this.surface = surface;
    }

    runOnUiThread(this::applyDisplaySize);
  }

  public void setUserAgent(boolean mobile) {
    // Changes only this session, unlike the static globallySetUserAgent overloads.
    session.getSettings().setUserAgentMode(mobile ? GeckoSessionSettings.USER_AGENT_MODE_MOBILE : GeckoSessionSettings.USER_AGENT_MODE_DESKTOP);
  }

  public void setUserAgent(String userAgent) {
    session.getSettings().setUserAgentOverride(userAgent);
  }

  public void stopLoad() {
    runOnUiThread(() -> session.stop());
  }

  public void zoomIn() {
    // Lowers zoomFactor by 0.1 with a floor of 0.1, so the same logical size renders into fewer
    // pixels. For example, 1.0 becomes 0.9, and 0.15 becomes 0.1.
    zoomFactor = Math.max(zoomFactor - 0.1f, 0.1f);
    resizeSurfaces();
  }

  public void zoomOut() {
    // Raises zoomFactor by 0.1 with no upper limit; for example, 1.0 becomes 1.1. The surfaces are
    // resized because every pixel size comes from zoomFactor.
    zoomFactor = zoomFactor + 0.1f;
    resizeSurfaces();
  }

  private KeyEvent buildKeyEvent(int action, int keyCode, int modifiers) {
    int meta = 0;
    // The modifier bits are 1 Shift, 2 Ctrl, 4 Alt and 8 Meta. For example, 6 gives Ctrl+Alt. The
    // down time and event time are the same instant, with repeat count 0.
    if ((modifiers & 1) > 0) meta = meta | KeyEvent.META_SHIFT_ON;
    if ((modifiers & 2) > 0) meta = meta | KeyEvent.META_CTRL_ON;
    if ((modifiers & 4) > 0) meta = meta | KeyEvent.META_ALT_ON;
    if ((modifiers & 8) > 0) meta = meta | KeyEvent.META_META_ON;
    final long eventTime = SystemClock.uptimeMillis();
    return new KeyEvent(eventTime, eventTime, action, keyCode, 0, meta);
  }

  private AlertDialog buildPromptDialog(final AlertDialog.Builder builder, final BasePrompt prompt, final GeckoResult result) {
    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dismissedDialog) {
        // Complete the prompt if the dialog was dismissed without a choice.
        if (!prompt.isComplete()) {
          result.complete(prompt.dismiss());
        }
      }
    });
    return dialog;
  }

  /**
   * The display is told its surface is gone before it is released, and the session is closed
   * before the reader or texture and the surface that this instance created are released.
   */
  private void closeSession() {
    session.setActive(false);
    session.stop();
    display.surfaceDestroyed();
    session.releaseDisplay(display);
    session.close();
    if (useImageReader) {
      // Closing the reader also releases its surface.
      imageReader.setOnImageAvailableListener(null, null);
      imageReader.close();
    } else {
      defaultSurface.release();
      surfaceTexture.release();
    }
    // Recovery runs last, after the session's media has stopped.
    recoverAudioFocus("GeckoSession closed");
  }

  private void emitEvent(String message) {

    sendUnityMessage("HandleMessageEmitted", message);
  }

  private void emitLoadFailed(String errorCode, String url) {
    sendUnityMessage("HandleLoadFailed", String.format("%s,%s", errorCode, url));
  }

  /**
   * null and repeated URLs are skipped. Payload:
   * {"type":"meltatia.webview.urlChanged","urlAction":{"Type":"LOAD","Url":url}}.
   */
  private void emitUrlChanged(@Nullable String url) {
    // Only a change from the last emitted URL gets through, so a reload of the same URL emits
    // nothing.
    if (url == null || url.equals(lastUrl)) {
      return;
    }
    lastUrl = url;
    try {
      final JSONObject urlAction = new JSONObject();
      urlAction.put("Type", "LOAD");
      urlAction.put("Url", url);
      final JSONObject eventData = new JSONObject();
      eventData.put("urlAction", urlAction);
      eventData.put("type", "meltatia.webview.urlChanged");
      emitEvent(eventData.toString());
    } catch (JSONException exception) {
      Log.e("3D WebView", "An exception occurred while emitting the UrlChanged event.", exception);
    }
  }

  private int getWidthPixels() {
    // For example, width 800 with density 1.5 and zoomFactor 1 gives 1200 pixels. The float
    // product is truncated toward zero.
    return (int) (width * pixelDensity * zoomFactor);
  }

  private int getHeightPixels() {
    return (int) (height * pixelDensity * zoomFactor);
  }

  private int getKeyCode(String value) {
    // Named keys come from keyCodes. Otherwise the key code of the first event the virtual
    // keyboard produces for the characters is used, so "a" gives KEYCODE_A. When there is no
    // mapping the result is 0.
    if (keyCodes.containsKey(value)) {
      return keyCodes.get(value);
    }
    final KeyEvent[] list = keyCharacterMap.getEvents(value.toCharArray());
    if (list == null || list.length == 0) {
      return 0;
    }
    return list[0].getKeyCode();
  }

  private String bytesToUrl(final byte[] bytes) {
    try {
      final File storageDirectory = new File(getAppContext().getCacheDir().getAbsolutePath() + "/Meltatia.WebView/LoadUrl");
      if (!storageDirectory.exists()) {
        storageDirectory.mkdirs();
      }
      // The file name is the MD5 hex of the content, and the file is written only if absent.
      // Identical bytes therefore map to one cached file in the LoadUrl cache folder. Any
      // IOException yields about:blank.
      final String fileName = md5Hex(bytes);
      File outputFile = new File(storageDirectory, fileName);
      if (!outputFile.exists()) {
        outputFile.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        outputStream.write(bytes);
        outputStream.flush();
        outputStream.close();
      }
      return "file://" + outputFile.getAbsolutePath();
    } catch (IOException exception) {
      Log.e("3D WebView", "An exception occurred while converting bytes to an internal storage URL: " + exception);
      return "about:blank";
    }
  }

  private String errorCodeName(WebRequestError error) {
    // Turns the numeric Gecko error into the constant's name for Unity. Unlisted codes are logged
    // and reported as ERROR_UNKNOWN.
    switch(error.code) {
      case WebRequestError.ERROR_UNKNOWN:
        return "ERROR_UNKNOWN";
      case WebRequestError.ERROR_SECURITY_SSL:
        return "ERROR_SECURITY_SSL";
      case WebRequestError.ERROR_SECURITY_BAD_CERT:
        return "ERROR_SECURITY_BAD_CERT";
      case WebRequestError.ERROR_CONNECTION_REFUSED:
        return "ERROR_CONNECTION_REFUSED";
      case WebRequestError.ERROR_UNKNOWN_HOST:
        return "ERROR_UNKNOWN_HOST";
      case WebRequestError.ERROR_MALFORMED_URI:
        return "ERROR_MALFORMED_URI";
      case WebRequestError.ERROR_PORT_BLOCKED:
        return "ERROR_PORT_BLOCKED";
      case WebRequestError.ERROR_NET_INTERRUPT:
        return "ERROR_NET_INTERRUPT";
      case WebRequestError.ERROR_NET_RESET:
        return "ERROR_NET_RESET";
      case WebRequestError.ERROR_NET_TIMEOUT:
        return "ERROR_NET_TIMEOUT";
      case WebRequestError.ERROR_OFFLINE:
        return "ERROR_OFFLINE";
      case WebRequestError.ERROR_CORRUPTED_CONTENT:
        return "ERROR_CORRUPTED_CONTENT";
      case WebRequestError.ERROR_CONTENT_CRASHED:
        return "ERROR_CONTENT_CRASHED";
      case WebRequestError.ERROR_INVALID_CONTENT_ENCODING:
        return "ERROR_INVALID_CONTENT_ENCODING";
      case WebRequestError.ERROR_UNSAFE_CONTENT_TYPE:
        return "ERROR_UNSAFE_CONTENT_TYPE";
      case WebRequestError.ERROR_PROXY_CONNECTION_REFUSED:
        return "ERROR_PROXY_CONNECTION_REFUSED";
      case WebRequestError.ERROR_FILE_NOT_FOUND:
        return "ERROR_FILE_NOT_FOUND";
      case WebRequestError.ERROR_FILE_ACCESS_DENIED:
        return "ERROR_FILE_ACCESS_DENIED";
      case WebRequestError.ERROR_UNKNOWN_PROTOCOL:
        return "ERROR_UNKNOWN_PROTOCOL";
      case WebRequestError.ERROR_UNKNOWN_PROXY_HOST:
        return "ERROR_UNKNOWN_PROXY_HOST";
      case WebRequestError.ERROR_SAFEBROWSING_PHISHING_URI:
        return "ERROR_SAFEBROWSING_PHISHING_URI";
      case WebRequestError.ERROR_SAFEBROWSING_MALWARE_URI:
        return "ERROR_SAFEBROWSING_MALWARE_URI";
      case WebRequestError.ERROR_SAFEBROWSING_UNWANTED_URI:
        return "ERROR_SAFEBROWSING_UNWANTED_URI";
      case WebRequestError.ERROR_SAFEBROWSING_HARMFUL_URI:
        return "ERROR_SAFEBROWSING_HARMFUL_URI";
      case WebRequestError.ERROR_HTTPS_ONLY:
        return "ERROR_HTTPS_ONLY";
      case WebRequestError.ERROR_UNKNOWN_SOCKET_TYPE:
        return "ERROR_UNKNOWN_SOCKET_TYPE";
      case WebRequestError.ERROR_REDIRECT_LOOP:
        return "ERROR_REDIRECT_LOOP";
      case WebRequestError.ERROR_DATA_URI_TOO_LONG:
        return "ERROR_DATA_URI_TOO_LONG";
      default:
        Log.e("3D WebView", "Unrecognized WebRequestError code: " + error.code);
        return "ERROR_UNKNOWN";
    }
  }

  private String md5Hex(final byte[] bytes) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(bytes);
      final byte[] digestBytes = digest.digest();
      final StringBuilder stringBuilder = new StringBuilder();
      for (final byte digestByte : digestBytes) {
        // The mask maps each signed byte to 0–255, and the padding keeps two digits. For example,
        // -1 becomes "ff" and 10 becomes "0a", so a 16-byte digest gives 32 hex characters.
        String hex = Integer.toHexString(0xFF & digestByte);
        while (hex.length() < 2) {
          hex = "0" + hex;
        }
        stringBuilder.append(hex);
      }
      return stringBuilder.toString();
    } catch (NoSuchAlgorithmException exception) {
      exception.printStackTrace();
    }
    Log.e("3D WebView", "MD5 hash failed, so falling back to using the bytes hash code");
    return Integer.toString(bytes.hashCode());
  }

  private void resizeSurfaces() {
    final int widthPixels = getWidthPixels();
    final int heightPixels = getHeightPixels();
    // An ImageReader cannot change size, so it is rebuilt. A SurfaceTexture only gets a new buffer
    // size, under the lock shared with updateTexImage. Either way, the display learns the new size
    // on the UI thread.
    if (useImageReader) {
      recreateImageReader(widthPixels, heightPixels);
    } else {
      synchronized (surfaceTexture) {
        surfaceTexture.setDefaultBufferSize(widthPixels, heightPixels);
      }
    }
    runOnUiThread(this::applyDisplaySize);
  }

  private int scaleToPixels(int value) {
    // Converts logical units to pixels. For example, 100 with density 2 and zoomFactor 1.5 gives
    // 300.
    return (int) (value * pixelDensity * zoomFactor);
  }

  private int toAndroidButton(int button) {
    // 0 maps to primary, 1 to secondary and 2 to tertiary; any other value is logged and treated
    // as primary.
    switch (button) {
      case 0:
        return MotionEvent.BUTTON_PRIMARY;
      case 1:
        return MotionEvent.BUTTON_SECONDARY;
      case 2:
        return MotionEvent.BUTTON_TERTIARY;
    }
    Log.w("3D WebView", "Unrecognized mouse button: " + button);
    return MotionEvent.BUTTON_PRIMARY;
  }

  private void updateTexture() {

    // While rendering is disabled, frame counts keep accumulating and are drained by the first
    // call after re-enabling.
    if (surfaceTexture == null || !renderingEnabled.get()) {
      return;
    }
    // getAndSet drains the count atomically, so frames arriving during the loop are kept for the
    // next call. One updateTexImage per counted frame leaves the texture on the newest frame; for
    // example, 3 counted frames lead to 3 calls.
    int frameCount = frameCounter.getAndSet(0);
    if (frameCount <= 0) {
      return;
    }
    synchronized (surfaceTexture) {
      for (int i = 0; i < frameCount; i++) {
        surfaceTexture.updateTexImage();
      }
    }
  }

  private static String writePrefsFile() {

    // The three defaults come first, and user preferences replace any default with the same key.
    // The user map is then cleared, so it is written into one file only.
    Map<String, String> prefs = new HashMap<String, String>() {{
      put("security.fileuri.strict_origin_policy", "false");
      put("full-screen-api.enabled", "false");
      put("security.webauth.webauthn", "false");
    }};
    if (preferences != null) {
      prefs.putAll(preferences);
      preferences = null;
    }

    List<String> lines = new ArrayList<>();
    for (Map.Entry<String, String> entry : prefs.entrySet()) {
      // Values are written as they are, so {"a.b":"true"} produces the line "  a.b: true" under
      // "prefs:". Line order follows HashMap iteration.
      lines.add(String.format("  %s: %s", entry.getKey(), entry.getValue()));
    }
    StringBuilder yamlBuilder = new StringBuilder();
    yamlBuilder.append("prefs:");
    for (String line : lines) {
      yamlBuilder.append("\n" + line);
    }

    String path = getAppContext().getFilesDir().getPath() + File.separator + "meltatia-gecko-config.yaml";
    try (FileOutputStream outputStream = new FileOutputStream(path)) {
      outputStream.write(yamlBuilder.toString().getBytes());
    } catch (IOException exception) {
      Log.e("3D WebView", "An error occurred while trying to write to the Gecko user preference file: " + exception);
      // On failure it returns null, and getRuntime passes that null on to configFilePath.
      return null;
    }
    return path;
  }

  private static Context getAppContext() {
    return UnityPlayer.currentActivity.getApplicationContext();
  }

  private static GeckoResult<GeckoRuntime> getRuntime() {

    // Every call after the first returns the same result, so the runtime is built only once.
    if (runtimeResult != null) {
      return runtimeResult;
    }

    String configFilePath = writePrefsFile();
    runtimeSettingsBuilder.configFilePath(configFilePath);

    runtimeSettingsBuilder.displayDensityOverride(pixelDensity);

    runtimeSettingsBuilder.aboutConfigEnabled(true);

    GeckoRuntimeSettings geckoSettings = runtimeSettingsBuilder.build();
    if (locales != null) {
      geckoSettings.setLocales(locales);
    }
    final GeckoRuntime runtime = GeckoRuntime.create(getAppContext(), geckoSettings);
    // The chain resolves to the runtime whether or not the built-in extension installs. On failure
    // builtInExtension stays null.
    runtimeResult = runtime.getWebExtensionController()
    .installBuiltIn("resource://android/assets/meltatia-webview-gecko-extension/")
    .then(new GeckoResult.OnValueListener<WebExtension, GeckoRuntime>() {
      @Override
      public GeckoResult<GeckoRuntime> onValue(WebExtension extension) {
        builtInExtension = extension;
        return GeckoResult.fromValue(runtime);
      }
    }, new GeckoResult.OnExceptionListener<GeckoRuntime>() {
      @Override
      public GeckoResult<GeckoRuntime> onException(Throwable exception) {
        Log.e("3D WebView", "An exception occurred while calling ensureBuiltIn() for the WebExtension.", exception);
        return GeckoResult.fromValue(runtime);
      }
    });
    return runtimeResult;
  }

  private GeckoSession createSession(GeckoSessionSettings settings) {

    // Without settings, a session is built from the current static options. Popups pass this
    // session's settings object instead, so the popup session shares it.
    if (settings == null) {
      GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
      builder.usePrivateMode(!storageEnabled);
      builder.userAgentMode(userAgentMode);
      builder.userAgentOverride(globalUserAgent);
      builder.suspendMediaWhenInactive(true);
      settings = builder.build();
    }
    GeckoSession newSession = new GeckoSession(settings);
    newSession.getPanZoomController().setScrollFactor(1);
    return newSession;
  }

  private static GeckoResult<GeckoSession> getSharedSession() {

    // The session is created and stored before the runtime resolves, and it is opened inside the
    // then callback.
    if (sharedSession != null) {
      return GeckoResult.fromValue(sharedSession);
    }
    GeckoSessionSettings.Builder builder = new GeckoSessionSettings.Builder();
    builder.suspendMediaWhenInactive(true);
    sharedSession = new GeckoSession(builder.build());
    return getRuntime().then(new GeckoResult.OnValueListener<GeckoRuntime, GeckoSession>() {
      @Override
      public GeckoResult<GeckoSession> onValue(GeckoRuntime runtime) {
        sharedSession.open(runtime);
        return GeckoResult.fromValue(sharedSession);
      }
    });
  }

  private static void clearAllStorage() {
    getRuntime().then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoRuntime runtime) {
        // Clears every stored data kind for the whole runtime, not for one session.
        runtime.getStorageController().clearData(StorageController.ClearFlags.ALL);
        return GeckoResult.fromValue(null);
      }
    });
  }

  private static void ensureBuiltIn(final String extensionId, final String resourceUrl) {
    getRuntime().then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoRuntime runtime) {
        // Waits for the runtime and then asks its extension controller to make sure the given
        // extension is installed.
        runtime.getWebExtensionController().ensureBuiltIn(resourceUrl, extensionId);
        return GeckoResult.fromValue(null);
      }
    });
  }

  private static void playAudioTestTone() {

    getSharedSession().then(new GeckoResult.OnValueListener<GeckoSession, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoSession session) {
        // Plays a tone at a volume too low to be heard.
        String script = "<body><script>const context = new AudioContext();const oscillator = context.createOscillator();oscillator.type = 'sine';oscillator.frequency.setValueAtTime(10, context.currentTime);const volume = context.createGain();oscillator.connect(volume);volume.connect(context.destination);volume.gain.value = 0.001;oscillator.start();window.context = context;</script></body>";
        // The tone page loads in the hidden shared session as data, so none of the visible
        // sessions navigate.
        session.load(new GeckoSession.Loader().data(script, "text/html"));
        return GeckoResult.fromValue(null);
      }
    });
  }

  private static void runOnUiThread(Runnable runnable) {
    // Posts to the current Unity activity. Activity.runOnUiThread runs the task at once when
    // already on the UI thread and queues it otherwise, so ordering relative to other posts
    // depends on the calling thread.
    UnityPlayer.currentActivity.runOnUiThread(runnable);
  }

  private void sendUnityMessage(String methodName, String message) {
    // Calls the named handler method on the Unity object named unityObjectName, with a string
    // payload.
    UnityPlayer.UnitySendMessage(
      unityObjectName,
      methodName,
      message
    );
  }

  private void applyDisplaySize() {
    // Does nothing until initSession acquires the display. The size is always computed from the
    // current width, height, density and zoom.
    if (display != null) {
      display.surfaceChanged(surface, getWidthPixels(), getHeightPixels());
    }
  }

  private void copyAssetDir(String sourcePath, String destPath) throws IOException{
    AssetManager assetManager = getAppContext().getAssets();
    String[] filePaths = assetManager.list(sourcePath);
    for (String filePath : filePaths) {
      // Asset entries that list children are treated as folders and copied recursively. Everything
      // else goes to copyAssetFile; an empty folder fails to open there and is skipped.
      String subSourcePath = (sourcePath.length() == 0) ? filePath : sourcePath + "/" + filePath;
      String[] contents = assetManager.list(subSourcePath);
      if (contents.length > 0){
        copyAssetDir(subSourcePath, destPath + "/" + filePath);
      } else {
        copyAssetFile(subSourcePath, destPath, filePath);
      }
    }
  }

  private void copyAssetFile(String sourcePath, String destPath, String fileName) throws IOException{
    InputStream inputStream;
    try {
      inputStream = getAppContext().getAssets().open(sourcePath);
    } catch (FileNotFoundException exception) {
      // A path that cannot be opened as a file is skipped silently.
      return;
    }
    File destinationFile = new File(destPath, fileName);
    File parentFile = destinationFile.getParentFile();
    if (parentFile != null) {
      parentFile.mkdirs();
    }
    final OutputStream outputStream = new FileOutputStream(destinationFile);
    int read;
    byte[] buffer = new byte[1024];
    while ((read = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, read);
    }
    inputStream.close();
    outputStream.flush();
    outputStream.close();
    // Recording the absolute path tells resolveAssetUrl that this file is fresh for the rest of
    // the process.
    savedAssetPaths.add(destinationFile.getAbsolutePath());
  }

  private void writeStream(InputStream inputStream, String filePath) throws IOException {
    try {
      File file = new File(filePath);
      File parentFile = file.getParentFile();
      if (parentFile != null) {
        parentFile.mkdirs();
      }
      try (OutputStream outputStream = new FileOutputStream(file)) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
      }
    } finally {
      // The input stream is closed even when creating or writing the file throws.
      inputStream.close();
    }
  }

  /**
   * Replaces asset URLs with internal storage URLs by copying the
   * asset's folder into the cache directory.
   * @param url original URL which might be an asset URL
   * @return the corresponding internal storage URL, or the original URL if it's not an asset URL
   */
  private String resolveAssetUrl(String url) {
    boolean isAndroidAssetUrl = url.startsWith("file:///android_asset/");
    boolean isInternalAssetUrl = (url.startsWith("file:") || url.startsWith("jar:")) && url.contains("!/assets/");
    if (!isAndroidAssetUrl && !isInternalAssetUrl) {
      return url;
    }
    try {
      String filePath;
      String query;
      if (url.contains("?")) {
        filePath = url.substring(0, url.indexOf("?"));
        query = url.substring(url.indexOf("?"));
      } else if (url.contains("#")) {
        filePath = url.substring(0, url.indexOf("#"));
        query = url.substring(url.indexOf("#"));
      } else {
        filePath = url;
        query = "";
      }
      String assetRelativePath;
      if (isAndroidAssetUrl) {
        String androidAssetPrefix = "file:///android_asset/";
        assetRelativePath = filePath.replace(androidAssetPrefix, "");
      } else {
        String internalAssetPrefix = "!/assets/";
        assetRelativePath = filePath.substring(filePath.indexOf(internalAssetPrefix) + internalAssetPrefix.length());
      }
      Context context = getAppContext();
      // Throws if the asset doesn't exist.
      InputStream assetInputStream = context.getAssets().open(assetRelativePath);
      assetInputStream.close();
      String[] pathComponents = assetRelativePath.split("/");
      String fileName = pathComponents[pathComponents.length - 1];
      // Removes the file name and its slash. web/index.html gives web. For a top-level asset such
      // as index.html, 10 - 11 is clamped to 0, so the whole asset root is copied.
      String fileParentDirectory = assetRelativePath.substring(0, Math.max(0, assetRelativePath.length() - (fileName.length() + 1)));
      String internalFolderForLoadedUrls = joinPath(context.getCacheDir().getAbsolutePath(), "Meltatia.WebView/LoadUrl");
      String targetDirectory = fileParentDirectory.length() == 0 ? internalFolderForLoadedUrls : joinPath(internalFolderForLoadedUrls, fileParentDirectory);
      String targetFilePath = joinPath(targetDirectory, fileName);
      File targetFile = new File(targetFilePath);
      // The copy is redone when the target is missing or has not been copied during this process.
      // The whole parent folder is copied, so relative links such as scripts and images beside the
      // page resolve too.
      if (!targetFile.exists() || !savedAssetPaths.contains(targetFilePath)) {
        copyAssetDir(fileParentDirectory, targetDirectory);
      }
      return "file://" + targetFilePath + query;
    } catch(IOException exception) {
      Log.e("3D WebView", "An exception occurred while converting an asset URL to an internal storage URL: " + exception);
      // As a fallback, an android_asset URL is rewritten to Gecko's resource scheme; other asset
      // URLs are returned unchanged.
      return url.replace("file:///android_asset/", "resource://android/assets/");
    }
  }

  private void loadUrlInternal(String url, Map<String, String> additionalHeaders) {
    url = resolveAssetUrl(url);
    GeckoSession.Loader loader = new GeckoSession.Loader();
    loader.uri(url);
    if (additionalHeaders != null) {
      loader.additionalHeaders(additionalHeaders);
      // The unrestricted filter is set only when extra headers are given, so Gecko sends them
      // without filtering.
      loader.headerFilter(GeckoSession.HEADER_FILTER_UNRESTRICTED_UNSAFE);
    }
    session.load(loader);
  }

  private void initSession(GeckoSession session) {

    // A session passed in from onNewSession is not opened here. Only a session created in this
    // method is opened after the runtime resolves.
    boolean sessionExists = session != null;
    if (!sessionExists) {
      session = createSession(null);
    }
    this.session = session;
    session.setContentDelegate(this);
    session.setMediaSessionDelegate(this);
    session.setPermissionDelegate(new GeckoPermissionDelegate());
    session.setPromptDelegate(this);
    session.setNavigationDelegate(this);
    session.setProgressDelegate(this);
    // The text input gets an unattached View, so sendKeyInternal can ask it for an input
    // connection.
    session.getTextInput().setView(new View(getAppContext()));
    session.getTextInput().setDelegate(this);

    getRuntime().then(new GeckoResult.OnValueListener<GeckoRuntime, Void>() {
      @Override
      public GeckoResult<Void> onValue(GeckoRuntime runtime) {

        if (!sessionExists) {
          GeckoWebView.this.session.open(runtime);
        }
        // Routes messages from the built-in extension's browser-agent native app to this instance.
        // This is what onConnect and onPortMessage depend on.
        GeckoWebView.this.session.getWebExtensionController().setMessageDelegate(builtInExtension, GeckoWebView.this, "meltatia.browserAgent");
        GeckoWebView.this.display = GeckoWebView.this.session.acquireDisplay();
        applyDisplaySize();
        // The instance joins instances and Unity is notified only after the display exists, so
        // HandleInitFinished means that rendering and session calls are ready.
        instances.add(GeckoWebView.this);
        sendUnityMessage("HandleInitFinished", "");
        return GeckoResult.fromValue(null);
      }
    });
  }

  private void sendKeyEvent(String value, boolean down, boolean up, int modifiers) {
    runOnUiThread(() -> sendKeyInternal(value, modifiers, down, up));
  }

  private void sendKeyInternal(String value, int modifiers, boolean down, boolean up) {

    final InputConnection inputConnection = session.getTextInput().onCreateInputConnection(new EditorInfo());
    final boolean isSpecialKey = keyCodes.containsKey(value);
    final int keyCode = getKeyCode(value);
    if (inputConnection != null) {
      // With a connection, named keys and modifier combinations other than Shift alone become key
      // events. Plain characters with no modifiers or with Shift (0 or 1) are committed as text on
      // the down half only. For example, "a" with 2 sends KEYCODE_A with Ctrl, and "A" with 1
      // commits "A".
      if (isSpecialKey || modifiers > 0 && modifiers != 1) {
        if (down) {
          inputConnection.sendKeyEvent(buildKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
        }
        if (up) {
          inputConnection.sendKeyEvent(buildKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
        }
      } else {
        if (down) {
          inputConnection.commitText(value, 1);
        }
      }
    } else {
      // Without an input connection, both halves go through the text input's onKeyDown and onKeyUp
      // using the resolved key code.
      if (down) {
        session.getTextInput().onKeyDown(keyCode, buildKeyEvent(KeyEvent.ACTION_DOWN, keyCode, modifiers));
      }
      if (up) {
        session.getTextInput().onKeyUp(keyCode, buildKeyEvent(KeyEvent.ACTION_UP, keyCode, modifiers));
      }
    }
  }

  private void recreateImageReader(int widthPixels, int heightPixels) {
    if (imageReader != null) {
      // The old reader's listener is removed before it closes, so no callback arrives for a closed
      // reader.
      imageReader.setOnImageAvailableListener(null, null);
      imageReader.close();
    }
    // PRIVATE format, one image at a time, with GPU-sampled usage to suit createVulkanImage. The
    // listener runs on the main looper.
    imageReader = ImageReader.newInstance(widthPixels, heightPixels, ImageFormat.PRIVATE, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    Handler handler = new Handler(Looper.getMainLooper());
    imageReader.setOnImageAvailableListener(this, handler);
    defaultSurface = surface = imageReader.getSurface();
  }

  private void setupSurfaceTexture(int textureId, int widthPixels, int heightPixels) {
    // Wraps the Unity GL texture id. Frames reach it only when updateTexImage is called in
    // updateTexture or setRenderingEnabled.
    surfaceTexture = new SurfaceTexture(textureId);
    surfaceTexture.setOnFrameAvailableListener(this);
    surfaceTexture.setDefaultBufferSize(widthPixels, heightPixels);
    defaultSurface = surface = new Surface(surfaceTexture);
  }

  private void logPopupBlocked(String methodName, String eventName) {
    Log.w("3D WebView", String.format("The web page tried to show a dialog popup using the JavaScript window.%s() API, but 3D WebView is unable to show those native popups when XR is enabled. If you want to display these popups in your application, you can use the AndroidGeckoWebView.%s event to achieve that.", methodName, eventName));
  }

  private void simulateClick(int x, int y) {
    int scaledX = scaleToPixels(x);
    int scaledY = scaleToPixels(y);
    // The down and up events share one time and position. The same event object is then moved to
    // (0,0) as a hover, so the page does not keep a hover state at the click point.
    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, scaledX, scaledY, 0);
    session.getPanZoomController().onMouseEvent(event);
    event.setAction(MotionEvent.ACTION_UP);
    session.getPanZoomController().onMouseEvent(event);
    // Move the hover position away afterwards.
    event.setAction(MotionEvent.ACTION_HOVER_MOVE);
    event.setLocation(0, 0);
    session.getPanZoomController().onMotionEvent(event);
  }

  private void scrollByPixels(int scrollX, int scrollY) {
    int scaledX = scaleToPixels(scrollX);
    int scaledY = scaleToPixels(scrollY);
    // Scaled like other input and sent as a programmatic scroll with automatic behavior.
    session.getPanZoomController().scrollBy(ScreenLength.fromPixels(scaledX), ScreenLength.fromPixels(scaledY), PanZoomController.SCROLL_BEHAVIOR_AUTO);
  }

  private void sendPointer(int action, int x, int y, int buttonState) {
    // Zero scroll amounts, because only ACTION_SCROLL events read them.
    sendPointerWithScroll(action, x, y, buttonState, 0, 0);
  }

  private void sendPointerWithScroll(int action, int x, int y, int buttonState, int scrollX, int scrollY) {
    runOnUiThread(() -> dispatchPointerEvent(action, x, y, scrollX, scrollY, buttonState));
  }

  private void dispatchPointerEvent(int action, int x, int y, int scrollX, int scrollY, int buttonState) {
    if (action == MotionEvent.ACTION_DOWN) {
      // Only a press refreshes lastDownTime, so the moves and release after it share its downTime.
      lastDownTime = SystemClock.uptimeMillis();
    }
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.id = 1;
    properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = scaleToPixels(x);
    coords.y = scaleToPixels(y);
    if (action == MotionEvent.ACTION_SCROLL) {
      // Scroll amounts are negated. For example, scrollY 50 with density 2 and zoomFactor 1
      // becomes an AXIS_VSCROLL of -100.
      coords.setAxisValue(MotionEvent.AXIS_HSCROLL, -scaleToPixels(scrollX));
      coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -scaleToPixels(scrollY));
    }
    MotionEvent event = MotionEvent.obtain(
      lastDownTime,
      SystemClock.uptimeMillis(),
      action,
      1,
      new MotionEvent.PointerProperties[]{properties},
      new MotionEvent.PointerCoords[]{coords},
      0, // metaState
      buttonState,
      0, // xPrecision
      0, // yPrecision
      0, // deviceId
      0, // edgeFlags
      InputDevice.SOURCE_MOUSE,
      0 // flags
    );
    // Hover and scroll events are generic motion events; the rest are touch events.
    if (action != MotionEvent.ACTION_HOVER_MOVE && action != MotionEvent.ACTION_SCROLL) {
      session.getPanZoomController().onTouchEvent(event);
    } else {
      session.getPanZoomController().onMotionEvent(event);
    }
  }
}
