package org.mozilla.geckoview;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * Stand-in for GeckoView's SessionTextInput. No text field ever has focus, so there is no input
 * connection; key events are logged.
 */
public class SessionTextInput {
  public void setView(View view) {
  }

  public void setDelegate(GeckoSession.TextInputDelegate delegate) {
  }

  public InputConnection onCreateInputConnection(EditorInfo attrs) {
    return null;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Log.i("GeckoView", "onKeyDown " + event);
    return true;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    Log.i("GeckoView", "onKeyUp " + event);
    return true;
  }
}
