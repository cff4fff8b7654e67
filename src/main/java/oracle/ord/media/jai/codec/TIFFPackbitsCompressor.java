/*
 * PackBits compression, with each row of the strip or tile packed separately, so no run or literal
 * ever crosses a row end.
 */
package oracle.ord.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** PackBits compression (32773), each row packed on its own. */
public class TIFFPackbitsCompressor extends TIFFNoneCompressor {
  public TIFFPackbitsCompressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
  }

  long compress(byte[] b) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int stride = rowBytes();
    for (int row = 0; row < b.length; row += stride) {
      int i = row, end = row + stride;
      while (i < end) {
        int n = 1;
        while (i + n < end && n < 128 && b[i + n] == b[i]) n++;
        if (n > 1) {              // run: 1-n, then the byte
          out.write(1 - n);
          out.write(b[i]);
        } else {                  // literal bytes up to the next run
          while (i + n < end && n < 128 && (i + n + 1 == end || b[i + n] != b[i + n + 1])) n++;
          out.write(n - 1);
          out.write(b, i, n);
        }
        i += n;
      }
    }
    out.writeTo(output);
    return out.size();
  }
}
