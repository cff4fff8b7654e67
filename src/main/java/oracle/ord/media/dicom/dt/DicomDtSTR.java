package oracle.ord.media.dicom.dt;

import java.io.IOException;

import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * A string type that always splits its value on '\\'. Unlike DicomDtSST, it does not trim the
 * entries.
 */
public class DicomDtSTR extends DicomDtSimple
{
  protected String[] values_;
  protected int num_entry_;
  protected int default_len_;
  //whether or not to split string into more than one entries
  protected boolean split_string_;

  public DicomDtSTR()
  {
    default_len_ = 0;
    split_string_ = true;
    num_entry_ = 0;
    // Entry storage starts at 5 slots and doubles when full.
    values_ = new String[5];
  }

  /**
   * default_len_ and num_entry_ stay 0 here.
   */
  public DicomDtSTR(Object x)
  { super(x); values_ = new String[5]; }

  public String getDtName()
  { return new String("Dicom String");}

  public int getDtID()
  {  return DicomDtDef.DICOM_DT_STR;}

  public String getVR()
  { return new String("STR");}
  public String getDtTag()	{ return new String("STR");}

  public void readILE(DicomDataStream dis, long len)
  throws DicomDtException
  {
    value_ = null;
    if (len > 65535L)
      throw new DicomDtException("String length too large");
    try
    {
      // The trim applies to the whole value before splitting, so inner entries keep their spaces.
      String tmp = dis.readStringCharset((int)len).trim();
      splitString(tmp);
    }
    catch (IOException e)
    {
      throw new DicomDtException("read STR datatype failed with IOException", e);
    }
  }

  public int getLength() { return -1;}

  public String toString()
  {
    if (is_scalar_)
    {
      if (value_ == null)
        return null;
      else
        return value_.toString();
    }

    if (num_entry_ < 1)
      return null;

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
      else
      {
        String val = (String)value_;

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
      // A scalar value only has index 0.
      if (is_scalar_)
      {
        if (x == 0)
          return toXmlString();
        else
          throw new DicomDtException("index out of bound for" +
                                     " scalar datatype STR");
      }

      if ((x >= num_entry_) || (x < 0))
        throw new DicomDtException("Index out of bound for " +
                                   " vector datatype STR ");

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

  //splits a '\\'-separated string into its entries
  private void splitString(String tmp)
  {
    // A leading '\\' also splits here and gives an empty first entry. For example, "\\A\\" gives
    // "", "A" and "".
    int idx = tmp.indexOf("\\");

    if (idx < 0) //could not find '\\'
    {
      //so it is a simple string
      value_ = tmp;
      return;
    }

    //start to handle vector string, empty entries included
    while (idx >= 0)
    {
      //we assure that within this while loop there are
      //at least two entries separated by '\\' and it is
      //ready for vector string

      values_[num_entry_++] = tmp.substring(0, idx);
      tmp = tmp.substring(idx+1);
      idx = tmp.indexOf("\\");

      //a) replace values_ with more room in case run out

      int slot = values_.length;

      // Growing right after each add keeps one free slot for the last entry stored after the loop.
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

    //a) replace values_ with more room in case run out
    int slot = values_.length;
    if (num_entry_ == slot) //double the size then copy values
    {
      String[] tmp2 = new String[slot * 2];
      for (int i = 0; i < slot; i++)
        tmp2[i] = values_[i];
      values_ = tmp2;
    }

    is_scalar_ = false;
    // value_ takes the first entry, so toXmlString() without an index returns it.
    value_ = values_[0];
  }
}
