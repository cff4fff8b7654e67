package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * Tag element number, kept as an unsigned 16-bit Integer (0 to 65535).
 */
public class DicomDtEnum extends DicomDtSimple
{
  public DicomDtEnum()
  {
  }

  public DicomDtEnum(Object v)
  {
    super(v);
  }

  public String getDtName()
  {
    return new String("Element Number");
  }

  public String getVR()
  {
    return new String("");
  }

  public String getDtTag()
  {
    return new String("ELEMENT_NUMBER");
  }
  
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_ENUM;
  }

  public void readILE(DicomDataStream is, long len)
    throws DicomDtException
  {
    checkSecurityViolation(len);

    int u;

    value_ = null;

    try
    {
      // Only a 2-byte value is accepted. Other lengths throw, or are kept as raw text of at most
      // 64 bytes.
      if (len != 2)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("incorrect length for enum datatype");
        else
        {
          if (len > 64)
          {
            m_npv = is.readByteAsString(64);
            is.skip(len - 64);
          }
          else
            m_npv = is.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }
      
      // The value is read little-endian here; readIBE swaps the bytes afterwards.
      u = is.readUnsignedShortLE();

      value_ = new Integer(u);
    }
    catch (IOException ioe)
    {
      throw new DicomDtException("read enum datatype failed with IOException", ioe);
    }
  }

  public void readELE(DicomDataStream is, long len)
    throws DicomDtException
  {
    // for enum tag, there is no difference between reading with explicit
    // VR or not

    readILE(is, len);
  }

  public void readEBE(DicomDataStream is, long len)
    throws DicomDtException
  {
    // for enum tag, there is no difference between reading with explicit
    // VR or not

    readIBE(is, len);
  }

  /**
   * Swaps the low 16 bits of the little-endian result, e.g. bytes 12 34 read as 0x3412 become
   * 0x1234.
   */
  public void readIBE(DicomDataStream is, long len)
    throws DicomDtException
  {
    // for enum tag, there is no difference between reading with explicit
    // VR or not

    readILE(is, len);
    // the two bytes are big endian
    if (value_ != null)
      value_ = new Integer(Character.reverseBytes((char) ((Integer) value_).intValue()));
  }

  public int getLength()
  {
    // Always 2, the only length readILE accepts.
    return 2;
  }

  public String toString()
  {
    if (value_ == null)
      return null;

    try
    {
      return toXmlString();
    }
    catch (DicomDtException e)
    {
      return new String("");
    }
  }

  public String toXmlString() throws DicomDtException
  {
    // Throws when the read failed, so callers must expect an exception rather than an empty
    // string.
    if (m_parsingSucc)
    {
      String str;
      if (value_ == null)
        str = new String("");
      else
      {
        str = Integer.toHexString(((Integer) value_).intValue());
        // for tag element number we will maintain 0xFFFF readable format.
        int len = str.length();
        // Pads to four lowercase hex digits, e.g. 16 gives "0x0010" and 255 gives "0x00ff". A
        // 16-bit value never needs more than four.
        if (len == 1) str = new String("0x000"+ str);
        if (len == 2) str = new String("0x00"+ str);
        if (len == 3) str = new String("0x0"+ str);
        if (len == 4) str = new String("0x"+ str);        
      }
      return str;
    }
    else
      throw new DicomDtException("Dicom file parsing failed.");
  }
}
