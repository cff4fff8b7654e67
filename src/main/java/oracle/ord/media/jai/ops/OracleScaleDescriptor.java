package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.RegistryElementDescriptor;

/**
 *  The "scale" operation installed when the native Oracle library loads:
 *  the same parameters and hints as the JAI scale, computed by the factory
 *  it replaces.
 */
public class OracleScaleDescriptor implements RegistryElementDescriptor, RenderedImageFactory
{
  private final RenderedImageFactory delegate;

  public OracleScaleDescriptor(RenderedImageFactory delegate)
  {
    this.delegate = delegate;
  }

  public String getName()
  {
    return "scale";
  }

  public RenderedImage create(ParameterBlock block, RenderingHints hints)
  {
    return delegate.create(block, hints);
  }
}
