/*
 * Parses a DICOM code sequence and renders the collected items as text, as an XML fragment or as
 * DOM elements; each item carries a code value, a coding scheme, an optional scheme version and a
 * code meaning. readELE and readILE reset the state with init, then hand off to readCSQ. readCSQ
 * walks either a fixed byte count or up to the sequence delimitation tag, calling readItem once
 * per item. readItem scans one item's elements and writes the four code attributes into slot
 * num_entry_; only after the item ends does it advance num_entry_, growing the parallel arrays
 * when full. Nested undefined-length elements re-enter readCSQ on this same object, so their items
 * join the same arrays, and DicomEngine conformance checking decides whether malformed structure
 * throws or is only logged.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrDef;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of DicomDt for the code sequence datatype.
 * The code value, coding scheme, coding scheme version and code meaning
 * of each item are stored in parallel arrays.
 */
public class DicomDtCSQ implements DicomDt
{
  // Valid only when parsing has succeeded
  String []code_val_;
  /**
   * Index i of each of the four arrays belongs to item i; init and the resize in readItem always
   * replace all four together, so they keep one length.
   */
  String []code_scheme_;
  String []code_meaning_;
  String []code_version_;

  /**
   * Value of a 32-bit length field that means undefined length: the content then ends at a
   * delimitation tag instead of after a byte count.
   */
  static final long VARIABLE_LENGTH_INDICATOR = 0xffffffffL;

  /**
   * Count of completed items. Slot num_entry_ of each array holds the item still being read, and
   * it stays within bounds because readItem doubles the arrays as soon as the count reaches their
   * length.
   */
  int num_entry_;
  
// Constructor
  public DicomDtCSQ()
  {
    init();
  }  

  // getDtName
  public String getDtName()
  {
    return new String("CodeSeQuence");
  }

  // getDtID
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_CSQ;
  }

  // getVR
  public String getVR()
  {
    return new String("CSQ");
  }

  // getDtTag
  public String getDtTag()
  {
    return new String("CODE_SQ");
  }

  // readIBE
  public void readIBE(DicomDataStream s, long attr_len) 
    throws DicomDtException
  {
    // Earlier items are cleared before rejecting big-endian input, so after this exception the
    // object reports no entries.
    init();
    throw new DicomDtException("Not support reading IBE for CSQ data type");
  }

  // readEBE
  public void readEBE(DicomDataStream s, long attr_len) 
    throws DicomDtException
  {
    init();
    throw new DicomDtException("Not support reading EBE for CSQ data type");
  }

  // readELE
  public void readELE(DicomDataStream s, long attr_len) 
    throws DicomDtException 
  {
    init();
    // Explicit VR: readItem then reads a two-letter VR after each element tag to find the size of
    // the length field.
    readCSQ( s, attr_len, true);
  }

  // readILE
  public void readILE(DicomDataStream s, long attr_len) 
    throws DicomDtException
  {
    init();
    // Implicit VR: readItem reads every element length as a four-byte field.
    readCSQ( s, attr_len, false);
  }

  // Reads the items of a code sequence, either up to attr_len bytes or
  // up to the sequence delimitation tag for a variable length sequence
  private void readCSQ( DicomDataStream s, long attr_len, boolean explicit_vr)
    throws DicomDtException
  {
    int variable_length = 0;
    long fp;
    long new_fp;

    // Example: attr_len 0xFFFFFFFF takes the delimiter loop below, while attr_len 40 takes the
    // byte-count loop.
    if ( attr_len == VARIABLE_LENGTH_INDICATOR)
      variable_length = 1;

    PrintWriter wr = s.getMessageStream();
    try {
      // Start of the sequence content: it is used to measure how many bytes were consumed and as
      // the restart point when resynchronising.
      fp = s.getFilePointer();
      if ( variable_length != 0) {
        // Each pass first probes for the sequence delimitation tag followed by a zero length,
        // which ends the sequence. Otherwise it returns to the position saved before the probe and
        // reads one more item; a false result from readItem leaves the loop.
        do { 
          new_fp = s.getFilePointer();
          wr.println("search for tag (FFFE,E0DD)");
          wr.flush();
          if ( s.readTag( 0xfffe, 0xe0dd)) {
            if ( s.readTag( 0x0000, 0x0000)) {
              wr.println("reach the end of a variable length attribute");
              wr.flush();
              return ; /* normal exit */
            } else {
              wr.println(" ####ERROR#####: sequence delimitation tag followed by a non-zero length.");
              wr.flush();
              // With conformance checking off, a delimiter with a non-zero length is treated as
              // not found, and an item read is attempted from the same position.
              if ( DicomEngine.isConformanceCheckingEnabled() != false)
                throw new DicomDtException("Sequence delimitation tag followed by a non-zero length", 
                                              DicomException.DICOM_EXCEPTION_PARSE_ERR);
            }
          } // endif
          // reposition the stream
          s.seek(new_fp);
        } while(readItem( s, explicit_vr) != false);

        // Not able to read an item in a code sequence with variable length
        // try to find sequence delimitator, which will allow to continue
        // parsing the file
        wr.println("#### WARNING #### failed to read an item in variable length code sequence, abort");
        wr.flush();
        // Rewind to the sequence start and let skipSeqDelim search forward for the delimiter, so
        // parsing of the following attributes can continue; items already read stay counted.
        s.seek(fp);
        if ( s.skipSeqDelim() == false) {
          throw new DicomDtException("Assertion error, couldn't find sequence delimitator within a variable length code sequence", 
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
        } else  
          return;
      } else {
        boolean failed_item = false;
        // Reads items until at least attr_len bytes are consumed; a failed item is only noted and
        // the loop keeps going.
        while ((s.getFilePointer()- fp) < attr_len) { 
          if ( readItem( s, explicit_vr) == false) {
            failed_item = true;
          }
        } 

        // Example: attr_len 40 with two 20-byte items ends exactly at 40 and succeeds. Ending at
        // 44 throws if any item failed, and otherwise only logs a warning.
        if ( (s.getFilePointer()-fp) == attr_len)
          return; /* the sequence was parsed correctly */
        else { 
          // there is a problem
          if ( failed_item == true) {
            throw new DicomDtException("Parse error reading a code sequence",
                                        DicomException.DICOM_EXCEPTION_PARSE_ERR);
          } else {
            wr.println("#### WARNING #### incorrect attribute length, possible  parse error");
            wr.flush();
            return;
          }
        }
      }
    } catch (IOException e) {
      // I/O failures are wrapped so callers only see DicomDtException.
      throw new DicomDtException(
                    "Parsing code sequence datatype failed with IOException.", e);
    } 
  }

  // getLength
  public int getLength()
  {
    // not meaningful for SQ datatype
    return -1;
  }
  
  // getValue
  public Object getValue()
  {
    // The items are not returned as a value: callers get a fixed warning text and must use
    // toString, toXmlString or addToXmlDoc for the content.
    String info = new String(" ###WARNING### code sequence datatype");

    return info;
  }

  // getValue(int index)
  public Object getValue(int index)
  {
    // Only index 0 exists, and it gives the same warning text as getValue().
    if ( index == 0)
      return getValue();

    return null;
  }

  // toString
  public String toString()
  {
    String str;
    // No items gives null rather than an empty string; each item prints as
    // index:<value,scheme,meaning,version>, with null for absent fields.
    if ( num_entry_ == 0)
      return null;
    str = new String("");
    for ( int i = 0; i< num_entry_ ; i++) {
      str += (i + 
              ":<" + code_val_[i] + 
              "," + code_scheme_[i] + 
              "," + code_meaning_[i] + 
              "," + code_version_[i] + 
              ">");
    }
    return (str);
  }

  // toXmlString
  public String toXmlString() throws DicomDtException 
  {
    String str;

    // No items yields an empty string here, unlike toString, which returns null.
    if ( num_entry_ == 0)
      return new String("");

    str = new String("\n");

    for ( int i = 0; i< num_entry_ ; i++) {

      // Code value and scheme are required. With conformance checking on, a missing one throws;
      // otherwise the item is skipped, but later items keep their own i+1, so numbering can jump,
      // e.g. 1 then 3.
      if (((code_val_[i] == null) || code_scheme_[i] == null)) {
        if ( DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Validation failture, missing code value or code scheme for a code sequence");
        else 
          continue; /* ignore this entry */
      }

      str += "      <CODE_SEQUENCE>\n";
      str += "        <ITEM_NUMBER>" + (i+1) + "</ITEM_NUMBER>\n";
      if ( code_val_[i] != null)
        str += "        <CODE_VALUE>" + escapeXmlText(code_val_[i]) + "</CODE_VALUE>\n";
      // Version and meaning are optional, and absent fields are left out. Each text goes through
      // escapeXmlText because it is spliced directly into the markup.
      if ( code_scheme_[i] != null)
        str += "        <CODING_SCHEME>" + escapeXmlText(code_scheme_[i]) + "</CODING_SCHEME>\n";
      if ( code_version_[i] != null)
        str += "        <CODING_SCHEME_VERSION>" + escapeXmlText(code_version_[i]) + "</CODING_SCHEME_VERSION>\n";
      if ( code_meaning_[i] != null)
        str += "        <CODING_MEANING>" + escapeXmlText(code_meaning_[i]) + "</CODING_MEANING>\n";
      str += "      </CODE_SEQUENCE>\n";
    }
    return (str + "    ");
  }

  // encodes the characters that have a special meaning in XML text
  private static String escapeXmlText( String text)
  {
    // Replaces the five XML special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c. The
    // buffer starts at the input length because output is never shorter; callers pass only
    // non-null text.
    StringBuffer buf = new StringBuffer( text.length());
    for ( int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch ( c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&apos;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  // toXmlString(int index)
  public String toXmlString(int index) 
    throws DicomDtException
  {
    // All items form one value, so only index 0 is accepted.
    if ( index != 0)
      throw new DicomDtException("Wrong code path, multivalued datatype not allowed for CSQ");

    return toXmlString();

  }

  // add the parsed data to a XML document
  public void addToXmlDoc( Document doc, Node parent, int index) 
    throws DicomDtException
  {
    // Builds the same structure as toXmlString, one CODE_SEQUENCE element per item appended to
    // parent, with the same skip-or-throw rule and numbering. DOM text nodes take the raw strings,
    // so no escaping is done here; no items adds nothing.
    if ( num_entry_ == 0)
      return;
    for ( int k = 0; k< num_entry_; k++) {
      if (((code_val_[k] == null) || code_scheme_[k] == null)) {
        if ( DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Validation failture, missing code value or code scheme for a code sequence");
        else 
          continue; /* ignore this entry */
      }

      Element code_elem = doc.createElement( "CODE_SEQUENCE");
      Element item_elem, eb_elem;
      item_elem = doc.createElement( "ITEM_NUMBER");
      item_elem.appendChild( doc.createTextNode( Integer.toString(k+1)));
      code_elem.appendChild( item_elem);

      if ( code_val_[k] != null) {
        eb_elem = doc.createElement( "CODE_VALUE");
        eb_elem.appendChild( doc.createTextNode( code_val_[k]));
        code_elem.appendChild( eb_elem);
      }
      if ( code_scheme_[k] != null) {
        eb_elem = doc.createElement( "CODING_SCHEME");
        eb_elem.appendChild( doc.createTextNode( code_scheme_[k]));
        code_elem.appendChild( eb_elem);
      }
      if ( code_version_[k] != null) {
        eb_elem = doc.createElement( "CODING_SCHEME_VERSION");
        eb_elem.appendChild( doc.createTextNode( code_version_[k]));
        code_elem.appendChild( eb_elem);
      }
      if ( code_meaning_[k] != null) {
        eb_elem = doc.createElement( "CODING_MEANING");
        eb_elem.appendChild( doc.createTextNode( code_meaning_[k]));
        code_elem.appendChild( eb_elem);
      }
      parent.appendChild( code_elem);
    }
    return; 
  }

  //  
  private boolean readItem( DicomDataStream s, boolean explicit_vr) 
    throws DicomDtException, IOException
  {
    // Reads one item of the code sequence; the item must start with
    // the item tag (FFFE,E000)
    PrintWriter wr = s.getMessageStream();

    // Returns false when the item tag is absent with checking off, or when a nested
    // undefined-length element fails inside a fixed-length item. Otherwise it consumes the item,
    // commits it by raising num_entry_ and returns true.
    if ( !s.readTag( 0xfffe, 0xe000)) {
      wr.println(" ####ERROR#####: Could not find item tag");
      wr.flush();
      if ( DicomEngine.isConformanceCheckingEnabled())
        throw new DicomDtException("Missing item tag in CSQ datatype");
      return false;
    }

    // Data type ids used to decode the two two-byte halves of each element tag.
    int group_dt = DicomDtDef.lookupDT("GROUP_NUM");
    int elem_dt = DicomDtDef.lookupDT("ELEM_NUM");
    DicomDt dt1, dt2;

    // Get the item length
    long item_len = s.readUnsignedIntLE();
    // Item content start: byte counts against item_len are measured from here, and it is the point
    // from which a failed item is skipped.
    long fp = s.getFilePointer();

    boolean has_delimitator = false;
    if ( item_len == VARIABLE_LENGTH_INDICATOR)   
      has_delimitator = true;

    // For a fixed length the loop stops when exactly item_len bytes are consumed; for an undefined
    // length only the item delimitation tag breaks out. Example: item_len 24 holding two 12-byte
    // elements stops after the second element.
    while ( has_delimitator || ((s.getFilePointer()-fp) != item_len)) {

      // Overshooting item_len means the element lengths disagree with the item length; the loop
      // stops and the item is still counted.
      if ( (has_delimitator == false) && ((s.getFilePointer()-fp) > item_len)) {
        wr.println(" ####WARNING#####: incorrect item length, has read beyond the end of an item");
        wr.flush();
        break;
      } else if ( has_delimitator) {
        // The item is of variable length, need to find the item delimitation tag.
        long old_fp = s.getFilePointer();
        // An item delimitation tag with a zero length ends the item, while a non-zero length
        // always throws, whatever the conformance setting. With no tag, the stream is moved back
        // so the element can be read.
        if ( s.readTag(0xfffe, 0xe00d)) {
          if ( s.readTag(0x0000, 0x0000)) {
            break;
          } else {
            wr.println(" ####ERROR#####: item delimitation tag followed by a non-zero item length.");
            wr.flush();
            throw new DicomDtException("Item delimitation tag followed by a non-zero item length", 
                                          DicomException.DICOM_EXCEPTION_PARSE_ERR);
          } 
        } 
        s.seek(old_fp);
      }
      // both GROUP_NUM and ELEM_NUM are always two bytes and little end
      // the file stream encoding scheme has no effect here
      dt1 = s.readDicomDtILE( group_dt, 2);
      dt2 = s.readDicomDtILE( elem_dt, 2);

      // Both tag halves come back from their data types as Integer values.
      int attr_group = ((Integer)dt1.getValue()).intValue();
      int attr_elem = ((Integer)dt2.getValue()).intValue();

      wr.println("SQ item attr tag (" +
                       dt1.toXmlString() + "," + 
                       dt2.toXmlString() + 
                       ")");  
      wr.flush();

      // Anatomical region code sequences are read and stored in the stream.
      try { 
        // Two attributes are parsed fully through their attribute definitions and handed to the
        // stream through setAnatomicalRegion and setAnatomicalRegionCSQ rather than stored here.
        // The continue bypasses the generic length handling below, leaving the attribute reader to
        // consume the rest of the element.
        if ( (attr_group == 8) && (attr_elem == 0x2218)) {
          wr.println("Anatomical Region Code Seq");
          wr.flush();
          DicomAttr attr = DicomAttrDef.getAttr(attr_group, attr_elem);
          DicomAttrValue attrvalue = null;
          if ( explicit_vr)
            attrvalue = attr.readAttrELE(s);
          else 
            attrvalue = attr.readAttrILE(s);
          s.setAnatomicalRegion(attrvalue);
          continue;
        }
        if ( (attr_group == 0x20) && (attr_elem == 0x9072)) {
          DicomAttr attr = DicomAttrDef.getAttr(attr_group, attr_elem);
          DicomAttrValue attrvalue = null;
          if ( explicit_vr)
            attrvalue = attr.readAttrELE(s);
          else 
            attrvalue = attr.readAttrILE(s);
          s.setAnatomicalRegionCSQ(attrvalue);
          continue;
        }
      } catch ( DicomException e) {
        throw new DicomDtException( e, DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }

      long attr_len = 0;
      // In explicit VR, OB, OF, OW, SQ, UT and UN have two reserved bytes and then a four-byte
      // length; every other VR has a two-byte length.
      if ( explicit_vr) {  // explicit file stream
        String vr_attr = s.readString( 2);
        if ( vr_attr.equals("OB") || vr_attr.equals("OF") || vr_attr.equals("OW")
            || vr_attr.equals("SQ") || vr_attr.equals("UT") || vr_attr.equals("UN") )
        {
          s.skip( 2);
          attr_len = s.readUnsignedIntLE();
        } else {
          attr_len = s.readUnsignedShortLE();
        }
      } else { // Implicit file stream
        attr_len = s.readUnsignedIntLE();
      }

      // Odd lengths are rounded up to the next even number, e.g. 7 is read as 8; an undefined
      // length is left untouched.
      if ( (attr_len != VARIABLE_LENGTH_INDICATOR) && ((attr_len % 2) == 1)) {
        wr.print("     ###WARNING####: odd number for attribute length. attribute handler ELE " + attr_len);
        // force attr_len to be an even number
        attr_len = attr_len + 1;
      }

      DicomDt  mdata = null;

      // Code sequence attributes (0008,0100), (0008,0102), (0008,0103) and (0008,0104)
      if ( (attr_group == 8) && (
                                  (attr_elem == 0x0100)||
                                  (attr_elem == 0x0102)||
                                  (attr_elem == 0x0103)||
                                  (attr_elem == 0x0104)
                               )
         )
      {
        // read the value of the code sequence elements
        if ( attr_elem == 0x0100) { 
          // Each code attribute is written to slot num_entry_, the item still being built, so a
          // repeated attribute within one item overwrites the earlier value. Value, scheme and
          // version are decoded as SH, and the meaning as LO.
          if ( explicit_vr)
            mdata = s.readDicomDtELE( DicomDtDef.DICOM_DT_SH, attr_len);
          else
            mdata = s.readDicomDtILE( DicomDtDef.DICOM_DT_SH, attr_len);
          code_val_[ num_entry_] = (String)mdata.getValue();
          continue;
        }

        if ( attr_elem == 0x0102) { 
          if ( explicit_vr)
            mdata = s.readDicomDtELE( DicomDtDef.DICOM_DT_SH, attr_len);
          else
            mdata = s.readDicomDtILE( DicomDtDef.DICOM_DT_SH, attr_len);
          code_scheme_[ num_entry_] = (String)mdata.getValue();
          continue;
        } 

        if ( attr_elem == 0x0103 ) {
          if ( explicit_vr)
            mdata = s.readDicomDtELE( DicomDtDef.DICOM_DT_SH, attr_len);
          else
            mdata = s.readDicomDtILE( DicomDtDef.DICOM_DT_SH, attr_len);
          code_version_[num_entry_] = (String)mdata.getValue();
          continue;
        }

        if ( attr_elem == 0x0104 ) {
          if ( explicit_vr)
            mdata = s.readDicomDtELE( DicomDtDef.DICOM_DT_LO, attr_len);
          else
            mdata = s.readDicomDtILE( DicomDtDef.DICOM_DT_LO, attr_len);
          code_meaning_[ num_entry_] = (String)mdata.getValue();
          continue;
        }
      } else if ( attr_len == VARIABLE_LENGTH_INDICATOR) { // variable length element
        try {
          // Any other undefined-length element is walked by readCSQ on this same object, so items
          // it contains are added to these arrays.
          readCSQ( s, attr_len, explicit_vr);
          continue;
        } catch ( Exception e) {
          // Inside an undefined-length item there is no byte count to skip by, so the failure is
          // fatal. In a fixed-length item, the whole item is skipped by seeking to fp and moving
          // item_len bytes, and it is not counted.
          if ( has_delimitator)  //Nesting case
            throw new DicomDtException("Not able to read variable length attribute embedded within a" + 
                                        "variable length item", e);

          s.seek(fp);           //try to recover: the attribute is not parsed
          s.skip( item_len);    // Skip this item

          //Parsing of this item is not successful 
          return false;
        }
      } else {
        // Skip this attribute
        s.skip( attr_len);
        continue;
      }
    } // Finished looking for an item (length reached)

    // The item is committed only here. Example: with the initial five slots, completing the fifth
    // item makes num_entry_ 5, so all four arrays are doubled to 10 and copied, keeping slot
    // num_entry_ free for the next item.
    num_entry_++;
    if ( num_entry_ == code_val_.length)  // a straightforward resizing method
    {
      String [] tmp_code_val = new String[ num_entry_* 2];
      String [] tmp_code_scheme = new String[ num_entry_* 2];
      String [] tmp_code_version = new String[ num_entry_* 2];
      String [] tmp_code_meaning = new String[ num_entry_* 2];
      for ( int i=0;i<num_entry_;i++) {
        tmp_code_val[i] = code_val_[i];
        tmp_code_scheme[i] = code_scheme_[i];
        tmp_code_version[i] = code_version_[i];
        tmp_code_meaning[i] = code_meaning_[i];
      }
      code_val_ = tmp_code_val;
      code_scheme_ = tmp_code_scheme;
      code_version_ = tmp_code_version;
      code_meaning_ = tmp_code_meaning;
    }

    return true;
  }

  /**
   * Initialize this datatype
   */
  private void init()
  {
    // Each array starts with five slots and there are no items; every read method calls this
    // first, so each read starts empty.
    code_val_ = new String[5] ;
    code_scheme_ = new String[5] ;
    code_meaning_ = new String[5] ;
    code_version_ = new String[5] ;

    num_entry_ = 0;
  }
  /**
   * Returns 1 if this CSQ has at least one counted entry, 0 otherwise.
   * Unless conformance checking is enabled, entries with missing code scheme
   * or code value are not counted.
   */
  public int getNumEntry()
  {
    // Example: three items, two missing a scheme, with checking off gives count 2 and 3-2=1, so
    // the result is 1. With checking on, count stays 0.
    int count=0;
    for ( int i=0; i< num_entry_; i++)
      if (((code_val_[i] == null) || code_scheme_[i] == null)) {
        if ( DicomEngine.isConformanceCheckingEnabled() == false)
          count++;
      }

    if ( (num_entry_ - count) > 0)
      return 1; 
    else
      return 0;
  }

  public String getNonParsableValue()
  {
    return null;
  }

  public boolean isParsingSuccessful()
  {
    // Always reports success; parse problems in this type show up as exceptions or logged messages
    // instead.
    return true;
  }
}
