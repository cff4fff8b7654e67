package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Parameters of the tga encoder. */
public class TGAFEncodeParam implements ImageEncodeParam {
  boolean compressed;

  /** Run-length encoding. */
  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }
}
