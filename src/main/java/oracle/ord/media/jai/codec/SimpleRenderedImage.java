package oracle.ord.media.jai.codec;

import java.awt.Image;
import java.util.Hashtable;

import javax.media.jai.PlanarImage;

/**
 *  Base of the decoded images: a PlanarImage described by the protected
 *  fields that the subclass sets, whose properties are the protected table
 *  the subclass fills. Subclasses supply getTile.
 */
public abstract class SimpleRenderedImage extends PlanarImage
{
  protected Hashtable properties = new Hashtable();

  public Object getProperty(String name)
  {
    Object value = properties.get(name);
    return value == null ? Image.UndefinedProperty : value;
  }

  public String[] getPropertyNames()
  {
    return properties.isEmpty() ? null : (String[])properties.keySet().toArray(new String[0]);
  }

  public void setProperty(String name, Object value)
  {
    properties.put(name, value);
  }
}
