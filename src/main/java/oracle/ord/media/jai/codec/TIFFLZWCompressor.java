package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * TIFF LZW compression (5): codes of 9 to 12 bits, most significant bit
 * first, with Clear (256) and EndOfInformation (257). With the
 * horizontal-difference predictor set, 8-bit samples are written as
 * differences from the sample to their left and Predictor is 2.
 */
public class TIFFLZWCompressor extends TIFFNoneCompressor {
  public TIFFLZWCompressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
  }

  private boolean predict() {
    return param.getHDiffPredictor() && sampleSize[0] == 8;
  }

  long compress(byte[] b) throws IOException {
    if (predict()) {
      int stride = rowBytes();
      for (int row = 0; row < b.length; row += stride)
        for (int i = row + stride - 1; i >= row + numBands; i--)
          b[i] -= b[i - numBands];
    }
    TIFFBitOutput out = new TIFFBitOutput();
    HashMap<Integer,Integer> table = new HashMap<>();
    int next = 258, prefix = -1, codeLen = 9;
    out.put(256, codeLen);
    for (int i = 0; i <= b.length; i++) {
      int c = i < b.length ? b[i] & 0xff : -1;
      if (prefix < 0) {
        prefix = c;
        continue;
      }
      Integer code = c < 0 ? null : table.get(prefix << 8 | c);
      if (code != null) {
        prefix = code;
        continue;
      }
      out.put(prefix, codeLen);
      // the decoder adds an entry for each code after the first, also the last
      if (c >= 0)
        table.put(prefix << 8 | c, next);
      prefix = c;
      if (++next == 4094) {
        out.put(256, codeLen);
        table.clear();
        next = 258;
        codeLen = 9;
      } else if (next == 512 || next == 1024 || next == 2048) {
        codeLen++;
      }
    }
    out.put(257, codeLen);
    out.align();
    out.writeTo(output);
    return out.size();
  }

  void updateDirectory() {
    if (predict())
      TIFFImageEncoder.PutField(directory, new TIFFField(317, 3, 1, new int[] {2}));
  }
}
