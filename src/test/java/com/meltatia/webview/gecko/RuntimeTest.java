/*
 * Tests GeckoWebView's static runtime options: values given before the runtime starts go into the
 * settings and config file it is created with, and later changes reach the running runtime's
 * settings, while density and a null preference map are refused then. A second test checks that
 * disabled storage makes sessions private and clears data.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.mozilla.geckoview.GeckoRuntime;

public class RuntimeTest extends GeckoWebViewTestBase {
  @Test
  public void optionsAreKeptForTheStartThenReachTheRunningRuntime() throws Exception {
    assertEquals("Invalid pixel density: 0.0", GeckoWebView.setPixelDensity(0));
    assertNull(GeckoWebView.setPixelDensity(2));
    assertTrue(GeckoWebView.setPreferences(Collections.singletonMap("full-screen-api.enabled", "true")));
    GeckoWebView.setLocales(new String[]{"fr"});
    GeckoWebView.setConsoleOutputEnabled(true);
    GeckoWebView.setDebugLoggingEnabled(true);
    GeckoWebView.setEnterpriseRootsEnabled(true);
    GeckoWebView.setRemoteDebuggingEnabled(true);
    List<Object> received = new ArrayList<>();
    GeckoWebView.getGeckoRuntime((text, runtime) -> received.addAll(Arrays.asList(text, runtime instanceof GeckoRuntime)));
    assertEquals(Arrays.asList(null, true), received);
    File config = new File(activity.getFilesDir(), "meltatia-gecko-config.yaml");
    // GeckoRuntimeSettings here keeps values in a TreeMap, so the logged line lists them in name
    // order: every option set above plus the about:config flag and the config file path.
    assertTrue(logged("GeckoView", "GeckoRuntime.create {aboutConfigEnabled=true, configFilePath=" + config + ", consoleOutput=true, debugLogging=true, displayDensityOverride=2.0, enterpriseRootsEnabled=true, locales=[fr], remoteDebuggingEnabled=true}"));
    List<String> lines = Files.readAllLines(config.toPath());
    assertEquals("prefs:", lines.get(0));
    // After the 'prefs:' header come three indented entries, the one set above and two added ones;
    // they are sorted here so their order in the file doesn't matter.
    assertEquals(Arrays.asList("  full-screen-api.enabled: true", "  security.fileuri.strict_origin_policy: false", "  security.webauth.webauthn: false"), lines.subList(1, 4).stream().sorted().collect(java.util.stream.Collectors.toList()));
    create(null);
    assertTrue(logs("GeckoView").stream().anyMatch(m -> m.startsWith("surfaceChanged ") && m.endsWith(" 200x100")));

    assertTrue(GeckoWebView.setPixelDensity(3).contains("already been started"));
    assertFalse(GeckoWebView.setPreferences(null));
    GeckoWebView.setLocales(new String[]{"de"});
    GeckoWebView.setConsoleOutputEnabled(false);
    GeckoWebView.setEnterpriseRootsEnabled(false);
    GeckoWebView.setRemoteDebuggingEnabled(false);
    // Each setter called after the start logs through the running settings, locales as
    // Arrays.toString gives them.
    assertEquals(Arrays.asList("locales [de]", "consoleOutput false", "enterpriseRootsEnabled false", "remoteDebuggingEnabled false"), last(logs("GeckoView"), 4));
    GeckoWebView.ensureBuiltInExtension("browser-agent@webview.meltatia.com", "resource://android/assets/meltatia-webview-gecko-extension/");
    // Two install lines for this id in all, counting any logged before this call.
    assertEquals(2, logs("GeckoView").stream().filter(m -> m.startsWith("installed browser-agent@webview.meltatia.com")).count());
  }

  @Test
  public void disabledStorageClearsDataAndMakesSessionsPrivate() throws Exception {
    GeckoWebView.setStorageEnabled(false);
    create(null);
    GeckoWebView.clearAllData();
    assertTrue(logged("GeckoView", "privateMode=true"));
    assertEquals(2, count("clearData 512"));
  }
}
