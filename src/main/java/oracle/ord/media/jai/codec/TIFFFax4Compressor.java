/*
 * T.6 fax compression: the modified Huffman base run with code 4, plus T6Options.
 */
package oracle.ord.media.jai.codec;

import java.io.OutputStream;

/** CCITT T.6 compression (4), T6Options 0. */
public class TIFFFax4Compressor extends TIFFHuffmanCompressor {
  public TIFFFax4Compressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
    faxCompression = 4;
  }

  void updateDirectory() {
    // T6Options (293), a LONG of 0, sets no options.
    TIFFImageEncoder.PutField(directory, new TIFFField(293, 4, 1, new long[] {0}));
  }
}
