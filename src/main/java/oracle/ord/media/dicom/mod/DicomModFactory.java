/*
 * Builds an empty value holder for a module id, rejecting DICOM_MOD_UNKNOWN and ids at or above
 * NUM_DICOM_MOD with a DicomModException.
 */
package oracle.ord.media.dicom.mod;

public class DicomModFactory {
    
  public static DicomModVal createModule(int mod_id) 
                                           throws DicomModException {
    if ( mod_id != DicomModDef.DICOM_MOD_UNKNOWN &&
         mod_id < DicomModDef.NUM_DICOM_MOD )
      return new DicomModVal(DicomModDef.getModule(mod_id));
    throw new DicomModException("invalid module id<" + mod_id + ">");
  }
}
