/*
 * Reads one signed 16-bit little-endian value into a Short; input under 2 bytes either throws or,
 * with conformance checking off, is kept as raw text and marked failed.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.io.DicomDataStream;

public class DicomDtSS extends DicomDtSimple
{
  public DicomDtSS()
  { }

  public DicomDtSS(Object x)
  { super(x);}

  public String getDtName()
  { return new String("Signed Short");}

  public int getDtID()
  { return DicomDtDef.DICOM_DT_SS;}

  public String getVR()
  { return new String("SS");}
  public String getDtTag()	{ return new String("SS");}

  public void readILE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    checkSecurityViolation(len);
    try
    {
      // A value too short for one short leaves value_ null on both paths.
      if (len < 2)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("incorrect length for" +
                                     " SS type");
        else
        {
          m_npv = dis.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }
      // Exactly two bytes are read whatever len is; bytes 0xFE 0xFF give -2.
      short x = dis.readShortLE();
      value_ = new Short(x);
    }
    catch (IOException e)
    {
      throw new DicomDtException("read SS type failed with IOException",
                                 e);
    }
  }

  /**
   * Always 2, whatever length was read.
   */
  public int getLength() { return 2;}

}
