package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.metadata.IIOMetadata;

/** Codec for wireless bitmaps (type 0) on the JDK's reader and writer. */
public class WBMPCodec extends ImageIOCodec {
  public WBMPCodec() {
    super("wbmp", "wbmp", "com.sun.imageio.", "com.sun.imageio.");
  }

  /**
   * Type 0 and a plain fixed header, then a width and height whose rows
   * fill the rest of the stream exactly: the header alone is too weak.
   */
  public boolean isFormatRecognized(SeekableStream s) throws IOException {
    if (s.read() != 0 || s.read() != 0) {
      return false;
    }
    long w = number(s), h = number(s);
    return w > 0 && h > 0 && s.length() - s.getFilePointer() == (w + 7) / 8 * h;
  }

  private static long number(SeekableStream s) throws IOException {
    long v = 0;
    int b;
    do {
      b = s.readUnsignedByte();
      v = (v << 7) | (b & 0x7F);
    } while ((b & 0x80) != 0 && v < 0x1000000);
    return v;
  }

  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    props.put("compression", "NONE");
    return im;
  }
}
