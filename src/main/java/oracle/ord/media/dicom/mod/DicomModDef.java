package oracle.ord.media.dicom.mod;

public class DicomModDef {

  /**
   * Data Structure definition
   */
  
  /**
   * Definition of the unknown DICOM module error
   */
  public static final int DICOM_MOD_UNKNOWN = -1;
  
  /**
   * Definition of the File Meta Header DICOM module.
   */
  public static final int DICOM_MOD_FILE_META_HEADER = 0;
  
  /**
   * Definition of the Patient DICOM module.
   */
  public static final int DICOM_MOD_PATIENT = 1;
  
  /**
   * Definition of the General Study DICOM module.
   */
  public static final int DICOM_MOD_GENERAL_STUDY = 2;
  
  /**
   * Definition of the Patient Study DICOM module.
   */
  public static final int DICOM_MOD_PATIENT_STUDY = 3;
  
  /**
   * Definition of the General Series DICOM module
   */
  public static final int DICOM_MOD_GENERAL_SERIES = 4;
  
  /**
   * Definition of the General Equipment DICOM module
   */
  public static final int DICOM_MOD_GENERAL_EQUIPMENT = 5;
  
  /**
   * Definition of the General Image DICOM module.
   */
  public static final int DICOM_MOD_GENERAL_IMAGE = 6;
  
  /**
   * Definition of the Image Pixel DICOM module.
   */
  public static final int DICOM_MOD_IMAGE_PIXEL = 7;
  
  /**
   * Definition of the SOP Common DICOM module.
   */
  public static final int DICOM_MOD_SOP_COMMON = 8;
  
  public static final int NUM_DICOM_MOD = 9;
  
  private static final DicomMod[] mod_def_ = {
    new DicomMod("FILE_META_HEADER", DICOM_MOD_FILE_META_HEADER, true),
    new DicomMod("PATIENT", DICOM_MOD_PATIENT, false),
    new DicomMod("GENERAL_STUDY", DICOM_MOD_GENERAL_STUDY, true),
    new DicomMod("PATIENT_STUDY", DICOM_MOD_PATIENT_STUDY, false),
    new DicomMod("GENERAL_SERIES", DICOM_MOD_GENERAL_SERIES, true),
    new DicomMod("GENERAL_EQUIPMENT", DICOM_MOD_GENERAL_EQUIPMENT, false),
    new DicomMod("GENERAL_IMAGE", DICOM_MOD_GENERAL_IMAGE, false),
    new DicomMod("IMAGE_PIXEL", DICOM_MOD_IMAGE_PIXEL, true),
    new DicomMod("SOP_COMMON", DICOM_MOD_SOP_COMMON, true)};
  private static void addToMod(int group, int element, int mod_id, int vm,
                                boolean man ) {
    mod_def_[mod_id].add(group, element, vm, man);
  }
  private static void addToMod(int group, int element, int mod_id, int vm) {
    mod_def_[mod_id].add(group, element, vm, false);
  }
  private static void addToMod(int group, int element, int mod_id) {
    mod_def_[mod_id].add(group, element, 1, false);
  }
  
  /**
   * Lookup a DICOM Module by its string name.
   * 
   * @param mod_name The name of the DICOM module.
   * @return The DICOM module index.
   */
  public static int lookupModule(String mod_name) {
    if ( mod_name.equals("FILE_META_HEADER") ) 
      return DICOM_MOD_FILE_META_HEADER;
    if ( mod_name.equals("PATIENT") )
      return DICOM_MOD_PATIENT;
    if ( mod_name.equals("GENERAL_STUDY") )
      return DICOM_MOD_GENERAL_STUDY;
    if ( mod_name.equals("PATIENT_STUDY") )
      return DICOM_MOD_PATIENT_STUDY;
    if ( mod_name.equals("GENERAL_SERIES") )
      return DICOM_MOD_GENERAL_SERIES;
    if ( mod_name.equals("GENERAL_EQUIPMENT") )
      return DICOM_MOD_GENERAL_EQUIPMENT;
    if ( mod_name.equals("GENERAL_IMAGE") )
      return DICOM_MOD_GENERAL_IMAGE;
    if ( mod_name.equals("IMAGE_PIXEL") )
      return DICOM_MOD_IMAGE_PIXEL;
    if ( mod_name.equals("SOP_COMMON") )
      return DICOM_MOD_SOP_COMMON;
    
    return DICOM_MOD_UNKNOWN;
  }
  
  public static DicomMod getModule(int mod_id) {
    if ( mod_id < 0 || mod_id >= NUM_DICOM_MOD )
      return null;
    return mod_def_[mod_id];
  }
  
  static {
    /**
     * Definition of the Meta Header Module
     */
    /* Media Storage SOP Class UID */
    addToMod(0x02, 0x0002, DICOM_MOD_FILE_META_HEADER, 1, true);
    /* Media Storage SOP Instance UID */
    addToMod(0x02, 0x0003, DICOM_MOD_FILE_META_HEADER, 1, true);
    /* Transfer Syntax UID */
    addToMod(0x02, 0x0010, DICOM_MOD_FILE_META_HEADER, 1, true);
    /* Implementation Class UID */
    addToMod(0x02, 0x0012, DICOM_MOD_FILE_META_HEADER, 1, true);
    /* Implementation Version Name */
    addToMod(0x02, 0x0013, DICOM_MOD_FILE_META_HEADER);
    /* Source Application Title */
    addToMod(0x02, 0x0016, DICOM_MOD_FILE_META_HEADER);
    
    /**
     * Definition of the Patient Module
     */
    addToMod(0x10, 0x0010, DICOM_MOD_PATIENT);
    addToMod(0x10, 0x0020, DICOM_MOD_PATIENT);
    addToMod(0x10, 0x0030, DICOM_MOD_PATIENT);
    addToMod(0x10, 0x0040, DICOM_MOD_PATIENT);
    
    /**
     * Definition of the General Study Module
     */
    addToMod(0x20, 0x000D, DICOM_MOD_GENERAL_STUDY, 1, true);
    addToMod(0x08, 0x0020, DICOM_MOD_GENERAL_STUDY);
    addToMod(0x08, 0x0030, DICOM_MOD_GENERAL_STUDY);
    addToMod(0x08, 0x0090, DICOM_MOD_GENERAL_STUDY);
    addToMod(0x20, 0x0010, DICOM_MOD_GENERAL_STUDY);
    addToMod(0x08, 0x0050, DICOM_MOD_GENERAL_STUDY);
    addToMod(0x08, 0x1030, DICOM_MOD_GENERAL_STUDY);
        
    /**
     * Definition of the Patient Study Module
     */
    addToMod(0x08, 0x1080, DICOM_MOD_PATIENT_STUDY, -1);
    addToMod(0x08, 0x1084, DICOM_MOD_PATIENT_STUDY);
    
    /**
     * Definition of the General Series Module 
     */
    addToMod(0x08, 0x0060, DICOM_MOD_GENERAL_SERIES, 1, true);
    addToMod(0x20, 0x000E, DICOM_MOD_GENERAL_SERIES, 1, true);
    addToMod(0x08, 0x0021, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x08, 0x0031, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x08, 0x1050, DICOM_MOD_GENERAL_SERIES, -1);
    addToMod(0x18, 0x0015, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x18, 0x5100, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x40, 0x0253, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x40, 0x0244, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x40, 0x0245, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x40, 0x0254, DICOM_MOD_GENERAL_SERIES);
    addToMod(0x40, 0x0260, DICOM_MOD_GENERAL_SERIES);
    
    /**
     * Defintion of the General Equipment Module
     */
    addToMod(0x08, 0x0070, DICOM_MOD_GENERAL_EQUIPMENT);
    
    /**
     * Definition of the General Image Module
     */
    addToMod(0x20, 0x0013, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x20, 0x0012, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x08, 0x0022, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x08, 0x0032, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x08, 0x002A, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x20, 0x0020, DICOM_MOD_GENERAL_IMAGE, 2);
    addToMod(0x20, 0x9072, DICOM_MOD_GENERAL_IMAGE);
    addToMod(0x08, 0x2218, DICOM_MOD_GENERAL_IMAGE);

    /**
     * Definition of the Image Pixel Module
     */
    addToMod(0x28, 0x0002, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0004, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0010, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0011, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0100, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0101, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0102, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0103, DICOM_MOD_IMAGE_PIXEL, 1, true);
    addToMod(0x28, 0x0006, DICOM_MOD_IMAGE_PIXEL);
    addToMod(0x28, 0x0034, DICOM_MOD_IMAGE_PIXEL, 2);

    /**
     * Definition of the SOP Common Module
     */
    addToMod(0x08, 0x0016, DICOM_MOD_SOP_COMMON, 1, true);
    addToMod(0x08, 0x0018, DICOM_MOD_SOP_COMMON, 1, true);
    /* Specific Character Set */
    addToMod(0x08, 0x0005, DICOM_MOD_SOP_COMMON, -1);
  }
}
