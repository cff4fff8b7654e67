/*
 * Carries errors raised while reading data-type values from a stream, passing the message, cause
 * and error id up to DicomException. Constructors that take no error id fill in
 * DICOM_EXCEPTION_INTERNAL, so those failures are reported as internal errors.
 */
package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.engine.DicomException;

/**
 * DicomDtException is an exception happens when reading data through 
 * data stream.
 * <p>
 */

public class DicomDtException extends DicomException
{
  public DicomDtException(Exception cause, int errorId)
  {
    super(cause, errorId);
  }
  
  public DicomDtException(Exception cause)
  {
    super(cause, DicomException.DICOM_EXCEPTION_INTERNAL);
  }

  public DicomDtException(String message, int errorId)
  {
    super(message, errorId);
  }

  public DicomDtException(String message)
  {
    super(message, DicomException.DICOM_EXCEPTION_INTERNAL);
  }
  
  public DicomDtException(String message, Exception cause, int errorId)
  {
    super(message, cause, errorId);
  }

  public DicomDtException(String message, Exception cause)
  {
    super(message, cause, DicomException.DICOM_EXCEPTION_INTERNAL);
  }

}
