/*
 * Maps a DICOM group and element number pair to a fixed attribute definition. getAttr first checks
 * the group against supportedGroups, then scans supportedStdAttrs in order and returns the first
 * entry whose matchTag accepts the pair. Any pair it cannot resolve yields a fresh
 * DicomDefaultAttr built from zeros and empty strings. Both arrays are static and shared, so every
 * lookup reads the same table.
 */
package oracle.ord.media.dicom.attr;

/**
* This is a static helper class holding the table of supported standard attributes.
*/

public class DicomAttrDef {
  /**
  * Group numbers that contain supported attributes.
  */  

static int supportedGroups[] = {
0x02,0x08,0x10,0x18,0x20,0x28,0x40,0x7fe0
};

  /**
   * Each entry gives group, element, a numeric third argument (1, 2 or -1 here), a type code, a
   * name and a grouping label that may be null. Names repeat across labels: "DATE" appears under
   * GENERAL_STUDY and GENERAL_SERIES. Only the name and label together tell such entries apart.
   */
  private static DicomAttr supportedStdAttrs[]= {
  new DicomAttr(0x02, 0x00, 1, "UL", "GROUP_LENGTH",null),
  new DicomAttr(0x02, 0x02, 1, "UI", "MEDIA_STORAGE_SOP_CLASS_UID","FILE_META_HEADER"),
  new DicomAttr(0x02, 0x03, 1, "UI", "MEDIA_STORAGE_SOP_INSTANCE_UID","FILE_META_HEADER"),
  new DicomAttr(0x02, 0x10, 1, "UI", "TRANSFER_SYNTAX_UID","FILE_META_HEADER"),
  new DicomAttr(0x02, 0x12, 1, "UI", "IMPLEMENTATION_CLASS_UID","FILE_META_HEADER"),
  new DicomAttr(0x02, 0x13, 1, "SH", "IMPLEMENTATION_VERSION_NAME","FILE_META_HEADER"),
  new DicomAttr(0x02, 0x16, 1, "AE", "SOURCE_APPLICATION_ENTITY_TITLE", "FILE_META_HEADER"),

  new DicomAttr(0x08, 0x05, -1, "CS", "SPECIFIC_CHARACTER_SET","SOP_COMMON"),
  new DicomAttr(0x08, 0x16, 1, "UI", "CLASS_UID","SOP_COMMON"),
  new DicomAttr(0x08, 0x18, 1, "UI", "INSTANCE_UID", "SOP_COMMON"),
  new DicomAttr(0x08, 0x20, 1, "DA", "DATE", "GENERAL_STUDY"),
  new DicomAttr(0x08, 0x21, 1, "DA", "DATE", "GENERAL_SERIES"),
  new DicomAttr(0x08, 0x22, 1, "DA", "ACQUISITION_DATE", "GENERAL_IMAGE"),
  new DicomAttr(0x08, 0x2a, 1, "DT", "ACQUISITION_DATETIME", "GENERAL_IMAGE"),
  new DicomAttr(0x08, 0x30, 1, "TM", "TIME", "GENERAL_STUDY"),
  new DicomAttr(0x08, 0x31, 1, "TM", "TIME", "GENERAL_SERIES"),
  new DicomAttr(0x08, 0x32, 1, "TM", "ACQUISITION_TIME", "GENERAL_IMAGE"),
  new DicomAttr(0x08, 0x50, 1, "SH", "ACCESSION_NUMBER", "GENERAL_STUDY"),
  new DicomAttr(0x08, 0x60, 1, "CS", "MODALITY", "GENERAL_SERIES"),
  new DicomAttr(0x08, 0x70, 1, "LO", "MANUFACTURER", "GENERAL_EQUIPMENT"),
  new DicomAttr(0x08, 0x90, 1, "PN", "REFERING_PHYSICIANS_NAME", "GENERAL_STUDY"),
  new DicomAttr(0x08, 0x1030, 1, "LO", "DESCRIPTION", "GENERAL_STUDY"),
  new DicomAttr(0x08, 0x1050, -1, "PN", "PERFORMING_PHYSICIANS_NAME", "GENERAL_SERIES"),
  new DicomAttr(0x08, 0x1080, -1, "LO", "ADMITTING_DIAGNOSES_DESCRIPTION", "PATIENT_STUDY"),
  new DicomAttr(0x08, 0x1084, 1, "CSQ", "ADMITTING_DIAGNOSES_CODE_SEQUENCE", "PATIENT_STUDY"),
  new DicomAttr(0x08, 0x2218, 1, "CSQ", "ANATOMIC_REGION", "GENERAL_IMAGE"),
  new DicomAttr(0x10, 0x10, 1, "PN", "NAME", "PATIENT"),
  new DicomAttr(0x10, 0x20, 1, "LO", "ID", "PATIENT"),
  new DicomAttr(0x10, 0x30, 1, "DA", "BIRTH_DATE", "PATIENT"),
  new DicomAttr(0x10, 0x40, 1, "CS", "SEX", "PATIENT"),
  new DicomAttr(0x18, 0x15, 1, "CS", "BODY_PART_EXAMINED", "GENERAL_SERIES"),
  new DicomAttr(0x18, 0x5100, 1, "CS", "PATIENT_POSITION", "GENERAL_SERIES"),
  new DicomAttr(0x20, 0x0d, 1, "UI", "INSTANCE_UID", "GENERAL_STUDY"),
  new DicomAttr(0x20, 0x0e, 1, "UI", "INSTANCE_UID", "GENERAL_SERIES"),
  new DicomAttr(0x20, 0x10, 1, "SH", "ID", "GENERAL_STUDY"),
  new DicomAttr(0x20, 0x12, 1, "IS", "ACQUISITION_NUMBER", "GENERAL_IMAGE"),
  new DicomAttr(0x20, 0x13, 1, "IS", "INSTANCE_NUMBER", "GENERAL_IMAGE"),
  new DicomAttr(0x20, 0x20, 2, "CS", "PATIENT_ORIENTATION", "GENERAL_IMAGE"),
  new DicomAttr(0x20, 0x9071, 1, "CSQ", "ANATOMICAL_REGION_SEQUENCE", null),
  new DicomAttr(0x20, 0x9072, 1, "CS", "FRAME_LATERALITY", "GENERAL_IMAGE"),
  new DicomAttr(0x28, 0x02, 1, "US", "SAMPLES_PER_PIXEL", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x04, 1, "CS", "PHOTOMETRIC_INTERPRETATION", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x06, 1, "US", "PLANAR_CONFIGURATION", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x10, 1, "US", "ROWS", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x11, 1, "US", "COLUMNS", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x34, 2, "IS", "PIXEL_ASPECT_RATIO", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x100, 1, "US", "BIT_ALLOCATED", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x101, 1, "US", "BIT_STORED", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x102, 1, "US", "HIGH_BIT", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x103, 1, "US", "PIXEL_REPRESENTATION", "IMAGE_PIXEL"),
  new DicomAttr(0x28, 0x106, 1, "SS", "SMALLEST_PIXEL_VALUE", null),
  new DicomAttr(0x28, 0x107, 1, "SS", "LARGEST_PIXEL_VALUE", null),
  new DicomAttr(0x28, 0x1050, -1, "DS", "WINDOW_CENTER", null),
  new DicomAttr(0x28, 0x1051, -1, "DS", "WINDOW_WIDTH", null),
  new DicomAttr(0x28, 0x1052, 1, "DS", "RESCALE_INTERCEPT", null),
  new DicomAttr(0x28, 0x1053, 1, "DS", "RESCALE_SLOPE", null),
  new DicomAttr(0x28, 0x1101, 1, "LUD", "RED_PALETTE_COLOR_LUT_DESCRIPTOR", null),
  new DicomAttr(0x28, 0x1102, 1, "LUD", "GREEN_PALETTE_COLOR_LUT_DESCRIPTOR", null),
  new DicomAttr(0x28, 0x1103, 1, "LUD", "BLUE_PALETTE_COLOR_LUT_DESCRIPTOR", null),
  new DicomAttr(0x28, 0x1201, 1, "LUT", "RED_PALETTE_COLOR_LUT_DATA", null),
  new DicomAttr(0x28, 0x1202, 1, "LUT", "GREEN_PALETTE_COLOR_LUT_DATA", null),
  new DicomAttr(0x28, 0x1203, 1, "LUT", "BLUE_PALETTE_COLOR_LUT_DATA", null),
  new DicomAttr(0x0040, 0x244, 1, "DA", "PERFORMED_PROCEDURE_STEP_START_DATE", "GENERAL_SERIES"),
  new DicomAttr(0x0040, 0x245, 1, "TM", "PERFORMED_PROCEDURE_STEP_START_TIME", "GENERAL_SERIES"),
  new DicomAttr(0x0040, 0x253, 1, "SH", "PERFORMED_PROCEDURE_STEP_ID", "GENERAL_SERIES"),
  new DicomAttr(0x0040, 0x254, 1, "LO", "PERFORMED_PROCEDURE_STEP_DESCRIPTION", "GENERAL_SERIES"),
  new DicomAttr(0x0040, 0x260, 1, "CSQ", "PERFORMED_PROTOCOL_CODE_SEQUENCE", "GENERAL_SERIES"),
  new DicomAttr(0x7fe0, 0x10, 1, "IMG", "PIXEL_DATA", "IMAGE_PIXEL")
  };



  /**
   * Never returns null; callers must detect an unresolved tag from the default object's zero and
   * empty fields. A found entry is returned as the shared table element itself, not a copy.
   */
  public static DicomAttr getAttr(int groupNum, int elemNum){

	// The group pre-check lets tags from groups with no table entries skip the full table scan.
	boolean supportedGrp = false;
	for (int i = 0; i < supportedGroups.length; i++){
	  if (groupNum == supportedGroups[i]){
			supportedGrp = true;
			break;
	  }
	}
	// Example: getAttr(0x09, 0x10) finds no 0x09 in supportedGroups and lands here without
	// touching the attribute table.
	if(!supportedGrp){
		return new DicomDefaultAttr(0,0,0, "","","");
	}

	// Scan order matters because the first match wins. Example: getAttr(0x28, 0x10) passes the
	// group check and stops at the ROWS entry, provided matchTag accepts that pair.
	for (int i = 0; i < supportedStdAttrs.length; i++){
	  if (supportedStdAttrs[i].matchTag(groupNum, elemNum)){
		return supportedStdAttrs[i];
	  }
	}
	// Reached when the group is listed but no entry matches. Example: (0x10, 0x50) passes the
	// group check, but no 0x10 entry has element 0x50.
	return new DicomDefaultAttr(0,0,0, "","","");
  }// getAttr

}// DicomAttrDef
