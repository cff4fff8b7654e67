package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CCITT modified Huffman compression (2) of a bilevel image; the T.4 and
 * T.6 compressors extend it. The coding is TIFFFaxCoder's.
 */
public class TIFFHuffmanCompressor extends TIFFCompressorImpl {
  int faxCompression = 2;

  public TIFFHuffmanCompressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
  }

  long compress(byte[] b) throws IOException {
    byte[] c = TIFFFaxCoder.encode(faxCompression, b, width,
                                   b.length / computeUncompressedScanlineSize(width));
    output.write(c);
    return c.length;
  }
}
