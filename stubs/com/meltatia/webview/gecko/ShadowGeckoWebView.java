package com.meltatia.webview.gecko;

import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the plug-in's native library, as a Robolectric shadow of GeckoWebView's natives.
 * The string lookup hands back its identifier, the trial check always answers expired, and each
 * image gets a new handle in place of a Vulkan image.
 */
@Implements(GeckoWebView.class)
public class ShadowGeckoWebView {
  private static final AtomicLong lastHandle = new AtomicLong();

  @Implementation
  protected static String gtifvs(String identifier) {
    return identifier;
  }

  @Implementation
  protected static boolean iet(String identifier) {
    return true;
  }

  @Implementation
  protected long createVulkanImage(Object hardwareBuffer) {
    return lastHandle.incrementAndGet();
  }
}
