package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Parameters of the pnm encoders: raw (binary, the default) or ASCII samples. */
public class PNMEncodeParam implements ImageEncodeParam {
  boolean raw = true;

  public void setRaw(boolean raw) {
    this.raw = raw;
  }
}
