/*
 * Reads an integer-string element of a given byte length from the stream, trims it and turns it
 * into one or more Integers split at backslashes. A single value is kept as a scalar in value_;
 * several values go into the growable values_ array, with value_ also set to the first one. If the
 * text is too long to be a valid value and is not a backslash list, the element is either rejected
 * with an exception when conformance checking is on, or kept as raw text in m_npv (at most 64
 * bytes) with m_parsingSucc cleared. The count, index and string methods all branch on is_scalar_,
 * which splitString sets.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

public class DicomDtIS extends DicomDtSimple
{
  /**
   * Entries of a multi-valued string, in input order; starts with 5 slots and doubles whenever it
   * fills.
   */
  private Integer values_[];
  /**
   * Number of filled slots in values_; only consulted when is_scalar_ is false.
   */
  private int       num_entry_;
  private int       default_len_;

  public DicomDtIS()
  {
    default_len_ = 0;
    num_entry_ = 0;
    values_ = new Integer[5];
  }

  public DicomDtIS(Object v)
  {
    super(v);
    values_ = new Integer[5];
  }

  public String getDtName()
  {
    return new String("Intger String");
  }

  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_IS;
  }
  
  public String getVR()
  {
    return new String("IS");
  }
  
  public String getDtTag()
  {
    return new String("IS");
  }
 

  public void readILE(DicomDataStream is, long len)
    throws DicomDtException
  {
    value_ = null;
    checkSecurityViolation(len);

    try
    {
      // Remembered so the fallback path can rewind and read the same bytes again as raw text.
      long fp = is.getFilePointer();
      String str = is.readString((int)len);

      // 12 is the maximum length of a value, I would try to store
      if (len > 12 && !str.trim().matches("[^\\\\]{0,12}(\\\\[^\\\\]{0,12})+"))
      {
        // Reached only when len exceeds 12 and the trimmed text is not a list whose
        // backslash-separated parts are each at most 12 characters; e.g. 13 digits with no
        // backslash end up here, while "1234567\89012" passes.
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Integer String length greater than 12 bytes");
        else
        {
          // still read, if len exceed the limit break it off
          is.seek(fp);
          // Only the first 64 bytes are kept; the rest is skipped so the stream still ends up just
          // past this element.
          if (len > 64)
          {
            m_npv = is.readByteAsString(64);
            is.skip(len - 64);
          }
          else
            m_npv = is.readByteAsString(len);
          m_parsingSucc = false;
          return;
        }
      }

      // chomp the spaces  
      str = str.trim();

      // split the string at the '\'
  
      try
      {
        // An empty string or any non-numeric part throws NumberFormatException; entries stored
        // before the failing part stay in values_.
        splitString(str);
      }
      catch (NumberFormatException nfe)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("read IS datatype failed with NumberFormatException",
                                     nfe,
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
        else 
        {
          m_npv = str;
          m_parsingSucc = false;
        }
      }
    }
    catch (IOException ioe)
    {
      throw new DicomDtException("read IS datatype failed with IOException", ioe);
    } 
  }
  
  public int getLength()
  {
    if (is_scalar_)
      return -1;
    else
      return -1;
  }

  public int getNumEntry()
  {
    if (is_scalar_) 
    {
      if (value_ == null)
	return 0;
      else
	return 1;
    }
    else
      return num_entry_;
  }


  public Object getValue(int i)
  {
    if (is_scalar_)
    {
      if (i == 0)
        return value_;
    }
    else
    {
      // An out-of-range index returns null rather than throwing.
      if (i >=0 && i < num_entry_)
        return values_[i];
    }
    return null;
  }

  public String toString()
  {
    if (is_scalar_)
    {
      if (value_ == null)
        return null;
      else
        return value_.toString();
    }
    else
    {
      if (num_entry_ < 1)
        return null;
      else
      {
        String ret = new String("");
        // Each entry is written as index followed by the value in angle brackets, e.g. "10\20"
        // gives "0: <10>1: <20>".
        for (int i=0;i<num_entry_;i++)
          ret = ret + i + ": <" + values_[i] + ">";
        return ret;
      }
    }
  }    // END OF toString
  
  public String toXmlString(int i) throws DicomDtException
  {
    if (m_parsingSucc)
    {
      String str_out;
      if (is_scalar_)
      {
        if (i!=0)
          throw new DicomDtException("index out of bound for scalar datatype IS");
        else
          str_out = toXmlString();
      }
      else
      {
        // For a vector, valid indexes are 0 to num_entry_ - 1; a scalar accepts only index 0.
        if (i >= num_entry_ || i < 0)
          throw new DicomDtException("Index out of bound for  vector datatype IS ");
        else
        {
          if (values_[i] == null) 
            str_out = new String("");
          else
            str_out = values_[i].toString();
        }
      }
      return str_out;
    }
    else
      throw new DicomDtException("Dicom file parsing failed.");
  }   

  private void splitString(String str)
  {
    // check whether the string contains a backslash separator
    int len = 0;
    int pos_slash = str.indexOf("\\");
    
    if (pos_slash < 0)
    {
      value_ = Integer.valueOf(str);
      is_scalar_ = true;
      return;
    }
    
    // Stops at the last part, or when a part is empty at the front (slash at position 0); in that
    // case the remaining text keeps its leading backslash and the final valueOf throws. Trace for
    // "10\20\30": stores 10, then 20, then the last value 30 after the loop, giving num_entry_ 3
    // and value_ 10.
    while (pos_slash > 0)
    {
      values_[num_entry_++] = Integer.valueOf(str.substring(0, pos_slash).trim());
      str = str.substring(pos_slash + 1);
      pos_slash = str.indexOf("\\");
      
      // check whether the array is full
      len = values_.length;
      // The array grows right after a store fills it, so there is always a free slot for the next
      // write; with 5 slots, the fifth store triggers growth to 10.
      if (num_entry_ == len)
      {
        Integer tmp_br[] = new Integer[len*2];
        for (int i=0; i<len; i++)
          tmp_br[i] = values_[i];
        values_ = tmp_br;
      }
    }
    
    // finish the last value
    values_[num_entry_++] = Integer.valueOf(str.trim());
    len = values_.length;
    if (num_entry_ == len)
    {
      // double the size of the array
      Integer tmp_br[] = new Integer[len*2];
      for (int i=0; i<len; i++)
  tmp_br[i] = values_[i];
      values_ = tmp_br;
    }
    is_scalar_ = false;
    // The first entry is also exposed through value_, so code that only reads value_ still sees a
    // number.
    value_ = values_[0];
  }
}
