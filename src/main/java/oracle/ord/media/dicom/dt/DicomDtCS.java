package oracle.ord.media.dicom.dt;

/**
 * 
 *
 * DicomDtCS reads and writes the type Coded String.
 * 
 *
 */
public class DicomDtCS extends DicomDtSST {

	/**
	 *  Constructor for the DicomDtCS class. 
	 *  Sets the default length to 16.
	 */
	public DicomDtCS() {
		// 16 is the DICOM maximum length of a CS value. split_string_ keeps the DicomDtSST
		// setting.
		default_len_ = 16;
	}
	
	/**
	 * @return the name of the data type, "Coded String"
	 */
	public String getDtName() {
		return new String("Coded String");
	}
	
	/**
	 * @return the ID of the data type, 2
	 */
	public int getDtID() {
		return DicomDtDef.DICOM_DT_CS;
	}

	
	/**
	 * @return the VR (value representation) for the data type, "CS"
	 */
	public String getVR(){
		return new String("CS");
	}
	
	/**
	 * @return the tag for the data type, "CS"
	 */
	public String getDtTag(){
		return new String("CS");
	}
	

}
