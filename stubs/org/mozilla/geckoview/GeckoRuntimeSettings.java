/*
 * Setters on built settings here only store and log the value, whereas GeckoView's pass the change
 * to the running engine.
 */
package org.mozilla.geckoview;

import android.util.Log;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for GeckoView's GeckoRuntimeSettings. The builder keeps each value under its name; the
 * setters of built settings log what they got.
 */
public class GeckoRuntimeSettings {
  public static class Builder {
    private final Map<String, Object> values = new TreeMap<>();

    private Builder set(String name, Object value) {
      values.put(name, value);
      return this;
    }

    public Builder consoleOutput(boolean enabled) {
      return set("consoleOutput", enabled);
    }

    public Builder debugLogging(boolean enabled) {
      return set("debugLogging", enabled);
    }

    public Builder enterpriseRootsEnabled(boolean enabled) {
      return set("enterpriseRootsEnabled", enabled);
    }

    public Builder remoteDebuggingEnabled(boolean enabled) {
      return set("remoteDebuggingEnabled", enabled);
    }

    public Builder configFilePath(String path) {
      return set("configFilePath", path);
    }

    public Builder displayDensityOverride(float density) {
      return set("displayDensityOverride", density);
    }

    public Builder aboutConfigEnabled(boolean enabled) {
      return set("aboutConfigEnabled", enabled);
    }

    public GeckoRuntimeSettings build() {
      return new GeckoRuntimeSettings(new TreeMap<>(values));
    }
  }

  private final Map<String, Object> values;

  private GeckoRuntimeSettings(Map<String, Object> values) {
    this.values = values;
  }

  private GeckoRuntimeSettings set(String name, Object value) {
    values.put(name, value);
    Log.i("GeckoView", name + " " + value);
    return this;
  }

  public GeckoRuntimeSettings setConsoleOutputEnabled(boolean enabled) {
    return set("consoleOutput", enabled);
  }

  public GeckoRuntimeSettings setEnterpriseRootsEnabled(boolean enabled) {
    return set("enterpriseRootsEnabled", enabled);
  }

  public GeckoRuntimeSettings setRemoteDebuggingEnabled(boolean enabled) {
    return set("remoteDebuggingEnabled", enabled);
  }

  public void setLocales(String[] locales) {
    set("locales", Arrays.toString(locales));
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
