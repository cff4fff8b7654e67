package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Encoding parameters for Sun raster files: byte-encoded RLE or none.
 */
public class RASFEncodeParam implements ImageEncodeParam {
  private boolean compressed;

  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public boolean isCompressed() {
    return compressed;
  }
}
