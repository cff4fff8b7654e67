package oracle.ord.media.dicom.dt;

/**
 * 
 * DicomDtAE reads and writes the type Application Entity.
 * 
 *
 */
public class DicomDtAE extends DicomDtSST {

	/**
	 *  Constructor for the DicomDtAE class. 
	 *  Sets the default length to 16 and disables string splitting.
	 */
	public DicomDtAE() {
		// 16 is the DICOM maximum length of an AE value. Unlike CS, this type turns string
		// splitting off.
		default_len_ = 16;
		split_string_ = false;
	}

	/**
	 * @return the name of the data type, "Application Entity"
	 */
	public String getDtName() {
		return new String("Application Entity");
	}
	
	/**
	 * @return the ID of the data type, 1
	 */
	public int getDtID() {
		return DicomDtDef.DICOM_DT_AE;
	}
	
	/**
	 * @return the VR (value representation) for the data type, "AE"
	 */
	public String getVR(){
		return new String("AE");
	}
	
	/**
	 * @return the tag for the data type, "AE"
	 */
	public String getDtTag(){
		return new String("AE");
	}
	

}
