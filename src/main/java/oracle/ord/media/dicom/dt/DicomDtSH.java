/*
 * Short-string type using its parent's string parsing; the no-argument form caps XML text at 16
 * characters.
 */
package oracle.ord.media.dicom.dt;

public class DicomDtSH extends DicomDtSTR
{

  public DicomDtSH()
  { default_len_ = 16;}

  public DicomDtSH(Object x)
  { super(x);}

  public String getDtName()
  { return new String("Short String");}

  public int getDtID()
  {  return DicomDtDef.DICOM_DT_SH;}

  public String getVR()
  { return new String("SH");}
  public String getDtTag()	{ return new String("SH");}

}
