/*
 * Reads and writes Oracle raw pixel files and decodes headerless raw data described by a
 * RAWDecodeParam. The decoder takes the layout from that param or parses the 34-byte header into
 * one, then seeks to the data. CCITT-coded data goes to faxDecode. Other data has its chosen bands
 * gathered into gray or RGB bytes through index, with mirrored pixel or scanline order undone. The
 * encoder writes the same header and layout. The static helpers, shared with the ras codec, turn
 * images into buffered, gray, bit and byte forms.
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

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Codec for Oracle raw pixel (RPIX) files, and for headerless raw pixel
 * data described by a RAWDecodeParam. Also holds the pixel helpers that
 * the ras and cals codecs share.
 */
public class RPIXCodec extends ImageCodec {
  public String getFormatName() {
    return "rpix";
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  public boolean isFormatRecognized(byte[] h) {
    return h[0] == 'R' && h[1] == 'P' && h[2] == 'I' && h[3] == 'X';
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
    return new RPIXEncoder(dst, param);
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new RPIXDecoder(src, param);
  }

  /** Where the sample of band b of stored pixel (x, y) lies, for interleave 1 BIP, 2 BIL, 3 BSQ. */
  private static int index(int il, int w, int h, int nb, int x, int y, int b) {
    // With w = 4, h = 2 and nb = 3, band 1 of pixel (2, 0) sits at (0 * 4 + 2) * 3 + 1 = 7 in BIP,
    // (0 * 3 + 1) * 4 + 2 = 6 in BIL and (1 * 2 + 0) * 4 + 2 = 10 in BSQ.
    return il == 1 ? (y * w + x) * nb + b : il == 2 ? (y * nb + b) * w + x : (b * h + y) * w + x;
  }

  static class RPIXDecoder extends ImageDecoderImpl {
    RPIXDecoder(SeekableStream src, ImageDecodeParam param) {
      super(src, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
      // The data offset is relative to where the stream stands now, not to its start.
      long base = input.getFilePointer();
      RAWDecodeParam d;
      if (param instanceof RAWDecodeParam) {
        d = (RAWDecodeParam) param;
      } else {
        // As the encoder writes it, the header holds the header length at int 4, width at int 10
        // and height at int 14. Then come single bytes at 18 to 25 for compression, pixel order,
        // scanline order, interleave, band count and the three channel bands.
        byte[] hb = new byte[34];
        input.readFully(hb);
        ByteBuffer b = ByteBuffer.wrap(hb);
        if (b.getInt(0) != 0x52504958) {
          throw new IOException("not an RPIX file");
        }
        d = new RAWDecodeParam(b.getInt(14), b.getInt(10));
        // The length counts from byte 4, so the encoder's 30 puts the data right after the 34-byte
        // header.
        d.setRawDataOffset(4 + (b.getInt(4) & 0xFFFFFFFFL));
        d.setRawCompression(hb[18]);
        d.setRawPixelOrder(hb[19]);
        d.setRawScanlineOrder(hb[20]);
        d.setRawInterleave(hb[21]);
        d.setRawNumBands(hb[22] & 0xFF);
        d.setRawRGB(hb[23] & 0xFF, hb[24] & 0xFF, hb[25] & 0xFF);
        // Channels from an RPIXDecodeParam override the header's; a single channel makes the image
        // gray.
        int[] ch = param instanceof RPIXDecodeParam ? ((RPIXDecodeParam) param).getChannels() : null;
        if (ch != null) {
          d.setRawRGB(ch[0], ch.length > 1 ? ch[1] : 0, ch.length > 1 ? ch[2] : 0);
        }
      }
      int w = d.getRawWidth(), h = d.getRawHeight(), nb = d.getRawNumBands();
      input.seek(base + d.getRawDataOffset());
      Hashtable props = new Hashtable();
      int comp = d.getRawCompression();
      // Codes 2 and 3 are CCITT data; adding 1 gives TIFF compression 3 or 4, and the rest of the
      // stream is taken as the coded data.
      if (comp == 2 || comp == 3) {
        props.put("compression", comp == 2 ? "FAX3" : "FAX4");
        return mono(faxDecode(input.readAllBytes(), w, h, comp + 1), props);
      }
      props.put("compression", "NONE");
      byte[] all = new byte[w * h * nb];
      // Uncompressed data must hold w * h * nb bytes; readFully throws if the stream ends sooner.
      input.readFully(all);
      int[] ch = d.isRawGray() ? new int[] {d.getRawGrayBand()}
          : new int[] {d.getRawRedBand(), d.getRawGreenBand(), d.getRawBlueBand()};
      int n = ch.length, il = d.getRawInterleave();
      // Order code 2 means pixels stored right to left or rows bottom to top, so the lookup
      // mirrors x or y and the output always starts top left.
      boolean rev = d.getRawPixelOrder() == 2, inv = d.getRawScanlineOrder() == 2;
      byte[] px = new byte[w * h * n];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          for (int c = 0; c < n; c++) {
            px[(y * w + x) * n + c] =
                all[index(il, w, h, nb, rev ? w - 1 - x : x, inv ? h - 1 - y : y, ch[c] - 1)];
          }
        }
      }
      return bytes(px, w, h, n, props);
    }
  }

  static class RPIXEncoder extends ImageEncoderImpl {
    RPIXEncoder(OutputStream dst, ImageEncodeParam param) {
      super(dst, param);
    }

    public void encode(RenderedImage im) throws IOException {
      RPIXEncodeParam p = param instanceof RPIXEncodeParam ? (RPIXEncodeParam) param : new RPIXEncodeParam();
      BufferedImage bi = toBuffered(im);
      int w = bi.getWidth(), h = bi.getHeight(), comp = p.getCompression();
      boolean gray = isGray(bi.getColorModel());
      // Gray images and any fax compression are written as one band; only uncompressed colour
      // images get three.
      int nb = gray || comp > 1 ? 1 : 3, il = p.getInterleave();
      // A single band is recorded as gray: channel 1, with green and blue bands 0.
      int[] ch = nb == 1 ? new int[] {1, 0, 0} : p.getChannels();
      // Only 26 bytes are put; the last 8 of the 34 stay zero, and the length field of 30 tells
      // the decoder that the data starts at byte 34.
      ByteBuffer hb = ByteBuffer.allocate(34).putInt(0x52504958).putInt(30).put((byte) 1).put((byte) 0)
          .putInt(w).putInt(h).put((byte) comp).put((byte) p.getPixelOrder())
          .put((byte) p.getScanlineOrder()).put((byte) il).put((byte) nb)
          .put((byte) ch[0]).put((byte) ch[1]).put((byte) ch[2]);
      output.write(hb.array());
      if (comp > 1) {
        // Fax output codes the whole image as bits with TIFF compression comp + 1, as on decoding,
        // and no raw bytes follow.
        output.write(TIFFFaxCoder.encode(comp + 1, bits(bi), w, h));
        return;
      }
      boolean rev = p.getPixelOrder() == 2, inv = p.getScanlineOrder() == 2;
      byte[] data = new byte[w * h * nb];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int v = gray ? grayAt(bi, x, y) : bi.getRGB(x, y);
          for (int c = 0; c < nb; c++) {
            // For three bands, c = 0, 1 and 2 take the red, green and blue bytes of getRGB (shifts
            // 16, 8, 0) and store them at bands ch[c]; a gray value is written as is.
            data[index(il, w, h, nb, rev ? w - 1 - x : x, inv ? h - 1 - y : y, ch[c] - 1)] =
                (byte) (v >> (nb == 1 ? 0 : 16 - 8 * c));
          }
        }
      }
      output.write(data);
    }
  }

  /** The image as a BufferedImage at (0, 0). */
  static BufferedImage toBuffered(RenderedImage im) {
    if (im instanceof BufferedImage) {
      return (BufferedImage) im;
    }
    // getData copies the pixels, translated so the result starts at (0, 0); the new image carries
    // no properties.
    Raster r = im.getData().createTranslatedChild(0, 0);
    WritableRaster wr = r.createCompatibleWritableRaster();
    wr.setRect(r);
    ColorModel cm = im.getColorModel();
    return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null);
  }

  /** True for a gray colour model or a palette of grays only. */
  static boolean isGray(ColorModel cm) {
    if (cm instanceof IndexColorModel) {
      IndexColorModel icm = (IndexColorModel) cm;
      for (int i = 0; i < icm.getMapSize(); i++) {
        int rgb = icm.getRGB(i);
        // Each palette entry must have equal red, green and blue; alpha is not examined.
        if (((rgb >> 16) & 0xFF) != (rgb & 0xFF) || ((rgb >> 8) & 0xFF) != (rgb & 0xFF)) {
          return false;
        }
      }
      return true;
    }
    return cm.getNumColorComponents() == 1;
  }

  /** The 8-bit gray value of a pixel of a gray image (see isGray). */
  static int grayAt(BufferedImage bi, int x, int y) {
    ColorModel cm = bi.getColorModel();
    if (cm instanceof IndexColorModel) {
      return bi.getRGB(x, y) & 0xFF;
    }
    int s = cm.getComponentSize(0), v = bi.getRaster().getSample(x, y, 0);
    // Samples wider than 8 bits are shifted down and narrower ones scaled: a 4-bit 7 gives 7 * 255
    // / 15 = 119, and a 16-bit 65535 gives 255.
    return s > 8 ? v >> (s - 8) : v * 255 / ((1 << s) - 1);
  }

  /** The image as rows of bits, most significant first, 1 for black (gray below 128). */
  static byte[] bits(BufferedImage bi) {
    int w = bi.getWidth(), stride = (w + 7) / 8;
    byte[] b = new byte[stride * bi.getHeight()];
    boolean gray = isGray(bi.getColorModel());
    for (int y = 0; y < bi.getHeight(); y++) {
      for (int x = 0; x < w; x++) {
        int v = gray ? grayAt(bi, x, y) : bi.getRGB(x, y);
        // Colour uses weights 77, 150 and 29, which sum to 256, tested against 128 * 256: pure red
        // (19635) becomes black, and pure green (38250) stays white.
        if (gray ? v < 128 : ((v >> 16 & 0xFF) * 77 + (v >> 8 & 0xFF) * 150 + (v & 0xFF) * 29) < 128 * 256) {
          // With w = 10 each row takes 2 bytes, and x = 9 sets bit 0x40 of the row's second byte.
          b[y * stride + x / 8] |= 0x80 >> (x % 8);
        }
      }
    }
    return b;
  }

  /** An 8-bit gray (n = 1) or RGB (n = 3) image over pixel-interleaved bytes. */
  static BufferedImage bytes(byte[] px, int w, int h, int n, Hashtable props) {
    // Stride w * n with these band offsets makes the bytes pixel-interleaved; the model is opaque
    // with no alpha.
    WritableRaster r = Raster.createInterleavedRaster(new DataBufferByte(px, px.length), w, h,
        w * n, n, n == 1 ? new int[] {0} : new int[] {0, 1, 2}, null);
    ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(n == 1 ? ColorSpace.CS_GRAY
        : ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    return new BufferedImage(cm, r, false, props);
  }

  /** A bilevel image over a 1-bit raster whose 1 bits are black. */
  static BufferedImage mono(WritableRaster r, Hashtable props) {
    props.put("bit_depth", 1);
    IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {-1, 0},
        new byte[] {-1, 0});
    return new BufferedImage(cm, r, false, props);
  }

  /**
   * Decodes one CCITT stream (TIFF compression 3, T.4, or 4, T.6) of a whole
   * image by handing it, wrapped in a one-strip TIFF, to the JDK's TIFF reader.
   * Declared BlackIsZero, the reader gives the coded bits as they are: 1 is black.
   */
  static WritableRaster faxDecode(byte[] data, int w, int h, int tiffComp) throws IOException {
    // Ten entries describe one strip of h rows holding the whole image at offset 134. The last
    // entry carries T4Options for compression 3, or is tag 293 with 0 otherwise.
    int[][] tags = {{256, w}, {257, h}, {258, 1}, {259, tiffComp}, {262, 1}, {273, 134},
        {277, 1}, {278, h}, {279, data.length}, {tiffComp == 3 ? 292 : 293, tiffComp == 3 ? T4_OPTIONS : 0}};
    // 134 bytes precede the data: the 8-byte header, a 2-byte entry count, 10 entries of 12 bytes
    // and a 4-byte next-directory offset.
    ByteBuffer b = ByteBuffer.allocate(134 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0x002A4949).putInt(8).putShort((short) tags.length);
    for (int[] t : tags) {
      boolean shrt = t[0] == 258 || t[0] == 259 || t[0] == 262 || t[0] == 277; // SHORT, else LONG
      // SHORT values go in the low two bytes of the four-byte value field, which little-endian
      // order puts first.
      b.putShort((short) t[0]).putShort((short) (shrt ? 3 : 4)).putInt(1).putInt(shrt ? t[1] & 0xFFFF : t[1]);
    }
    b.putInt(0).put(data);
    ImageReader reader = ImageIOAdapter.getImageReaderByFormat("tiff");
    try {
      reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(b.array())));
      return reader.read(0).getRaster();
    } finally {
      // The reader is disposed even when reading throws.
      reader.dispose();
    }
  }

  /** T4Options of the G3 data, as TIFFFaxCoder codes it: two-dimensional. */
  static final int T4_OPTIONS = 1;
}
