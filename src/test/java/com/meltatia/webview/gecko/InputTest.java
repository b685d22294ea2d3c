/*
 * Checks how pointer, touch, key and focus calls on GeckoWebView reach the engine. They arrive as
 * motion events scaled by pixel density, or as script calls in CSS pixels once an extension port
 * is connected. Keys arrive as key events or as text committed to an input connection, and focus
 * changes are reported to Unity. The motions helper reads the GeckoView log and rewrites each
 * motion line into a short form, so a whole sequence can be compared at once.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.SessionTextInput;
import org.mozilla.geckoview.WebExtension;

public class InputTest extends GeckoWebViewTestBase {
  /** The motion events the pan-zoom controller got, as "method action x,y buttons pointers scroll". */
  private static List<String> motions() {
    // The regex keeps the method, action, first pointer's x and y, button state, pointer count and
    // both scroll axes, and drops the rest. scrollBy lines do not match it and pass through
    // unchanged.
    return logs("GeckoView").stream().filter(m -> m.contains("MotionEvent") || m.startsWith("scrollBy"))
      .map(m -> m.replaceAll("(\\w+) MotionEvent \\{ action=(\\S+), .*?x\\[0\\]=(\\S+), y\\[0\\]=(\\S+), .*?buttonState=(\\w+),.*?pointerCount=(\\d).* hscroll=(\\S+) vscroll=(\\S+)", "$1 $2 $3,$4 $5 $6 $7,$8"))
      .collect(Collectors.toList());
  }

  @Test
  public void mouseInputIsScaledAndCarriesItsButton() throws Exception {
    // The density is set before create, and a density of 2 doubles every coordinate, so
    // pointerDown(10, 20) arrives at 20,40.
    GeckoWebView.setPixelDensity(2);
    GeckoWebView webView = create(null);
    // Button code 2 becomes BUTTON_TERTIARY and stays on the hover moves that follow, until
    // pointerUp clears it to 0. Code 7 at the end comes out as BUTTON_PRIMARY.
    webView.pointerDown(10, 20, 2, 1, false);
    // movePointer(3, 4) is scaled to 6,8, while the same call with the last flag true is expected
    // at 0,0.
    webView.movePointer(3, 4, false);
    webView.movePointer(3, 4, true);
    webView.pointerUp(10, 20, 2, 1, false);
    // click becomes an onMouseEvent down and up pair at the scaled point 10,12, followed by a
    // hover move to 0,0.
    webView.click(5, 6, false);
    // The two-argument scroll becomes scrollBy 10 20 after scaling. The four-argument form sends
    // ACTION_SCROLL at the scaled point 2,4 with the scaled deltas negated to -10,-20.
    webView.scroll(5, 10);
    webView.scroll(5, 10, 1, 2);
    webView.pointerDown(1, 1, 7, 1, false);
    assertEquals(Arrays.asList(
      "onTouchEvent ACTION_DOWN 20.0,40.0 BUTTON_TERTIARY 1 0.0,0.0",
      "onMotionEvent ACTION_HOVER_MOVE 6.0,8.0 BUTTON_TERTIARY 1 0.0,0.0",
      "onMotionEvent ACTION_HOVER_MOVE 0.0,0.0 BUTTON_TERTIARY 1 0.0,0.0",
      "onTouchEvent ACTION_UP 20.0,40.0 0 1 0.0,0.0",
      "onMouseEvent ACTION_DOWN 10.0,12.0 0 1 0.0,0.0",
      "onMouseEvent ACTION_UP 10.0,12.0 0 1 0.0,0.0",
      "onMotionEvent ACTION_HOVER_MOVE 0.0,0.0 0 1 0.0,0.0",
      "scrollBy 10.0 20.0 1",
      "onMotionEvent ACTION_SCROLL 2.0,4.0 0 1 -10.0,-20.0",
      "onTouchEvent ACTION_DOWN 2.0,2.0 BUTTON_PRIMARY 1 0.0,0.0"), motions());
  }

  @Test
  public void scriptPointerInputUsesCssPixels() throws Exception {
    GeckoWebView webView = create(null);
    // A connected port turns pointer input into script calls, so the test expects no motion event
    // to be logged at all.
    webView.onConnect(new WebExtension.Port(new WebExtension.MessageSender(true)));
    // After zoomIn, the coordinates 10,20 reach the script as 9,18, both for the click and for the
    // pointerDown and pointerUp calls with their button and count.
    webView.zoomIn();
    webView.click(10, 20, true);
    webView.pointerDown(10, 20, 0, 2, false);
    webView.pointerUp(10, 20, 1, 1, false);
    assertTrue(logged("GeckoView", "_meltatiaInternal?.pointerInputManager.click(9, 18);"));
    assertTrue(logged("GeckoView", "_meltatiaInternal?.pointerInputManager.pointerDown(9, 18, 0, 2);"));
    assertTrue(logged("GeckoView", "_meltatiaInternal?.pointerInputManager.pointerUp(9, 18, 1, 1);"));
    assertTrue(motions().isEmpty());
  }

  @Test
  public void touchesBecomeMultiTouchEvents() throws Exception {
    GeckoWebView webView = create(null);
    // The second argument 1 starts a touch, 2 moves it and 0 ends it. The first touch gives
    // ACTION_DOWN at 10,10 with one pointer.
    webView.sendTouchEvent(1, 1, 10, 10, 0, 0, 0, 0);
    // A second identifier becomes POINTER_DOWN at index 1, and x[0] still shows the first touch at
    // 10,10.
    webView.sendTouchEvent(2, 1, 20, 20, 0, 0, 0, 0);
    // Starting an identifier that is already down adds no event. Moving or ending identifier 3,
    // which was never started, adds none either.
    webView.sendTouchEvent(2, 1, 20, 20, 0, 0, 0, 0);
    webView.sendTouchEvent(3, 2, 20, 20, 0, 0, 0, 0);
    webView.sendTouchEvent(3, 0, 20, 20, 0, 0, 0, 0);
    // Moving the first touch to 15,15 gives one ACTION_MOVE that still holds both pointers.
    webView.sendTouchEvent(1, 2, 15, 15, 0, 0, 0, 0);
    webView.sendTouchEvent(2, 0, 20, 20, 0, 0, 0, 0);
    webView.sendTouchEvent(1, 0, 15, 15, 0, 0, 0, 0);
    assertEquals(Arrays.asList(
      "onTouchEvent ACTION_DOWN 10.0,10.0 0 1 0.0,0.0",
      "onTouchEvent ACTION_POINTER_DOWN(1) 10.0,10.0 0 2 0.0,0.0",
      "onTouchEvent ACTION_MOVE 15.0,15.0 0 2 0.0,0.0",
      "onTouchEvent ACTION_POINTER_UP(1) 15.0,15.0 0 2 0.0,0.0",
      "onTouchEvent ACTION_UP 15.0,15.0 0 1 0.0,0.0"), motions());
  }

  @Test
  public void keysAreKeyEventsWithoutAnInputConnection() throws Exception {
    GeckoWebView webView = create(null);
    // With no input connection, keyDown("Tab", 15) becomes a key event with keyCode 61 and all
    // four of shift, alt, ctrl and meta set. keyUp("a", 0) becomes keyCode 29 with no meta state.
    webView.keyDown("Tab", 15);
    webView.keyUp("a", 0);
    List<String> keys = new ArrayList<>(logs("GeckoView"));
    keys.removeIf(m -> !m.startsWith("onKey"));
    assertEquals(2, keys.size());
    assertTrue(keys.get(0).startsWith("onKeyDown KeyEvent { action=ACTION_DOWN, keyCode=61, scanCode=0, metaState=META_SHIFT_ON|META_ALT_ON|META_CTRL_ON|META_META_ON,"));
    assertTrue(keys.get(1).startsWith("onKeyUp KeyEvent { action=ACTION_UP, keyCode=29, scanCode=0, metaState=0,"));
  }

  @Test
  public void charactersAreCommittedToAnInputConnection() throws Exception {
    List<String> received = new ArrayList<>();
    // The connection records whatever reaches it, so the test can tell whether a key arrived as
    // committed text or as a key event.
    InputConnection connection = new BaseInputConnection(new View(activity), true) {
      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        return received.add("text " + text);
      }

      @Override
      public boolean sendKeyEvent(KeyEvent event) {
        return received.add(event.getAction() + " " + event.getKeyCode() + " " + event.getMetaState());
      }
    };
    SessionTextInput textInput = new SessionTextInput() {
      @Override
      public InputConnection onCreateInputConnection(EditorInfo attrs) {
        return connection;
      }
    };
    // Passing this session to the constructor makes the view type through the session's text
    // input, and so through the recording connection.
    GeckoSession session = new GeckoSession(new GeckoSessionSettings.Builder().build()) {
      @Override
      public SessionTextInput getTextInput() {
        return textInput;
      }
    };
    GeckoWebView webView = new GeckoWebView("WebView", 1, 100, 50, false, false, false, null, session);
    // Plain characters are committed as text, and so is keyDown with modifier 1, while keyUp of a
    // character adds nothing. With modifier 2, "a" becomes a down event for keyCode 29 with
    // META_CTRL_ON. sendKey("Enter") sends a down and an up for keyCode 66.
    webView.sendKey("a");
    webView.keyDown("b", 1);
    webView.keyUp("b", 1);
    webView.keyDown("a", 2);
    webView.sendKey("Enter");
    assertEquals(Arrays.asList("text a", "text b", "0 29 " + KeyEvent.META_CTRL_ON, "0 66 0", "1 66 0"), received);
  }

  @Test
  public void focusIsReportedAndPassedOn() throws Exception {
    GeckoWebView webView = create(null);
    // restartInput with 0 reports a focused TEXT field and with 2 reports NONE, while setFocused
    // is passed on to the session.
    webView.restartInput(null, 0);
    webView.restartInput(null, 2);
    webView.setFocused(true);
    assertEquals(Arrays.asList("HandleFocusedInputFieldChanged TEXT", "HandleFocusedInputFieldChanged NONE"), events().subList(1, 3));
    assertTrue(logged("GeckoView", "setFocused true"));
  }
}
