package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Codec for Macintosh PICT on TwelveMonkeys' reader and writer, which
 * writes 24-bit PackBits pixels. A JPEG picture is written here: one
 * CompressedQuickTime opcode holding a 'jpeg' image that the JDK compresses.
 */
public class PICTCodec extends ImageIOCodec {
  public PICTCodec() {
    super("pict", "pict", "com.twelvemonkeys.", "com.twelvemonkeys.");
  }

  /** PICT has no magic number: the reader checks the picture's header. */
  public boolean isFormatRecognized(SeekableStream s) throws IOException {
    return canRead(s);
  }

  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    props.put("compression", new String(data, StandardCharsets.ISO_8859_1).contains("jpeg") ? "JPEG" : "PACKBITS");
    ByteBuffer b = ByteBuffer.wrap(data);
    for (int o = 0; o <= 512 && data.length > o + 28; o += 512) {
      // version 2 opcode, then an extended header op holding the resolution
      if (b.getInt(o + 10) == 0x001102FF && b.getInt(o + 14) == 0x0C00FFFE) {
        resolution(props, b.getInt(o + 20) / 65536f, b.getInt(o + 24) / 65536f, "inch");
      }
    }
    // the reader draws onto ARGB; a picture has no alpha
    return !im.getColorModel().hasAlpha() ? im : new BufferedImage(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF),
        im.getRaster().createWritableChild(0, 0, im.getWidth(), im.getHeight(), 0, 0,
            new int[] {0, 1, 2}), false, null);
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param, ImageWriteParam wp) {
    return rgb(im, BufferedImage.TYPE_INT_RGB, null);
  }

  void write(RenderedImage im, ImageEncodeParam param, OutputStream out) throws IOException {
    PICTEncodeParam p = (PICTEncodeParam) param;
    if (p == null || p.compression != 2) {
      super.write(im, param, out);
      return;
    }
    ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam wp = w.getDefaultWriteParam();
    wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    wp.setCompressionQuality(p.quality);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageOutputStream ios = new MemoryCacheImageOutputStream(jpeg);
    w.setOutput(ios);
    w.write(null, new IIOImage(im, null, null), wp);
    ios.close();
    w.dispose();
    byte[] j = jpeg.toByteArray();
    int wd = im.getWidth(), h = im.getHeight();
    long rect = ((long) h << 16) | wd;
    DataOutputStream d = new DataOutputStream(out);
    d.write(new byte[512]);
    d.writeShort(0);
    d.writeLong(rect);
    d.writeInt(0x001102FF);
    // extended version 2 header: 72 dpi, source rectangle
    d.writeShort(0x0C00);
    d.writeInt(0xFFFE0000);
    d.writeInt(72 << 16);
    d.writeInt(72 << 16);
    d.writeLong(rect);
    d.writeInt(0);
    // CompressedQuickTime: version, matrix, matte, mode, source, accuracy, mask
    d.writeShort(0x8200);
    d.writeInt(154 + j.length);
    d.writeShort(0);
    for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
      d.writeInt(m);
    }
    d.write(new byte[14]);
    d.writeLong(rect);
    d.writeLong(0);
    // the image description: codec, vendor, quality, size, resolution, data size, depth
    d.writeInt(86);
    d.writeBytes("jpeg");
    d.write(new byte[12]);
    d.writeBytes("appl");
    d.writeInt(0);
    d.writeInt((int) (p.quality * 1024));
    d.writeShort(wd);
    d.writeShort(h);
    d.writeInt(72 << 16);
    d.writeInt(72 << 16);
    d.writeInt(j.length);
    d.writeShort(1);
    d.write(new byte[32]);
    d.writeShort(im.getColorModel().getNumColorComponents() == 1 ? 40 : 24);
    d.writeShort(-1);
    d.write(j);
    // pad to a word, a NOP, the end of the picture
    d.write(new byte[(j.length & 1) + 2]);
    d.writeShort(0x00FF);
    d.flush();
  }
}
