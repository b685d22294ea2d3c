package com.meltatia.webview.gecko;

/**
 * A callback that carries one value of type T.
 */
public interface MeltatiaCallback<T> {
  void callback(T value);
}
