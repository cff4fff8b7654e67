package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Encoding parameters for Oracle raw pixel files. Compression: 1 none,
 * 2 CCITT G3, 3 CCITT G4. Channels: the 1-based file band of red, green
 * and blue. Pixel order: 1 normal, 2 reverse. Scanline order: 1 normal,
 * 2 inverse. Interleave: 1 BIP, 2 BIL, 3 BSQ.
 */
public class RPIXEncodeParam implements ImageEncodeParam {
  private int compression = 1;
  private int[] channels = {1, 2, 3};
  private int pixelOrder = 1;
  private int scanlineOrder = 1;
  private int interleave = 1;

  public void setCompression(int compression) {
    this.compression = compression;
  }

  public int getCompression() {
    return compression;
  }

  public void setChannels(int red, int green, int blue) {
    channels = new int[] {red, green, blue};
  }

  public int[] getChannels() {
    return channels;
  }

  public void setPixelOrder(int pixelOrder) {
    this.pixelOrder = pixelOrder;
  }

  public int getPixelOrder() {
    return pixelOrder;
  }

  public void setScanlineOrder(int scanlineOrder) {
    this.scanlineOrder = scanlineOrder;
  }

  public int getScanlineOrder() {
    return scanlineOrder;
  }

  public void setInterleave(int interleave) {
    this.interleave = interleave;
  }

  public int getInterleave() {
    return interleave;
  }
}
