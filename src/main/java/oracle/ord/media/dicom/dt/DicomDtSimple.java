/*
 * Holds one DICOM value as an Object, plus a flag recording whether parsing succeeded, and its
 * string and XML output methods read that shared state. The four read methods only clear the value
 * and throw, with readELE passing to readILE, so reading works only where they are overridden.
 * toXmlString(int) accepts only index 0, then falls back to toXmlString(), and both throw once the
 * parse flag is false.
 */
package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.io.DicomDataStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DicomDtSimple implements DicomDt
{
  protected Object value_;
  protected boolean is_scalar_; // whether this is a scalar or not
  protected String m_npv; // for non-parsable value
  protected boolean m_parsingSucc; //whether the parsing is successful or not

  public DicomDtSimple()
  {
    value_ = null;
    is_scalar_ = true;
    m_npv = null;
    m_parsingSucc = true;
  }

  /**
   * m_npv is not assigned here, so it keeps its default null.
   */
  public DicomDtSimple(Object x)
  {
    value_ = x;
    is_scalar_ = true;
    m_parsingSucc = true;
  }

  public String getDtName()	{ return null;}
  public int getDtID() { return 0;}
  public String getDtTag()	{ return null;}
  public String getVR() { return null;}

  public void readIBE(DicomDataStream dis, long len)
    throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("Not support reading IBE for this" + 
      " data type");
  }

  public void readEBE(DicomDataStream dis, long len)
    throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("Not support reading EBE for this" + 
      " data type");
  }

  public void readILE(DicomDataStream dis, long len)
    throws DicomDtException
  {
    value_ = null;
    throw new DicomDtException("Not support reading ILE for this" + 
      " data type");
  }

  /**
   * Because this delegates to readILE, an override of readILE also serves ELE reads unless readELE
   * is overridden too.
   */
  public void readELE(DicomDataStream dis, long len)
    throws DicomDtException
  {
    readILE(dis, len);
  }

  public int getLength() { return 0; }
  public Object getValue() { return value_; }

  /**
   * Only index 0 maps to the value; any other index, negative included, gives null.
   */
  public Object getValue(int x)
  {
    if (x == 0) return getValue();
    return null;
  }

  public void addToXmlDoc(Document xmldoc, Node xmln, int x)
       throws DicomDtException
    {
       Node xmlnres = xmldoc.createTextNode(toXmlString(x));
       xmln.appendChild(xmlnres);
     }
  
   /**
    * Returns null when empty, unlike toXmlString, which returns an empty string.
    */
   public String toString()
   {
      if (value_ == null) return null;
      else return value_.toString();
   }

   public String toXmlString() throws DicomDtException
   {
     if (m_parsingSucc){
       if (value_ == null)
	 return new String("");
       else
	  return value_.toString();
     }
     else{
       throw new DicomDtException("Dicom file parsing failed.");
     }
   }

   /**
    * For example, index 2 on a scalar throws the out-of-bound error, while index 0 returns the
    * same text as toXmlString().
    */
   public String toXmlString(int x) throws DicomDtException
   {
     if (m_parsingSucc){
       if (x != 0)
	 {
	   if (is_scalar_){
	     throw new DicomDtException("Index out of bound for" + 
	       " scalar datatype");
	   }
	   else{
	     throw new DicomDtException("Multivalued datatype has not" + 
	       " overwritten toXmlString(int) method");
	   }
	 }
       
       return toXmlString();
     }
	
     else{
       throw new DicomDtException("Dicom file parsing failed.");
     }
   }

   /**
    * Compares the wrapped value with x directly, and a null value is never equal, even to null.
    */
   public boolean equals(Object x)
   {
      if (value_ == null) return false;
      else return value_.equals(x);
   }

   public int getNumEntry()
   {
      if (value_ == null) return 0;
      else return 1;
   }

  //for Non-parsable values
   public boolean isParsingSuccessful(){
     return m_parsingSucc;
   }

   public String getNonParsableValue(){
     return m_npv;
   }

   //check if to read this attribute would cause security violation
   public void checkSecurityViolation(long l)
     throws DicomDtException
   {
     // The limit is inclusive: 65535 passes, while 65536 throws.
     if (l > 65535L){
       throw new DicomDtException("length too large, greater than " +
	 "65535 bytes");
     }
   }
}
