/*
 * Carries module-level DICOM errors through DicomException. Constructors without an error code
 * default to DICOM_EXCEPTION_INTERNAL, and the others pass the given code on, which lets
 * DicomModVal report validation failures as DICOM_EXCEPTION_NOT_DICOM.
 */
package oracle.ord.media.dicom.mod;

import oracle.ord.media.dicom.engine.DicomException;

public class DicomModException extends DicomException {
  
  public DicomModException(String cause) { 
    super(cause, DicomException.DICOM_EXCEPTION_INTERNAL);
  }
  
  public DicomModException(Exception cause) { 
    super(cause, DicomException.DICOM_EXCEPTION_INTERNAL);
  }

  public DicomModException(String cause, int ora_err_code) {
    super(cause, ora_err_code);
  }
  
  public DicomModException(Exception cause, int ora_err_code) {
    super(cause, ora_err_code);
  }
  
  public DicomModException(String cause, Exception orig_exception) {
    super(cause, orig_exception, DicomException.DICOM_EXCEPTION_INTERNAL);
  }
  
  public DicomModException(String cause, Exception orig_exception, 
                           int ora_err_code) {
    super(cause, orig_exception, ora_err_code);
  }
  
}
