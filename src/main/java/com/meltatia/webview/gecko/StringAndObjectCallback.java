package com.meltatia.webview.gecko;

/**
 * Implemented by the Unity C# scripts; receives a string and an object, such as a popup's URL and
 * its session, or null and the runtime.
 */
public interface StringAndObjectCallback {
  void callback(String value, Object object);
}
