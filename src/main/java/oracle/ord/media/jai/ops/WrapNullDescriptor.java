package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.RegistryElementDescriptor;

/**
 *  The "wrapnull" operation: wraps any RenderedImage in a RenderedOp
 *  without touching it; the tiles are the source's own rasters.
 */
public class WrapNullDescriptor implements RegistryElementDescriptor, RenderedImageFactory
{
  public String getName()
  {
    return "wrapnull";
  }

  public RenderedImage create(ParameterBlock block, RenderingHints hints)
  {
    return block.getRenderedSource(0);
  }
}
