package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

/**
 * Stand-in for GeckoView's GeckoDisplay: keeps the surface and size it is given; a capture is a
 * blank bitmap of that size, and fails while there is no surface.
 */
public class GeckoDisplay {
  private Surface surface;
  private int width;
  private int height;

  public void surfaceChanged(Surface surface, int width, int height) {
    this.surface = surface;
    this.width = width;
    this.height = height;
    Log.i("GeckoView", "surfaceChanged " + surface + " " + width + "x" + height);
  }

  public void surfaceDestroyed() {
    surface = null;
    Log.i("GeckoView", "surfaceDestroyed");
  }

  public GeckoResult<Bitmap> capturePixels() {
    if (surface == null) {
      return GeckoResult.fromException(new IllegalStateException("No surface"));
    }
    return GeckoResult.fromValue(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
  }
}
