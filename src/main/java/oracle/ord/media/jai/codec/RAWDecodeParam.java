/*
 * Holds the layout of raw pixel data, which the rpix decoder reads through the getters. The layout
 * covers size, compression, data offset, pixel and scanline order, interleave, band count, and
 * which 1-based bands feed gray or red, green and blue. The defaults describe one uncompressed
 * gray band at offset 0.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * Describes headerless raw pixel data, laid out as in an Oracle raw pixel
 * file, for the rpix decoder. Codes as in RPIXEncodeParam; bands are 1-based.
 */
public class RAWDecodeParam implements ImageDecodeParam {
  protected int height, width;
  private int compression = 1;
  private long dataOffset;
  private int pixelOrder = 1, scanlineOrder = 1, interleave = 1;
  private int numBands = 1;
  private int red = 1, green, blue;

  /**
   * Height comes before width.
   */
  public RAWDecodeParam(int height, int width) {
    this.height = height;
    this.width = width;
  }

  public int getRawHeight() {
    return height;
  }

  public int getRawWidth() {
    return width;
  }

  public void setRawCompression(int compression) {
    this.compression = compression;
  }

  public int getRawCompression() {
    return compression;
  }

  /**
   * The offset counts from the stream position where decoding starts.
   */
  public void setRawDataOffset(long dataOffset) {
    this.dataOffset = dataOffset;
  }

  public long getRawDataOffset() {
    return dataOffset;
  }

  public void setRawPixelOrder(int pixelOrder) {
    this.pixelOrder = pixelOrder;
  }

  public int getRawPixelOrder() {
    return pixelOrder;
  }

  public void setRawScanlineOrder(int scanlineOrder) {
    this.scanlineOrder = scanlineOrder;
  }

  public int getRawScanlineOrder() {
    return scanlineOrder;
  }

  public void setRawInterleave(int interleave) {
    this.interleave = interleave;
  }

  public int getRawInterleave() {
    return interleave;
  }

  public void setRawNumBands(int numBands) {
    this.numBands = numBands;
  }

  public int getRawNumBands() {
    return numBands;
  }

  public void setRawGray(int band) {
    // Zero green and blue bands mark the data as gray; the gray band shares the red field.
    setRawRGB(band, 0, 0);
  }

  public void setRawRGB(int red, int green, int blue) {
    this.red = red;
    this.green = green;
    this.blue = blue;
  }

  public boolean isRawGray() {
    // Either green or blue at 0 counts as gray, so the default red band 1 alone reads band 1 as
    // gray.
    return green == 0 || blue == 0;
  }

  public int getRawGrayBand() {
    return red;
  }

  public int getRawRedBand() {
    return red;
  }

  public int getRawGreenBand() {
    return green;
  }

  public int getRawBlueBand() {
    return blue;
  }
}
