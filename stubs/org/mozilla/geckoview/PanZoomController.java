/*
 * Every method only logs, whereas GeckoView's scroll the page and pass the events on to it.
 */
package org.mozilla.geckoview;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for GeckoView's PanZoomController: logs every event and scroll it gets.
 */
public class PanZoomController {
  public static final int SCROLL_BEHAVIOR_AUTO = 1;

  private static void log(String method, MotionEvent event) {
    Log.i("GeckoView", method + " " + event + " hscroll=" + event.getAxisValue(MotionEvent.AXIS_HSCROLL) + " vscroll=" + event.getAxisValue(MotionEvent.AXIS_VSCROLL));
  }

  public void setScrollFactor(float factor) {
    Log.i("GeckoView", "setScrollFactor " + factor);
  }

  public void onTouchEvent(MotionEvent event) {
    log("onTouchEvent", event);
  }

  public void onMotionEvent(MotionEvent event) {
    log("onMotionEvent", event);
  }

  public void onMouseEvent(MotionEvent event) {
    log("onMouseEvent", event);
  }

  public void scrollBy(ScreenLength width, ScreenLength height, int behavior) {
    Log.i("GeckoView", "scrollBy " + width + " " + height + " " + behavior);
  }
}
