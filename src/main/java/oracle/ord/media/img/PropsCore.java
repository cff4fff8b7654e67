package oracle.ord.media.img;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

/**
 * Describes a decoded image in the terms of the process command: its
 * content format and its compression.
 */
class PropsCore {
  /**
   * MONOCHROME, or the bit depth with LUT or DRCT, GRAY or RGB, and A for an
   * alpha channel or T for a transparent palette entry: 8BITLUTRGBT,
   * 16BITDRCTGRAY, 32BITDRCTRGBA. A gray depth counts the gray sample only;
   * an RGB depth counts every sample.
   */
  static String findContentFormat(RenderedImage image) throws ImgException {
    ColorModel cm = image.getColorModel();
    if (cm == null) {
      throw new ImgException("image has no color model", 705);
    }
    if (ImgUtils.colorModelIsMonochrome(cm)) {
      return "MONOCHROME";
    }
    String alpha = new String[] {"A", "T", ""}[ImgUtils.getAlphaType(cm)];
    if (cm instanceof IndexColorModel) {
      return cm.getPixelSize() + "BITLUT"
          + (ImgUtils.colorModelIsGrayRamp(cm) ? "GRAY" : "RGB") + alpha;
    }
    if (ImgUtils.colorModelIsGray(cm)) {
      return ImgUtils.sampleSize(cm) + "BITDRCTGRAY" + alpha;
    }
    return ImgUtils.imBitDepth(cm) + "BITDRCTRGB" + alpha;
  }

  /**
   * The compression the decoder found, as the process command names it:
   * the "compression" property, or for JPEG its interlace method.
   */
  static String findCompressionFormat(RenderedImage image) throws ImgException {
    Object compression = image.getProperty("compression");
    if (compression instanceof String) {
      return (String) compression;
    }
    Object interlace = image.getProperty("interlace_method");
    if (interlace instanceof String) {
      return "Progressive".equals(interlace) ? "JPEG-PROGRESSIVE" : "JPEG";
    }
    throw new ImgException("compression of the source is not known", 705);
  }
}
