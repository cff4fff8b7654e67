package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Encoding parameters for JPEG 2000: the rate in bits per pixel,
 * Double.MAX_VALUE meaning lossless.
 */
public class JP2EncodeParam implements ImageEncodeParam {
  private double rate = Double.MAX_VALUE;
  private boolean codeStreamOnly;

  public void setEncodingRate(double rate) {
    this.rate = rate;
  }

  public double getEncodingRate() {
    return rate;
  }

  public boolean isLossless() {
    return rate == Double.MAX_VALUE;
  }

  public boolean getWriteCodeStreamOnly() {
    return codeStreamOnly;
  }

  /** The reversible 5x3 wavelet when lossless, else the 9x7. */
  public String getFilter() {
    return isLossless() ? "w5x3" : "w9x7";
  }
}
