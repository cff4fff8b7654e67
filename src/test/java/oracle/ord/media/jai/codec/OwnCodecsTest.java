/*
 * Round-trips images through the codecs that Codecs.registerCodecs installs: "ras", "rpix" (also
 * used for headerless data described by decode parameters), "cals", "jp2" and "dicm". encode
 * writes through the registry into a BLOB, reads the bytes back and checks that format detection
 * names the same codec; decode reads them with an optional decode parameter. Results are compared
 * through pixel(), which uses RPIXCodec helpers to reduce any image to a gray value or a 24-bit
 * RGB value, so a gray image and an RGB image of the same look would not compare equal. DICOM
 * inputs are built with DicomFile and then altered by byte or by element.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.imageio.ImageIO;

import oracle.ord.media.dicom.engine.DicomFile;
import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;
import org.junit.BeforeClass;
import org.junit.Test;

public class OwnCodecsTest {
  static final int MONO = BufferedImage.TYPE_BYTE_BINARY, GRAY = BufferedImage.TYPE_BYTE_GRAY,
      LUT = BufferedImage.TYPE_BYTE_INDEXED, RGB = BufferedImage.TYPE_3BYTE_BGR;

  @BeforeClass
  public static void register() {
    Codecs.registerCodecs(false);
  }

  static BufferedImage image(int type, int w, int h) {
    BufferedImage bi = new BufferedImage(w, h, type);
    // Seeded from the size, so each size always gives the same image; setRGB converts each random
    // colour to the image's type, so a bilevel or indexed image holds the palette entry the JDK
    // picks, and for these opaque types the alpha byte is dropped.
    Random r = new Random(w * 31 + h);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        bi.setRGB(x, y, r.nextInt());
      }
    }
    return bi;
  }

  /** The gray value of a gray image, else the RGB value. */
  static int pixel(RenderedImage im, int x, int y) {
    // toBuffered lets any RenderedImage be read per pixel; the RGB branch masks off the alpha byte
    // so it takes no part in the comparison.
    BufferedImage b = RPIXCodec.toBuffered(im);
    return RPIXCodec.isGray(b.getColorModel()) ? RPIXCodec.grayAt(b, x, y) : b.getRGB(x, y) & 0xFFFFFF;
  }

  static void assertSamePixels(String what, RenderedImage a, RenderedImage b) {
    assertEquals(what, a.getWidth(), b.getWidth());
    assertEquals(what, a.getHeight(), b.getHeight());
    for (int y = 0; y < a.getHeight(); y++) {
      for (int x = 0; x < a.getWidth(); x++) {
        assertEquals(what + " at " + x + "," + y, pixel(a, x, y), pixel(b, x, y));
      }
    }
  }

  /** Writes the image through the codec, and checks that the registered codecs recognise the file. */
  static byte[] encode(String codec, RenderedImage im, ImageEncodeParam p) throws Exception {
    // BLOB positions start at 1, so getBytes(1, length) returns the whole file. The format check
    // assumes the registry reports each format under the same name as its codec.
    BLOB blob = new BLOB();
    ExtBlobOutputStream out = new ExtBlobOutputStream(blob);
    ImageCodec.createImageEncoder(codec, out, p).encode(im);
    out.close();
    byte[] b = blob.getBytes(1, (int) blob.length());
    assertEquals(codec, ImgUtils.getImageFormat(new ByteArraySeekableStream(b)));
    return b;
  }

  static RenderedImage decode(String codec, byte[] b, ImageDecodeParam p) throws IOException {
    return ImageCodec.createImageDecoder(codec, new ByteArraySeekableStream(b), p).decodeAsRenderedImage();
  }

  @Test
  public void rasRoundTripsEachContentPlainAndRLE() throws Exception {
    // Each content type is written plain and with RLE; the decoder must report the matching
    // compression and return the same colour model class, e.g. an IndexColorModel for the indexed
    // image.
    for (int type : new int[] {MONO, GRAY, LUT, RGB}) {
      for (boolean rle : new boolean[] {false, true}) {
        RASFEncodeParam p = new RASFEncodeParam();
        p.setCompressed(rle);
        BufferedImage im = image(type, 21, 9);
        RenderedImage back = decode("ras", encode("ras", im, p), null);
        assertSamePixels(type + " " + rle, im, back);
        assertEquals(rle ? "SUNRLE" : "NONE", back.getProperty("compression"));
        assertEquals(im.getColorModel().getClass(), back.getColorModel().getClass());
      }
    }
  }

  @Test
  public void rleCodesRunsAndTheEscapeByte() throws Exception {
    // A 300 by 1 gray row: 280 pixels of 7, then twenty mixed values where every x divisible by 3
    // is 0x80, the byte the ras RLE uses as its escape, which must be coded rather than copied.
    BufferedImage im = new BufferedImage(300, 1, GRAY);
    for (int x = 0; x < 300; x++) {
      im.getRaster().setSample(x, 0, 0, x < 280 ? 7 : x % 3 == 0 ? 0x80 : x);
    }
    RASFEncodeParam p = new RASFEncodeParam();
    p.setCompressed(true);
    byte[] b = encode("ras", im, p);
    // 32 bytes is the raster header; the data must then fit in under 60 bytes, far below the 300
    // raw bytes, which needs the long run to be coded as runs.
    assertTrue(b.length < 32 + 60);
    assertSamePixels("rle", im, decode("ras", b, null));
  }

  @Test
  public void rpixRoundTripsEveryLayout() throws Exception {
    for (int type : new int[] {GRAY, RGB}) {
      // pixelOrder = order % 2 + 1 and scanlineOrder = order / 3 + 1 give (2,1), (1,1), (2,2),
      // (1,2) for order 1 to 4, so every pair of pixel and scanline order is tried with each of
      // the three interleaves.
      for (int il = 1; il <= 3; il++) {
        for (int order = 1; order <= 4; order++) {
          RPIXEncodeParam p = new RPIXEncodeParam();
          p.setInterleave(il);
          p.setPixelOrder(order % 2 + 1);
          p.setScanlineOrder(order / 3 + 1);
          p.setChannels(3, 1, 2);
          BufferedImage im = image(type, 7, 5);
          assertSamePixels(type + " " + il + " " + order, im, decode("rpix", encode("rpix", im, p), null));
        }
      }
    }
  }

  @Test
  public void rpixDecodeParamPicksBandsAndMonochromeIsWrittenAsGray() throws Exception {
    BufferedImage im = image(RGB, 4, 3);
    RPIXEncodeParam p = new RPIXEncodeParam();
    // As the decodes below show, this mapping stores red in channel 2, green in channel 3 and blue
    // in channel 1.
    p.setChannels(2, 3, 1);
    byte[] b = encode("rpix", im, p);
    RPIXDecodeParam gray = new RPIXDecodeParam();
    // Channel 3 holds green, so the gray decode must equal the source's green byte.
    gray.setGray(3);
    RPIXDecodeParam swap = new RPIXDecodeParam();
    // Red from channel 1 (blue), green from 3 and blue from 2 (red) swaps red and blue, which the
    // expected value rebuilds by moving the low byte up 16 bits and the top byte down.
    swap.setRGB(1, 3, 2);
    RenderedImage g = decode("rpix", b, gray), s = decode("rpix", b, swap);
    for (int y = 0; y < 3; y++) {
      for (int x = 0; x < 4; x++) {
        int rgb = im.getRGB(x, y);
        assertEquals((rgb >> 8) & 0xFF, pixel(g, x, y));
        assertEquals((rgb & 0xFF) << 16 | rgb & 0xFF00 | (rgb >> 16) & 0xFF, pixel(s, x, y));
      }
    }
    BufferedImage mono = image(MONO, 9, 4);
    RenderedImage back = decode("rpix", encode("rpix", mono, null), null);
    // A bilevel source written with no parameters comes back as 8-bit pixels with the same values.
    assertEquals(8, back.getColorModel().getPixelSize());
    assertSamePixels("mono", mono, back);
  }

  @Test
  public void monochromeRoundTripsThroughCCITTInRpixAndCals() throws Exception {
    BufferedImage mono = image(MONO, 77, 23);
    // Compression 2 and 3 select the CCITT schemes the decoder names FAX3 and FAX4, and the 1-bit
    // depth must survive.
    for (int comp = 2; comp <= 3; comp++) {
      RPIXEncodeParam p = new RPIXEncodeParam();
      p.setCompression(comp);
      RenderedImage back = decode("rpix", encode("rpix", mono, p), null);
      assertSamePixels("rpix " + comp, mono, back);
      assertEquals(comp == 2 ? "FAX3" : "FAX4", back.getProperty("compression"));
      assertEquals(1, back.getProperty("bit_depth"));
    }
    // The resolution travels in the image's properties; only x is given, and the decoder is
    // expected to report it as y as well.
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("x_pixels_per_unit", 300f);
    props.put("pixel_units", "inch");
    BufferedImage im = new BufferedImage(mono.getColorModel(), mono.getRaster(), false, props);
    byte[] b = encode("cals", im, null);
    // The header is read as text: 22 bytes at offset 1024 must be the rpelcnt record, with width
    // 77 and height 23 zero-padded to six digits.
    assertEquals("rpelcnt: 000077,000023", new String(b, 1024, 22, "US-ASCII"));
    RenderedImage back = decode("cals", b, null);
    assertSamePixels("cals", mono, back);
    assertEquals(300f, back.getProperty("y_pixels_per_unit"));
    assertEquals("FAX4", back.getProperty("compression"));
  }

  @Test
  public void headerlessDataDecodesFromItsDescription() throws Exception {
    // 3x2 pixels, 4 bands, line interleaved, right to left, bottom up, after 5 bytes
    byte[] b = new byte[5 + 24];
    // Each data byte equals its index, so a decoded sample names the byte it came from.
    for (int i = 0; i < 24; i++) {
      b[5 + i] = (byte) i;
    }
    // Width 3 and height 2, as the width assertion below confirms.
    RAWDecodeParam p = new RAWDecodeParam(2, 3);
    p.setRawDataOffset(5);
    p.setRawPixelOrder(2);
    p.setRawScanlineOrder(2);
    // With line interleave each stored row holds 4 bands of 3 pixels, 12 bytes, with band k of
    // column c at 12 * row + 3 * k + c; for stored row 1, column 2 that puts bands 0, 1, 3 at 14,
    // 17, 23, i.e. 0x0E, 0x11, 0x17.
    p.setRawInterleave(2);
    p.setRawNumBands(4);
    // Bands are numbered from 1: red is band 4, green band 2 and blue band 1, so the first pixel
    // reads 0x17 red, 0x11 green, 0x0E blue.
    p.setRawRGB(4, 2, 1);
    RenderedImage im = decode("rpix", b, p);
    assertEquals(3, im.getWidth());
    assertEquals(0x17110E, pixel(im, 0, 0)); // stored row 1, column 2: bands 3, 1, 0
    assertEquals(0x090300, pixel(im, 2, 1)); // stored row 0, column 0
    ForeignDecodeParam f = new ForeignDecodeParam();
    f.setImageHeight(2);
    f.setImageWidth(3);
    f.setRawNumBands(4);
    // Gray band 2 is sample index 1, so pixel (1, 1), the fifth stored pixel, reads byte 4 * 4 + 1
    // = 17 under the default order.
    f.setRawGray(2);
    f.setRawDataOffset(5);
    assertEquals(17, pixel(decode("rpix", b, f), 1, 1)); // pixel 4, band 1 (BIP)
  }

  @Test
  public void jp2RoundTripsLosslessExactlyAndAtARateClosely() throws Exception {
    // A 16-bit ramp whose largest sample, 32 * 1000 + 16 * 300 = 36800, stays under 65535.
    BufferedImage gray16 = new BufferedImage(33, 17, BufferedImage.TYPE_USHORT_GRAY);
    for (int y = 0; y < 17; y++) {
      for (int x = 0; x < 33; x++) {
        gray16.getRaster().setSample(x, y, 0, x * 1000 + y * 300); // the plugin is not exact on 16-bit noise
      }
    }
    // Default JP2 parameters must be lossless here: raw samples, palette indices for the indexed
    // image, must match exactly.
    for (BufferedImage im : new BufferedImage[] {image(GRAY, 33, 17), image(RGB, 33, 17), image(MONO, 33, 17),
        image(LUT, 33, 17), gray16}) {
      RenderedImage back = decode("jp2", encode("jp2", im, new JP2EncodeParam()), null);
      assertArrayEquals(im.getRaster().getPixels(0, 0, 33, 17, (int[]) null),
          back.getData().getPixels(0, 0, 33, 17, (int[]) null));
    }
    BufferedImage im = new BufferedImage(32, 32, RGB);
    for (int y = 0; y < 32; y++) {
      for (int x = 0; x < 32; x++) {
        im.setRGB(x, y, x * 8 << 16 | y * 8 << 8 | (x + y) * 4);
      }
    }
    JP2EncodeParam p = new JP2EncodeParam();
    // The size bound allows 4 bits per pixel, 32 * 32 * 4 / 8 = 512 bytes, plus 200 for headers,
    // and each channel must stay within 23 of the source.
    p.setEncodingRate(4);
    byte[] b = encode("jp2", im, p);
    RenderedImage back = decode("jp2", b, null);
    assertTrue(b.length < 32 * 32 * 4 / 8 + 200);
    for (int y = 0; y < 32; y++) {
      for (int x = 0; x < 32; x++) {
        int d = pixel(back, x, y), o = im.getRGB(x, y);
        for (int s = 0; s < 24; s += 8) {
          assertTrue(Math.abs((d >> s & 0xFF) - (o >> s & 0xFF)) < 24);
        }
      }
    }
  }

  @Test
  public void dicomPixelDataOf8And16BitsDecodesThroughDicm() throws Exception {
    // Two 2x2 images: 8-bit samples, and 16-bit samples stored little-endian, so 0x34, 0x12 reads
    // as 0x1234.
    byte[][] px = {{0, 64, (byte) 128, (byte) 255}, {0, 0, 0x34, 0x12, (byte) 0xFF, 0x0F, (byte) 0xFF, (byte) 0xFF}};
    int[][] expect = {{0, 64, 128, 255}, {0, 0x1234, 0x0FFF, 0xFFFF}};
    for (int i = 0; i < 2; i++) {
      // The bit-depth argument is 8 and then 16, matching the sample arrays.
      byte[] d = DicomFile.image(DicomFile.EXPLICIT, DicomFile.CT, true, "ISO_IR 100", "Doe^John", 8 + 8 * i, px[i]);
      assertEquals("dicm", ImgUtils.getImageFormat(new ByteArraySeekableStream(d)));
      RenderedImage im = decode("dicm", d, null);
      assertArrayEquals(expect[i], im.getData().getPixels(0, 0, 2, 2, (int[]) null));
      assertEquals("NONE", im.getProperty("compression"));
    }
  }

  /** A file from DicomFile.image with the value of the US element (0028,e) set. */
  private static byte[] us0028(byte[] d, int e, int v) {
    return DicomFile.replace(d, 0x28, e, new DicomFile(true).us(0x28, e, v));
  }

  @Test
  public void dicomSignedAndPaddedSamplesDecodeToTheirValues() throws Exception {
    // 12 of 16 bits, two's complement: -2048, -1, 0, 2047
    byte[] d = DicomFile.image(DicomFile.EXPLICIT, DicomFile.CT, true, "ISO_IR 100", "Doe^John", 16,
        new byte[] {0, 8, (byte) 0xFF, 0x0F, 0, 0, (byte) 0xFF, 7});
    // Elements (0028,0101), (0028,0102) and (0028,0103) are bits stored, high bit and pixel
    // representation: 12 bits, high bit 11, signed. Only the order of the results is checked, and
    // it holds only if 0x0800 is read as -2048 rather than 2048.
    d = us0028(us0028(us0028(d, 0x101, 12), 0x102, 11), 0x103, 1);
    int[] s = decode("dicm", d, null).getData().getPixels(0, 0, 2, 2, (int[]) null);
    assertTrue(Arrays.toString(s), s[0] < s[1] && s[1] < s[2] && s[2] < s[3]);
    // 8 of 16 bits
    d = DicomFile.image(DicomFile.EXPLICIT, DicomFile.CT, true, "ISO_IR 100", "Doe^John", 16,
        new byte[] {10, 0, 100, 0, (byte) 200, 0, (byte) 250, 0});
    // With 8 bits stored and high bit 7 in 16-bit words, the low bytes must come back unchanged.
    d = us0028(us0028(d, 0x101, 8), 0x102, 7);
    assertArrayEquals(new int[] {10, 100, 200, 250}, decode("dicm", d, null).getData().getPixels(0, 0, 2, 2, (int[]) null));
  }

  @Test
  public void dicomJpegMonochrome1IsInverted() throws Exception {
    // A uniform gray of 200 comes through JPEG closely enough for its inverted value to be tested.
    BufferedImage g = new BufferedImage(2, 2, GRAY);
    g.getRaster().setPixels(0, 0, 2, 2, new int[] {200, 200, 200, 200});
    ByteArrayOutputStream j = new ByteArrayOutputStream();
    ImageIO.write(g, "jpeg", j);
    // Pads the JPEG to an even length, as DICOM item lengths are even.
    j.write(new byte[j.size() % 2]);
    // encapsulated: an empty offset table, one fragment, the sequence delimiter
    ByteArrayOutputStream px = new ByteArrayOutputStream();
    // Item tags are little-endian, FFFE,E000 as FE FF 00 E0; the fragment length uses the low 16
    // bits of the size, with the upper two bytes zero.
    px.write(new byte[] {(byte) 0xFE, (byte) 0xFF, 0, (byte) 0xE0, 0, 0, 0, 0, (byte) 0xFE, (byte) 0xFF, 0, (byte) 0xE0,
        (byte) j.size(), (byte) (j.size() >> 8), 0, 0});
    j.writeTo(px);
    px.write(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xDD, (byte) 0xE0, 0, 0, 0, 0});
    // This transfer syntax UID is JPEG baseline, so the pixel data is read as encapsulated
    // fragments.
    byte[] d = DicomFile.image("1.2.840.10008.1.2.4.50", DicomFile.CT, true, "ISO_IR 100", "Doe^John", 8,
        px.toByteArray());
    // The four bytes just before the pixel data value are its length field.
    Arrays.fill(d, d.length - px.size() - 4, d.length - px.size(), (byte) 0xFF); // undefined length
    // Offset 10 of "MONOCHROME2" is its final digit, so this turns it into MONOCHROME1.
    d[new String(d, StandardCharsets.ISO_8859_1).indexOf("MONOCHROME2") + 10] = '1';
    RenderedImage im = decode("dicm", d, null);
    assertEquals("JPEG", im.getProperty("compression"));
    // Under MONOCHROME1 low values are bright, so 200 is expected as 255 - 200 = 55.
    assertArrayEquals(new int[] {55, 55, 55, 55}, im.getData().getPixels(0, 0, 2, 2, (int[]) null));
  }
}
