/*
 * Parses an XMP xpacket held in a byte-array stream into an XMLDocument whose xmpMetadata root
 * wraps the packet's RDF node, and writes a stored document back out as a padded xpacket. Reading
 * finds the header's encoding from the "<?xpacket begin=" prefix in UTF-8 or UTF-16, then from the
 * byte order mark in the begin value, checks the id attribute and parses the whole buffer with a
 * DOM parser. The int constructor is for reading and the Document constructor for writing.
 * putMetadata records the written packet length, which getOutputLength returns afterwards.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The XMP implementation class reads XMP data from a input stream and
 * returns an XMLDocument of the XMP data.  If the input stream does not
 * contain XMP data, it returns null.  
 */
public class MetaXMP implements MetaHandler {
  /**
   * Set only by the Document constructor; putMetadata treats the first child of its root as the
   * RDF node.
   */
  private Document m_xmlData = null;
  /**
   * Byte length of the last packet written by putMetadata, or 0 before any write.
   */
  private long m_lXPacket = 0;
  /**
   * Only values 1 to 4 enable parsing, so an instance built from a Document returns null from
   * getMetadata.
   */
  private int m_imgFormat = 0;

  private static final int MIN_READ_XMP_PACKET = 69;

  private static final byte SINGLE_QUOTE = 0x27;
  private static final byte DOUBLE_QUOTE = 0x22;

  private static DebugPrinter debugPrinter = new DebugPrinter(3);


  public MetaXMP(int imgFormat) {
    m_imgFormat = imgFormat;
  }

  public MetaXMP(Document xmpData) {
    m_xmlData = xmpData;
  }

  @Override
  public XMLDocument getMetadata(SeekableStream stream) throws IOException {
    XMLDocument xmpDoc = null;
    switch (m_imgFormat) {
      case 1:
      case 2:
      case 3:
      case 4:
        // The private overload needs the packet as one byte array, so other stream types are
        // rejected.
        if (!(stream instanceof ByteArraySeekableStream)) {
          throw new RuntimeImgException(
            "stream not instance of ByteArraySeekableStream", 209);
        }
        xmpDoc = getMetadata((ByteArraySeekableStream) stream);
        break;
      default:
        break;
    }
    return xmpDoc;
  }

  private XMLDocument getMetadata(ByteArraySeekableStream stream) {
    int len = (int) stream.length();
    try {
      byte[] buff = new byte[len];
      stream.readFully(buff);
      String charset = null;
      int pos = 0;

      // Find the encoding of the xpacket header
      String begin = "<?xpacket begin=";
      int beginLen = begin.length();
      // A UTF-8 header makes pos 16; a UTF-16 header takes two bytes per char, making pos 32. If
      // neither matches, pos stays 0 and the data is not treated as XMP.
      if (0 == begin.compareTo(new String(buff, 0, beginLen, "UTF-8"))) {
        pos = beginLen;
      } else {
        int utf16Len = beginLen * 2;
        if (0 == begin.compareTo(new String(buff, 0, utf16Len, "UTF-16LE"))) {
          pos = utf16Len;
        } else if (0 == begin.compareTo(new String(buff, 0, utf16Len, "UTF-16BE"))) {
          pos = utf16Len;
        }
      }
      if (0 == pos) {
        return null;
      }

      // the quote around the begin attribute value
      if (0 == buff[pos]) {
        pos++;
      }
      byte quote = buff[pos];
      if (SINGLE_QUOTE != quote && DOUBLE_QUOTE != quote) {
        throw new RuntimeImgException("xpacket begin missing quote", 208);
      }
      pos++;
      if (0 == buff[pos]) {
        pos++;
      }

      // The begin attribute value is a byte order mark, or empty for UTF-8
      int[] bom = new int[5];
      bom[0] = buff[pos] & 0xff;
      bom[1] = buff[pos + 1] & 0xff;
      bom[2] = buff[pos + 2] & 0xff;
      bom[3] = buff[pos + 3] & 0xff;
      bom[4] = buff[pos + 4] & 0xff;
      // Examples: EF BB BF then the quote gives UTF-8 and pos += 4 lands past the closing quote;
      // an immediate quote means an empty value, read as UTF-8; FE FF 00 quote gives UTF-16BE; FF
      // FE quote 00 gives UTF-16LE.
      switch (bom[0]) {
        case 0x00:
          if (0 == bom[1] && 0xFE == bom[2] && 0xFF == bom[3] && quote == bom[4]) {
            charset = "UTF-32BE";
            pos += 5;
          }
          break;
        case DOUBLE_QUOTE:
        case SINGLE_QUOTE:
          charset = "UTF-8";
          pos++;
          break;
        case 0xEF:
          if (0xBB == bom[1] && 0xBF == bom[2] && quote == bom[3]) {
            charset = "UTF-8";
            pos += 4;
          }
          break;
        case 0xFE:
          if (0xFF == bom[1] && 0 == bom[2] && quote == bom[3]) {
            charset = "UTF-16BE";
            pos += 4;
          }
          break;
        case 0xFF:
          if (0xFE == bom[1] && quote == bom[2] && 0 == bom[3]) {
            charset = "UTF-16LE";
            pos += 4;
            break;
          }
          if (0xFE == bom[1] && 0 == bom[2] && 0 == bom[3] && quote == bom[4]) {
            charset = "UTF-32LE";
            pos += 5;
          }
          break;
        default:
          break;
      }
      if (null == charset) {
        throw new RuntimeImgException("char set not found", 202);
      }
      // UTF-32 marks are still recognised, so that they fail with this clearer message rather than
      // "char set not found".
      if (charset.indexOf("UTF-32") >= 0) {
        throw new RuntimeImgException("UTF-32 not supported", 202);
      }

      // The id attribute must follow the begin attribute
      String id = " id='W5M0MpCehiHzreSzNTczkc9d'";
      int idLen = id.length();
      // The id string is 30 chars, so in UTF-16 it spans 60 bytes.
      if (0 != charset.compareTo("UTF-8")) {
        idLen *= 2;
      }
      if (pos + idLen > buff.length) {
        return null;
      }
      // Double quotes are turned into single ones, so either quoting style matches.
      if (0 != new String(buff, pos, idLen, charset).replace('"', '\'').compareTo(id)) {
        return null;
      }

      // The whole buffer is decoded, header included, so the parser sees the xpacket processing
      // instructions too.
      String xpacket = new String(buff, charset);
      DOMParser parser = new DOMParser();
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      // never load external entities
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      parser.parse(new StringReader(xpacket));
      // Only the first rdf:RDF element, found by namespace, is kept; any others are dropped.
      Node rdf = parser.getDocument().getElementsByTagNameNS(
          "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF").item(0);
      if (null == rdf) {
        throw new RuntimeImgException("XMP packet does not contain an RDF node", 213);
      }

      // Wrap the RDF node in an xmpMetadata root element
      XMLDocument xmpDoc = new XMLDocument();
      // adoptNode moves the RDF subtree from the parser's document into the new one, so it can be
      // appended under the new root.
      Node adopted = xmpDoc.adoptNode(rdf);
      Element root = xmpDoc.createElement("xmpMetadata");
      root.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/xmp");
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                          "xsi:schemaLocation",
                          "http://xmlns.oracle.com/ord/meta/xmp http://xmlns.oracle.com/ord/meta/xmp");
      root.appendChild(adopted);
      xmpDoc.appendChild(root);
      return xmpDoc;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeImgException(e.toString(), 202, e);
    } catch (RuntimeImgException e) {
      throw e;
    } catch (XMLParseException e) {
      throw new RuntimeImgException("XMP data did not contain valid RDF\n" + e.toString(), 208, e);
    } catch (Exception e) {
      throw new RuntimeImgException(e.toString(), 208, e);
    }
  }

  @Override
  public int getFormatType() {
    return 8;
  }

  @Override
  public void putMetadata(SeekableOutputStream out, String encoding, long maxSize)
       throws IOException {
    if (encoding == null) {
      throw new RuntimeImgException("Null encoding", 212);
    }
    // A value of -1 means no limit; any other value below 100 is rejected.
    if (maxSize != -1 && maxSize < 100) {
      throw new RuntimeImgException("maxsize " + maxSize + " too small", 204);
    }
    // Any encoding other than UTF-8 and UTF-16BE gets the FF FE little-endian mark below.
    String enc = encoding.toUpperCase(Locale.US);
    // UTF-16 is written big-endian
    if ("UTF-16".equals(enc)) {
      enc = "UTF-16BE";
    }
    try {
      // The xpacket is always appended at the end of the stream
      long startPos = out.getFilePointer();
      long endPos = out.length();
      if (endPos != startPos) {
        out.seek(endPos);
        startPos = out.getFilePointer();
      }
      out.write("<?xpacket begin='".getBytes(enc));
      // byte order mark
      if ("UTF-8".equals(enc)) {
        out.write(0xEF);
        out.write(0xBB);
        out.write(0xBF);
      } else if ("UTF-16BE".equals(enc)) {
        out.write(0xFE);
        out.write(0xFF);
      } else {
        out.write(0xFF);
        out.write(0xFE);
      }
      out.write("' id='W5M0MpCehiHzreSzNTczkc9d'?>".getBytes(enc));
      Node rdf = m_xmlData.getDocumentElement().getFirstChild();
      out.write("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">".getBytes(enc));
      rdf.normalize();
      ByteArrayOutputStream rdfBytes = new ByteArrayOutputStream();
      ((XMLNode) rdf).print(rdfBytes, enc);
      rdfBytes.writeTo(out);
      out.write("</x:xmpmeta>".getBytes(enc));

      // Example for UTF-8: contentLen 1000 and maxSize 65502 give packetLen 1019 (end tag 19) and
      // padBytes min(64483, 2000) = 2000. With maxSize -1, maxSize becomes 17000 and padding is
      // still 2000. In UTF-16, packetLen is contentLen + 38 and at most 4000 bytes, or 2000
      // spaces, are added.
      long contentLen = out.getFilePointer() - startPos;
      int padding = 2000;
      int endTagLen = "<?xpacket end='w'?>".length();
      if (maxSize == -1) {
        maxSize = contentLen + padding * 8;
      }
      long packetLen;
      long padBytes;
      long padChars;
      if ("UTF-8".equals(enc)) {
        packetLen = contentLen + endTagLen;
        padBytes = Math.min(maxSize - packetLen, padding);
        padChars = padBytes;
      } else {
        packetLen = contentLen + endTagLen * 2;
        padBytes = Math.min(maxSize - packetLen, padding * 2);
        padChars = padBytes / 2;
      }
      // If maxSize cannot hold the packet, the partly written packet is cut back to startPos
      // before throwing, so the output keeps no fragment.
      if (padBytes < 0) {
        out.truncate(startPos);
        throw new RuntimeImgException("maxsize " + maxSize
          + " too small for xpacket size " + packetLen, 204);
      }
      // pad with spaces so the packet can be edited in place
      byte[] space = " ".getBytes(enc);
      if (padBytes > 0) {
        for (int i = 0; i < padChars; i++) {
          out.write(space);
        }
      }
      out.write("<?xpacket end='w'?>".getBytes(enc));
      // This covers the header, byte order mark, content, padding and end tag.
      m_lXPacket = out.getFilePointer() - startPos;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeImgException("String.getBytes does not take encoding " + enc, 202, e);
    }
  }

  @Override
  public long getOutputLength() {
    return m_lXPacket;
  }
}
