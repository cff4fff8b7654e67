/* Stand-in for com.sun.image.codec.jpeg.ImageFormatException (not Sun's code): unchecked, for bad JPEG data. */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {
  public ImageFormatException(String s) {
    super(s);
  }
}
