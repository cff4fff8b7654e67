/* Stand-in for JAI's javax.media.jai.RenderedImageAdapter (not Sun's code): a PlanarImage over any
   RenderedImage's tiles. */
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

public class RenderedImageAdapter extends PlanarImage {
  private final RenderedImage image;

  public RenderedImageAdapter(RenderedImage image) {
    this.image = image;
    setLayout(image);
  }

  public Raster getTile(int tileX, int tileY) { return image.getTile(tileX, tileY); }
}
