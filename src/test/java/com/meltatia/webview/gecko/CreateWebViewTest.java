package com.meltatia.webview.gecko;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import org.junit.Test;

public class CreateWebViewTest extends GeckoWebViewTestBase {
  @Test
  public void createsTheSessionAndReportsLoadsAfterTheFirstPageStop() throws Exception {
    GeckoWebView webView = create(null);
    assertEquals(Arrays.asList("HandleInitFinished "), events());

    File page = new File(activity.getCacheDir(), "page.html");
    try (FileWriter writer = new FileWriter(page)) {
      writer.write("<p>Hello</p>");
    }
    webView.loadUrl("file://" + page.getPath());
    idle();
    assertEquals("HandleLoadStarted ", events().get(2));
    assertEquals("HandleLoadFinished ", events().get(events().size() - 1));
  }
}
