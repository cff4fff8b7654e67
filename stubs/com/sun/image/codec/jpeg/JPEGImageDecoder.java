/* Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder (not Sun's code). Errors come out unchecked as
 * ImageFormatException. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;

public interface JPEGImageDecoder {
  void setJPEGDecodeParam(JPEGDecodeParam p);
  BufferedImage decodeAsBufferedImage();
}
