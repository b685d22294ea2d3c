/*
 * Checks that a new web view sends HandleInitFinished to Unity as soon as it is built, and that
 * loading a page file then sends load started, full progress and load finished events along with
 * one URL change.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class CreateWebViewTest extends GeckoWebViewTestBase {
  @Test
  public void createsTheSessionAndReportsLoadsAfterTheFirstPageStop() throws Exception {
    GeckoWebView webView = create(null);
    assertEquals(Arrays.asList("HandleInitFinished "), events());

    String url = page("page.html", "<p>Hello</p>");
    webView.loadUrl(url);
    idle();
    assertEquals(Arrays.asList("HandleLoadStarted ", "HandleLoadProgressUpdate 1.0", "HandleLoadFinished "), events().subList(2, 5));
    assertEquals(Arrays.asList(url), urlChanges());
  }
}
