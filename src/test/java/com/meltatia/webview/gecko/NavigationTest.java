/*
 * Checks history, session state restore, find in page and user agent settings on GeckoWebView. It
 * uses page files written to the cache folder and reads the URL change and find events sent to
 * Unity.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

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
    // Going back and going forward each report a URL change, so the list holds both loads followed
    // by both moves.
    assertEquals(Arrays.asList(first, second, first, second), urlChanges());
    int loads = events().size();
    webView.reload();
    // reload sends HandleLoadStarted as the very next event.
    assertEquals("HandleLoadStarted ", events().get(loads));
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
    // A null state is ignored. A real state restores the page into the second view and reports its
    // URL once.
    second.restoreSessionState(null);
    second.restoreSessionState(first.getSessionState());
    assertEquals(Arrays.asList(url, url), urlChanges());
  }

  @Test
  public void findStepsThroughTheMatches() throws Exception {
    GeckoWebView webView = create(null);
    webView.loadUrl(page("find.html", "<b>cat</b> Cat dog CAT"));
    idle();
    // Each result reads as id, match count and active index, and matching ignores case, giving 3
    // matches. Forward steps go from 0 to 1, and backward goes to 0 and then wraps to 2. After
    // clearFindMatches the search starts again at 0, and a word with no match gives 0 and -1.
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
    // setUserAgent(false) and a custom string each reach this view's session, as mode 1 and as an
    // override.
    webView.setUserAgent(false);
    webView.setUserAgent("Custom");
    assertEquals(Arrays.asList("setUserAgentMode 1", "setUserAgentOverride Custom"), last(logs("GeckoView"), 2));
    create(null);
    // The global agent reaches both existing views, and the view created next starts with it in
    // its settings. globallySetUserAgent(false) then sets mode 1 on all three views, which with
    // the earlier call makes 4. A view created after that starts in mode 1 with no override.
    GeckoWebView.globallySetUserAgent("Global");
    assertEquals(2, count("setUserAgentOverride Global"));
    create(null);
    assertTrue(logged("GeckoView", "userAgentMode=0 userAgentOverride=Global"));
    GeckoWebView.globallySetUserAgent(false);
    assertEquals(4, count("setUserAgentMode 1"));
    create(null);
    assertTrue(logged("GeckoView", "userAgentMode=1 userAgentOverride=null"));
  }
}
