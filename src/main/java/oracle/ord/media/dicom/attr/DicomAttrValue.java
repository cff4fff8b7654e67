package oracle.ord.media.dicom.attr;

import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtException;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * DicomAttrValue provides the value container for a DICOM attribute.
 * 
 * <P> Each DicomAttr object is pairing with a DicomAttrValue object
 * that holds the data value(s) for the corresponding DICOM element.
 * 
 * 
 *
 */
public class DicomAttrValue {
	
	/** DicomDt values of the attr, if attr can be multivalued */
	DicomDt[] values_;
	/** number of entries stored in values */
	int num_entry_;
	/** DicomDt value of the attr*/
	DicomDt value_;
	/** Is the DicomDt scalar type? */
	boolean is_scalar_;
	/** attr that it contains/ represents the data value of */
	DicomAttr attr_;   
	/** relative length of the data value in the stream, used for debugging/ dump */
	long length_;


	/**
	 * 
	 * Constructor for the DicomAttrValue.
	 * 
	 * @param attr attr associated with the attr value
	 * @param is_scalar if it is scalar
	 * @param length length of the attr
	 */
	public DicomAttrValue(DicomAttr attr, boolean is_scalar, long length) {
		// A value starts empty. values_ is allocated only on the first add of a multi-valued
		// attribute, so getValues() returns null until then.
		attr_ = attr;
		is_scalar_ = is_scalar;
		value_ = null;
		length_ = length;
		values_ = null; 
		num_entry_ = 0;
	}
	

	/** Adding the data value
	 * @param data dicom data type element of the attr
	 * @throws DicomAttrException 
	 * 
	 */
	public void add(DicomDt data) throws DicomAttrException{

		// A scalar keeps only its first value. With conformance checking off, later values are
		// dropped silently rather than replacing it.
		if( value_ != null && is_scalar_ ){
			// if scalar, DicomDt should only be created once
			if( DicomEngine.isConformanceCheckingEnabled() )
				throw new DicomAttrException("Attribute has scalar datatype " +
						"and already has an value");
			return;
		} 

		if( is_scalar_ == true ){
			value_ = data;
			return;
		}
		
		// The array starts with 5 slots and grows right after the write that fills it, so the next
		// write always has room. Example: the 5th add sets num_entry_ to 5, equal to the capacity,
		// and the array becomes 10 slots.
		if (values_ == null) { values_ = new DicomDt[5] ; }
		values_[num_entry_++] = data;
		int capacity = values_.length;
		if( num_entry_ == capacity ){//expand it!
			DicomDt[] temp = new DicomDt[capacity*2];
			for(int i=0; i < capacity; i++){
				temp[i] = values_[i];  
			}
			values_ = temp;
		}
	}

	/**
	 * Check the tag.
	 * @param grpNum
	 * @param elemNum
	 * @return true if Tag is grpNum and elemNum, false if not
	 */
	public boolean hasTag(int grpNum, int elemNum){
		return attr_.getGrpNum() == grpNum && 
		attr_.getElemNum() == elemNum;
	}

	/**
	 * @return the parent module that the Tag is belonging to
	 */
	public String getParentModule(){
		return attr_.getParentElementTag();
	}

	/*** XML Element ***/

	/**
	 * @param doc  The XML Dom Document to which the 
	 *        MetaElement content is appended.
	 * @param parent  The XML Dom node to which the 
	 *        MetaElement content is appended.
	 */
	public void addToXmlDoc(Document doc, Node parent) throws DicomException {

		if ( is_scalar_ ) {
			if( value_ == null ) {
				/** if scalar, add empty tag with NULL/ nil */
				addToXmlDoc(doc, parent, null, 1);
				return;
			}
			// An overflow is reported only when conformance checking is on. Otherwise the helper
			// writes at most VM entries.
			if ( value_.getNumEntry() > attr_.getVM() ) {
				if ( DicomEngine.isConformanceCheckingEnabled() )
					throw new DicomAttrException("XML validation err: " +
					"number of data values exceeds attribute VM");
			}
			addToXmlDoc(doc, parent, value_, attr_.getVM());
			return;
		}

		// Each entry gets the remaining VM budget, so the output stops at VM values in total.
		// Example: with VM 3 and single-valued entries, a fourth entry gets budget 0, writes
		// nothing and pushes totalEntry to 4, which ends the loop.
		int numEntry = 1;
		int totalEntry = 0;
		for (int idx = 0; idx<num_entry_; ++idx) {
			numEntry = 1;

			if (values_[idx] == null) {
				if (DicomEngine.isConformanceCheckingEnabled())
					throw new DicomAttrException("XML validation err: " +
					"Null datatype value in multi-valued attribute");
			}
			else {
				numEntry = values_[idx].getNumEntry();
				if(numEntry > 1 && DicomEngine.isConformanceCheckingEnabled())
					throw new DicomAttrException("XML validation err: " +
					"Multi-valued datatype in multivalued attr.");
			}
			addToXmlDoc(doc, parent, values_[idx], attr_.getVM()-totalEntry);
			// A null or empty entry still writes one nil element, so it counts as one value
			// against VM.
			if (numEntry == 0) { numEntry = 1; }
			totalEntry += numEntry;
			if ( totalEntry > attr_.getVM() ) { 
				if ( DicomEngine.isConformanceCheckingEnabled() )
					throw new DicomAttrException("XML validation err: " +
							"too many data values in attribute");
				else 
					return; 
			}
		}
	}

	/**
	 * @param doc  XML Doc
	 * @param parent  XML parent
	 * @param dt DicomDt
	 * @param max_value_count Maximum number of values to be written
	 */
	private void addToXmlDoc(Document doc, Node parent, DicomDt dt, int max_value_count) 
	throws DicomDtException { 
		// A zero budget means VM is already used up, so nothing is written, not even a nil tag.
		if (max_value_count == 0 ) { return; }
		String name = attr_.getElementTag();
		if (dt == null) {
			Element elem = doc.createElement(name);
			elem.setAttribute("xsi:nil", "true");
			parent.appendChild(elem); //empty tag with xsi:nil=true
			return; 
		}
		if (dt.getNumEntry() == 0) { //for invalid type.
			Element elem = doc.createElement(name);
			elem.setAttribute("xsi:nil", "true");
			parent.appendChild(elem); //empty tag with xsi:nil=true
			return; 
		}
		int dt_numentry = dt.getNumEntry();
		// An unparsable value becomes one element whatever the budget. rawValue is set only when
		// VM is below 2.
		if (dt.isParsingSuccessful() == false) { // invalid format: 
			Element elem = doc.createElement(name);
			if( attr_.getVM() < 2 ) //scalar!
				elem.setAttribute("rawValue", dt.getNonParsableValue());
			parent.appendChild(elem); //unverified format type in its parsed form
		}
		else {
			for( int i=0; i<dt_numentry && i < max_value_count; ++i ){
				Element elem = doc.createElement(name);
				dt.addToXmlDoc(doc, elem, i);
				parent.appendChild(elem);
			}
		}
	}
	
		
	
	/**
	 * Builds the same elements as addToXmlDoc as indented text, with the same VM counting and
	 * conformance checks.
	 */
	public String toXmlString() throws DicomException {

		if ( is_scalar_ ) {
			if( value_ == null ) {
				/** if scalar, add empty tag with NULL/ nil */
				return toXmlString(null, 1);
			}
			if ( value_.getNumEntry() > attr_.getVM() ) {
				if ( DicomEngine.isConformanceCheckingEnabled() )
					throw new DicomAttrException("XML validation err: " +
					"number of data values exceeds attribute VM");
			}
			return toXmlString(value_, attr_.getVM());
		}

		int numEntry = 1;
		int totalEntry = 0;
		String val = new String("");
		for (int idx = 0; idx<num_entry_; ++idx) {
			numEntry = 1;

			if (values_[idx] == null) {
				if (DicomEngine.isConformanceCheckingEnabled())
					throw new DicomAttrException("XML validation err: " +
					"Null datatype value in multi-valued attribute");
			}
			else {
				numEntry = values_[idx].getNumEntry();
				if(numEntry > 1 && DicomEngine.isConformanceCheckingEnabled())
					throw new DicomAttrException("XML validation err: " +
					"Multi-valued datatype in multivalued attr.");
			}
			val += toXmlString(values_[idx], attr_.getVM()-totalEntry);
			if (numEntry == 0) { numEntry = 1; }
			totalEntry += numEntry;
			if ( totalEntry > attr_.getVM() ) { 
				if ( DicomEngine.isConformanceCheckingEnabled() )
					throw new DicomAttrException("XML validation err: " +
							"too many data values in attribute");
				else 
					return val; 
			}
		}
		return val;
	}


	/**
	 * @param dt DicomDt
	 * @param max_value_count Maximum number of values to be written
	 */
	private String toXmlString(DicomDt dt, int max_value_count) 
	throws DicomDtException { 
		String val = new String("");
		if (max_value_count == 0) { return val; }
		
		String name = attr_.getElementTag();
		String et1 = new String("    <"+ name +">");
		String et2 = new String("    <"+ name +" xsi:nil=\"true\">");
		String et3 = new String("</"+ name +">\n");
		if (dt == null) {
			return et2+et3; //empty tag with xsi:nil=true
		}
		if (dt.getNumEntry() == 0) { //for invalid type.
			return et2+et3;//empty tag with xsi:nil=true
		}
		int dt_numentry = dt.getNumEntry();
		if (dt.isParsingSuccessful() == false) { // invalid format: 
			// the raw value tag, as in the DOM
			return new String("    <"+ name +" rawValue=\""+
					dt.getNonParsableValue()+ "\">")+et3;
		}
		
		if( dt_numentry == 0 ){
			val = et1+et3;
		}
		else if ( dt_numentry == 1 ) {
			val = et1+dt.toXmlString()+et3;
		}
		else { //multiple entries for a value
			val = new String("");
			for( int i=0; i<dt_numentry && i < max_value_count; ++i ){
				val += et1+dt.toXmlString(i)+et3;
			}
		}
		return val;
	}
	
	/*** end of XML Element ***/
	
	/**
	 * @return String representation of dicomdt values
	 */
	public String toString(){
		String result;
		int i;
		if( is_scalar_ ){
			// An unset scalar prints as an empty string, and a null entry in a list prints as <>.
			if (value_ == null) return new String("");
			result = "dt value <" + value_.toString() + ">";
			return result;
		}
		result = new String("");
		for(i = 0; i < num_entry_; i++){
			if(values_[i] == null)
			{ result += "dt value ["+ i + "]: <>,";}
			else
			result += "dt value [" + i + "]: <" + values_[i].toString() +">,";
		}
		return result;
	}

	/**
	 * @return DicomDt value
	 */
	public DicomDt getValue(){
		// Set only for scalar attributes; for multi-valued ones this stays null.
		return value_;   
	}

	/**
	 * @return vector of DicomDt values
	 */
	public DicomDt[] getValues(){
		// This is the backing array itself: it is longer than the count and null before the first
		// add. Only the first getNumEntry() slots hold values.
		return values_;   
	}
	
	/**
	 * @return num of values
	 */
	public int getNumEntry(){ 
		if( is_scalar_ ){
			if ( value_ == null) return 0;
			else return 1;
		}
		return  num_entry_;
	}

	
}
