/*
 * Reads and writes Sun raster files through JAI's codec interfaces. The decoder reads the
 * eight-int header, an optional colour map and the pixel rows, and undoes byte-encoded RLE. It
 * then builds a bilevel, palette, gray or RGB image. The encoder picks a depth from the colour
 * model and fills 16-bit-padded rows. It then optionally run-length encodes them and writes the
 * header, map and data.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * Codec for Sun raster files: 1-bit, 8-bit gray or palette, 24- and 32-bit
 * colour, plain or byte-encoded RLE.
 */
public class RASFCodec extends ImageCodec {
  private static final int MAGIC = 0x59A66A95;

  public String getFormatName() {
    return "ras";
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  public boolean isFormatRecognized(byte[] h) {
    return ByteBuffer.wrap(h).getInt() == MAGIC;
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
    return new RASFEncoder(dst, param);
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new RASFDecoder(src, param);
  }

  static class RASFDecoder extends ImageDecoderImpl {
    RASFDecoder(SeekableStream src, ImageDecodeParam param) {
      super(src, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
      if (input.readInt() != MAGIC) {
        throw new IOException("not a Sun raster file");
      }
      int w = input.readInt(), h = input.readInt(), depth = input.readInt();
      // Skips the stored data length; the size is derived from width, height and depth instead.
      input.readInt();
      int type = input.readInt(), maptype = input.readInt(), maplen = input.readInt();
      byte[] map = new byte[maplen];
      input.readFully(map);
      // Rows are padded to a multiple of 16 bits: a 5-pixel 1-bit row takes (5 + 15) / 16 * 2 = 2
      // bytes, and a 10-pixel 24-bit row takes 30 bytes.
      int stride = (w * depth + 15) / 16 * 2, n = stride * h;
      byte[] d = new byte[n];
      if (type == 2) {
        // Byte 0x80 escapes. 0x80 then 0 stands for one literal 0x80, and 0x80 then count then
        // value stands for count + 1 copies of value. Any other byte stands for itself, and output
        // stops at n even if a run overshoots: 80 04 FF gives five 0xFF.
        for (int i = 0; i < n;) {
          int b = input.readUnsignedByte();
          int run = b == 0x80 ? input.readUnsignedByte() : 0;
          if (run > 0) {
            b = input.readUnsignedByte();
          }
          for (int k = 0; k <= run && i < n; k++) {
            d[i++] = (byte) b;
          }
        }
      } else {
        input.readFully(d);
      }
      Hashtable props = new Hashtable();
      props.put("compression", type == 2 ? "SUNRLE" : "NONE");
      // Only map type 1 yields a palette; its maplen bytes hold all reds, then all greens, then
      // all blues, maplen / 3 of each.
      int entries = maptype == 1 ? maplen / 3 : 0;
      IndexColorModel icm = entries == 0 || depth > 8 ? null : new IndexColorModel(depth, entries,
          java.util.Arrays.copyOfRange(map, 0, entries), java.util.Arrays.copyOfRange(map, entries, 2 * entries),
          java.util.Arrays.copyOfRange(map, 2 * entries, 3 * entries));
      // 1-bit rows keep their padded stride in the packed raster; mono treats 1 bits as black, and
      // a stored map, when present, replaces that colouring.
      if (depth == 1) {
        WritableRaster r = Raster.createWritableRaster(
            new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, stride, 0), new DataBufferByte(d, n), null);
        BufferedImage bi = RPIXCodec.mono(r, props);
        return icm == null ? bi : new BufferedImage(icm, r, false, props);
      }
      if (depth == 8 && icm != null) {
        return new BufferedImage(icm, Raster.createInterleavedRaster(new DataBufferByte(d, n), w, h, stride, 1,
            new int[] {0}, null), false, props);
      }
      // Anything else is copied into tight pixel-interleaved bytes: 8-bit data without a map
      // becomes gray, and 24- and 32-bit data becomes RGB.
      int nb = depth == 8 ? 1 : 3, bpp = depth / 8;
      byte[] px = new byte[w * h * nb];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          for (int c = 0; c < nb; c++) {
            // 24 and 32 bits: B, G, R (after a pad byte for 32), or R, G, B for type 3
            int src = y * stride + x * bpp + bpp - 1 - c;
            // For a 24-bit pixel at byte p, red reads p + 2 and blue reads p; with type 3, red
            // reads p and blue reads p + 2. For 32 bits the same indices move one byte on, past
            // the pad byte.
            px[(y * w + x) * nb + c] = d[nb == 1 ? y * stride + x : type == 3 ? src - 2 + 2 * c : src];
          }
        }
      }
      return RPIXCodec.bytes(px, w, h, nb, props);
    }
  }

  static class RASFEncoder extends ImageEncoderImpl {
    RASFEncoder(OutputStream dst, ImageEncodeParam param) {
      super(dst, param);
    }

    public void encode(RenderedImage im) throws IOException {
      // RLE is written only when the param is a RASFEncodeParam asking for it; any other param
      // gives plain data.
      boolean rle = param instanceof RASFEncodeParam && ((RASFEncodeParam) param).isCompressed();
      BufferedImage bi = RPIXCodec.toBuffered(im);
      ColorModel cm = bi.getColorModel();
      int w = bi.getWidth(), h = bi.getHeight();
      boolean gray = RPIXCodec.isGray(cm);
      IndexColorModel icm = cm instanceof IndexColorModel && cm.getPixelSize() > 1 ? (IndexColorModel) cm : null;
      // A palette wider than one bit is written as 8-bit indices with its map, and a 1-bit model
      // as packed bits with no map. Gray models become 8-bit samples, and everything else 24-bit
      // B, G, R.
      int depth = icm != null ? 8 : cm.getPixelSize() == 1 ? 1 : gray ? 8 : 24;
      int stride = (w * depth + 15) / 16 * 2;
      byte[] d = new byte[stride * h];
      if (depth == 1) {
        byte[] b = RPIXCodec.bits(bi);
        for (int y = 0; y < h; y++) {
          // bits packs rows tightly at (w + 7) / 8 bytes, so each row is copied into the
          // 16-bit-padded row and the pad bytes stay zero.
          System.arraycopy(b, y * ((w + 7) / 8), d, y * stride, (w + 7) / 8);
        }
      } else {
        for (int y = 0; y < h; y++) {
          for (int x = 0; x < w; x++) {
            if (depth == 24) {
              int rgb = bi.getRGB(x, y);
              d[y * stride + 3 * x] = (byte) rgb;
              d[y * stride + 3 * x + 1] = (byte) (rgb >> 8);
              d[y * stride + 3 * x + 2] = (byte) (rgb >> 16);
            } else {
              d[y * stride + x] = (byte) (icm != null ? bi.getRaster().getSample(x, y, 0) : RPIXCodec.grayAt(bi, x, y));
            }
          }
        }
      }
      if (rle) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < d.length;) {
          int v = d[i] & 0xFF, run = 1;
          // Runs are capped at 256 so that count - 1 fits in one byte.
          while (i + run < d.length && run < 256 && d[i + run] == d[i]) {
            run++;
          }
          // Five 0x41 give 80 04 41, one 0x80 gives 80 00, and two 0x80 give 80 01 80; one or two
          // other equal bytes are written literally.
          if (run >= 3 || v == 0x80) {
            o.write(0x80);
            o.write(run - 1);
            if (run > 1) {
              o.write(v);
            }
          } else {
            for (int k = 0; k < run; k++) {
              o.write(v);
            }
          }
          i += run;
        }
        d = o.toByteArray();
      }
      int entries = icm == null ? 0 : icm.getMapSize();
      // The length field holds the data size after any RLE; type is 2 for RLE and 1 otherwise, and
      // map type 1 with 3 * entries bytes marks a palette.
      ByteBuffer hb = ByteBuffer.allocate(32 + 3 * entries).putInt(MAGIC).putInt(w).putInt(h).putInt(depth)
          .putInt(d.length).putInt(rle ? 2 : 1).putInt(entries > 0 ? 1 : 0).putInt(3 * entries);
      for (int i = 0; i < 3 * entries; i++) {
        // i / entries picks the plane, shifting 16, 8 or 0 bits for red, green or blue; with 4
        // entries, i = 5 writes the green byte of entry 1.
        int rgb = icm.getRGB(i % entries);
        hb.put((byte) (rgb >> (16 - 8 * (i / entries))));
      }
      output.write(hb.array());
      output.write(d);
    }
  }
}
