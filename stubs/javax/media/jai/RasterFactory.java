/* Stand-in for JAI's javax.media.jai.RasterFactory (not Sun's code), on java.awt.image.Raster. */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory {
  public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height, int bands) {
    int[] offsets = new int[bands];
    for (int b = 0; b < bands; b++) offsets[b] = b;
    return new PixelInterleavedSampleModel(dataType, width, height, bands, width * bands, offsets);
  }

  public static WritableRaster createWritableRaster(SampleModel sm, DataBuffer db, Point location) {
    return Raster.createWritableRaster(sm, db, location);
  }

  public static WritableRaster createWritableRaster(SampleModel sm, Point location) {
    return Raster.createWritableRaster(sm, location);
  }
}
