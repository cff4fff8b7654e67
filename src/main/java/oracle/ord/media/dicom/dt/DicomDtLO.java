/*
 * Long-string DICOM type that reuses the string handling of DicomDtSTR and reports the LO code and
 * id 9.
 */
package oracle.ord.media.dicom.dt;

public class DicomDtLO extends DicomDtSTR
{
  public DicomDtLO()
  {
    super();
    // The value constructor does not set 64 and keeps whatever DicomDtSTR sets.
    default_len_ = 64;
  }

  public DicomDtLO(Object v)
  {
    super(v);
  }

  public String getDtName()
  {
    return new String("LOng string");
  }
  
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_LO;
  }
  
  public String getVR()
  {
    return new String("LO");
  }
  public String getDtTag()
  {
    return new String("LO");
  }
 
 
}
