package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * DateTime (DT) value: the parsed Date is kept in value_ and the fractional seconds separately in
 * fsec_.
 */
public class DicomDtDT extends DicomDtSimple 
{
  /**
   * Fraction of a second, parsed with its leading '.', e.g. ".25" gives 0.25; stays 0 when the
   * string has no '.'.
   */
  double fsec_;

  public DicomDtDT()
  {
    super();
    fsec_ = 0;
  }

  public DicomDtDT(Object v)
  {
    super(v);
  }

  public String getDtName()
  {
    return new String("DateTime");
  }

  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_DT;
  }

  public String getVR()
  {
    return new String("DT");
  }

  public String getDtTag()
  {
    return new String("DT");
  }

  public void readILE(DicomDataStream is, long len) throws DicomDtException 
  {
    value_ = null;

    checkSecurityViolation(len);

    // read & parse the string into different entry
    try
    {
      // 64bytes length is the maximum length I would try to store
      // in the data we know is not valid
      if (len > 26)
      {
        // With checking off, at most 64 bytes are kept as raw text and the rest is skipped, so the
        // stream still ends past this element.
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("DateTime string length greater than 26 bytes");
        else 
        {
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

      // read the date time string
      String d = is.readString((int)len).trim(); 

      // parse the date time string
      try
      {
        SimpleDateFormat df = null;

        // find . if it exists, the fractional seconds is to the end.
        int point_i = d.indexOf('.');
        int len_i = d.length();

        // parse the date time without the fractional seconds
        String spec = null;
        // A '.' at index 0 counts as absent, as does a '+' or '-' at index 0 below.
        if (point_i > 0)
          spec = d.substring(0,point_i);
        else
          spec = d;

        // see whether time zone has been specified
        // the time zone information comes after fractional secs
        int tz_i = d.indexOf('+');
        // '-' is looked for only when there is no '+', and only its first occurrence.
        if (tz_i < 0)
          tz_i = d.indexOf('-');

        if (tz_i > 0)
        {
          // has time zone information, but test whether it is in the 
          // fractional seconds stream.
          if (tz_i > point_i)
          {
            // found time zone and it  is not part of the fractional 
            // seconds
            spec = spec + d.substring(tz_i, len_i);
          }
        }

        // With no offset, the value is read in the JVM default zone. tz_i becomes the string
        // length so the fraction runs to the end.
        if (tz_i < 0)
        {
          df = new SimpleDateFormat("yyyyMMddHHmmss");
          // Every field from year through seconds must be present, or parsing throws
          // ParseException.
          value_ = df.parse(spec);
          tz_i = len_i;
        }
        else
        {
          // Z takes an offset such as "+0100", which was appended after the seconds above.
          df = new SimpleDateFormat("yyyyMMddHHmmssZ");
          value_ = df.parse(spec);
        }

        // parsing the fractional seconds
        spec = null;
        // e.g. "20200101120000.25+0100" gives ".25", which parses to 0.25.
        if (point_i>0)
          spec = d.substring(point_i,tz_i);
        if (spec != null)
          fsec_ = Double.parseDouble(spec);
      }
      catch (ParseException pe)
      {
        // When checking is off, the trimmed string is kept as the raw value and the element is
        // marked as not parsed.
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Parsing date string failed for DT datatype", 
                                     pe, 
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
        else
        {
          m_npv = d;
          m_parsingSucc = false;
        }
      }
      catch (NumberFormatException ne)
      {
        if (DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Parsing error, incorrect"+
                                     " subsecond format for DT datatype",
                                     ne,
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
        else
        {
          m_npv = d;
          m_parsingSucc = false;    
        }
      }
    }
    catch (IOException ioe)
    {
      throw new DicomDtException("read DT datatype failed with IOException", ioe);
    }
  }

  public double getFracSec()
  {
    return fsec_;
  }

  public int getLength()
  {
    // -1 marks a variable-length value.
    return (-1);
  }

  public String toString()
  {
    // Returns null when there is no value and an empty string when the value failed to parse.
    if (value_ == null)
      return null;

    try
    {
      return toXmlString();
    }
    catch (DicomDtException e)
    {
      return new String("");
    }
  }

  public String toXmlString() throws DicomDtException
  {
    // Throws whenever the read failed to parse, even if an old value remains.
    if (m_parsingSucc)
    {
      String str;
      if (value_ == null)
        str = new String("");
      else
      {
        // get the sec portion and convert it to integer
        int millisec = (int)(fsec_ * 1000);

        // convert the date field
        Date d = (Date) value_;

        // print the date information
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        // No offset is printed; the time is shown in the JVM default zone.
        SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
        // The fraction is cut to whole milliseconds, e.g. 0.9999 gives ".999" and 0.25 gives
        // ".250". Anything under 0.001 prints no fraction.
        if (millisec > 0)
          str = date_format.format(d) +
                "T" +
                time_format.format(d) +
                "." +
                String.format("%03d", millisec);
        else
          str = date_format.format(d) +
                "T" +  
                time_format.format(d);
      }
      return str;
    }
    else 
      throw new DicomDtException("Dicom file parsing failed.");
  }
}
