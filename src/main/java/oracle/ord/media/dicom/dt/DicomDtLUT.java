/*
 * Reads a lookup table of 16-bit slots and checks it against the three descriptor arrays the
 * stream returns from getRedLUD, getGreenLUD and getBlueLUD, so those must be available on the
 * stream before readILE runs. All three descriptors must agree, their entry count must not exceed
 * the slots in len, and the bit depth must be 8 or 16; that depth chooses how each slot is
 * decoded. With conformance checking on, any check failure throws; with it off, the stream is
 * moved back and the whole value is kept as raw text with the parse marked failed.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DicomDtLUT implements DicomDt
{
  int[] value_;
  boolean m_parsingSucc;
  String m_npv;

  public DicomDtLUT()
  {
    value_ = null;
    m_npv = null;
    m_parsingSucc = true;
  }

  public String getDtName()
  { return new String("color LookUp table");}

  public int getDtID()
  { return 19;}

  public String getVR()
  { return new String("LUT");}
  public String getDtTag()	{ return new String("LUT");}

  public void readIBE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("read IBE unsupported for LUT datatype");
  }

  public void readEBE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("read EBE unsupported for LUT datatype");
  }

  public void readELE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    readILE(dis, len);
  }

  public void readILE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    //sanity check
    PrintWriter ps = dis.getMessageStream();
    // A value under 2 bytes holds not even one slot; with checking off it is kept as raw text and
    // the read ends.
    try
    {
      if (len < 2)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Incorrect length specified for" + 
                                     " LUT datatype");
        else
        {
          m_npv = dis.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }
    }
    catch (IOException e)
    {
      throw new DicomDtException("read LUT datatype failed with IOException",
                                 e);
    }
    
    
    value_ = null;

    long curr_offset = 0;
    int[] red = null, green = null, blue = null;
    // Each slot is two bytes and odd lengths round down, so len 11 gives 5 slots; the 65536 cap
    // therefore allows len up to 131073.
    int num = (int)(len / 2);
    if (num > 65536)
      throw new DicomDtException("Lookup table too large, greater than 65536");


    try
    {
      // The start is recorded only when checking is off, because only that path seeks back to it.
      if ( !DicomEngine.isConformanceCheckingEnabled() ) //setting curr_offset
        curr_offset = dis.getFilePointer();

      // Sized from len before num may shrink to the descriptor count, so trailing slots can stay 0
      // yet still count in value_.length, getValue and toString.
      value_ = new int[num];

      red = dis.getRedLUD();
      green = dis.getGreenLUD();
      blue = dis.getBlueLUD();
      //perform error check against the palette descriptor
      try
      {
        if (red == null || blue == null || green == null)
        {
          ps.println(" ####ERROR###: palette descriptor has not been set");
          ps.flush();
          throw new DicomDtException(
              "Runtime err, palette descriptor has not been set",
              DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }

        // All three colours must match on entry count, first value and bit depth.
        if (red[0] != green[0] || blue[0] != green[0] ||
                      red[1] != green[1] || blue[1] != green[1] ||
                      red[2] != green[2] || blue[2] != green[2])
        {
          ps.println(" ####ERROR####: mismatching color palette " +
                                     "descriptor");
          ps.flush();
          throw new DicomDtException("Runtime err, mismatching " +
                                     "color palette descriptor",
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }

        // Example: len 10 gives 5 slots, so a descriptor count of 6 is rejected while 3 is
        // accepted with a warning.
        if (red[0] > num)
            throw new DicomDtException("Runtime err, more palette entries " +
                    "in the descriptor than in the table",
                    DicomException.DICOM_EXCEPTION_PARSE_ERR);

        if (red[0] < num)
        {
          ps.println(" #####WARNING####: more palette entries in the" +
                                     " table than in the descriptor");
          ps.flush();

          // only as many entries as the descriptor lists are read,
          // the rest is skipped
          num = red[0];
        }

        // Index 2 of the descriptor is the bit depth; only 8 and 16 are decoded below.
        if (red[2] != 8 && red[2] != 16)
        {
          ps.println(" ####ERROR####: incorrect palette bit " +
                                     "depth");
          ps.flush();
          throw new DicomDtException("File parsing error: incorrect " +
                                     "palette bit depth",
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR); 
        }
      }
      catch (DicomDtException e)
      {
        // Catches only the validation errors above; IOExceptions go to the outer handler.
        if (DicomEngine.isConformanceCheckingEnabled()) 
          throw e;
        else
        {
          // Returns to the element's start so all len bytes are captured as raw text.
          dis.seek(curr_offset);
          m_npv = dis.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }
    }
    catch (IOException e)
    {
      throw new DicomDtException("Read LUT datatype failed with IOException", e);
    }
    //then, read the palette
    try
    {
      // In 8-bit mode each entry still takes two bytes and the larger is kept: bytes 0x10, 0x80
      // give 128.
      if (red[2] == 8)
        for (int i = 0; i < num; i++)
        {
          value_[i] = dis.readUnsignedByte();
          int v2 = dis.readUnsignedByte();
          if (v2 > value_[i]) //pick the bigger one if 8-bit
            value_[i] = v2;
        }
      else
        for (int i = 0; i < num; i++)
          value_[i] = dis.readUnsignedShortLE();
      //16-bit values are read as unsigned
      dis.skip(len - 2L * num);

      ps.flush();
    }
    catch (IOException e)
    {
      throw new DicomDtException("read LUT datatype failed"+
                                 " with IOException", e);
    }
  }

  /**
   * -1 marks a variable length.
   */
  public int getLength() { return -1;}

  public Object getValue() { return value_; }

  public Object getValue(int x)
  {
    if (x >= 0 && x < value_.length)
      return new Integer(value_[x]);
    else
      return null;
  }

  public String toString()
  {
    if (value_ == null) return null;
    else
    {
      // Every entry is followed by a comma, including the last.
      String ret = new String("");
      for (int i = 0; i < value_.length; i++)
        ret += value_[i] + ",";
      return ret;
    }
  }

  public String toXmlString() throws DicomDtException
  {
    if (m_parsingSucc)
    {
      // Only the first entry is written; use the indexed form for others.
      if (value_ == null)
        return new String("");
      else
        return value_[0]+"";
    }
    else
    {
      throw new DicomDtException("Dicom file parsing failed.");
    }
  }

  public String toXmlString(int x) throws DicomDtException
  {
    if (m_parsingSucc)
    {
      if (value_ == null)
        return new String("");
      else if ((x >= value_.length) || (x < 0))
        throw new DicomDtException("Incorrect entry number for LUT" +
                                   " datatype");
      else
        return value_[x]+"";
    }
    else
    {
      throw new DicomDtException("Dicom file parsing failed.");
    }
  }

  public void addToXmlDoc(Document xmldoc, Node xmln, int x)
      throws DicomDtException
  {
    Node xmlnres = xmldoc.createTextNode(toXmlString(x));
    xmln.appendChild(xmlnres);
  }

  public int getNumEntry()
  {
    // The whole table counts as one entry, though toXmlString(int) accepts any index below
    // value_.length.
    if (value_ != null) return 1;
    else return 0;
  }

  //for Non-parsable values
  public String getNonParsableValue()
  {
    return m_npv;
  }

  public boolean isParsingSuccessful()
  {
    return m_parsingSucc;
  }
}
