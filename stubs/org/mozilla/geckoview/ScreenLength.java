package org.mozilla.geckoview;

/**
 * Stand-in for GeckoView's ScreenLength: a length in pixels.
 */
public class ScreenLength {
  private final double pixels;

  private ScreenLength(double pixels) {
    this.pixels = pixels;
  }

  public static ScreenLength fromPixels(double pixels) {
    return new ScreenLength(pixels);
  }

  @Override
  public String toString() {
    return String.valueOf(pixels);
  }
}
