/* Stand-in for JAI's javax.media.jai.RenderedOp (not Sun's code): a named operation, its parameter block and
   the image it computed (at creation); properties not set on it come from source 0. */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class RenderedOp extends PlanarImage {
  private final String name;
  private final ParameterBlock block;
  private final RenderedImage image;

  RenderedOp(String name, ParameterBlock block, RenderedImage image) {
    this.name = name;
    this.block = block;
    this.image = image;
    setLayout(image);
  }

  public String getOperationName() { return name; }

  public Object getSourceObject(int index) { return block.getSource(index); }

  public int getNumSources() { return block.getNumSources(); }

  private RenderedImage source() {
    return block.getNumSources() > 0 && block.getSource(0) instanceof RenderedImage
      ? (RenderedImage) block.getSource(0) : null;
  }

  public Raster getTile(int tileX, int tileY) { return image.getTile(tileX, tileY); }

  public Raster getData() { return image.getData(); }

  public Raster getData(Rectangle r) { return image.getData(r); }

  public WritableRaster copyData(WritableRaster r) { return image.copyData(r); }

  public Object getProperty(String name) {
    Object v = super.getProperty(name);
    return v == Image.UndefinedProperty && source() != null ? source().getProperty(name) : v;
  }

  public String[] getPropertyNames() {
    Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (String[] a : new String[][] {super.getPropertyNames(), source() == null ? null : source().getPropertyNames()})
      if (a != null) names.addAll(Arrays.asList(a));
    return names.isEmpty() ? null : names.toArray(new String[0]);
  }
}
