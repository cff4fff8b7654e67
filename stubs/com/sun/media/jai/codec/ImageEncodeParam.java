/* Stand-in for JAI's com.sun.media.jai.codec.ImageEncodeParam (not Sun's code): marker for encoder parameters. */
package com.sun.media.jai.codec;

public interface ImageEncodeParam extends Cloneable {
}
