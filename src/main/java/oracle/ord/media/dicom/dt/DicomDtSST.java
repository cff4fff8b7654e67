package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * A string type that can split a '\\'-separated value into trimmed entries.
 */
public class DicomDtSST extends DicomDtSimple
{
   protected String[] values_;
   protected int num_entry_;
   /**
    * 0 means XML output is never cut.
    */
   protected int default_len_ = 0;
   //whether or not to split string into more than one entries
   protected boolean split_string_ = true;

   public DicomDtSST()
   {
      num_entry_ = 0;
      values_ = new String[5];
   }

   public DicomDtSST(Object x)
   {
      super(x);
      num_entry_ = 0;
      values_ = new String[5];
   }

   public String getDtName()
   { return new String("Simple STring");}

   public int getDtID()
   {  return DicomDtDef.DICOM_DT_SST;}

   public String getVR()
   { return new String("SST");}
   public String getDtTag()	{ return new String("SST");}

   public void readILE(DicomDataStream dis, long len)
   throws DicomDtException
   {
      value_ = null;
      // Keeping len at most 65535 makes the int cast below exact.
      if (len > 65535L)
         throw new DicomDtException("Attribute length too large");
      try
      {
         // The trim removes the outer spaces of the first and last entry before splitting.
         String tmp = dis.readString((int)len).trim();
				
         // With splitting off, the whole text stays one scalar value, backslashes included.
         if (split_string_)
            splitString(tmp);
         else
            value_ = tmp;
      }
      catch (IOException e)
      {
         throw new DicomDtException("read SST datatype failed with" + 
           " IOException", e);
      }
   }

   public int getLength() { return -1;}

   public String toString()
   {
      if (is_scalar_)
      {
         if (value_ == null) return null;
         else return value_.toString();
      }

      if (num_entry_ < 1) return null;

      String ret = new String("");
      for (int i = 0; i < num_entry_; i++)
         ret += i + ": <" + values_[i] + ">";

      return ret;
   }

   public String toXmlString() throws DicomDtException
   {
      if (m_parsingSucc){
	if (value_ == null)
	  return new String("");
	else{
	  String val = (String)value_;
	  
	  // A positive default_len_ cuts the output to that many characters.
	  if (default_len_ > 0 && val.length() > default_len_)
	    return val.substring(0, default_len_);
	  else
	    return val;
	}
      }
      else{
	throw new DicomDtException("Dicom file parsing failed.");
      }
    }
  
  public String toXmlString(int x) throws DicomDtException
    {
      if (m_parsingSucc){
	if (is_scalar_){
	  if (x == 0)
	    return toXmlString();
	  else
	    throw new DicomDtException("index out of bound for" + 
	      " scalar datatype SST");
	}
   
	// Vector values accept only indexes 0 to num_entry_ - 1.
	if (x >= num_entry_ || x < 0)
	  throw new DicomDtException("Index out of bound for " +
	    " vector datatype SST ");
	
	if (values_[x] == null)
	  return new String("");
	
	String val = values_[x];
	if (default_len_ > 0 && val.length() > default_len_)
	  return val.substring(0, default_len_);
	else
	  return val;
      }
      else{
	throw new DicomDtException("Dicom file parsing failed.");
      }
    }
    
    public int getNumEntry()
    {
      if (is_scalar_)
      {
	if (value_ == null) return 0;
	else return 1;
      }
      else
	return num_entry_;
    }
  
    public Object getValue(int i)
    {
      if (is_scalar_)
      {
	if (i == 0) return value_;
      }
      else
      {
	if (i >= 0  && i < num_entry_)
	  return values_[i];
      }
	  
	return null;
    }

   //this method can make sure values are trimed
   private void splitString(String tmp)
   {
      // Example: "A\\ B \\C" gives the entries "A", "B" and "C".
      int idx = tmp.indexOf("\\");

      if (idx < 0) //could not find '\\'
      {
         //so it is a simple string
         value_ = tmp;
         return;
      }

      //start to handle vector string, empty entries after the first
      //included; a leading '\\' keeps the string whole, as the character
      //set is looked up in a value such as "\\ISO 2022 IR 149"
      while (idx > 0 || (idx == 0 && num_entry_ > 0))
      {
         //we assure that within this while loop there are
         //at least two entries separated by '\\' and it is
         //ready for vector string

         is_scalar_ = false;

         // An empty entry after the first is still stored. For example, "A\\\\B" gives "A", "" and
         // "B".
         values_[num_entry_++] = (tmp.substring(0, idx)).trim();
         tmp = tmp.substring(idx+1);
         idx = tmp.indexOf("\\");

         //a) replace values_ with more room in case run out

         int slot = values_.length;

         // Growing right after each add keeps one free slot, so the store after the loop always
         // fits.
         if (num_entry_ == slot) //doubling
         {
            String[] tmp2 = new String[slot * 2];
            for (int i = 0; i < slot; i++)
               tmp2[i] = values_[i];
            values_ = tmp2;
         }
      }

      //quit when there is no '\\'

      //don't forget the last value left out of the while loop
      values_[num_entry_++] = tmp;
      //while they are not parsed, they should have no '\\'
      //therefore, reaching this point there is no trailing
      //spaces to be trimed

      //a) replace values_ with more room in case run out
      int slot = values_.length;

      if (num_entry_ == slot) //double the size then copy values
      {
         String[] tmp2 = new String[slot * 2];
         for (int i = 0; i < slot; i++)
            tmp2[i] = values_[i];
         values_ = tmp2;
      }

      // value_ takes the first entry, so toXmlString() without an index returns it.
      is_scalar_ = false;
      value_ = values_[0];
   }
}
