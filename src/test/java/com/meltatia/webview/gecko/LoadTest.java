/*
 * Checks how loadUrl and loadHtml reach the engine. Extra request headers are sent to the server.
 * HTML is written to one cache file that is reused, and asset URLs are copied into the cache. Load
 * errors are reported to Unity by name, and certificate errors are answered with a page that adds
 * an exception when they are ignored.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.mozilla.geckoview.WebRequestError;

public class LoadTest extends GeckoWebViewTestBase {
  @Test
  public void loadUrlSendsTheGivenHeaders() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    Map<String, String> received = new HashMap<>();
    server.createContext("/", exchange -> {
      received.put("X-Custom", exchange.getRequestHeaders().getFirst("X-Custom"));
      received.put("Accept-Language", exchange.getRequestHeaders().getFirst("Accept-Language"));
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      // A length of -1 sends no body, so only the request headers matter.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      GeckoWebView webView = create(null);
      Map<String, String> headers = new HashMap<>();
      headers.put("X-Custom", "yes");
      headers.put("Accept-Language", "fr");
      // Both headers have to reach the server, and passing Accept-Language also writes a log line.
      webView.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", headers);
      idle();
    } finally {
      server.stop(0);
    }
    assertEquals("yes", received.get("X-Custom"));
    assertEquals("fr", received.get("Accept-Language"));
    assertTrue(logged(null, "An Accept-Language header was passed"));
  }

  @Test
  public void loadHtmlReusesOneFileNamedByItsMd5() throws Exception {
    GeckoWebView webView = create(null);
    // Loading the same HTML twice leaves one file with a 32-digit hex name and reports a single
    // URL change.
    webView.loadHtml("<p>Same</p>");
    webView.loadHtml("<p>Same</p>");
    idle();
    File folder = new File(activity.getCacheDir(), "Meltatia.WebView/LoadUrl");
    assertEquals(Arrays.asList("2fe29c3090caa535569293702101fbe0"), Arrays.asList(folder.list()));
    assertEquals(Arrays.asList("file://" + folder + "/2fe29c3090caa535569293702101fbe0"), urlChanges());
  }

  @Test
  public void assetUrlsLoadACopyInTheCache() throws Exception {
    GeckoWebView webView = create(null);
    String copied = "file://" + activity.getCacheDir() + "/Meltatia.WebView/LoadUrl/site/index.html";
    webView.loadUrl("file:///android_asset/site/index.html?a=1");
    webView.loadUrl("jar:file:///app.apk!/assets/site/index.html#top");
    webView.loadUrl("file:///android_asset/missing.html");
    idle();
    assertEquals(Arrays.asList(copied + "?a=1", copied + "#top", "resource://android/assets/missing.html"), urlChanges());
    // A sibling file turns up in the copy, so more than the requested page is copied.
    assertTrue(new File(activity.getCacheDir(), "Meltatia.WebView/LoadUrl/site/style.css").exists());
  }

  @Test
  public void failuresAreNamed() throws Exception {
    GeckoWebView webView = create(null);
    String missing = "file://" + activity.getCacheDir() + "/missing.html";
    // A missing file and an unknown scheme each send HandleLoadFailed with the error name, a comma
    // and the URL.
    webView.loadUrl(missing);
    webView.loadUrl("gopher://example");
    idle();
    assertTrue(events().contains("HandleLoadFailed ERROR_FILE_NOT_FOUND," + missing));
    assertEquals("HandleLoadFailed ERROR_UNKNOWN_PROTOCOL,gopher://example", last(events(), 1).get(0));

    int count = events().size();
    GeckoWebView.setIgnoreCertificateErrors(true);
    // With certificate errors ignored, a bad certificate is answered with a data URL that adds the
    // exception and reloads, and nothing is sent to Unity.
    String uri = valueOf(webView.onLoadError(null, "https://bad", new WebRequestError(WebRequestError.ERROR_SECURITY_BAD_CERT)));
    assertEquals("data:text/html,<script>document.addCertException(true);location.reload()</script>", uri);
    assertEquals(count, events().size());
    GeckoWebView.setIgnoreCertificateErrors(false);
    // With the setting off, the same error returns null.
    assertNull(webView.onLoadError(null, "https://bad", new WebRequestError(WebRequestError.ERROR_SECURITY_BAD_CERT)));
    // An unknown code such as 999 is reported as ERROR_UNKNOWN.
    webView.onLoadError(null, "https://odd", new WebRequestError(999));
    assertEquals("HandleLoadFailed ERROR_UNKNOWN,https://odd", last(events(), 1).get(0));
  }
}
