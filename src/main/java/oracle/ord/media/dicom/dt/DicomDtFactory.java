/*
 * Maps each data-type ID to its implementing class through a static table filled once when the
 * class is loaded, and builds a fresh object of that class by reflection on each call to create.
 * The slot for an ID is the ID minus one, so create must check the ID against the
 * DICOM_DT_AE..DICOM_DT_DS range before indexing. A slot left null, either never assigned or
 * skipped because a class lookup failed, makes create throw a "not defined" exception rather than
 * return null.
 */
package oracle.ord.media.dicom.dt;

// define a factory class for creating data types
public class DicomDtFactory
{
  // all data type classes for this factory 
  static Class s_allDtClasses[]; 
  static
  {
    // One slot per Class.forName assignment below; a type with ID n lives at index n - 1.
    s_allDtClasses = new Class[21];

    for (int i=0; i<s_allDtClasses.length; i++)
      s_allDtClasses[i] = null;

    // The assignments run in order inside one try, so if any lookup fails, every later slot stays
    // null and the exception is swallowed; the failure only shows up later as a "not defined"
    // exception from create.
    try 
    {
      s_allDtClasses[DicomDtDef.DICOM_DT_AE - 1]  = Class.forName("oracle.ord.media.dicom.dt.DicomDtAE");
      s_allDtClasses[DicomDtDef.DICOM_DT_CS -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtCS");      
      s_allDtClasses[DicomDtDef.DICOM_DT_CSQ -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtCSQ");
      s_allDtClasses[DicomDtDef.DICOM_DT_DA -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtDA");
      s_allDtClasses[DicomDtDef.DICOM_DT_DT -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtDT");
      s_allDtClasses[DicomDtDef.DICOM_DT_ENUM -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtEnum");
      s_allDtClasses[DicomDtDef.DICOM_DT_GNUM -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtGnum");
      s_allDtClasses[DicomDtDef.DICOM_DT_IS -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtIS");
      s_allDtClasses[DicomDtDef.DICOM_DT_LO -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtLO");
      s_allDtClasses[DicomDtDef.DICOM_DT_PN -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtPN");
      s_allDtClasses[DicomDtDef.DICOM_DT_LUD -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtLUD");
      s_allDtClasses[DicomDtDef.DICOM_DT_LUT -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtLUT");
      s_allDtClasses[DicomDtDef.DICOM_DT_SH -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtSH");
      s_allDtClasses[DicomDtDef.DICOM_DT_SS -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtSS");
      s_allDtClasses[DicomDtDef.DICOM_DT_STR -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtSTR");
      s_allDtClasses[DicomDtDef.DICOM_DT_SST -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtSST");
      s_allDtClasses[DicomDtDef.DICOM_DT_TM -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtTM");
      s_allDtClasses[DicomDtDef.DICOM_DT_UI -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtUI");
      s_allDtClasses[DicomDtDef.DICOM_DT_US -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtUS");
      s_allDtClasses[DicomDtDef.DICOM_DT_UL -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtUL");
      s_allDtClasses[DicomDtDef.DICOM_DT_DS -1] = Class.forName("oracle.ord.media.dicom.dt.DicomDtDS");      
    }
    catch (ClassNotFoundException e)
    {
      // should not happen
    }
  }
  
  // construction returns exactly the data type
  public static DicomDt create(int dt_type) throws DicomDtException
  {
    // check with the data type range
    if (dt_type < DicomDtDef.DICOM_DT_AE ||
 	dt_type > DicomDtDef.DICOM_DT_DS)  
    {
      // An ID outside the AE..DS range is rejected here, before it is used as a table index.
      throw new DicomDtException("unknown Dt type <" + dt_type + ">");
    }
    
    // otherwise the data type should be a class in s_allDtClasses
    if (s_allDtClasses[dt_type - 1] != null)
    {
      try
      {
        // newInstance needs an accessible no-argument constructor; each call returns a new,
        // separate object, so callers never share state through the factory.
        return (DicomDt) s_allDtClasses[dt_type - 1].newInstance();
      }
      catch (Exception e)
      {
        // Any reflection or constructor failure is reported as this single exception; the caught
        // exception is not passed on.
        throw new DicomDtException("Unable to create data type object for Dt type <" + dt_type + ">." );
      }
    }
    else
    {
      // this should not happen
      throw new DicomDtException("Class for Dt type <" + dt_type + ">" + 
				 " is not defined."); 
    }
  }
}
