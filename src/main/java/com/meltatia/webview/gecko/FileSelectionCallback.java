package com.meltatia.webview.gecko;

/**
 * Implemented by the Unity C# scripts; receives the file prompt as JSON, then answers through
 * the selection callback with the chosen paths or through the cancel callback.
 */
public interface FileSelectionCallback {
  void callback(String eventData, MeltatiaCallback<String[]> selectionCallback, BooleanCallback cancelCallback);
}
