/*
 * Compresses each strip or tile whole into memory as one zlib stream, then copies it to the
 * output, keeping the uncompressed writer's layout.
 */
package oracle.ord.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/** Deflate compression (32946): each strip or tile a zlib stream. */
public class TIFFDeflateCompressor extends TIFFNoneCompressor {
  public TIFFDeflateCompressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
  }

  long compress(byte[] b) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the deflater finishes the zlib stream and writes its trailer before the bytes are
    // copied out.
    try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
      d.write(b);
    }
    out.writeTo(output);
    return out.size();
  }
}
