/* Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLNode (not Oracle's code): every node of the stand-in DOM
   (XMLDocument) is one. print writes the subtree with no XML declaration and no byte-order mark. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import org.w3c.dom.Node;

public interface XMLNode extends Node {
  void print(OutputStream out, String encoding) throws IOException;
}
