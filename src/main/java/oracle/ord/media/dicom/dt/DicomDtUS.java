/*
 * Reads a DICOM unsigned short (VR US) as a two-byte little-endian value into an Integer. Lengths
 * under 2 either throw, when conformance checking is on, or leave the raw bytes as text in m_npv
 * with m_parsingSucc cleared.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.io.DicomDataStream;

public class DicomDtUS extends DicomDtSimple
{
  public DicomDtUS() {}

  public DicomDtUS(Object obj) {
    super(obj);
  }

  public String getDtName(){
    return new String("Unsigned Short");
  }

  public int getDtID(){
    return DicomDtDef.DICOM_DT_US;
  }

  public String getVR(){
    return new String("US");
  }
  public String getDtTag(){
    return new String("US");
  }

  public void readILE(DicomDataStream input,long l) throws DicomDtException
  {
    this.checkSecurityViolation(l);

    this.value_ = null;

    try{
      //lengths above 2 are tolerated; only shorter ones are rejected
      if(l < 2)
      {
        if( DicomEngine.isConformanceCheckingEnabled() )
          throw new DicomDtException("incorrect length for US datatype");
        else
        {
          m_npv = input.readByteAsString(l);
          m_parsingSucc = false;
          return;
        }
      }

      // Held as an int because values run up to 65535, past the signed short maximum of 32767.
      int nvalue = input.readUnsignedShortLE();
      //use Integer to represent it to keep consistency.
      this.value_ = new Integer(nvalue);
      return;
    }catch(IOException e){
      throw new DicomDtException("read US datatype failed with IOException",e);
    }
  }

  public int getLength(){ return 2; }
}
