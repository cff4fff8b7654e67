package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes TIFF pixel data uncompressed (compression 1), in strips, or in
 * tiles when the parameters ask for them. The other compressors that can
 * tile extend it.
 */
public class TIFFNoneCompressor extends TIFFCompressorImpl {
  static final int TILE_SIZE = 128;

  public TIFFNoneCompressor(OutputStream output, TIFFEncodeParam param) {
    super(output, param);
  }

  boolean isTiled() { return param.getWriteTiled(); }
  int getTileWidth() { return isTiled() ? TILE_SIZE : width; }
  int getTileHeight() { return isTiled() ? TILE_SIZE : super.getTileHeight(); }

  /** Bytes in one row of a strip or tile. */
  int rowBytes() { return computeUncompressedScanlineSize(getTileWidth()); }

  long compress(byte[] b) throws IOException {
    output.write(b);
    return b.length;
  }
}
