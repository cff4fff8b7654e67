/*
 * T.4 two-dimensional fax compression: the modified Huffman base coding run with code 3, plus
 * T4Options.
 */
package oracle.ord.media.jai.codec;

import java.io.OutputStream;

/** CCITT T.4 two-dimensional compression (3), T4Options 1. */
public class TIFFFax3Compressor extends TIFFHuffmanCompressor {
  public TIFFFax3Compressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
    faxCompression = 3;
  }

  void updateDirectory() {
    // T4Options (292), a LONG of 1, marks two-dimensional coding.
    TIFFImageEncoder.PutField(directory, new TIFFField(292, 4, 1, new long[] {1}));
  }
}
