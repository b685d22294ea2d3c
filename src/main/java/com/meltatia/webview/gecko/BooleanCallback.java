package com.meltatia.webview.gecko;

/**
 * Implemented by the Unity C# scripts; GeckoWebView calls it with the user's choice.
 */
public interface BooleanCallback {
  void callback(boolean value);
}
