package oracle.ord.media.metadata;

import static org.junit.Assert.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import javax.imageio.ImageIO;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.ord.media.metadata.img.JPEGHandler;
import oracle.sql.BLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import org.junit.Test;

/** JPEGHandler on its own, until MetaCore and MetaAdapter build. */
public class JPEGHandlerTest {
  private static String get(byte[] jpeg, int type) throws Exception {
    StringWriter w = new StringWriter();
    for (Object d : new JPEGHandler().getMetadata(new ByteArraySeekableStream(jpeg), type)) {
      ((XMLDocument) d).print(w);
    }
    return w.toString();
  }

  @Test
  public void getsIptcExifAndXmp() throws Exception {
    String all = get(MetaJpeg.full(), 14);
    assertTrue(all, all.matches(".*<iptcMetadata .*<ObjectName tag=\"5\">Sunset</ObjectName>"
        + "<Keywords tag=\"25\">sea</Keywords><Keywords tag=\"25\">sky</Keywords><ByLine tag=\"80\">Zoë</ByLine>.*"
        + "<exifMetadata .*<Make tag=\"271\">Acme</Make>.*2024-05-06T07:08:09.*<Mode>Auto</Mode>.*"
        + "<GPSLatitude tag=\"2\">48.5</GPSLatitude><GPSProcessingMethod tag=\"27\">GPS</GPSProcessingMethod>.*"
        + "<xmpMetadata .*<dc:title>Old</dc:title>.*"));
    assertEquals(get(MetaJpeg.full(), 8), all.substring(all.indexOf("<?xml", all.indexOf("<exifMetadata"))));
    try {
      get(MetaJpeg.jpeg(0xE1, MetaJpeg.cat("http://ns.adobe.com/xap/1.0/\0",
          "<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?><a/>".getBytes())), 8);
      fail();
    } catch (RuntimeImgException e) {
      assertEquals(213, e.getImgException().getErrorCode());
    }
  }

  @Test
  public void putReplacesXmp() throws Exception {
    for (String enc : new String[] {"UTF-8", "UTF-16"}) {
      DOMParser p = new DOMParser();
      p.setPreserveWhitespace(false);
      p.parse(new StringReader("<xmpMetadata>\n " + String.format(MetaJpeg.RDF, "New") + "</xmpMetadata>"));
      BLOB out = new BLOB();
      ExtBlobOutputStream os = new ExtBlobOutputStream(out);
      new JPEGHandler().putMetadata(new ByteArraySeekableStream(MetaJpeg.full()), os, p.getDocument(), 8, enc);
      os.close();
      byte[] r = out.getBytes(1, (int) out.length());
      assertEquals(16, ImageIO.read(new ByteArrayInputStream(r)).getWidth());
      String xmp = get(r, 8);
      assertTrue(xmp, xmp.contains("<dc:title>New</dc:title>") && !xmp.contains("Old"));
      assertTrue(get(r, 6).contains("Sunset"));
    }
  }
}
