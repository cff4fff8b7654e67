package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Parameters of the bmp encoder. */
public class BMPEncodeParam implements ImageEncodeParam {
  boolean compressed, topDown;
  int xRes, yRes;

  /** RLE compression (4- and 8-bit images). */
  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  /** Scanlines from the top down rather than from the bottom up. */
  public void setTopDown(boolean topDown) {
    this.topDown = topDown;
  }

  /** Resolution in pixels per metre. */
  public void setResolution(int x, int y) {
    xRes = x;
    yRes = y;
  }
}
