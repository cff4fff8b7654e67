package oracle.ord.media.dicom.attr;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * 
 * DicomDefaultAttr is used when no class is created for an attribute.
 * 
 * <P>  It is the catch-all for attributes that are not defined in any parent module.
 * 
 *
 */
public class DicomDefaultAttr extends DicomAttr {

	/**
	 * Creates a DicomAttr to be used when no class is created for an attribute.
	 * @param grp_num DICOM group number
	 * @param elem_num DICOM element number
	 * @param vm value multiplicity
	 * @param elementTag DICOM element tag 
	 * @param parentElementTag module tag for the attribute
	 * @param description description for the default DICOM element
	 */
	public DicomDefaultAttr(int grp_num, int elem_num, int vm,
			String elementTag, String parentElementTag, String description) {
		super(grp_num, elem_num, vm, elementTag, parentElementTag,description);
	}
	
	/**
	 * @param stream DICOM stream
	 * @return the DicomAttrValue that written according to the Dicom ELE encoding rules
	 * @throws DicomException
	 * @throws IOException
	 */
	public DicomAttrValue readAttrELE(DicomDataStream stream) throws DicomException, IOException {
		// Unknown attributes are skipped, not stored: both readers consume the whole element and
		// always return null.
		PrintWriter msgss = stream.getMessageStream();
		msgss.print(" unsupported attr, ");
		//read the VR, then skip the remaining length bytes accordingly
		String vrString = stream.readString(2);
		msgss.println(" VR" + " <" + vrString + ">");
		long vm = 0;
		long length = 0;
		// Only these VRs carry a 4-byte length after two reserved bytes. All others carry a 2-byte
		// length, which can never equal the undefined-length marker.
		if( vrString.equals("OB") || vrString.equals("OF") || vrString.equals("OW") || vrString.equals("SQ") ||
				vrString.equals("UT") || vrString.equals("UN")){
			// read the dummy "0000" following the VR code
			stream.skip(2);
			//read the length of this variable-length attribute
			length = stream.readUnsignedIntLE();
			//this is a sequence, simply print out its length, try to skip it
			msgss.println("found vr of type <" + vrString + ">");
		}else{
			length = stream.readUnsignedShortLE();
		}

		// 0xFFFFFFFF marks an undefined (variable) length
		if( length == VARIABLE_LENGTH_INDICATOR){
			// An undefined length is skipped up to the sequence delimiter. Failing to find it is
			// an error, because the end of the element is then unknown.
			if( stream.skipSeqDelim() ) return null;
			else throw new DicomAttrException("Cannot find sequence " +
			"deliminator for variable length attribute, ELE");
		}
		
		//odd-number for length for unknown attr, simply increment by 1
		if (length%2 == 1){
			msgss.println(
			"###WARNING#### odd number for attribute length, default attribute handler ELE " + length);
			// Values are padded to an even length, so an odd length is rounded up: a length of 7
			// skips 8 bytes.
			length++;
		}
		stream.skip(length);
		return null;    //default, simply return nothing
	}
	/**
	 * @param stream DICOM stream
	 * @return the DicomAttrValue that written according to the Dicom ILE encoding rules
	 * @throws DicomException
	 * @throws IOException
	 */
	public DicomAttrValue readAttrILE(DicomDataStream stream) throws DicomException, IOException {
		
		PrintWriter msgss = stream.getMessageStream();
		msgss.println(" unsupported attr, ");
		// Implicit VR has no VR field, so the length is always 4 bytes and follows the tag
		// directly.
		long length = stream.readUnsignedIntLE();
		// 0xFFFFFFFF marks an undefined (variable) length
		if( length == VARIABLE_LENGTH_INDICATOR){
			if( stream.skipSeqDelim() ) return null;
			else throw new DicomAttrException("Cannot find sequence " +
			"deliminator for variable length attribute, ILE");
		}
		

		//odd-number for length for unknown attr, simply increment by 1
		if (length%2 == 1){
			msgss.println(
			"    ###WARNING#### odd number for attribute length in DicomDefaultAttr.java:readAttrILE(): "+ length);
			length++;
		}
		stream.skip(length);
		return null;     //default, simply return nothing
	}
}
