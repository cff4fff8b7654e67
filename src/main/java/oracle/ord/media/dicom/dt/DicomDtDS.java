/*
 * Reads a DICOM decimal string, holding one number or several separated by backslashes, into
 * Double values. readILE reads attr_len bytes and checks the 16-character limit per value.
 * splitString then either stores a lone number in value_ with is_scalar_ set, or fills the
 * growable values_ array and copies its first entry into value_. The getters and toXmlString(int)
 * branch on is_scalar_ to serve either form by index. Over-long or non-numeric text throws under
 * conformance checking; otherwise it is kept as the non-parsable value and the object is marked
 * failed.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * Implementation of DT for datatype DS
 */
public class DicomDtDS extends DicomDtSimple
{
  /**
   * Parsed numbers of a multi-valued string; only the first num_entry_ slots are filled.
   */
  private Double []values_;
  private int num_entry_;
  private int default_len_;

  public DicomDtDS()
  {
    default_len_ = 0;
    num_entry_ = 0;
    values_ = new Double[default_len_ + 5];
  }

  public DicomDtDS( Object value) 
  {
    super( value);
    values_ = new Double[5];
  }

  // getDtName
  public String getDtName()
  {
    return new String("Decimal String");
  }

  // getDtID
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_DS;
  }

  // getVR
  public String getVR()
  {
    return new String("DS");
  }

  // getDtTag
  public String getDtTag()
  {
    return new String("DS");
  }
  
  // readILE
  public void readILE(DicomDataStream s, long attr_len
                      ) throws DicomDtException
  {
    String str = null;

    value_ = null;

    checkSecurityViolation( attr_len); 

    try
    {
      long fp = s.getFilePointer();
      // fp is saved so the raw bytes can be read again as the non-parsable value if the length
      // check fails.
      str = s.readString( (int)attr_len);

      // 16 is the maximum length of a value
      if ( attr_len > 16L && !str.trim().matches("[^\\\\]{0,16}(\\\\[^\\\\]{0,16})+"))
      {
        // Reached when the total exceeds 16 bytes and the trimmed text is not backslash-separated
        // pieces of at most 16 characters each. For example, a 20-byte string with no backslash
        // fails, while 12345.6\7890.12345, two pieces totalling 18, passes.
        if ( DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Decimal string length greater than 16 bytes");
        else
        {
          // Rewinds so the bytes already consumed by readString are read again as raw text, at
          // most 64 bytes, with the remainder skipped.
          s.seek( fp);
          if ( attr_len > 64L)
          {
            m_npv = s.readByteAsString( 64L); 
            s.skip( attr_len - 64L); 
          }else
            m_npv = s.readByteAsString( attr_len); 

          m_parsingSucc = false;
          return;
        }
      }

      try
      {
        str = str.trim();
        splitString( str);
      }
      catch ( NumberFormatException e)
      {
        if ( DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Parsing error, incorrect double string for DS datatype", e, 
                          DicomException.DICOM_EXCEPTION_PARSE_ERR); 
        else
        {
          m_npv = str;
          m_parsingSucc = false;
        }
      }

    }
    catch (IOException e)
    {
      throw new DicomDtException("parsing DS datatype failed with IOException", e);
    }
  }
  
  // getLength
  public int getLength()
  {
    // not meaningful for string datatype
    return -1;
  }
  
  // getValue
  public Object getValue()
  {
    // For a multi-valued string the first entry is returned, the same value splitString copies
    // into value_.
    if ( is_scalar_)
      return value_;
    else
      return values_[0];
  }

  // getValue
  public Object getValue( int index)
  {
    if ( is_scalar_)
    {
      if ( index == 0)
        return value_;
      else
        return null;
    }
    else
    {
      // Out-of-range indexes give null here, whereas toXmlString(int) throws for the same case.
      if ( (index < 0) || (index >= num_entry_))
        return null;
      else
        return values_[index];
    }
  }

  // getNumEntry
  public int getNumEntry()
  {
    if ( is_scalar_)
    {
      if ( value_ == null)
        return 0;
      else
        return 1;
    }
    else
      return num_entry_;
  }

  // toString
  public String toString()
  {
    String str;
    if ( is_scalar_)
    {
      if ( value_ == null)
        return null;
      else 
        return value_.toString();
    }
    else
    {
      // Multiple values print as index: <value> with no separator, e.g. 0: <1.5>1: <2.0>.
      if ( num_entry_ < 1)
        return null;

      str = new String("");
      for ( int i = 0; i< num_entry_ ; i++)
        str += (i + ": <" + values_[i] + ">");
      return str;
    }
  }

  //toXmlString(int index)
  public String toXmlString(int index) throws DicomDtException
  {
    if ( m_parsingSucc)
    {
      if ( is_scalar_)
      {
        if ( index == 0)
          return toXmlString();
        else
        {
          throw new DicomDtException("index out of bound for scalar datatype DS");
        }
      }
      else
      {
        if ( (index >= num_entry_) || (index < 0))
          throw new DicomDtException("" +
                     "Index out of bound for  vector datatype DS ");

        if ( values_[index] == null)
          return new String("");

        return values_[index].toString();
      }
    }
    else
      throw new DicomDtException( "Dicom file parsing failed.");
  }

  // separate the string to substring and store parsed data to the array
  private void splitString( String str)
  {
    int i; 
  
    // Example: 1.5\2\3 stores 1.5, 2.0 and 3.0 with num_entry_ 3 and value_ 1.5, while 2.5 alone
    // becomes a scalar.
    i = str.indexOf("\\");
    // single value, no array needed
    if ( i < 0) 
    {
      value_ = Double.valueOf(str.trim());
      is_scalar_ = true;
      return;
    }
  
    // The loop runs only while a separator follows at least one character. Text starting with a
    // backslash skips the loop and reaches Double.valueOf whole, and readILE handles the resulting
    // NumberFormatException.
    while( i > 0)
    {
      // store the already parsed data to the array first
      values_[num_entry_++] = Double.valueOf(str.substring( 0, i).trim());
      str = str.substring( i+1);  // tail to parse
      i = str.indexOf("\\");
      // Doubling right after each store always leaves a free slot for the next one; the initial
      // five slots become ten when the fifth value is stored.
      if ( num_entry_ == values_.length)  // a straightforward resizing method
      {
        Double [] tmp_values = new Double[ num_entry_ * 2];
        for ( int k=0;k<num_entry_;k++)
          tmp_values[k] = values_[k];

        values_ = tmp_values;
      }
    }

    // Last element
    values_[num_entry_++] = Double.valueOf(str.trim());
    if ( num_entry_ == values_.length)  // a straightforward resizing method
    {
      Double [] tmp_values = new Double[ num_entry_ * 2];
      for ( int k=0;k<num_entry_;k++)
        tmp_values[k] = values_[k];

      values_ = tmp_values;
    }

    is_scalar_ = false;
    value_ = values_[0];
  }
}
