/* Stand-in for com.sun.image.codec.jpeg.TruncatedFileException (not Sun's code): only caught; the ImageIO
 * decoder behind this stand-in reads truncated data itself and never throws it. */
package com.sun.image.codec.jpeg;

public class TruncatedFileException extends RuntimeException {
}
