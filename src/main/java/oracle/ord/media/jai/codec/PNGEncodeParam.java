package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;

/** Parameters of the png encoder. */
public class PNGEncodeParam implements ImageEncodeParam {
  int bitDepth, xRes, yRes, unit;

  public static ImageEncodeParam getDefaultEncodeParam(RenderedImage im) {
    return new PNGEncodeParam();
  }

  /** Bits per sample of a gray or palette image, below 8 to pack it. */
  public void setBitDepth(int bitDepth) {
    this.bitDepth = bitDepth;
  }

  /** Pixels per unit; unit 1 is the metre, 0 unknown (aspect ratio only). */
  public void setPhysicalDimension(int x, int y, int unit) {
    xRes = x;
    yRes = y;
    this.unit = unit;
  }
}
