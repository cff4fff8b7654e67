/* Stand-in for JAI's javax.media.jai.KernelJAI (not Sun's code): a w x h float kernel with a key element, the
   Floyd-Steinberg error filter and 4 x 4 ordered-dither masks (a Bayer matrix, shifted per band). */
package javax.media.jai;

public class KernelJAI {
  public static final KernelJAI ERROR_FILTER_FLOYD_STEINBERG =
    new KernelJAI(3, 2, 1, 0, new float[] {0, 0, 7 / 16f, 3 / 16f, 5 / 16f, 1 / 16f});
  public static final KernelJAI[] DITHER_MASK_441 = {mask(0)};
  public static final KernelJAI[] DITHER_MASK_443 = {mask(0), mask(1), mask(2)};

  final int width, height, xOrigin, yOrigin;
  final float[] data;

  public KernelJAI(int width, int height, float[] data) { this(width, height, width / 2, height / 2, data); }

  public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] data) {
    this.width = width; this.height = height; this.xOrigin = xOrigin; this.yOrigin = yOrigin; this.data = data;
  }

  /** A separable kernel: element (x, y) is dataH[x] * dataV[y]. */
  public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] dataH, float[] dataV) {
    this(width, height, xOrigin, yOrigin, new float[width * height]);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++) data[y * width + x] = dataH[x] * dataV[y];
  }

  float at(int x, int y) { return data[(y % height) * width + x % width]; }

  private static KernelJAI mask(int k) {
    int[] bayer = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    float[] m = new float[16];
    for (int i = 0; i < 16; i++) m[i] = (bayer[((i / 4 + k) & 3) * 4 + ((i + 2 * k) & 3)] + 0.5f) / 16;
    return new KernelJAI(4, 4, 0, 0, m);
  }
}
