/*
 * Attribute-level DicomException that forwards a message, a cause, or both to the superclass with
 * an error class.
 */
package oracle.ord.media.dicom.attr;

import oracle.ord.media.dicom.engine.DicomException;

public class DicomAttrException extends DicomException {

  public DicomAttrException(Exception e, int errorClass)
  {
    super(e, errorClass);
  }


  /**
   * The constructors without an error class pass DICOM_EXCEPTION_INTERNAL.
   */
  public DicomAttrException(Exception e)
  {
    super(e, DicomException.DICOM_EXCEPTION_INTERNAL);
  }


  public DicomAttrException(String arg, int errorClass)
  {
    super(arg, errorClass);
  }


  public DicomAttrException(String arg) 
  {
    super(arg, DicomException.DICOM_EXCEPTION_INTERNAL);
  } 


  public DicomAttrException(String arg, Exception e, int errorClass)
  {
    super(arg, e, errorClass);
  }


  public DicomAttrException(String arg, Exception e)
  {
    super(arg, e, DicomException.DICOM_EXCEPTION_INTERNAL);
  }

}// DicomAttrException
