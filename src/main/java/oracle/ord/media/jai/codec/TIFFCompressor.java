package oracle.ord.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Vector;

/** Writes the pixel data of one TIFF image. */
public interface TIFFCompressor {
  /**
   * Writes the strips or tiles of im at curFilePointerVal, adds their
   * fields to directory (a Vector of TIFFField) and returns the number of
   * bytes written.
   */
  long encode(RenderedImage im, Vector directory, long curFilePointerVal)
    throws IOException;
}
