package com.meltatia.webview.gecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.Test;

public class NavigationTest extends GeckoWebViewTestBase {
  @Test
  public void historyGoesBackForwardAndReloads() throws Exception {
    GeckoWebView webView = create(null);
    String first = page("first.html", "1");
    String second = page("second.html", "2");
    webView.loadUrl(first);
    webView.loadUrl(second);
    idle();
    assertTrue(webView.canGoBack());
    assertFalse(webView.canGoForward());
    webView.goBack();
    assertTrue(webView.canGoForward());
    webView.goForward();
    assertEquals(Arrays.asList(first, second, first, second), urlChanges());
    int loads = events().size();
    webView.reload();
    assertEquals(Arrays.asList("HandleLoadStarted ", "HandleLoadProgressUpdate 1.0", "HandleLoadFinished "), events().subList(loads, events().size()));
    webView.stopLoad();
    idle();
    assertTrue(logged("GeckoView", "stop"));
  }

  @Test
  public void sessionStateRestoresIntoAnotherWebView() throws Exception {
    GeckoWebView first = create(null);
    String url = page("state.html", "state");
    first.loadUrl(url);
    idle();
    GeckoWebView second = create(null);
    second.restoreSessionState(null);
    second.restoreSessionState(first.getSessionState());
    assertEquals(Arrays.asList(url, url), urlChanges());
  }

  @Test
  public void findStepsThroughTheMatches() throws Exception {
    GeckoWebView webView = create(null);
    webView.loadUrl(page("find.html", "<b>cat</b> Cat dog CAT"));
    idle();
    webView.find("cat", true, "f");
    webView.find("cat", true, "f");
    webView.find("cat", false, "f");
    webView.find("cat", false, "f");
    webView.clearFindMatches();
    webView.find("cat", true, "f");
    webView.find("bird", true, "f");
    assertEquals(Arrays.asList("f,3,0", "f,3,1", "f,3,0", "f,3,2", "f,3,0", "f,0,-1"),
      events().stream().filter(e -> e.startsWith("HandleFindResult ")).map(e -> e.substring(17)).collect(Collectors.toList()));
  }

  @Test
  public void userAgentsReachTheSessions() throws Exception {
    GeckoWebView webView = create(null);
    webView.setUserAgent(false);
    webView.setUserAgent("Custom");
    assertEquals(Arrays.asList("setUserAgentMode 1", "setUserAgentOverride Custom"), logs("GeckoView").subList(logs("GeckoView").size() - 2, logs("GeckoView").size()));
    create(null);
    GeckoWebView.globallySetUserAgent("Global");
    assertEquals(2, logs("GeckoView").stream().filter(m -> m.equals("setUserAgentOverride Global")).count());
    create(null);
    assertTrue(logged("GeckoView", "userAgentMode=0 userAgentOverride=Global"));
    GeckoWebView.globallySetUserAgent(false);
    assertEquals(4, logs("GeckoView").stream().filter(m -> m.equals("setUserAgentMode 1")).count());
    create(null);
    assertTrue(logged("GeckoView", "userAgentMode=1 userAgentOverride=null"));
  }
}
