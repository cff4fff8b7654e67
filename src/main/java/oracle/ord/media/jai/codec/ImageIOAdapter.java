package oracle.ord.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Finds ImageIO plugins for the codecs.
 */
public class ImageIOAdapter
{
  /**
   * The reader of a format, the JDK's own ("core") one when there are
   * several; null when there is none.
   */
  public static ImageReader getImageReaderByFormat(String formatName)
  {
    ImageReader first = null;
    for (Iterator i = ImageIO.getImageReadersByFormatName(formatName); i.hasNext(); ) {
      ImageReader r = (ImageReader)i.next();
      if (r.getClass().getName().startsWith("com.sun.imageio.plugins."))
        return r;
      if (first == null)
        first = r;
    }
    return first;
  }
}
