package com.meltatia.webview.gecko;

import support.ByteArrayResult;

/**
 * Implemented by the Unity C# scripts; receives captured bytes.
 */
public interface ByteArrayCallback {
  void callback(ByteArrayResult result);
}
