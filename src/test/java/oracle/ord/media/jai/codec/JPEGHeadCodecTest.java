/*
 * Round-trips synthetic 44x30 images through the JPEG codec that the ImageCodec registry finds
 * under "jpeg". It checks pixel error, the density, interlace and IPTC properties, and that lower
 * quality gives smaller output. It also decodes streams from the JDK's ImageIO writer
 * (progressive, and four-channel from a raster), damaged streams whose failures must surface as
 * numeric error codes, and APP markers kept by JPEGHeader. Each image comes from image(), passes
 * through encode and decode by format name, and is measured by maxDiff, which assumes the W by H
 * size; register must run first so the "jpeg" lookups find JPEGHeadCodec.
 */
package oracle.ord.media.jai.codec;

import static org.junit.Assert.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

import org.junit.BeforeClass;
import org.junit.Test;

public class JPEGHeadCodecTest {
  /**
   * Every test image is W by H, and maxDiff asserts the decoded size against these constants
   * rather than the source's.
   */
  static final int W = 44, H = 30;

  @BeforeClass
  public static void register() {
    ImageCodec.registerCodec(new JPEGHeadCodec());
  }

  /**
   * Fills a gradient where v = x*4 + y*2 peaks at 43*4 + 29*2 = 230, so it fits a byte. A bilevel
   * image gets an 8-pixel checkerboard instead, and an RGB one gets red v, green 255-v and blue
   * y*8. Other types, indexed included, store v as the band-0 sample, so an indexed pixel's
   * palette index is v.
   */
  static BufferedImage image(int type, IndexColorModel cm) {
    BufferedImage im = cm == null ? new BufferedImage(W, H, type) : new BufferedImage(W, H, type, cm);
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        int v = x * 4 + y * 2;
        if (type == BufferedImage.TYPE_BYTE_BINARY) {
          // For example (9, 2) gives (1 + 0) % 2 = 1 and (9, 9) gives 0.
          im.getRaster().setSample(x, y, 0, (x / 8 + y / 8) % 2);
        } else if (type == BufferedImage.TYPE_3BYTE_BGR) {
          im.setRGB(x, y, v << 16 | (255 - v) << 8 | y * 8);
        } else {
          im.getRaster().setSample(x, y, 0, v);
        }
      }
    }
    return im;
  }

  static byte[] encode(RenderedImage im, JPEGHeadEncodeParam p) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // p goes straight to the encoder; several tests pass null here.
    ImageCodec.createImageEncoder("jpeg", out, p).encode(im);
    return out.toByteArray();
  }

  static RenderedImage decode(byte[] b) throws IOException {
    return ImageCodec.createImageDecoder("jpeg", new ByteArraySeekableStream(b), null).decodeAsRenderedImage();
  }

  /** Largest difference between the source's colours and the decoded samples, after checking the layout. */
  static int maxDiff(BufferedImage src, RenderedImage im, int bands) {
    assertEquals(W, im.getWidth());
    assertEquals(H, im.getHeight());
    Raster r = im.getData();
    assertEquals(bands, r.getNumBands());
    int d = 0;
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        for (int b = 0; b < bands; b++) {
          // A gray source is compared by its raw sample; any other source by its sRGB value, where
          // band 0 takes bits 16-23 (red), band 1 bits 8-15 and band 2 bits 0-7. Indexed and
          // bilevel sources are thus judged by their palette colours, e.g. 0 or 255 for a bilevel
          // pixel.
          int want = src.getType() == BufferedImage.TYPE_BYTE_GRAY ? src.getRaster().getSample(x, y, 0)
              : src.getRGB(x, y) >> (16 - 8 * b) & 255;
          d = Math.max(d, Math.abs(want - r.getSample(x, y, b)));
        }
      }
    }
    return d;
  }

  @Test
  public void encodesAndDecodesGrayAndRgbWithParams() throws Exception {
    // Two IIM datasets in record 2, each laid out as 0x1C, record, dataset number, a two-byte
    // big-endian length and the value: two bytes for the first, the five bytes of "hello" for the
    // second.
    byte[] iim = {0x1c, 2, 0, 0, 2, 0, 4, 0x1c, 2, 0x78, 0, 5, 'h', 'e', 'l', 'l', 'o'};
    byte[] app13 = IPTCMetadata.createApp13Marker(iim);
    LinkedList markers = new LinkedList();
    // 0xED is APP13; the marker record spans the whole wrapped array from offset 0.
    markers.add(new JPEGMarkerData(0xED, new ByteArraySeekableStream(app13), 0, app13.length));
    IPTCMetadata iptc = IPTCMetadata.createFromApp13Markers(markers);
    String[] units = {"abstract", "inch", "centimeter"};
    // unit is read and then incremented in the assertion, so the gray pass writes unit 1 and
    // expects "inch", and the RGB pass writes unit 2 and expects "centimeter"; "abstract" at index
    // 0 is not reached here.
    int unit = 1;
    for (int type : new int[] {BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_3BYTE_BGR}) {
      BufferedImage src = image(type, null);
      JPEGHeadEncodeParam p = new JPEGHeadEncodeParam();
      p.setQuality(0.95f);
      p.setDensity(300, 150);
      p.setDensityUnit(unit);
      p.setIPTC(iptc);
      byte[] jpg = encode(src, p);
      RenderedImage im = decode(jpg);
      assertTrue(maxDiff(src, im, src.getRaster().getNumBands()) <= 12);
      assertEquals(300f, im.getProperty("x_pixels_per_unit"));
      assertEquals(150f, im.getProperty("y_pixels_per_unit"));
      assertEquals(units[unit++], im.getProperty("pixel_units"));
      assertEquals("None", im.getProperty("interlace_method"));
      // The decoded metadata_iptc must give back exactly the IIM bytes, not their APP13 wrapping.
      assertArrayEquals(iim, ((IPTCMetadata) im.getProperty("metadata_iptc")).getData());
      p.setQuality(0.2f);
      // Re-encoding the same image at 0.2 must yield fewer bytes than at 0.95.
      assertTrue(encode(src, p).length < jpg.length);
    }
  }

  @Test
  public void encodesPaletteAndBilevelImages() throws Exception {
    // An identity palette makes the indexed image gray, so one band is expected; the later loop
    // makes g and b differ from r, so the same indices must decode to three bands.
    byte[] r = new byte[256], g = new byte[256], b = new byte[256];
    for (int i = 0; i < 256; i++) {
      r[i] = g[i] = b[i] = (byte) i;
    }
    BufferedImage gray = image(BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
    assertTrue(maxDiff(gray, decode(encode(gray, null)), 1) <= 12);
    for (int i = 0; i < 256; i++) {
      g[i] = (byte) (255 - i);
      b[i] = (byte) (i / 2);
    }
    BufferedImage rgb = image(BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
    assertTrue(maxDiff(rgb, decode(encode(rgb, null)), 3) <= 12);
    BufferedImage bw = image(BufferedImage.TYPE_BYTE_BINARY, null);
    assertTrue(maxDiff(bw, decode(encode(bw, null)), 1) <= 12);
  }

  static byte[] writeWithImageIO(IIOImage im, ImageWriteParam wp) throws IOException {
    ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
    w.setOutput(ios);
    w.write(null, im, wp);
    // Closing the cache stream flushes its buffered bytes into out, so toByteArray must come after
    // it.
    ios.close();
    return out.toByteArray();
  }

  @Test
  public void decodesProgressiveAndFourChannelJpegsFromImageIO() throws Exception {
    BufferedImage src = image(BufferedImage.TYPE_3BYTE_BGR, null);
    ImageWriteParam wp = ImageIO.getImageWritersByFormatName("jpeg").next().getDefaultWriteParam();
    // MODE_DEFAULT makes the writer emit a progressive stream with its own scan layout.
    wp.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
    RenderedImage im = decode(writeWithImageIO(new IIOImage(src, null, null), wp));
    assertEquals("Progressive", im.getProperty("interlace_method"));
    // The writer is given no metadata here, and the decoder is expected to report the unit as
    // "abstract".
    assertEquals("abstract", im.getProperty("pixel_units"));
    assertTrue(maxDiff(src, im, 3) <= 12);
    // four channels come out raw, packed as ARGB
    WritableRaster r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, W, H, 4, null);
    // Band b copies source band b % 3, so band 3 repeats band 0, the red samples; a bare raster
    // gives the writer no colour model.
    for (int b = 0; b < 4; b++) {
      r.setSamples(0, 0, W, H, b, src.getRaster().getSamples(0, 0, W, H, b % 3, (int[]) null));
    }
    im = decode(writeWithImageIO(new IIOImage(r, null, null), null));
    Raster t = im.getData();
    assertEquals(4, t.getNumBands());
    assertEquals(0xff000000, ((SinglePixelPackedSampleModel) t.getSampleModel()).getBitMasks()[3]);
    for (int b = 0; b < 4; b++) {
      // The three-argument form is the double overload, so 12 is the allowed difference at sample
      // (9, 7).
      assertEquals(r.getSample(9, 7, b), t.getSample(9, 7, b), 12);
    }
  }

  /**
   * decode alone may succeed on a damaged scan; getTile forces the pixels, and failures there
   * arrive wrapped in RuntimeImgException. Returns 0 on success, else the wrapped ImgException's
   * code.
   */
  static int codeOfTile(byte[] jpg) throws IOException {
    try {
      decode(jpg).getTile(0, 0);
      return 0;
    } catch (RuntimeImgException e) {
      return e.getImgException().getErrorCode();
    }
  }

  /**
   * Scans from index 2, past the SOI marker, for the first 0xFF followed by the marker code, and
   * returns the index of that 0xFF.
   */
  static int find(byte[] jpg, int marker) {
    int i = 2;
    while (!(jpg[i] == (byte) 0xff && jpg[i + 1] == (byte) marker)) {
      i++;
    }
    return i;
  }

  @Test
  public void badStreamsGiveErrorCodes() throws Exception {
    byte[] jpg = encode(image(BufferedImage.TYPE_BYTE_GRAY, null), null);
    try {
      // Keeping only the first 30 bytes leaves an incomplete header, so decoding fails before any
      // pixels, with code 703.
      ImgUtils.decodeImage(new ByteArraySeekableStream(Arrays.copyOf(jpg, 30)), "jpeg");
      fail();
    } catch (ImgException e) {
      assertEquals(703, e.getErrorCode());
    }
    // a scan cut short still decodes
    assertEquals(0, codeOfTile(Arrays.copyOf(jpg, jpg.length - 40)));
    int dht = find(jpg, 0xc4);
    byte[] bad = jpg.clone();
    // After the marker come two length bytes and the class/id byte, so +5 counts the table's 1-bit
    // codes and +7 its 3-bit codes; taking two from the latter offsets the two added 1-bit codes
    // when there were none, so the list of values keeps its length.
    bad[dht + 5] = 2; // two codes of length 1 leave no room for longer ones
    bad[dht + 7] -= 2;
    assertEquals(703, codeOfTile(bad));
    bad = jpg.clone();
    bad[find(jpg, 0xc0) + 1] = (byte) 0xc3; // lossless process: no reader here
    assertEquals(705, codeOfTile(bad));
  }

  /**
   * Inserts one marker segment right after the 2-byte SOI; the big-endian length counts its own
   * two bytes plus the payload, and write keeps only the low 8 bits of each int. Each call puts
   * its segment first, so the calls below leave the order Exif APP1, XMP APP1, ICC APP2, APP13.
   */
  static byte[] withApp(byte[] jpg, int marker, byte[] payload) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(jpg, 0, 2);
    o.write(0xff);
    o.write(marker);
    o.write((payload.length + 2) >> 8);
    o.write(payload.length + 2);
    o.write(payload, 0, payload.length);
    o.write(jpg, 2, jpg.length - 2);
    return o.toByteArray();
  }

  @Test
  public void headerKeepsAppMarkers() throws Exception {
    byte[] jpg = encode(image(BufferedImage.TYPE_BYTE_GRAY, null), null);
    jpg = withApp(jpg, 0xED, IPTCMetadata.createApp13Marker(new byte[] {0x1c, 2, 5, 0, 1, 'T'}));
    jpg = withApp(jpg, 0xE2, "ICC_PROFILE\0".getBytes());
    jpg = withApp(jpg, 0xE1, "http://ns.adobe.com/xap/1.0/\0<x/>".getBytes());
    jpg = withApp(jpg, 0xE1, "Exif\0\0".getBytes());
    ByteArraySeekableStream s = new ByteArraySeekableStream(jpg);
    JPEGHeader h = new JPEGHeader();
    assertEquals(W, h.readHeader(s).getWidth());
    // readHeader is expected to leave the stream back at position 0.
    assertEquals(0, s.getFilePointer());
    LinkedList app1 = h.getMarkerData(0xE1);
    assertEquals(2, app1.size());
    // The ICC_PROFILE payload carries no profile data, and the header is expected not to keep it.
    assertFalse(h.hasMarkerData(0xE2));
    assertArrayEquals(new byte[] {0x1c, 2, 5, 0, 1, 'T'},
        IPTCMetadata.createFromApp13Markers(h.getMarkerData(0xED)).getData());
    // Index 1 is the XMP segment because the Exif one was inserted after it and so lies first; its
    // offset and length must frame exactly the payload within s.
    JPEGMarkerData m = (JPEGMarkerData) app1.get(1);
    byte[] xmp = new byte[m.m_markerLength];
    s.seek(m.m_markerOffset);
    s.readFully(xmp);
    assertEquals("http://ns.adobe.com/xap/1.0/\0<x/>", new String(xmp));
  }
}
