package oracle.ord.media.jai.ops;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 *  Median cut colour quantization (Heckbert) of direct colour images into
 *  a palette image of one byte per pixel: the colours of the image (every
 *  argument-th pixel of every argument-th row) are split at the median of
 *  their widest component until there are as many boxes as palette entries;
 *  each entry is the mean colour of its box. Each pixel takes its nearest
 *  entry, with Floyd-Steinberg error diffusion when spatial is set. The
 *  rgb32 forms quantize alpha as a fourth component into the palette.
 *  Samples wider than 8 bits are scaled to 8 bits. The result keeps the
 *  source's properties.
 */
public class MedianCutQuantizer
{
  public static RenderedImage rgb32to8(RenderedImage image)
  {
    return quantize(image, 8, true, false, 1);
  }

  public static RenderedImage rgb32to8(RenderedImage image, int argument)
  {
    return quantize(image, 8, true, false, argument);
  }

  public static RenderedImage rgb24to8(RenderedImage image)
  {
    return quantize(image, 8, false, false, 1);
  }

  public static RenderedImage rgb24to8(RenderedImage image, boolean spatial, int argument)
  {
    return quantize(image, 8, false, spatial, argument);
  }

  public static RenderedImage rgb24to4(RenderedImage image, boolean spatial, int argument)
  {
    return quantize(image, 4, false, spatial, argument);
  }

  private static RenderedImage quantize(RenderedImage image, int bits, boolean alpha, boolean spatial, int step)
  {
    Raster in = image.getData();
    int w = in.getWidth(), h = in.getHeight(), nc = alpha ? 4 : 3;
    int[] sizes = in.getSampleModel().getSampleSize(), px = new int[in.getNumBands()], pixels = new int[w * h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        in.getPixel(in.getMinX() + x, in.getMinY() + y, px);
        int argb = alpha ? px[3] * 255 / ((1 << sizes[3]) - 1) : 255;
        for (int c = 0; c < 3; c++)
          argb = argb << 8 | px[c] * 255 / ((1 << sizes[c]) - 1);
        pixels[y * w + x] = argb;
      }
    // histogram of the sampled colours
    step = Math.max(1, step);
    Map<Integer, Integer> counts = new HashMap<>();
    for (int y = 0; y < h; y += step)
      for (int x = 0; x < w; x += step)
        counts.merge(pixels[y * w + x], 1, Integer::sum);
    int[] colors = new int[counts.size()];
    int n = 0;
    for (int color : counts.keySet())
      colors[n++] = color;
    // split the box with the widest component range at its median
    List<int[]> boxes = new ArrayList<>();
    boxes.add(measure(new int[] {0, n, 0, 0}, colors, nc));
    while (boxes.size() < 1 << bits) {
      int[] widest = boxes.get(0);
      for (int[] box : boxes)
        if (box[2] > widest[2])
          widest = box;
      if (widest[2] == 0)
        break;
      long[] keys = new long[widest[1] - widest[0]];
      long total = 0;
      for (int i = 0; i < keys.length; i++) {
        int color = colors[widest[0] + i];
        keys[i] = (long)comp(color, widest[3]) << 32 | color & 0xffffffffL;
        total += counts.get(color);
      }
      Arrays.sort(keys);
      int split = 1;
      for (long sum = counts.get((int)keys[0]); split < keys.length - 1 && 2 * sum < total; split++)
        sum += counts.get((int)keys[split]);
      for (int i = 0; i < keys.length; i++)
        colors[widest[0] + i] = (int)keys[i];
      boxes.add(measure(new int[] {widest[0] + split, widest[1], 0, 0}, colors, nc));
      widest[1] = widest[0] + split;
      measure(widest, colors, nc);
    }
    // palette: the mean colour of each box
    int size = boxes.size();
    byte[][] palette = new byte[4][size];
    int[] entries = new int[boxes.size()];
    for (int e = 0; e < entries.length; e++) {
      int[] box = boxes.get(e);
      long total = 0;
      long[] sums = new long[4];
      for (int i = box[0]; i < box[1]; i++) {
        int count = counts.get(colors[i]);
        total += count;
        for (int c = 0; c < 4; c++)
          sums[c] += (long)comp(colors[i], c) * count;
      }
      for (int c = 0; c < 4; c++)
        palette[c][e] = (byte)((sums[c] + total / 2) / Math.max(1, total));
      entries[e] = (palette[3][e] & 0xff) << 24 | (palette[0][e] & 0xff) << 16 | (palette[1][e] & 0xff) << 8 | palette[2][e] & 0xff;
    }
    // map each pixel to its nearest entry
    WritableRaster out = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 1, null);
    Map<Integer, Integer> nearest = new HashMap<>();
    float[][] errors = new float[2][(w + 2) * nc];
    for (int y = 0; y < h; y++) {
      float[] err = errors[y & 1], next = errors[(y + 1) & 1];
      Arrays.fill(next, 0);
      for (int x = 0; x < w; x++) {
        int color = pixels[y * w + x];
        if (spatial) {
          int adjusted = nc == 4 ? 0 : color & 0xff000000;
          for (int c = 0; c < nc; c++)
            adjusted |= Math.max(0, Math.min(255, Math.round(comp(color, c) + err[(x + 1) * nc + c]))) << (c == 3 ? 24 : 16 - 8 * c);
          color = adjusted;
        }
        int entry = nearest.computeIfAbsent(color, k -> closest(k, entries, nc));
        out.setSample(x, y, 0, entry);
        if (spatial)
          for (int c = 0; c < nc; c++) {
            float e = comp(color, c) - comp(entries[entry], c);
            err[(x + 2) * nc + c] += e * 7 / 16;
            next[x * nc + c] += e * 3 / 16;
            next[(x + 1) * nc + c] += e * 5 / 16;
            next[(x + 2) * nc + c] += e / 16;
          }
      }
    }
    IndexColorModel cm = alpha
      ? new IndexColorModel(bits, size, palette[0], palette[1], palette[2], palette[3])
      : new IndexColorModel(bits, size, palette[0], palette[1], palette[2]);
    Hashtable<String, Object> properties = new Hashtable<>();
    String[] names = image.getPropertyNames();
    for (int i = 0; names != null && i < names.length; i++) {
      Object value = image.getProperty(names[i]);
      if (value != null)
        properties.put(names[i], value);
    }
    return new BufferedImage(cm, out, false, properties);
  }

  /** Component c of a packed colour: 0 red, 1 green, 2 blue, 3 alpha. */
  private static int comp(int argb, int c)
  {
    return argb >>> (c == 3 ? 24 : 16 - 8 * c) & 0xff;
  }

  /** Sets box[2] to the widest range of a component among the box's colours and box[3] to that component. */
  private static int[] measure(int[] box, int[] colors, int nc)
  {
    box[2] = 0;
    for (int c = 0; c < nc; c++) {
      int lo = 255, hi = 0;
      for (int i = box[0]; i < box[1]; i++) {
        lo = Math.min(lo, comp(colors[i], c));
        hi = Math.max(hi, comp(colors[i], c));
      }
      if (hi - lo > box[2]) {
        box[2] = hi - lo;
        box[3] = c;
      }
    }
    return box;
  }

  private static int closest(int argb, int[] entries, int nc)
  {
    int best = 0;
    long bestDistance = Long.MAX_VALUE;
    for (int e = 0; e < entries.length; e++) {
      long distance = 0;
      for (int c = 0; c < nc; c++)
        distance += (comp(argb, c) - comp(entries[e], c)) * (comp(argb, c) - comp(entries[e], c));
      if (distance < bestDistance) {
        best = e;
        bestDistance = distance;
      }
    }
    return best;
  }
}
