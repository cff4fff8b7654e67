/*
 * Person-name string type using its parent's string parsing; the no-argument form caps XML text at
 * 64 characters.
 */
package oracle.ord.media.dicom.dt;

public class DicomDtPN extends DicomDtSTR
{

  public DicomDtPN()
  { default_len_ = 64;}

  public DicomDtPN(Object x)
  { super(x);}

  public String getDtName()
  { return new String("Person Name");}

  public int getDtID()
  {  return DicomDtDef.DICOM_DT_PN;}

  public String getVR()
  { return new String("PN");}
  public String getDtTag()	{ return new String("PN");}

}
