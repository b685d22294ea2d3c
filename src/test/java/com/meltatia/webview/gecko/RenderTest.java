/*
 * Robolectric tests of GeckoWebView's picture path: screenshots and raw pixel reads, when frames
 * get latched, the handle sent for image-reader frames, and the surface and size given to the
 * display. The shadows replace the image call with one returning -1, updateTexImage with a
 * counter, and give reader images a 1x1 hardware buffer.
 */
package com.meltatia.webview.gecko;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.view.Surface;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceTexture;

@Config(shadows = {RenderTest.NegativeHandle.class, RenderTest.CountedLatches.class, RenderTest.ImageWithBuffer.class})
public class RenderTest extends GeckoWebViewTestBase {
  @Implements(GeckoWebView.class)
  public static class NegativeHandle extends NotExpired {
    @Implementation
    protected long createVulkanImage(Object hardwareBuffer) {
      // -1 is all ones in 64 bits, so read as unsigned it is 2^64 - 1 = 18446744073709551615, the
      // value the image-reader test expects in its event.
      return -1;
    }
  }

  @Implements(SurfaceTexture.class)
  public static class CountedLatches extends ShadowSurfaceTexture {
    /**
     * Static, so it keeps counting across views and tests until a test sets it back to 0.
     */
    static int latched;

    @Implementation
    protected void updateTexImage() {
      latched++;
    }
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ImageWithBuffer extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected HardwareBuffer getHardwareBuffer() {
      return HardwareBuffer.create(1, 1, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
  }

  // Tests read index 0 as the screenshot and index 1 as raw texture data, which holds only if both
  // callbacks run, in call order, before this returns.
  private static List<byte[]> capture(GeckoWebView webView) {
    List<byte[]> results = new ArrayList<>();
    webView.captureScreenshot(result -> results.add(result.bytes));
    webView.getRawTextureData(result -> results.add(result.bytes));
    return results;
  }

  // Filters a copy so the list from logs is left as it was; the newest match is last.
  private String lastSurfaceChange() {
    List<String> changes = new ArrayList<>(logs("GeckoView"));
    changes.removeIf(m -> !m.startsWith("surfaceChanged "));
    return changes.get(changes.size() - 1);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void capturesArePngsAndFlippedPixels() throws Exception {
    GeckoSession session = new GeckoSession(new GeckoSessionSettings.Builder().build()) {
      @Override
      public GeckoDisplay acquireDisplay() {
        return new GeckoDisplay() {
          @Override
          public GeckoResult<Bitmap> capturePixels() {
            Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0, 0, Color.RED);
            return GeckoResult.fromValue(bitmap);
          }
        };
      }
    };
    GeckoWebView webView = new GeckoWebView("WebView", 1, 4, 2, false, false, false, null, session);
    idle();
    assertEquals(0, capture(webView).get(0).length);
    assertEquals(0, capture(webView).get(1).length);
    webView.loadUrl(page("capture.html", "capture"));
    idle();
    byte[] pixels = capture(webView).get(1);
    // 4x2 pixels at 4 bytes is 32 bytes. Byte 0 is 0 while bytes 16 to 19, the first pixel of row
    // two, are not, so the red (0, 0) pixel lands in the other row: rows come out flipped.
    assertEquals(4 * 2 * 4, pixels.length);
    assertEquals(0, pixels[0]);
    assertNotEquals(0, pixels[19] | pixels[18] | pixels[17] | pixels[16]);

    GeckoWebView plain = create(null);
    plain.zoomOut();
    byte[] png = capture(plain).get(0);
    // Decoding proves the screenshot is PNG; GeckoDisplay.capturePixels as defined here returns a
    // blank bitmap of its last surface size, here 110 by 55 after one zoomOut.
    Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(110, decoded.getWidth());
    assertEquals(55, decoded.getHeight());
    plain.destroy();
    idle();
    assertEquals(0, capture(plain).get(0).length);
    assertEquals(0, capture(plain).get(1).length);
  }

  @Test
  public void framesAreLatchedAsTheRenderModeSays() throws Exception {
    CountedLatches.latched = 0;
    GeckoWebView webView = create(null);
    webView.onFrameAvailable(null);
    webView.onFrameAvailable(null);
    assertEquals(2, CountedLatches.latched);
    webView.setRenderingEnabled(false);
    webView.onFrameAvailable(null);
    webView.onFrameAvailable(null);
    assertEquals(2, CountedLatches.latched);
    webView.setRenderingEnabled(true);
    webView.onFrameAvailable(null);
    // The two frames sent while rendering was off went unlatched, yet one more frame after
    // re-enabling brings 2 to 5: three latches across that step.
    assertEquals(5, CountedLatches.latched);
    webView.pause();
    webView.onFrameAvailable(null);
    webView.resume();
    webView.onFrameAvailable(null);
    assertEquals(7, CountedLatches.latched);

    GeckoWebView onRender = new GeckoWebView("WebView", 1, 100, 50, true, false, false, null, null);
    onRender.onFrameAvailable(null);
    assertEquals(7, CountedLatches.latched);
    onRender.render();
    assertEquals(8, CountedLatches.latched);
  }

  @Test
  public void imageReaderFramesSendTheHandleUnsigned() throws Exception {
    GeckoWebView webView = new GeckoWebView("WebView", 1, 100, 50, false, true, false, null, null);
    idle();
    // Reads the private surface by reflection; posting an empty canvas on it yields a frame whose
    // buffer the shadows turn into handle -1.
    Field field = GeckoWebView.class.getDeclaredField("surface");
    field.setAccessible(true);
    Surface surface = (Surface) field.get(webView);
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
    idle();
    assertEquals("HandleTextureChanged 18446744073709551615", last(events(), 1).get(0));
  }

  @Test
  public void theDisplayFollowsSizeZoomAndSurface() throws Exception {
    GeckoWebView webView = create(null);
    // 'surfaceChanged ' is 15 characters, so from 'surfaceChanged S WxH' this keeps 'S', the
    // view's own surface.
    String own = lastSurfaceChange().substring(15, lastSurfaceChange().lastIndexOf(' '));
    webView.resize(300, 200);
    assertEquals("surfaceChanged " + own + " 300x200", lastSurfaceChange());
    for (int i = 0; i < 10; i++) {
      webView.zoomIn();
    }
    // Ten zoomIn calls take 300x200 down to 30x20, a tenth of each side, and one zoomOut then
    // gives 60x40.
    assertEquals("surfaceChanged " + own + " 30x20", lastSurfaceChange());
    webView.zoomOut();
    assertEquals("surfaceChanged " + own + " 60x40", lastSurfaceChange());
    Surface custom = new Surface(new SurfaceTexture(2));
    webView.setSurface(custom);
    assertEquals("surfaceChanged " + custom + " 60x40", lastSurfaceChange());
    webView.setSurface(null);
    assertEquals("surfaceChanged " + own + " 60x40", lastSurfaceChange());
  }
}
