/*
 * Tests the TIFF codec by writing images into a BLOB and reading them back through this codec and
 * through the JDK's ImageIO TIFF reader, with JPEGHeadCodec registered too for JPEG-compressed
 * pages. roundTrip ties the helpers together: it encodes with a TIFFEncodeParam built by param,
 * checks the decoder's compression property and chosen IFD fields through TIFFDirectory, and
 * returns the worst sample difference against either reader. Other tests cover multi-page files
 * with per-page parameters and resolutions, a hand-built CMYK file, and pages that fall back to
 * default parameters.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;

public class TIFFCodecTest {
  /**
   * Shared by every test, so the noise an image gets depends on how many numbers earlier calls
   * drew; each test only compares against images it built itself.
   */
  private static final Random rnd = new Random(7);

  @BeforeClass
  public static void register() {
    ImageCodec.registerCodec(new TIFFCodec());
    ImageCodec.registerCodec(new JPEGHeadCodec());
  }

  /** A smooth image of the type, with random samples where noise is set. */
  private static BufferedImage image(int type, int w, int h, boolean noise) {
    // Type 4 means a 4-bit image with a 16-entry gray palette (entry i is i * 37 kept to a byte),
    // and type 5 means a 3-band sRGB image from a ComponentColorModel; any other value is used as
    // a BufferedImage type.
    byte[] c = new byte[16];
    for (int i = 0; i < 16; i++) c[i] = (byte)(i * 37);
    ColorModel rgb = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false,
                                             false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    BufferedImage im = type == 4 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY,
                                                     new IndexColorModel(4, 16, c, c, c))
      : type == 5 ? new BufferedImage(rgb, rgb.createCompatibleWritableRaster(w, h), false, null)
      : new BufferedImage(w, h, type);
    WritableRaster r = im.getRaster();
    // Each sample is (x + y * (b + 1)) / (b + 2), e.g. 5 for x = 10, y = 3, b = 1, or with noise a
    // random byte a quarter of the time; the mask keeps 4-bit samples in 0 to 15.
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        for (int b = 0; b < r.getNumBands(); b++)
          r.setSample(x, y, b, (noise && rnd.nextInt(4) == 0 ? rnd.nextInt(256)
                                : (x + y * (b + 1)) / (b + 2)) & (type == 4 ? 15 : 255));
    return im;
  }

  private static byte[] encode(RenderedImage im, TIFFEncodeParam p) throws Exception {
    BLOB blob = new BLOB();
    try (ExtBlobOutputStream os = new ExtBlobOutputStream(blob)) {
      ImageCodec.createImageEncoder("tiff", os, p).encode(im);
    }
    // BLOB positions start at 1; try-with-resources has already closed the stream.
    return blob.getBytes(1, (int)blob.length());
  }

  private static ImageDecoder decoder(byte[] f) {
    return ImageCodec.createImageDecoder("tiff", new ByteArraySeekableStream(f), null);
  }

  /**
   * Raw samples are compared, so palette images are compared by index, and b needs at least as
   * many bands as a.
   */
  private static int maxDiff(RenderedImage a, RenderedImage b) {
    assertEquals(a.getWidth(), b.getWidth());
    assertEquals(a.getHeight(), b.getHeight());
    Raster ra = a.getData(), rb = b.getData();
    int d = 0;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        for (int k = 0; k < ra.getNumBands(); k++)
          d = Math.max(d, Math.abs(ra.getSample(x, y, k) - rb.getSample(x, y, k)));
    return d;
  }

  /**
   * The compression values are TIFF Compression codes: 2 CCITT modified Huffman, 3 Group 3, 4
   * Group 4, 5 LZW, 7 JPEG, 32773 PackBits and 32946 Deflate.
   */
  private static TIFFEncodeParam param(int compression, boolean tiled, boolean predictor) {
    TIFFEncodeParam p = new TIFFEncodeParam();
    p.setCompression(compression);
    p.setWriteTiled(tiled);
    p.setHDiffPredictor(predictor);
    return p;
  }

  /**
   * Writes im, reads it back through the codec (checking the compression
   * property and the fields) and the JDK's reader; returns the larger
   * sample difference.
   */
  private static int roundTrip(RenderedImage im, TIFFEncodeParam p, String name, int... tags)
      throws Exception {
    byte[] f = encode(im, p);
    RenderedImage d = decoder(f).decodeAsRenderedImage(0);
    assertEquals(name, d.getProperty("compression"));
    // tags alternates a tag number and its expected first value, read from the first IFD; 259 is
    // Compression, 262 Photometric, 278 RowsPerStrip, 322 and 323 the tile width and length, 292
    // and 293 the Group 3 and Group 4 option fields.
    TIFFDirectory dir = new TIFFDirectory(new ByteArraySeekableStream(f), 0);
    for (int i = 0; i < tags.length; i += 2)
      assertEquals(name + " " + tags[i], tags[i + 1], dir.getField(tags[i]).getAsInt(0));
    return Math.max(maxDiff(im, d), maxDiff(im, ImageIO.read(new ByteArrayInputStream(f))));
  }

  @Test
  public void monochromeWithEachCcittCompression() throws Exception {
    // runs from 0 to over 2560 pixels, in rows that differ a lot and a little
    BufferedImage im = new BufferedImage(2701, 36, BufferedImage.TYPE_BYTE_BINARY);
    WritableRaster r = im.getRaster();
    // Rows start on alternating colours and each run writes n + 1 pixels: up to 2900 in the first
    // 8 rows, so runs pass 2560 and need more than one makeup code, up to 80 in rows 8 to 23 and
    // up to 5 after, so rows vary a lot and then little.
    for (int y = 0; y < 36; y++)
      for (int x = 0, c = y & 1; x < 2701; c ^= 1)
        for (int n = rnd.nextInt(y < 8 ? 2900 : y < 24 ? 80 : 5); n >= 0 && x < 2701; n--)
          r.setSample(x++, y, 0, c);
    assertEquals(0, roundTrip(im, param(2, false, false), "HUFFMAN3", 259, 2, 262, 1));
    assertEquals(0, roundTrip(im, param(3, false, false), "FAX3", 259, 3, 292, 1));
    assertEquals(0, roundTrip(im, param(4, true, false), "FAX4", 259, 4, 293, 0, 278, 32));
    assertEquals(1, decoder(encode(im, param(4, false, false))).decodeAsRenderedImage(0)
                 .getProperty("bit_depth"));
  }

  @Test
  public void grayRgbAndPaletteLossless() throws Exception {
    // names and codes run in step; entry 3 repeats LZW with the predictor on, which the decoder
    // reports as LZWHDIFF.
    String[] names = {"NONE", "PACKBITS", "LZW", "LZW", "DEFLATE"};
    int[] codes = {1, 32773, 5, 5, 32946};
    for (int type : new int[] {BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_3BYTE_BGR, 4}) {
      // The palette image is 201 wide, so each 4-bit row ends in half a byte (201 * 4 bits = 100.5
      // bytes).
      BufferedImage im = image(type, type == 4 ? 201 : 200, 150, true);
      // Photometric 3 is palette, 1 black-is-zero and 2 RGB.
      int photometric = type == 4 ? 3 : type == BufferedImage.TYPE_BYTE_GRAY ? 1 : 2;
      for (int i = 0; i < codes.length; i++) {
        // 4-bit samples are written without the predictor
        String name = i == 3 && type != 4 ? "LZWHDIFF" : names[i];
        // Striped files are expected to use 32 rows per strip, tiled ones 128 by 128 tiles.
        assertEquals(0, roundTrip(im, param(codes[i], false, i == 3), name, 262, photometric, 278, 32));
        assertEquals(0, roundTrip(im, param(codes[i], true, i == 3), name, 322, 128, 323, 128));
      }
    }
  }

  @Test
  public void jpegWithinItsError() throws Exception {
    // JPEG (code 7) at quality 0.9 must stay within 15 per sample; the test expects tile fields
    // even though tiling is off, 128 wide for gray and 64 wide with photometric 6, YCbCr, for RGB.
    TIFFEncodeParam p = param(7, false, false);
    p.setCompressionQuality(0.9f);
    assertTrue(roundTrip(image(BufferedImage.TYPE_BYTE_GRAY, 200, 150, false), p, "JPEG",
                         262, 1, 322, 128) < 16);
    // RGB as the JDK lays it out (offsets 2,1,0) and as a PNG decodes (0,1,2)
    assertTrue(roundTrip(image(BufferedImage.TYPE_3BYTE_BGR, 200, 150, false), p, "JPEG",
                         262, 6, 322, 64) < 16);
    // The sRGB image is checked for its compression name only, with no field expectations.
    assertTrue(roundTrip(image(5, 200, 150, false), p, "JPEG") < 16);
  }

  @Test
  public void threePagesWithTheirOwnResolution() throws Exception {
    RenderedImage[] pages = {image(BufferedImage.TYPE_BYTE_GRAY, 60, 40, true),
                             image(BufferedImage.TYPE_3BYTE_BGR, 50, 70, true), image(4, 33, 20, true)};
    TIFFEncodeParam[] params = new TIFFEncodeParam[3];
    for (int i = 0; i < 3; i++) {
      // Page 0 uses LZW and the others PackBits, all with the predictor; resolution is 100, 200,
      // 300 by 50, and units 3, 2, 1 are TIFF's centimeter, inch and none, matching the names
      // expected below.
      params[i] = param(i == 0 ? 5 : 32773, false, true);
      params[i].setResolution(100 * (i + 1), 50);
      params[i].setResolutionUnit(3 - i);
    }
    BLOB blob = new BLOB();
    try (ExtBlobOutputStream os = new ExtBlobOutputStream(blob)) {
      // params[0] is the default, and setPageEncodeParams supplies one set per page.
      TIFFImageEncoder enc = new TIFFImageEncoder(os, params[0]);
      enc.setPageEncodeParams(params);
      enc.encode(pages);
    }
    byte[] f = blob.getBytes(1, (int)blob.length());
    ImageDecoder dec = decoder(f);
    assertEquals(3, dec.getNumPages());
    // The JDK's reader decodes the same pages to cross-check each one.
    ImageReader jdk = ImageIO.getImageReadersByFormatName("tiff").next();
    jdk.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(f)));
    String[] units = {"centimeter", "inch", "abstract"};
    for (int i = 0; i < 3; i++) {
      RenderedImage d = dec.decodeAsRenderedImage(i);
      assertEquals(0, maxDiff(pages[i], d));
      assertEquals(0, maxDiff(pages[i], jdk.read(i)));
      assertEquals(100f * (i + 1), d.getProperty("x_pixels_per_unit"));
      assertEquals(50f, d.getProperty("y_pixels_per_unit"));
      assertEquals(units[i], d.getProperty("pixel_units"));
    }
    // OrdTiledImage reports the compression of the first page.
    assertEquals("LZW", new OrdTiledImage(new ByteArraySeekableStream(f), "tiff").getTIFFCompression());
    assertEquals("PACKBITS", dec.decodeAsRenderedImage(1).getProperty("compression"));
  }

  @Test
  public void cmykPageIsMarked() throws Exception {
    // 2x1 CMYK, 8-bit samples, written by hand
    ByteBuffer b = ByteBuffer.allocate(138);
    // Big-endian header with the first IFD at 16; bytes 8 to 15 are the strip, one pixel of four
    // zero samples and then one of four 9s.
    b.put("MM".getBytes()).putShort((short)42).putInt(16).put(new byte[] {0, 0, 0, 0, 9, 9, 9, 9});
    // Nine entries of 12 bytes end at 16 + 2 + 108 = 126, then a 4-byte zero next-IFD offset, so
    // the BitsPerSample array of four shorts starts at 130 and the buffer ends at 138.
    b.putShort((short)9);
    // Each entry is tag, type (3 SHORT, 4 LONG), count and value; a single SHORT sits in the high
    // half of the value field in big-endian order, hence << 16. Photometric 5 marks separated
    // (CMYK) samples, and 258 points at the array at 130.
    int[] e = {256, 3, 1, 2 << 16, 257, 3, 1, 1 << 16, 258, 3, 4, 130, 259, 3, 1, 1 << 16,
               262, 3, 1, 5 << 16, 273, 4, 1, 8, 277, 3, 1, 4 << 16, 278, 4, 1, 1, 279, 4, 1, 8};
    for (int i = 0; i < e.length; i += 4)
      b.putShort((short)e[i]).putShort((short)e[i + 1]).putInt(e[i + 2]).putInt(e[i + 3]);
    b.putInt(0).putShort((short)8).putShort((short)8).putShort((short)8).putShort((short)8);
    RenderedImage d = decoder(b.array()).decodeAsRenderedImage(0);
    assertEquals("cmyk_tiff", d.getProperty("cmyk"));
    // Band 3, the K sample of the second pixel, must be 9.
    assertEquals(9, d.getData().getSample(1, 0, 3));
  }

  @Test
  public void pagesWithoutTheirOwnParametersTakeTheDefaults() throws Exception {
    RenderedImage[] pages = {image(BufferedImage.TYPE_BYTE_GRAY, 30, 20, true), image(4, 17, 9, true)};
    // no page parameters, then fewer than the pages
    for (TIFFEncodeParam[] params : new TIFFEncodeParam[][] {null, {param(5, false, false)}}) {
      // With no parameters, or with one set for two pages, the second page must come out
      // uncompressed.
      BLOB blob = new BLOB();
      try (ExtBlobOutputStream os = new ExtBlobOutputStream(blob)) {
        TIFFImageEncoder enc = new TIFFImageEncoder(os, null);
        enc.setPageEncodeParams(params);
        enc.encode(pages);
      }
      ImageDecoder dec = decoder(blob.getBytes(1, (int)blob.length()));
      assertEquals(2, dec.getNumPages());
      for (int i = 0; i < 2; i++)
        assertEquals(0, maxDiff(pages[i], dec.decodeAsRenderedImage(i)));
      assertEquals("NONE", dec.decodeAsRenderedImage(1).getProperty("compression"));
    }
  }
}
