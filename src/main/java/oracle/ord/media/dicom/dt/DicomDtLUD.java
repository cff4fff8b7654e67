/*
 * Parses a three-value lookup table descriptor (entry count, first value, bit count) from
 * little-endian input; the big-endian readers always throw, and readELE hands off to readILE. When
 * input is too short and conformance checking is off, the raw bytes are kept as a string and the
 * parse is marked failed, after which both toXmlString methods throw. A descriptor can also be
 * built directly from its three values.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DicomDtLUD implements DicomDt
{
  /**
   * Holds entry count, first value and bit count in that order; null after the no-argument
   * constructor or a failed read.
   */
  int[] value_;
  /**
   * Turns false only when a short value is accepted without conformance checking.
   */
  boolean m_parsingSucc;
  /**
   * Raw text of a value too short to parse; null otherwise.
   */
  String m_npv;

  public DicomDtLUD(int numEntries, int firstValue, int numBits)
  {
    value_ = new int[3];
    value_[0] = numEntries;
    value_[1] = firstValue;
    value_[2] = numBits;
    m_npv = null;
    m_parsingSucc = true;
  }

  public DicomDtLUD()
  {
    value_ = null;
    m_npv = null;
    m_parsingSucc = true;
  }

  public String getDtName()
  { return new String("color LookUp table Descriptor");}

  public int getDtID()
  { return DicomDtDef.DICOM_DT_LUD;}

  public String getVR()
  { return new String("LUD");}
  public String getDtTag()	
  { return new String("LUD");}

  public void readIBE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    // Cleared before throwing so a rejected read leaves no earlier descriptor behind.
    value_ = null;
    throw new DicomDtException("read IBE unsupported for LUD datatype");
  }

  public void readEBE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("read EBE unsupported for LUD datatype");
  }

  public void readELE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    readILE(dis, len);
  }

  public void readILE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    if (len > 65535L)
      throw new DicomDtException("length too large, greater than " +
                                 "65535 bytes");

    try
    {
      // The descriptor needs three 16-bit fields, so 6 bytes; with len 4 and checking off, those 4
      // bytes become raw text and value_ stays null.
      if (len < 6)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Incorrect attribute length" +
                                     " for LUD datatype");
        else
        {
          m_npv = dis.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }

      value_ = new int[3];
      value_[0] = dis.readUnsignedShortLE();
      // The middle field is read signed, the other two unsigned: bytes 0xFF 0xFF give -1 here but
      // 65535 in the others.
      value_[1] = dis.readShortLE();
      value_[2] = dis.readUnsignedShortLE();

      // Skips any bytes past the first six so the stream ends at the element's end; len 8 skips 2.
      dis.skip(len-6);
    }
    catch (IOException e)
    {
      throw new DicomDtException("read LUD datatype failed " +
                                 "with IOException", e);
    }
  }

  /**
   * Always 6, whatever length was read.
   */
  public int getLength() { return 6;}

  public boolean equals(int[] x)
  {
    if (value_ == null) return false;
    // Only the first three elements of x are compared, so a longer array can still match.
    if (x.length < 3) return false;
    return (value_[0] == x[0] &&
            value_[1] == x[1] &&
            value_[2] == x[2]);
  }

  public Object getValue() { return value_; }

  // can only take the first two entries
  public Object getValue(int x)
  {
    // A new Integer is made on each call; index 2, the bit count, yields null even when set.
    if (value_ == null || x < 0 || x >= 2)
      return null;
    else
      return new Integer(value_[x]);
  }

  public String toXmlString() throws DicomDtException
  {
    // Only the entry count is written, not all three fields.
    if (m_parsingSucc){
      if (value_ == null)
        return new String("");
      else
        return value_[0]+"";
    }
    else{
      throw new DicomDtException("Dicom file parsing failed.");
    }
  }

  public String toXmlString(int x) throws DicomDtException
  {
    if (m_parsingSucc){
      if (value_ == null)
        return new String("");
      else if ((x > 2) || (x < 0))
        throw new DicomDtException("Incorrect index for LUD" +
                                   " datatype");
      else
        return value_[x]+"";
    }
    else{
      throw new DicomDtException("Dicom file parsing failed.");
    }
  }

  public void addToXmlDoc(Document xmldoc, Node xmln, int x)
      throws DicomDtException
  {
    // If toXmlString throws, nothing is appended to xmln.
    Node xmlnres = xmldoc.createTextNode(toXmlString(x));
    xmln.appendChild(xmlnres);
  }

  public String toString()
  {
    if (value_ == null) return null;
    else return value_[0]+"," + value_[1]+"," + value_[2];
  }

  public int getNumEntry()
  {
    if (value_ != null) return 3;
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
