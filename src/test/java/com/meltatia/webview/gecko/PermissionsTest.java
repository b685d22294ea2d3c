/*
 * Checks that the permission delegate of a view's session grants or rejects media, Android and
 * content requests according to the static camera, geolocation, autoplay and DRM options and the
 * XR context. askAll sends a fixed set of requests and appends each answer to answers, so a whole
 * run can be compared as one list.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;

public class PermissionsTest extends GeckoWebViewTestBase {
  private final List<Object> answers = new ArrayList<>();

  private void askAll(PermissionDelegate delegate, MediaSource camera, MediaSource microphone) {
    MediaCallback media = new MediaCallback() {
      public void grant(MediaSource video, MediaSource audio) {
        answers.add(Arrays.asList(video, audio));
      }

      public void reject() {
        answers.add("media rejected");
      }
    };
    // The video list holds camera and a second source, but the grant carries camera and
    // microphone, the first source of each list. A null video list is granted as null video.
    delegate.onMediaPermissionRequest(null, "https://a", new MediaSource[]{camera, new MediaSource()}, new MediaSource[]{microphone}, media);
    delegate.onMediaPermissionRequest(null, "https://a", null, new MediaSource[]{microphone}, media);
    Callback android = new Callback() {
      public void grant() {
        answers.add("granted");
      }

      public void reject() {
        answers.add("rejected");
      }
    };
    // The two location permissions together are granted, but location together with camera is
    // rejected, even with every option on.
    delegate.onAndroidPermissionsRequest(null, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, android);
    delegate.onAndroidPermissionsRequest(null, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA"}, android);
    // Each content answer is stored as true when it equals VALUE_ALLOW.
    for (int permission : new int[]{PERMISSION_AUTOPLAY_INAUDIBLE, PERMISSION_AUTOPLAY_AUDIBLE, PERMISSION_GEOLOCATION, PERMISSION_MEDIA_KEY_SYSTEM_ACCESS, PERMISSION_XR}) {
      answers.add(valueOf(delegate.onContentPermissionRequest(null, new ContentPermission(permission))) == ContentPermission.VALUE_ALLOW);
    }
  }

  private static void setOptions(boolean enabled) {
    GeckoWebView.setCameraAndMicrophoneEnabled(enabled);
    GeckoWebView.setGeolocationEnabled(enabled);
    GeckoWebView.setAutoplayEnabled(enabled);
    GeckoWebView.setDrmEnabled(enabled);
  }

  @Test
  public void permissionsFollowTheOptions() throws Exception {
    PermissionDelegate delegate = create(null).getGeckoSession().getPermissionDelegate();
    MediaSource camera = new MediaSource();
    MediaSource microphone = new MediaSource();
    setOptions(true);
    askAll(delegate, camera, microphone);
    // With the options on, both kinds of autoplay, geolocation and DRM are allowed, while XR is
    // refused because no context was set.
    assertEquals(Arrays.asList(Arrays.asList(camera, microphone), Arrays.asList(null, microphone), "granted", "rejected", true, true, true, true, false), answers);
    answers.clear();
    setOptions(false);
    askAll(delegate, camera, microphone);
    // With the options off, every media and Android request is rejected, and only inaudible
    // autoplay is still allowed.
    assertEquals(Arrays.asList("media rejected", "media rejected", "rejected", "rejected", true, false, false, false, false), answers);
  }

  @Test
  public void xrIsAllowedOnlyWithAContextSetBeforeTheRuntimeStarts() throws Exception {
    // setXRContext succeeds before the runtime starts, makes XR allowed and hands the context on
    // as setExternalContext 7. Once a view has been created it returns false.
    assertTrue(GeckoWebView.setXRContext(7));
    PermissionDelegate delegate = create(null).getGeckoSession().getPermissionDelegate();
    assertEquals(ContentPermission.VALUE_ALLOW, (int) valueOf(delegate.onContentPermissionRequest(null, new ContentPermission(PERMISSION_XR))));
    assertTrue(logged("GeckoView", "setExternalContext 7"));
    assertFalse(GeckoWebView.setXRContext(8));
  }
}
