/* Stand-in for com.sun.image.codec.jpeg.JPEGCodec (not Sun's code): factory over the ImageIO-based stand-ins. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import sun.awt.image.codec.JPEGImageEncoderImpl;
import sun.awt.image.codec.JPEGParam;

public class JPEGCodec {
  public static JPEGImageEncoder createJPEGEncoder(OutputStream out, JPEGEncodeParam p) {
    return new JPEGImageEncoderImpl(out, p);
  }

  /** Gray or YCbCr from the image, standard tables at quality 0.75, chroma 2x2, a JFIF APP0 of aspect 1:1. */
  public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
    JPEGParam p = new JPEGParam(JPEGParam.getDefaultColorId(bi.getColorModel()),
        bi.getColorModel().getNumColorComponents() == 1 ? 1 : 3);
    p.setWidth(bi.getWidth());
    p.setHeight(bi.getHeight());
    p.setDensityUnit(JPEGDecodeParam.DENSITY_UNIT_ASPECT_RATIO);
    return p;
  }
}
