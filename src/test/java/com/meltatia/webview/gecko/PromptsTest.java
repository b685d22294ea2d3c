/*
 * Checks how alert, confirm, before-unload, file and popup prompts are answered. They go through
 * the script handlers or native Android dialogs, or are dismissed when native dialogs are off or
 * suppressed. The answer helper turns a prompt result into its string, or gives null while the
 * result is still pending.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.*;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromptsTest extends GeckoWebViewTestBase {
  private static String answer(GeckoResult<?> result) {
    Object value = valueOf(result);
    return value == null ? null : value.toString();
  }

  @Test
  public void scriptHandlersAnswerDialogs() throws Exception {
    GeckoWebView webView = create(null);
    List<BooleanCallback> pending = new ArrayList<>();
    // The alert handler keeps its callback instead of calling it, so the result stays pending
    // until the test answers.
    webView.setScriptAlertHandler((message, callback) -> pending.add(callback));
    webView.setScriptConfirmHandler((message, callback) -> callback.callback(message.equals("yes")));
    GeckoResult<?> alert = webView.onAlertPrompt(null, new AlertPrompt("T", "hi"));
    assertNull(answer(alert));
    pending.get(0).callback(true);
    // Answering the alert with true gives dismiss.
    assertEquals("dismiss", answer(alert));
    // The confirm handler answers true for "yes", which gives POSITIVE, and false for "no", which
    // gives dismiss. The before-unload prompt is allowed.
    assertEquals("POSITIVE", answer(webView.onButtonPrompt(null, new ButtonPrompt("T", "yes"))));
    assertEquals("dismiss", answer(webView.onButtonPrompt(null, new ButtonPrompt("T", "no"))));
    assertEquals("ALLOW", answer(webView.onBeforeUnloadPrompt(null, new BeforeUnloadPrompt())));
  }

  @Test
  public void nativeDialogsShowUnlessDisabledOrSuppressed() throws Exception {
    GeckoWebView webView = create(null);
    GeckoResult<?> confirmed = webView.onButtonPrompt(null, new ButtonPrompt("Title", "Sure?"));
    // With no handlers, a native dialog shows the prompt's title and message.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Title", shadowOf(dialog).getTitle().toString());
    assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
    // The positive button gives POSITIVE, the negative button gives NEGATIVE, and dismissing an
    // alert gives dismiss. Each result is only set after idle runs the main looper.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("POSITIVE", answer(confirmed));
    GeckoResult<?> cancelled = webView.onButtonPrompt(null, new ButtonPrompt("Title", "Sure?"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("NEGATIVE", answer(cancelled));
    GeckoResult<?> closed = webView.onAlertPrompt(null, new AlertPrompt("Title", "Hi"));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    idle();
    assertEquals("dismiss", answer(closed));

    // With native dialogs off, prompts are dismissed at once.
    webView.setNativeJavaScriptDialogsEnabled(false);
    assertEquals("dismiss", answer(webView.onAlertPrompt(null, new AlertPrompt("T", "m"))));
    assertEquals("dismiss", answer(webView.onButtonPrompt(null, new ButtonPrompt("T", "m"))));
    // Setting the last constructor flag to true also dismisses prompts, and a message naming
    // window.confirm() is logged.
    GeckoWebView suppressed = new GeckoWebView("WebView", 1, 100, 50, false, false, true, null, null);
    assertEquals("dismiss", answer(suppressed.onAlertPrompt(null, new AlertPrompt("T", "m"))));
    assertEquals("dismiss", answer(suppressed.onButtonPrompt(null, new ButtonPrompt("T", "m"))));
    assertTrue(logged(null, "window.confirm() API"));
  }

  @Test
  public void fileSelectionGoesThroughTheHandler() throws Exception {
    GeckoWebView webView = create(null);
    FilePrompt prompt = new FilePrompt(FilePrompt.Type.MULTIPLE, new String[]{"image/*"});
    // Without a file selection handler, a file prompt is dismissed.
    assertEquals("dismiss", answer(webView.onFilePrompt(null, prompt)));
    List<String> requests = new ArrayList<>();
    // The handler receives JSON with the accept filters, where the slash is escaped as \/, and
    // whether several files may be chosen. Chosen paths come back as file URLs, and cancelling
    // gives dismiss.
    webView.setFileSelectionHandler((eventData, select, cancel) -> {
      requests.add(eventData);
      if (requests.size() == 1) {
        select.callback(new String[]{"/tmp/a.png"});
      } else {
        cancel.callback(true);
      }
    });
    assertEquals("[file:///tmp/a.png]", answer(webView.onFilePrompt(null, prompt)));
    assertEquals("dismiss", answer(webView.onFilePrompt(null, new FilePrompt(FilePrompt.Type.SINGLE, new String[0]))));
    assertEquals(Arrays.asList("{\"AcceptFilters\":[\"image\\/*\"],\"MultipleAllowed\":true}", "{\"AcceptFilters\":[],\"MultipleAllowed\":false}"), requests);
  }

  @Test
  public void popupsFollowThePopupMode() throws Exception {
    List<Object> popups = new ArrayList<>();
    GeckoWebView webView = create((url, session) -> popups.add(url + " " + (session != null)));
    // A popup prompt is allowed.
    assertEquals("ALLOW", answer(webView.onPopupPrompt(null, new PopupPrompt("https://p"))));
    // In the starting popup mode, a new window returns no session and its URL is loaded in this
    // view instead.
    assertNull(valueOf(webView.onNewSession(null, "gopher://zero")));
    idle();
    assertTrue(logged("GeckoView", "load gopher://zero"));
    // Mode 1 hands Unity the URL together with a new session. Mode 2 hands over the URL alone and
    // returns null.
    webView.setPopupMode(1);
    GeckoSession popup = valueOf(webView.onNewSession(null, "https://one"));
    webView.setPopupMode(2);
    assertNull(valueOf(webView.onNewSession(null, "https://two")));
    assertEquals(Arrays.asList("https://one true", "https://two false"), popups);

    long opened = count("open");
    // A view built on the popup session keeps that session, opens nothing new and still reports
    // HandleInitFinished.
    GeckoWebView popupView = new GeckoWebView("Popup", 1, 100, 50, false, false, false, null, popup);
    idle();
    assertSame(popup, popupView.getGeckoSession());
    assertEquals(opened, count("open"));
    assertEquals("HandleInitFinished ", last(events(), 1).get(0));
  }
}
