/* Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (not Sun's code). */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {
  void encode(BufferedImage bi) throws IOException;
}
