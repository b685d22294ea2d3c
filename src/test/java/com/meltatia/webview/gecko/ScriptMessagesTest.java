/*
 * Tests how GeckoWebView talks to its page script over extension ports: scripts wait until a
 * top-level port connects, then go out in order as JSON, and stop once that same port disconnects.
 * Port messages split into the ready signal, which sends the console setting, a transparency
 * notice, which raises no event, and the rest, which are emitted as events.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.mozilla.geckoview.WebExtension;

public class ScriptMessagesTest extends GeckoWebViewTestBase {
  /**
   * 'postMessage ' is 12 characters, so 'postMessage {...}' yields '{...}'.
   */
  private static List<String> posted() {
    return logs("GeckoView").stream().filter(m -> m.startsWith("postMessage ")).map(m -> m.substring(12)).collect(Collectors.toList());
  }

  private static WebExtension.Port port(boolean topLevel) {
    return new WebExtension.Port(new WebExtension.MessageSender(topLevel));
  }

  @Test
  public void scriptsQueueUntilTheTopLevelPortConnects() throws Exception {
    GeckoWebView webView = create(null);
    webView.executeJavaScript("first()", "r1");
    webView.executeJavaScript("second()", null);
    webView.onConnect(port(false));
    assertEquals(0, posted().size());

    WebExtension.Port top = port(true);
    webView.onConnect(top);
    webView.executeJavaScript("third()", null);
    // A null callback id leaves resultCallbackId out of the JSON.
    assertEquals(Arrays.asList(
      "{\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"first()\",\"resultCallbackId\":\"r1\"}",
      "{\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"second()\"}",
      "{\"type\":\"meltatia.executeJavaScript\",\"javaScript\":\"third()\"}"), posted());

    // Disconnecting a different top-level port keeps posting on; only the connected port's
    // disconnect stops it.
    webView.onDisconnect(port(true));
    webView.executeJavaScript("fourth()", null);
    assertEquals(4, posted().size());
    webView.onDisconnect(top);
    webView.executeJavaScript("fifth()", null);
    assertEquals(4, posted().size());
  }

  @Test
  public void portMessagesAreFilteredAndTheConsoleSettingFollows() throws Exception {
    GeckoWebView webView = create(null);
    WebExtension.Port top = port(true);
    webView.onConnect(top);
    webView.onPortMessage("meltatia.webview.gecko.browserAgentReady", top);
    webView.onPortMessage("{\"type\":\"meltatia.webview.pageTransparencyDetermined\"}", top);
    webView.onPortMessage("{\"type\":\"custom\"}", top);
    assertEquals("HandleMessageEmitted {\"type\":\"custom\"}", last(events(), 1).get(0));
    assertEquals(2, events().size());
    assertTrue(posted().get(0).contains("window._meltatiaConsoleEnabled = false;"));

    webView.setConsoleMessageEventsEnabled(true);
    webView.onPortMessage("meltatia.webview.gecko.browserAgentReady", top);
    // Turning the setting on and a new ready message together add one post, which carries true;
    // turning it off posts false at once.
    assertEquals(2, posted().size());
    assertTrue(posted().get(1).contains("window._meltatiaConsoleEnabled = true;"));
    webView.setConsoleMessageEventsEnabled(false);
    assertTrue(posted().get(2).contains("window._meltatiaConsoleEnabled = false;"));
  }
}
