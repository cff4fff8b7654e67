package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 
 * DicomDt defines the basic DICOM data functionality.
 * 
 * <P> The DICOM attributes are described using a specific value representation
 * (VR) and a combination of data types.  The basic interface class DicomDt
 * supports the reading and the XML output of the specific data.
 * 
 * 
 *
 */
public interface DicomDt {
	/**
	 * Get the DICOM data types name 
	 * @return  name via a string
	 */
	public String getDtName();
	/**
	 * Get the DICOM data type ID
	 * @return  ID via an integer
	 */
	public int getDtID();
	/**
	 * Get the DICOM data type tag 
	 * @return  tag via a string
	 */
	public String getDtTag();
	/**
	 * Get the VR for the DICOM type 
	 * @return  VR via a string
	 */
	public String getVR();
	/**
	 * Each concrete data type must define how to read itself
	 * @param stream the opened DICOM data stream
	 * @param length the length of the data element decoded pass in
	 * @throws DicomDtException
	 */
	public void readEBE( DicomDataStream stream, long length)
	throws DicomDtException;
	/**
	 * Each concrete data type must define how to read itself
	 * @param stream the opened DICOM data stream
	 * @param length the length of the data element decoded pass in
	 * @throws DicomDtException
	 */
	public void readIBE( DicomDataStream stream, long length)
	throws DicomDtException;
	/**
	 * Each concrete data type must define how to read itself
	 * @param stream the opened DICOM data stream
	 * @param length the length of the data element decoded pass in
	 * @throws DicomDtException
	 */
	public void readELE( DicomDataStream stream, long length)
	throws DicomDtException; 
	/**
	 * Each concrete data type must define how to read itself
	 * @param stream the opened DICOM data stream
	 * @param length the length of the data element decoded pass in
	 * @throws DicomDtException
	 */
	public void readILE( DicomDataStream stream, long length)
	throws DicomDtException;
	
	/**
	 * Each concrete data type must define how to get its value
	 * @return the value if scalar dataType
	 */
	public Object getValue(); 
	
	/**
	 * @param i
	 * @return the value after parsing at index
	 */
	public Object getValue(int i);
	
	/**
	 * Each concrete data type must define how to calculate its length
	 * @return length
	 */
	public int getLength();

	/**
	 * @return XML string representation
	 * @throws DicomDtException
	 */
	public String toXmlString() throws DicomDtException;
	
	/**
	 * @param index
	 * @return XML string representation for the index-th value
	 * @throws DicomDtException
	 */
	public String toXmlString(int index) throws DicomDtException;
	
	/**
	 * @param doc  The XML Dom Document to which the DICOM content is appended.
	 * @param parent  The XML Dom node to which the DICOM content is appended.
	 * @param index
	 * @throws DicomDtException
	 */
	public void addToXmlDoc(Document doc, Node parent, int index) 
	throws DicomDtException ;

	/**
	 * @return how many number of entry for a value
	 */
	public int getNumEntry();

	/**
	 * @return true if the value was parsed successfully, false if not
	 */
	public boolean isParsingSuccessful();
	/**
	 * @return the DICOM non Parsable value 
	 */
	public String getNonParsableValue();
	
	
}
