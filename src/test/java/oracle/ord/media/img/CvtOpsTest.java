package oracle.ord.media.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import org.junit.BeforeClass;
import org.junit.Test;

public class CvtOpsTest {
  @BeforeClass
  public static void register() {
    Operations.registerOps(true);
  }

  /** An image of the given type whose pixel (x, y) holds the samples f(x, y). */
  static BufferedImage image(BufferedImage im, java.util.function.BiFunction<Integer, Integer, int[]> f) {
    for (int y = 0; y < im.getHeight(); y++)
      for (int x = 0; x < im.getWidth(); x++) im.getRaster().setPixel(x, y, f.apply(x, y));
    return im;
  }

  static BufferedImage rgb(int w, int h) {
    return image(new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR), (x, y) -> new int[] {10 + 20 * x, 15 + 30 * y, 200 - 9 * x - 9 * y});
  }

  static BufferedImage uniform(int type, int w, int h, int... v) {
    return image(new BufferedImage(w, h, type), (x, y) -> v);
  }

  static final byte[] R4 = new byte[16], G4 = new byte[16], B4 = new byte[16];
  static {
    for (int i = 0; i < 16; i++) {
      R4[i] = (byte) (i * 17);
      G4[i] = (byte) (255 - i * 17);
      B4[i] = (byte) (i * 8);
    }
  }

  /** 4-bit palette, 4 bits a pixel, pixel (x, y) = entry (x + 2y) % 16. */
  static BufferedImage palette4(int w, int h) {
    return image(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, R4, G4, B4)),
                 (x, y) -> new int[] {(x + 2 * y) % 16});
  }

  static BufferedImage mono(int w, int h) {
    return image(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), (x, y) -> new int[] {(x * x + y) % 3 & 1});
  }

  /** 8-bit palette of the given entries (gray when g and b are null), pixel x = entry x % size. */
  static BufferedImage palette8(byte[] r, byte[] g, byte[] b, byte[] a, int transparent) {
    IndexColorModel cm = a != null ? new IndexColorModel(8, r.length, r, g == null ? r : g, b == null ? r : b, a)
                                   : new IndexColorModel(8, r.length, r, g == null ? r : g, b == null ? r : b, transparent);
    return image(new BufferedImage(r.length, 2, BufferedImage.TYPE_BYTE_INDEXED, cm), (x, y) -> new int[] {x});
  }

  static RenderedImage with(RenderedImage im, String name, Object value) {
    return ImgUtils.setProperty(im, name, value);
  }

  static int[] px(RenderedImage im, int x, int y) {
    return im.getData().getPixel(im.getMinX() + x, im.getMinY() + y, (int[]) null);
  }

  static int[] rgbOf(IndexColorModel cm, int index) {
    return new int[] {cm.getRed(index), cm.getGreen(index), cm.getBlue(index)};
  }

  static void assertSize(RenderedImage im, int w, int h) {
    assertEquals(w + "x" + h, im.getWidth() + "x" + im.getHeight());
  }

  static int code(Runnable r) {
    try {
      r.run();
    } catch (RuntimeImgException e) {
      return e.getImgException().getErrorCode();
    }
    fail("no RuntimeImgException");
    return 0;
  }

  /** dst must hold each pixel of src where the transposition moves it (0 rotate 90, 1 rotate 180, 2 rotate 270,
      3 flip, 4 mirror), with the same colour model. */
  static void assertMoved(RenderedImage src, RenderedImage dst, int type) {
    int w = src.getWidth(), h = src.getHeight();
    assertSize(dst, type == 0 || type == 2 ? h : w, type == 0 || type == 2 ? w : h);
    assertSame(src.getColorModel(), dst.getColorModel());
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int[] to = type == 0 ? new int[] {h - 1 - y, x} : type == 1 ? new int[] {w - 1 - x, h - 1 - y}
          : type == 2 ? new int[] {y, w - 1 - x} : type == 3 ? new int[] {x, h - 1 - y} : new int[] {w - 1 - x, y};
        assertArrayEquals(px(src, x, y), px(dst, to[0], to[1]));
      }
  }

  @Test
  public void cropRightAngleRotationsFlipAndMirrorMovePixelsLosslessly() {
    BufferedImage src = rgb(4, 3);
    RenderedImage cut = CvtOps.crop(src, 1, 1, 2, 2);
    assertSize(cut, 2, 2);
    assertEquals(0, cut.getMinX());
    assertArrayEquals(px(src, 1, 1), px(cut, 0, 0));
    assertArrayEquals(px(src, 2, 2), px(cut, 1, 1));
    for (RenderedImage im : new RenderedImage[] {src, mono(5, 3), palette4(5, 2)}) {
      assertMoved(im, CvtOps.rotate(im, 90), 0);
      assertMoved(im, CvtOps.rotate(im, -180), 1);
      assertMoved(im, CvtOps.rotate(im, 630), 2);
      assertMoved(im, CvtOps.flipAndMirror(im, true, false), 3);
      assertMoved(im, CvtOps.flipAndMirror(im, false, true), 4);
      assertMoved(im, CvtOps.flipAndMirror(im, true, true), 1);
      assertSame(im, CvtOps.flipAndMirror(im, false, false));
    }
  }

  @Test
  public void arbitraryRotationGrowsToTheRotatedBoundsOfADirectImage() {
    BufferedImage pal = image(new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, R4, G4, B4)),
                              (x, y) -> new int[] {5});
    RenderedImage r = CvtOps.rotate(pal, 30);
    assertSize(r, 14, 14);
    assertTrue(r.getColorModel() instanceof ComponentColorModel);
    assertArrayEquals(new int[] {0, 0, 0}, px(r, 0, 0));
    assertArrayEquals(new int[] {85, 170, 40}, px(r, 6, 6));
    r = CvtOps.rotate(uniform(BufferedImage.TYPE_BYTE_GRAY, 10, 10, 77), 45);
    assertSize(r, 14, 14);
    assertArrayEquals(new int[] {77}, px(r, 7, 7));
    assertArrayEquals(new int[] {0}, px(r, 13, 13));
  }

  @Test
  public void gammaCorrectsDirectSamplesOrThePalette() {
    int[] v = {64, 128, 255, 77};
    RenderedImage rgba = uniform(BufferedImage.TYPE_4BYTE_ABGR, 2, 2, v);
    assertArrayEquals(new int[] {128, 181, 255, 77}, px(CvtOps.gammaCorrect(rgba, new float[] {2}), 1, 1));
    RenderedImage rgb = uniform(BufferedImage.TYPE_3BYTE_BGR, 2, 2, v);
    assertArrayEquals(new int[] {64, 181, 255}, px(CvtOps.gammaCorrect(rgb, new float[] {1, 2, 4}), 0, 1));
    RenderedImage gray16 = CvtOps.gammaCorrect(uniform(BufferedImage.TYPE_USHORT_GRAY, 1, 1, 16384), new float[] {2});
    assertArrayEquals(new int[] {32768}, px(gray16, 0, 0));
    RenderedImage pal = CvtOps.gammaCorrect(palette8(new byte[] {64, 0}, new byte[] {(byte) 128, 0}, new byte[] {-1, 0}, null, -1), new float[] {2});
    assertArrayEquals(new int[] {0}, px(pal, 0, 0));
    assertArrayEquals(new int[] {128, 181, 255}, rgbOf((IndexColorModel) pal.getColorModel(), 0));
    RenderedImage mono = mono(3, 3);
    assertSame(mono, CvtOps.gammaCorrect(mono, new float[] {2}));
    assertEquals(555, code(() -> CvtOps.gammaCorrect(palette4(2, 2), new float[] {0})));
  }

  @Test
  public void contrastStretchesByPercentOrLimitsPerBandOrForAll() {
    RenderedImage rgb = uniform(BufferedImage.TYPE_3BYTE_BGR, 2, 1, 40, 100, 200);
    assertArrayEquals(new int[] {0, 127, 255}, px(CvtOps.contrastEnhance(rgb, new float[] {50, 150}), 1, 0));
    assertArrayEquals(new int[] {18, 93, 217}, px(CvtOps.contrastEnhance(rgb, new float[] {20}), 0, 0));
    assertArrayEquals(new int[] {40, 93, 255}, px(CvtOps.contrastEnhance(rgb, new float[] {0, 20, 100}), 0, 0));
    assertArrayEquals(new int[] {40, 127, 255}, px(CvtOps.contrastEnhance(rgb, new float[] {0, 255, 50, 150, 0, 100}), 0, 0));
    RenderedImage pal = CvtOps.contrastEnhance(palette8(new byte[] {40}, new byte[] {100}, new byte[] {-56}, null, -1), new float[] {50, 150});
    assertArrayEquals(new int[] {0, 127, 255}, rgbOf((IndexColorModel) pal.getColorModel(), 0));
  }

  @Test
  public void scalingHitsTheTargetSizeUnderEverySpeedAndInterpolation() {
    for (int speed = 0; speed < 3; speed++)
      for (int interp = 0; interp < 4; interp++) {
        int tparams = speed | interp << 2 | (interp == 2 ? 0x80 : 0);
        RenderedImage im = with(uniform(BufferedImage.TYPE_3BYTE_BGR, 40, 30, 30, 60, 90), "im_tparams", tparams);
        RenderedImage[] scaled = {CvtOps.scaleFixed(im, 7, 5), CvtOps.scaleFactors(im, 2, 0.5f),
                                  CvtOps.scaleFactors(im, 0.3f, 0.3f), CvtOps.scaleMax(im, 20, 20), CvtOps.scaleMax(im, 40, 10)};
        int[][] sizes = {{7, 5}, {80, 15}, {12, 9}, {20, 15}, {13, 10}};
        for (int i = 0; i < scaled.length; i++) {
          assertSize(scaled[i], sizes[i][0], sizes[i][1]);
          assertEquals(0, scaled[i].getMinX());
          for (int y = 0; y < sizes[i][1]; y++)
            assertArrayEquals("tparams " + tparams, new int[] {30, 60, 90}, px(scaled[i], sizes[i][0] - 1, y));
        }
      }
    // bilinear by default, pixel centres mapped, edges repeated
    RenderedImage ramp = CvtOps.scaleFactors(image(new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_GRAY), (x, y) -> new int[] {100 * x}), 2, 2);
    assertArrayEquals(new int[] {0, 25, 75, 100}, ramp.getData().getSamples(0, 1, 4, 1, 0, (int[]) null));
    // nearest keeps a palette, bilinear expands it; a 1-bit image stays 1-bit
    RenderedImage pal = palette4(8, 8);
    IndexColorModel cm = (IndexColorModel) CvtOps.scaleFixed(with(pal, "im_tparams", 4), 4, 4).getColorModel();
    assertEquals(4, cm.getPixelSize());
    assertEquals(3, CvtOps.scaleFixed(pal, 4, 4).getSampleModel().getNumBands());
    assertSame(CvtOps.scaleFixed(mono(8, 8), 5, 5).getColorModel().getClass(), IndexColorModel.class);
    assertEquals(502, code(() -> CvtOps.scaleFixed(pal, 0, 4)));
  }

  @Test
  public void sharpenAddsTheGainTimesTheDetailTheKernelFinds() {
    RenderedImage step = image(new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_GRAY), (x, y) -> new int[] {x < 2 ? 100 : 140});
    int[][] kernelGainRow = {{1, 4, 100, 60, 180, 140}, {2, 1, 100, 70, 170, 140}, {0, 4, 100, 87, 153, 140}};
    for (int[] k : kernelGainRow) {
      RenderedImage s = CvtOps.sharpen(step, k[0], k[1] / 4f);
      for (int y = 0; y < 3; y++)
        assertArrayEquals("kernel " + k[0], new int[] {k[2], k[3], k[4], k[5]}, s.getData().getSamples(0, y, 4, 1, 0, (int[]) null));
    }
  }
}
