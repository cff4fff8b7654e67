package oracle.ord.media.jai.codec;

import com.github.jaiimageio.plugins.pnm.PNMImageWriteParam;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.Hashtable;

import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import oracle.ord.media.img.CvtOps;

/**
 * Codec for the portable anymap formats on jai-imageio's reader and writer,
 * which writes a bitmap, graymap or pixmap as the image's content asks.
 * "pnm" reads and writes them all but names no file: the pbm, pgm and ppm
 * codecs recognise their own magic numbers.
 */
public class PNMCodec extends ImageIOCodec {
  private final String magic;

  public PNMCodec() {
    this("pnm", "");
  }

  PNMCodec(String name, String magic) {
    super(name, "pnm", "com.github.jaiimageio.", "com.github.jaiimageio.");
    this.magic = magic;
  }

  public int getNumHeaderBytes() {
    return magic.isEmpty() ? 0 : 3;
  }

  public boolean isFormatRecognized(byte[] h) {
    return h[0] == 'P' && magic.indexOf(h[1]) >= 0 && Character.isWhitespace(h[2]);
  }

  BufferedImage decoded(BufferedImage im, byte[] data, IIOMetadata md,
                        ImageDecodeParam param, Hashtable<String, Object> props) {
    props.put("compression", data[1] <= '3' ? "ASCII" : "RAW");
    return im;
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param, ImageWriteParam wp) {
    boolean raw = param == null || ((PNMEncodeParam) param).raw;
    // a bitmap or graymap holds what its name says
    im = magic.equals("14") ? packed(CvtOps.enforceMonochrome(im), 1)
        : magic.equals("25") ? CvtOps.enforceGray(im, 8, 1, 2) : im;
    ((PNMImageWriteParam) wp).setRaw(raw);
    if (!raw && im.getColorModel().getPixelSize() == 1) {
      // the writer puts ASCII bitmap samples as they are: black must be 1
      byte[] wb = {-1, 0};
      BufferedImage b = new BufferedImage(im.getWidth(), im.getHeight(),
          BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, wb, wb, wb));
      Graphics2D g = b.createGraphics();
      g.drawRenderedImage(im, AffineTransform.getTranslateInstance(-im.getMinX(), -im.getMinY()));
      g.dispose();
      im = b;
    }
    return im;
  }
}
