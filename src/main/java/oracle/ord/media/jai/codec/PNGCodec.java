/*
 * Adapts PNG reading and writing on the JDK's image I/O plugins to this codec family. On decode it
 * records compression and physical resolution as properties, and can flatten transparency onto a
 * fill colour. On encode it can pack single-band images below 8 bits and write a pHYs resolution
 * chunk.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

/** Codec for PNG on the JDK's reader and writer. */
public class PNGCodec extends ImageIOCodec {
  private static final String NATIVE = "javax_imageio_png_1.0";
  private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

  public PNGCodec() {
    super("png", "png", "com.sun.imageio.", "com.sun.imageio.");
  }

  public int getNumHeaderBytes() {
    return 8;
  }

  public boolean isFormatRecognized(byte[] h) {
    // Compares exactly the first 8 bytes, so h must hold at least that many, as getNumHeaderBytes
    // asks.
    return java.util.Arrays.equals(h, 0, 8, SIGNATURE, 0, 8);
  }

  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    // Byte 28 lies in the header chunk that follows the 8-byte signature; a nonzero value there is
    // reported as Adam7-interlaced deflate.
    props.put("compression", data[28] != 0 ? "DEFLATE-ADAM7" : "DEFLATE");
    // Only the first pHYs node of the native tree is read; item(0) gives null when the file has
    // none, and then no resolution is recorded.
    IIOMetadataNode phys = (IIOMetadataNode) ((IIOMetadataNode) md.getAsTree(NATIVE))
        .getElementsByTagName("pHYs").item(0);
    if (phys != null) {
      // Any unit other than "meter" is reported as "abstract".
      resolution(props, Float.parseFloat(phys.getAttribute("pixelsPerUnitXAxis")),
          Float.parseFloat(phys.getAttribute("pixelsPerUnitYAxis")),
          "meter".equals(phys.getAttribute("unitSpecifier")) ? "meter" : "abstract");
    }
    PNGDecodeParam p = (PNGDecodeParam) param;
    // Flattening happens only when the param asks for it and the decoded colour model carries
    // alpha; otherwise the image is returned as decoded.
    if (p != null && p.filling && im.getColorModel().hasAlpha()) {
      im = rgb(im, BufferedImage.TYPE_3BYTE_BGR, p.fillColor);
    }
    return im;
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param, ImageWriteParam wp) {
    PNGEncodeParam p = (PNGEncodeParam) param;
    // The default bitDepth of 0, or 8 and above, leaves the image alone, and multi-band images are
    // never packed.
    if (p != null && p.bitDepth > 0 && p.bitDepth < 8 && im.getSampleModel().getNumBands() == 1) {
      im = packed(im, p.bitDepth);
    }
    return im;
  }

  IIOMetadata metadata(ImageWriter w, RenderedImage im, ImageEncodeParam param)
      throws IOException {
    PNGEncodeParam p = (PNGEncodeParam) param;
    // A missing param or an xRes of 0 or less adds no pHYs chunk and returns null.
    if (p == null || p.xRes <= 0) {
      return null;
    }
    // Starting from the writer's default metadata for this image type means the merge below adds
    // only pHYs.
    IIOMetadata md = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(im), null);
    IIOMetadataNode root = new IIOMetadataNode(NATIVE), phys = new IIOMetadataNode("pHYs");
    phys.setAttribute("pixelsPerUnitXAxis", Integer.toString(p.xRes));
    phys.setAttribute("pixelsPerUnitYAxis", Integer.toString(p.yRes));
    phys.setAttribute("unitSpecifier", p.unit == 1 ? "meter" : "unknown");
    root.appendChild(phys);
    md.mergeTree(NATIVE, root);
    return md;
  }
}
