package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * Decoding parameters for Oracle raw pixel files: the 1-based bands to read
 * as gray, or as red, green and blue, in place of those the header names.
 */
public class RPIXDecodeParam implements ImageDecodeParam {
  private int[] channels;

  public void setGray(int band) {
    channels = new int[] {band};
  }

  public void setRGB(int red, int green, int blue) {
    channels = new int[] {red, green, blue};
  }

  /** The bands chosen, or null to use the header's. */
  public int[] getChannels() {
    return channels;
  }
}
