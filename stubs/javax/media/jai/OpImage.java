/* Stand-in for JAI's javax.media.jai.OpImage (not Sun's code): here, the image an operation computed,
   one tile covering the whole image. */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.Raster;

public class OpImage extends PlanarImage {
  private final Raster tile;

  OpImage(Raster tile, ColorModel cm) {
    this.tile = tile;
    minX = tileGridXOffset = tile.getMinX();
    minY = tileGridYOffset = tile.getMinY();
    width = tileWidth = tile.getWidth();
    height = tileHeight = tile.getHeight();
    sampleModel = tile.getSampleModel();
    colorModel = cm;
  }

  public Raster getTile(int tileX, int tileY) { return tile; }
}
