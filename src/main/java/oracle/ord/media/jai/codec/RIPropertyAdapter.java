/*
 * Lets properties be attached to any RenderedImage. setProperty stores them in its own table, and
 * lookups consult that table before the wrapped image. Every other RenderedImage call passes
 * straight to the wrapped image, so pixels, layout and tiles stay its own.
 */
package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 *  Wraps a RenderedImage that cannot hold properties of its own: the
 *  properties set here come first, the others come from the image.
 */
public class RIPropertyAdapter implements RenderedImage
{
  private final RenderedImage image;
  private final Hashtable properties = new Hashtable();

  public RIPropertyAdapter(RenderedImage image)
  {
    this.image = image;
  }

  public void setProperty(String name, Object value)
  {
    // Hashtable rejects null names and values, so a null value throws NullPointerException rather
    // than removing the property.
    properties.put(name, value);
  }

  public Object getProperty(String name)
  {
    Object value = properties.get(name);
    // Because the table never holds null, a null here means the name was never set here, and the
    // wrapped image answers instead.
    return value == null ? image.getProperty(name) : value;
  }

  public String[] getPropertyNames()
  {
    // The insertion-ordered set lists own names first and drops a name that both sides hold.
    Set names = new LinkedHashSet(properties.keySet());
    String[] own = image.getPropertyNames();
    for (int i = 0; own != null && i < own.length; i++)
      names.add(own[i]);
    // With no names at all this returns null rather than an empty array.
    return names.isEmpty() ? null : (String[])names.toArray(new String[0]);
  }

  public Vector<RenderedImage> getSources() { return image.getSources(); }
  public ColorModel getColorModel() { return image.getColorModel(); }
  public SampleModel getSampleModel() { return image.getSampleModel(); }
  public int getWidth() { return image.getWidth(); }
  public int getHeight() { return image.getHeight(); }
  public int getMinX() { return image.getMinX(); }
  public int getMinY() { return image.getMinY(); }
  public int getNumXTiles() { return image.getNumXTiles(); }
  public int getNumYTiles() { return image.getNumYTiles(); }
  public int getMinTileX() { return image.getMinTileX(); }
  public int getMinTileY() { return image.getMinTileY(); }
  public int getTileWidth() { return image.getTileWidth(); }
  public int getTileHeight() { return image.getTileHeight(); }
  public int getTileGridXOffset() { return image.getTileGridXOffset(); }
  public int getTileGridYOffset() { return image.getTileGridYOffset(); }
  public Raster getTile(int tileX, int tileY) { return image.getTile(tileX, tileY); }
  public Raster getData() { return image.getData(); }
  public Raster getData(Rectangle rect) { return image.getData(rect); }
  public WritableRaster copyData(WritableRaster raster) { return image.copyData(raster); }
}
