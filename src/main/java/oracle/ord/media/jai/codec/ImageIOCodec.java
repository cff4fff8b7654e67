package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.ImgUtils;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Base of the codecs whose pixel work an ImageIO plugin does: the reader
 * and writer of a format name whose class name starts with a package
 * prefix. Decoded images are BufferedImages carrying the properties that
 * the subclass finds in the file, and "bit_depth" when below 8.
 */
abstract class ImageIOCodec extends ImageCodec {
  private final String name, format, readerPkg, writerPkg;

  /** writerPkg null: the codec cannot write. */
  ImageIOCodec(String name, String format, String readerPkg, String writerPkg) {
    this.name = name;
    this.format = format;
    this.readerPkg = readerPkg;
    this.writerPkg = writerPkg;
  }

  public String getFormatName() {
    return name;
  }

  /** Sets the properties found in the file; may hand back another image. */
  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    return im;
  }

  /** Sets up the write parameters; may hand back another image to write. */
  RenderedImage prepare(RenderedImage im, ImageEncodeParam param, ImageWriteParam wp) {
    return im;
  }

  /** The image at the nearest depth that the format holds; by default, as it is. */
  RenderedImage held(RenderedImage im) {
    return im;
  }

  /**
   * Palette indices widened to the first of the depths given, ascending, that
   * holds them (with none given, every depth is held); 16-bit gray to 8 bits.
   */
  static RenderedImage nearest(RenderedImage im, int... lutBits) {
    ColorModel cm = im.getColorModel();
    if (cm instanceof IndexColorModel) {
      for (int bits : lutBits) {
        if (bits >= cm.getPixelSize()) {
          // For example, a 2-bit palette with depths 4 and 8 widens to 4, and a 4-bit palette with
          // 1, 4, 8 is kept. A palette deeper than every depth given stays as it is.
          return bits == cm.getPixelSize() ? im : packed(im, bits);
        }
      }
    } else if (cm.getNumColorComponents() == 1 && cm.getComponentSize(0) > 8) {
      // Gray above 8 bits becomes 8-bit gray whatever depths are given.
      return CvtOps.enforceGray(im, 8, 1, 2);
    }
    return im;
  }

  IIOMetadata metadata(ImageWriter w, RenderedImage im, ImageEncodeParam param)
      throws IOException {
    return null;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new ImageDecoderImpl(src, param) {
      public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        // The whole stream is read into memory on each call, and only the first image is read,
        // whatever the page.
        return decode(input.readAllBytes(), param);
      }
    };
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
    // A null encoder is reported by the caller; CvtCore.encode turns it into 705.
    return writerPkg == null ? null : new ImageEncoderImpl(dst, param) {
      public void encode(RenderedImage im) throws IOException {
        write(im, param, output);
      }
    };
  }

  RenderedImage decode(byte[] data, ImageDecodeParam param) throws IOException {
    ImageReader r = plugin(ImageIO.getImageReadersByFormatName(format), readerPkg);
    try {
      r.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
      BufferedImage im = r.read(0);
      Hashtable<String, Object> props = new Hashtable<>();
      int bits = im.getColorModel().getPixelSize();
      // bit_depth is set only for single-band images below 8 bits.
      if (im.getSampleModel().getNumBands() == 1 && bits < 8) {
        props.put("bit_depth", bits);
      }
      im = decoded(im, data, r.getImageMetadata(0), param, props);
      // A BufferedImage takes its properties only when constructed, so the image is rebuilt around
      // the same raster to carry them.
      return new BufferedImage(im.getColorModel(), im.getRaster(), im.isAlphaPremultiplied(), props);
    } finally {
      r.dispose();
    }
  }

  void write(RenderedImage im, ImageEncodeParam param, OutputStream out) throws IOException {
    ImageWriter w = plugin(ImageIO.getImageWritersByFormatName(format), writerPkg);
    try {
      ImageWriteParam wp = w.getDefaultWriteParam();
      im = held(im);
      // what the writer cannot hold is made so, as the TIFF and JPEG
      // encoders do: alpha dropped, then down to monochrome
      ImageWriterSpi spi = w.getOriginatingProvider();
      // Alpha is dropped first. Only when the writer still refuses the image does it go down to
      // monochrome.
      if (spi != null && !spi.canEncodeImage(im) && im.getColorModel().hasAlpha()) {
        im = ImgUtils.colorModelIsGray(im.getColorModel()) ? CvtOps.enforceGray(im, 8, 1, 2)
                                                           : CvtOps.enforceRGB(im, 24, 1, 2);
      }
      if (spi != null && !spi.canEncodeImage(im)) {
        im = CvtOps.enforceMonochrome(im);
      }
      ColorModel cm = im.getColorModel();
      int bits = cm instanceof IndexColorModel ? cm.getPixelSize() : cm.getComponentSize(0);
      // Sub-byte pixels not stored at their own size are repacked. For example, a 1-bit palette
      // held one byte per pixel.
      if (im.getSampleModel().getNumBands() == 1 && bits < 8
          && im.getSampleModel().getSampleSize(0) != bits) {
        im = packed(im, bits);
      }
      im = prepare(im, param, wp);
      ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
      try {
        w.setOutput(ios);
        w.write(null, new IIOImage(im, null, metadata(w, im, param)), wp);
      } finally {
        // Closing flushes the cached bytes to out but leaves out open. The writer is released even
        // on failure.
        ios.close();
      }
    } finally {
      w.dispose();
    }
  }

  /** The reader of this format, to test whether it can read the stream. */
  boolean canRead(SeekableStream src) throws IOException {
    ImageReader r = plugin(ImageIO.getImageReadersByFormatName(format), readerPkg);
    MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(src);
    try {
      return r.getOriginatingProvider().canDecodeInput(in);
    } finally {
      in.close();
      r.dispose();
    }
  }

  private <T> T plugin(Iterator<T> it, String pkg) {
    while (it.hasNext()) {
      T p = it.next();
      // Several plugins may serve one format. The first whose class is in the package wins, and
      // none gives IllegalStateException.
      if (p.getClass().getName().startsWith(pkg)) {
        return p;
      }
    }
    throw new IllegalStateException("no ImageIO plugin for " + format + " in " + pkg);
  }

  /** A single-band image at the given bits per pixel (packed below 8), gray when it has no palette. */
  static BufferedImage packed(RenderedImage im, int bits) {
    ColorModel cm = im.getColorModel();
    IndexColorModel icm;
    if (cm instanceof IndexColorModel) {
      icm = (IndexColorModel) cm;
      if (icm.getPixelSize() != bits) { // the palette's indices widened
        int[] rgb = new int[icm.getMapSize()];
        icm.getRGBs(rgb);
        icm = new IndexColorModel(bits, rgb.length, rgb, 0, icm.hasAlpha(), icm.getTransparentPixel(),
            DataBuffer.TYPE_BYTE);
      }
    } else {
      byte[] ramp = new byte[1 << bits];
      for (int i = 0; i < ramp.length; i++) {
        // The gray ramp is even. For example, 2 bits gives 0, 85, 170, 255.
        ramp[i] = (byte) (i * 255 / (ramp.length - 1));
      }
      icm = new IndexColorModel(bits, ramp.length, ramp, ramp, ramp);
    }
    BufferedImage b = new BufferedImage(icm,
        icm.createCompatibleWritableRaster(im.getWidth(), im.getHeight()), false, null);
    // The offset places the image's minimum corner at 0,0.
    b.getRaster().setRect(-im.getMinX(), -im.getMinY(), im.getData());
    return b;
  }

  /**
   * The image's colours in a BufferedImage of an RGB type, gray levels kept as
   * they are; with a fill colour, pixels are blended onto it by their alpha.
   */
  static BufferedImage rgb(RenderedImage im, int type, Color fill) {
    BufferedImage b = new BufferedImage(im.getWidth(), im.getHeight(), type);
    ColorModel cm = im.getColorModel();
    boolean gray = !(cm instanceof IndexColorModel) && cm.getNumColorComponents() == 1;
    int max = (1 << cm.getComponentSize(0)) - 1;
    Raster r = im.getData();
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        int px = x + im.getMinX(), py = y + im.getMinY();
        Object e = r.getDataElements(px, py, null);
        // Gray is scaled to 8 bits and copied to R, G and B. For example, a 16-bit sample of 65535
        // gives 0xFFFFFF.
        int v = gray ? r.getSample(px, py, 0) * 255 / max * 0x10101 : cm.getRGB(e);
        if (fill != null) {
          int a = cm.getAlpha(e), f = fill.getRGB(), m = 0;
          for (int s = 0; s < 24; s += 8) {
            // Each channel is (pixel × a + fill × (255 − a)) / 255. Alpha 0 gives the fill colour
            // and 255 keeps the pixel. Alpha itself is dropped.
            m |= ((v >> s & 255) * a + (f >> s & 255) * (255 - a)) / 255 << s;
          }
          v = m;
        }
        b.setRGB(x, y, v);
      }
    }
    return b;
  }

  static ByteBuffer le(byte[] d) {
    return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
  }

  /** Sets the resolution properties when both values are given. */
  static void resolution(Hashtable<String, Object> props, float x, float y, String unit) {
    // A zero or negative value on either axis sets nothing.
    if (x > 0 && y > 0) {
      props.put("x_pixels_per_unit", x);
      props.put("y_pixels_per_unit", y);
      props.put("pixel_units", unit);
    }
  }
}
