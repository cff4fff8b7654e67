/* Stand-in for Oracle XDB's oracle.xdb.dom.XDBDocument (not Oracle's code): an XMLDocument parsed from a string. */
package oracle.xdb.dom;

import java.io.IOException;
import java.io.StringReader;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import org.xml.sax.SAXException;

public class XDBDocument extends XMLDocument {
  public XDBDocument(String xml) throws SAXException, IOException {
    super(parse(xml));
  }

  private static XMLDocument parse(String xml) throws SAXException, IOException {
    DOMParser p = new DOMParser();
    p.parse(new StringReader(xml));
    return p.getDocument();
  }
}
