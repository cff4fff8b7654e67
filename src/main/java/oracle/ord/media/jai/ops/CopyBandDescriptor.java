package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RasterFactory;
import javax.media.jai.RegistryElementDescriptor;

/**
 *  The "copyband" operation: band i of the result is a copy of source band
 *  bands[i] (parameter 0, an int[] that may repeat a band), with the
 *  source's sample type and the ColorModel of the KEY_IMAGE_LAYOUT hint.
 */
public class CopyBandDescriptor implements RegistryElementDescriptor, RenderedImageFactory
{
  public String getName()
  {
    return "copyband";
  }

  public RenderedImage create(ParameterBlock block, RenderingHints hints)
  {
    RenderedImage src = block.getRenderedSource(0);
    int[] bands = (int[])block.getObjectParameter(0);
    int w = src.getWidth(), h = src.getHeight();
    Raster in = src.getData();
    WritableRaster data = Raster.createWritableRaster(RasterFactory.createPixelInterleavedSampleModel(
        src.getSampleModel().getDataType(), w, h, bands.length), null);
    for (int band = 0; band < bands.length; band++)
      data.setSamples(0, 0, w, h, band, in.getSamples(in.getMinX(), in.getMinY(), w, h, bands[band], (int[])null));
    ColorModel cm = ((ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT)).getColorModel(null);
    return new BufferedImage(cm, data, cm.isAlphaPremultiplied(), null);
  }
}
