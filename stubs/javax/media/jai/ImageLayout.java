/* Stand-in for JAI's javax.media.jai.ImageLayout (not Sun's code): the colour and sample model an operation
   is asked to produce. */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ImageLayout {
  private ColorModel colorModel;
  private SampleModel sampleModel;

  public ImageLayout setColorModel(ColorModel cm) { colorModel = cm; return this; }

  public ImageLayout setSampleModel(SampleModel sm) { sampleModel = sm; return this; }

  public ColorModel getColorModel(RenderedImage fallback) {
    return colorModel != null || fallback == null ? colorModel : fallback.getColorModel();
  }

  public SampleModel getSampleModel(RenderedImage fallback) {
    return sampleModel != null || fallback == null ? sampleModel : fallback.getSampleModel();
  }
}
