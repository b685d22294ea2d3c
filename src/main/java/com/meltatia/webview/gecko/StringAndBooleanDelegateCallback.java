package com.meltatia.webview.gecko;

/**
 * Implemented by the Unity C# scripts; receives a dialog's message and answers through the
 * BooleanCallback.
 */
public interface StringAndBooleanDelegateCallback {
  void callback(String message, BooleanCallback callback);
}
