/*
 * Plugs Targa into the shared Image I/O codec base. Recognition defers to the reader's own header
 * check, and decoding records in the compression property whether the header's image type is
 * run-length. Encoding turns on RLE when the parameters ask for it and hands three-component
 * colour images to the writer as BGR bytes.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;

/** Codec for Truevision Targa on TwelveMonkeys' reader and writer. */
public class TGAFCodec extends ImageIOCodec {
  public TGAFCodec() {
    super("tga", "tga", "com.twelvemonkeys.", "com.twelvemonkeys.");
  }

  /** Targa has no magic number: the reader checks the header's fields. */
  public boolean isFormatRecognized(SeekableStream s) throws IOException {
    return canRead(s);
  }

  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    // Byte 2 of a Targa header is the image type; the run-length types 9, 10 and 11 have bit 3
    // set, while 1, 2 and 3 do not.
    props.put("compression", (data[2] & 8) != 0 ? "TARGARLE" : "NONE");
    return im;
  }

  RenderedImage held(RenderedImage im) {
    return nearest(im, 8);
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param, ImageWriteParam wp) {
    if (param != null && ((TGAFEncodeParam) param).compressed) {
      // ImageWriteParam accepts a compression type only in explicit mode, so the mode has to be
      // set first.
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionType("RLE");
    }
    // the writer takes colour samples in BGR order only
    if (!(im.getColorModel() instanceof IndexColorModel)
        && im.getColorModel().getNumColorComponents() == 3) {
      im = rgb(im, BufferedImage.TYPE_3BYTE_BGR, null);
    }
    return im;
  }
}
