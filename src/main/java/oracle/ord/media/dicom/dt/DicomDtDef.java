/*
 * Translates a DICOM value-representation code or other type name, such as "LO" or "GROUP_NUM",
 * into a small integer id that other code can compare against. A static block fills one shared map
 * from name to id when the class is first loaded, so the map is ready before any call to lookupDT.
 * Names not in the map yield DICOM_DT_UNKNOWN.
 */
package oracle.ord.media.dicom.dt;

import java.util.HashMap;

public class DicomDtDef
{
  // number all DICOM data types
  public static final int DICOM_DT_UNKNOWN = 0;

  public static final int DICOM_DT_AE  =  1;
  public static final int DICOM_DT_CS  =  2;
  public static final int DICOM_DT_CSQ =  3;  
  public static final int DICOM_DT_DA  =  4;
  /**
   * DS takes 21, after the last sequential id, so the ids do not follow the order of the codes;
   * each name in the map still gets a distinct id.
   */
  public static final int DICOM_DT_DS  =  21;
  public static final int DICOM_DT_DT  =  5;
  public static final int DICOM_DT_ENUM   = 6;
  public static final int DICOM_DT_GNUM   = 7;
  public static final int DICOM_DT_IS     = 8;
  public static final int DICOM_DT_LO    = 9;
  public static final int DICOM_DT_PN    = 10;
  public static final int DICOM_DT_LUD   = 11;
  public static final int DICOM_DT_LUT   = 12;
  public static final int DICOM_DT_SH    = 13;
  public static final int DICOM_DT_SS    = 14;
  public static final int DICOM_DT_STR   = 15;
  public static final int DICOM_DT_SST   = 16;
  public static final int DICOM_DT_TM    = 17;
  public static final int DICOM_DT_UI    = 18;
  public static final int DICOM_DT_US    = 19;
  public static final int DICOM_DT_UL    = 20;
  
  // this lookup table maps the data type to its definition
  static HashMap s_dataTypeDef;

  static
  {
    s_dataTypeDef = new HashMap();

    s_dataTypeDef.put("AE",  new Integer(DICOM_DT_AE));
    s_dataTypeDef.put("CS",  new Integer(DICOM_DT_CS));
    s_dataTypeDef.put("CSQ", new Integer(DICOM_DT_CSQ));    
    s_dataTypeDef.put("DA",  new Integer(DICOM_DT_DA));
    s_dataTypeDef.put("DS",  new Integer(DICOM_DT_DS));
    s_dataTypeDef.put("DT",  new Integer(DICOM_DT_DT));
    // The map keys for the element and group number types are the full names ELEM_NUM and
    // GROUP_NUM, not the ENUM and GNUM of the constant names.
    s_dataTypeDef.put("ELEM_NUM", new Integer(DICOM_DT_ENUM));
    s_dataTypeDef.put("GROUP_NUM", new Integer(DICOM_DT_GNUM));
    s_dataTypeDef.put("IS",  new Integer(DICOM_DT_IS));
    s_dataTypeDef.put("LO",  new Integer(DICOM_DT_LO));
    s_dataTypeDef.put("LUD", new Integer(DICOM_DT_LUD));
    s_dataTypeDef.put("LUT", new Integer(DICOM_DT_LUT));
    s_dataTypeDef.put("PN",  new Integer(DICOM_DT_PN));    
    s_dataTypeDef.put("SH",  new Integer(DICOM_DT_SH));
    s_dataTypeDef.put("SS",  new Integer(DICOM_DT_SS));
    s_dataTypeDef.put("SST", new Integer(DICOM_DT_SST));
    s_dataTypeDef.put("STR", new Integer(DICOM_DT_STR));
    s_dataTypeDef.put("TM",  new Integer(DICOM_DT_TM));
    s_dataTypeDef.put("UI",  new Integer(DICOM_DT_UI));
    s_dataTypeDef.put("US",  new Integer(DICOM_DT_US));
    s_dataTypeDef.put("UL",  new Integer(DICOM_DT_UL));
  }

  /**
   * Lookup is an exact, case-sensitive string match: "LO" gives 9, while "lo" or "XX" give 0. A
   * null name also gives 0, because no null key is ever stored.
   */
  public static int lookupDT(String tran)
  {
    Object dt = s_dataTypeDef.get(tran);

    if (dt != null)
      return ((Integer)dt).intValue();
    else
      return DICOM_DT_UNKNOWN;
  }
}
