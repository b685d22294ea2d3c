package com.meltatia.webview.gecko;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class CreateWebViewTest extends GeckoWebViewTestBase {
  @Test
  public void createsTheSessionAndReportsLoadsAfterTheFirstPageStop() throws Exception {
    GeckoWebView webView = create(null);
    assertEquals(Arrays.asList("HandleInitFinished "), events());

    webView.loadUrl(page("page.html", "<p>Hello</p>"));
    idle();
    assertEquals("HandleLoadStarted ", events().get(2));
    assertEquals("HandleLoadFinished ", events().get(events().size() - 1));
  }
}
