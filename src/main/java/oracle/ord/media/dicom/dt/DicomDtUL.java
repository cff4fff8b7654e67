/*
 * Reads a DICOM unsigned long (VR UL) as a four-byte little-endian value and stores it as a Long.
 * When the length is too short and conformance checking is off, it keeps the raw bytes as text
 * instead.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.io.DicomDataStream;

public class DicomDtUL extends DicomDtSimple
{
    public DicomDtUL() {}
    
    public DicomDtUL(Object obj) {
        super(obj);
    }
    
    public String getDtName(){
        return new String("Unsigned Long");
    }
    
    public int getDtID(){
        return DicomDtDef.DICOM_DT_UL;
    }
    
    public String getVR(){
        return new String("UL");
    }
    
    public String getDtTag(){
        return new String("UL");
    }
    
    public void readILE(DicomDataStream input,long l) throws DicomDtException
    {
      this.value_ = null;
      
      this.checkSecurityViolation(l);
      
      try{
          // Fewer than 4 bytes cannot hold the value: either throw, or keep those bytes as text in
          // m_npv and mark parsing as failed.
          if(l < 4)
          {
              if( DicomEngine.isConformanceCheckingEnabled() )
                throw new DicomDtException("incorrect length for UL datatype");
              else
              {
                  m_npv = input.readByteAsString(l);
                  m_parsingSucc = false;
                  return;
              }
          }
          
          // Widened to a long because the unsigned range runs up to 4294967295, which does not fit
          // in an int.
          long lout = input.readUnsignedIntLE();
          //use Long to represent it to keep consistency.
          this.value_ = new Long(lout);
          return;
      }catch(IOException e){
          throw new DicomDtException("read UL datatype failed with IOException",e);
      }
    }
    
    public int getLength(){ return 4;}
}
