/* Stand-in for JAI's com.sun.media.jai.codec.ImageDecodeParam (not Sun's code): marker for decoder parameters. */
package com.sun.media.jai.codec;

public interface ImageDecodeParam extends Cloneable {
}
