package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.RegistryElementDescriptor;

/**
 *  The "setlayout" operation: gives the source's samples a new ColorModel
 *  (parameter 0) without changing their values. The samples are copied
 *  into the SampleModel of parameter 1 (of the image's size) when one is
 *  given, otherwise into one the ColorModel makes when the source's does
 *  not suit it.
 */
public class SetLayoutDescriptor implements RegistryElementDescriptor, RenderedImageFactory
{
  public String getName()
  {
    return "setlayout";
  }

  public RenderedImage create(ParameterBlock block, RenderingHints hints)
  {
    RenderedImage src = block.getRenderedSource(0);
    ColorModel cm = (ColorModel)block.getObjectParameter(0);
    SampleModel sm = block.getNumParameters() > 1 ? (SampleModel)block.getObjectParameter(1) : null;
    if (sm == null && !cm.isCompatibleSampleModel(src.getSampleModel()))
      sm = cm.createCompatibleSampleModel(src.getWidth(), src.getHeight());
    WritableRaster data = src.copyData(null).createWritableTranslatedChild(0, 0);
    if (sm != null) {
      WritableRaster copy = Raster.createWritableRaster(sm, null);
      copy.setRect(data);
      data = copy;
    }
    return new BufferedImage(cm, data, cm.isAlphaPremultiplied(), null);
  }
}
