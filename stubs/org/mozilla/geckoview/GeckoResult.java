/*
 * Runs listeners synchronously during complete or registration, unlike GeckoView's GeckoResult,
 * which posts them to the Looper of the thread that created it when that thread has one.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GeckoView's GeckoResult: a small promise. Listeners run as soon as the value or the
 * exception is there, and then() resolves to what its listener returns.
 */
public class GeckoResult<T> {
  public interface OnValueListener<T, U> {
    GeckoResult<U> onValue(T value) throws Throwable;
  }

  public interface OnExceptionListener<U> {
    GeckoResult<U> onException(Throwable exception) throws Throwable;
  }

  private boolean complete;
  private T value;
  private Throwable exception;
  private final List<Runnable> listeners = new ArrayList<>();

  public static <U> GeckoResult<U> fromValue(U value) {
    GeckoResult<U> result = new GeckoResult<>();
    result.complete(value);
    return result;
  }

  public static <U> GeckoResult<U> fromException(Throwable exception) {
    GeckoResult<U> result = new GeckoResult<>();
    result.finish(null, exception);
    return result;
  }

  public void complete(T value) {
    finish(value, null);
  }

  private void finish(T value, Throwable exception) {
    if (complete) {
      throw new IllegalStateException("GeckoResult is already complete");
    }
    complete = true;
    this.value = value;
    this.exception = exception;
    for (Runnable listener : listeners) {
      listener.run();
    }
    listeners.clear();
  }

  private void whenComplete(Runnable listener) {
    if (complete) {
      listener.run();
    } else {
      listeners.add(listener);
    }
  }

  public <U> GeckoResult<U> then(OnValueListener<T, U> onValue) {
    return then(onValue, null);
  }

  public <U> GeckoResult<U> then(OnValueListener<T, U> onValue, OnExceptionListener<U> onException) {
    GeckoResult<U> next = new GeckoResult<>();
    whenComplete(() -> {
      GeckoResult<U> result;
      try {
        if (exception == null) {
          result = onValue.onValue(value);
        } else if (onException != null) {
          result = onException.onException(exception);
        } else {
          result = fromException(exception);
        }
      } catch (Throwable thrown) {
        result = fromException(thrown);
      }
      if (result == null) {
        next.complete(null);
        return;
      }
      GeckoResult<U> chained = result;
      chained.whenComplete(() -> next.finish(chained.value, chained.exception));
    });
    return next;
  }
}
