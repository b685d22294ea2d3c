/*
 * Feeds built responses to onExternalResponse, and one real load to loadUrl, to check how
 * downloads are named and written under the cache folder, how their progress reaches Unity, and
 * that PDFs go to the viewer page instead of to disk. The response helper builds a WebResponse
 * whose only header, when one is given, is content-disposition. The downloads helper names the
 * folder where the tests expect files. Downloads must be switched on first: a response that
 * arrives before setDownloadsEnabled(true) leaves no folder at all.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.mozilla.geckoview.WebResponse;

public class DownloadsTest extends GeckoWebViewTestBase {
  private static WebResponse response(String uri, String disposition, String body) {
    // A null disposition gives an empty header map, so the file name has to come from the URL path
    // or from a fallback.
    Map<String, String> headers = disposition == null ? Collections.emptyMap() : Collections.singletonMap("content-disposition", disposition);
    return new WebResponse(uri, headers, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
  }

  private File downloads() {
    return new File(activity.getCacheDir(), "Meltatia.WebView/downloads");
  }

  @Test
  public void downloadsAreWrittenUnderTheirNames() throws Exception {
    GeckoWebView webView = create(null);
    webView.onExternalResponse(null, response("https://h/off.txt", null, "off"));
    assertFalse(downloads().exists());
    webView.setDownloadsEnabled(true);
    // The responses cover a quoted name and the same name behind ../ segments. The second is cut
    // to its last part and, because "a b.txt" already exists, saved as "a b (1).txt". The rest are
    // a filename* value decoded from UTF-8 percent escapes, a name taken from the URL path, and a
    // data URL and a name of only dots. Those last two each get a "download-" name with a distinct
    // suffix.
    webView.onExternalResponse(null, response("https://h/x", "attachment; filename=\"a b.txt\"", "first"));
    webView.onExternalResponse(null, response("https://h/x", "attachment; filename=\"../../a b.txt\"", "second"));
    webView.onExternalResponse(null, response("https://h/x", "attachment; filename*=UTF-8''na%C3%AFve.txt", "star"));
    webView.onExternalResponse(null, response("https://h/dir/file.zip", null, "zip"));
    webView.onExternalResponse(null, response("data:text/plain,x", null, "data"));
    webView.onExternalResponse(null, response("https://h/x", "attachment; filename=\"..\"", "dots"));
    List<String> names = Files.list(downloads().toPath()).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
    assertEquals(List.of("a b (1).txt", "a b.txt", "download-", "download-", "file.zip", "naïve.txt"), names.stream().map(n -> n.replaceAll("download-.*", "download-")).collect(Collectors.toList()));
    // Reading the numbered file shows that the second response, not the first, received the "(1)"
    // name.
    assertEquals("second", new String(Files.readAllBytes(new File(downloads(), "a b (1).txt").toPath()), StandardCharsets.UTF_8));

    List<String> progress = events();
    progress.removeIf(e -> !e.startsWith("HandleDownloadProgressChanged "));
    // Twelve messages matches two for each of the six downloads written. The next lines read the
    // first pair as the start and finish of the first download.
    assertEquals(12, progress.size());
    // substring(30) drops the 30-character "HandleDownloadProgressChanged " prefix and leaves the
    // JSON payload.
    JSONObject started = new JSONObject(progress.get(0).substring(30));
    JSONObject finished = new JSONObject(progress.get(1).substring(30));
    assertEquals(started.getString("Id"), finished.getString("Id"));
    // The start message carries Type 0 and Progress 0, and the finish message carries Type 1 and
    // Progress 1.
    assertEquals("0 0 1 1", started.getInt("Type") + " " + started.getInt("Progress") + " " + finished.getInt("Type") + " " + finished.getInt("Progress"));
    assertEquals(new File(downloads(), "a b.txt").getPath(), started.getString("FilePath"));
  }

  @Test
  public void pdfsAreShownThroughTheViewer() throws Exception {
    GeckoWebView webView = create(null);
    // A .pdf path with a query string is enough to send the body to the viewer, even though
    // downloads are left off here.
    webView.onExternalResponse(null, response("https://h/doc.pdf?x=1", null, "%PDF-1.4"));
    idle();
    assertFalse(downloads().exists());
    List<String> urls = urlChanges();
    String viewer = new String(Files.readAllBytes(new File(urls.get(urls.size() - 1).substring(7)).toPath()), StandardCharsets.UTF_8);
    // The embed has to point at a copy under the LoadUrl cache folder, which means the PDF bytes
    // are shown from a local file.
    assertTrue(viewer.contains("<embed src=\"file://" + activity.getCacheDir() + "/Meltatia.WebView/LoadUrl/"));
    assertTrue(viewer.contains("type=\"application/pdf\""));
  }

  @Test
  public void aServedAttachmentIsDownloadedThroughLoadUrl() throws Exception {
    // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "served".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"served.txt\"");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      GeckoWebView webView = create(null);
      webView.setDownloadsEnabled(true);
      // The attachment header on an ordinary page load must route the response into the download
      // path, under the name from that header.
      webView.loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/get");
      idle();
    } finally {
      // The server is stopped in finally so that a failed load does not leave it bound.
      server.stop(0);
    }
    assertArrayEquals("served".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(downloads(), "served.txt").toPath()));
  }
}
