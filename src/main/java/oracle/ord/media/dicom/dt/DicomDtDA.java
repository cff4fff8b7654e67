/*
 * Reads a DICOM date from the stream into a java.util.Date and writes it back as yyyy-MM-dd.
 * readILE first rejects values longer than 10 bytes, keeping up to 64 raw bytes as the
 * non-parsable value when conformance checking is off. It then picks a parse pattern from the
 * length. A parse failure either throws or marks the object as failed, after which toXmlString
 * throws.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

/**
 * Implementation of DT for datatype DA
 */
public class DicomDtDA extends DicomDtSimple
{
  public DicomDtDA() 
  {
    super();
  }

  public DicomDtDA( Object value) 
  {
    super( value);
  }

  // getDtName
  public String getDtName()
  {
    return new String("DAte");
  }

  // getDtID
  public int getDtID()
  {
    return DicomDtDef.DICOM_DT_DA;
  }

  // getVR
  public String getVR()
  {
    return new String("DA");
  }

  // getDtTag
  public String getDtTag()
  {
    return new String("DA");
  }
  
  // readILE
  public void readILE(DicomDataStream s, long attr_len
                      ) throws DicomDtException
  {
    // Any earlier date is cleared first, so a failed read leaves no value.
    value_ = null;
    checkSecurityViolation( attr_len);

    try
    {
      SimpleDateFormat sdfmt;

      if ( attr_len > 10L) 
      {
         if ( DicomEngine.isConformanceCheckingEnabled())
           throw new DicomDtException( "DATE string length greater than 10 bytes");
        else 
        {
          // Up to 64 bytes are kept as text and the rest is skipped, so the stream still ends past
          // the whole attribute; e.g. attr_len 100 keeps 64 bytes and skips 36.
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
   
      // Here attr_len <= 10
      String str = s.readString( (int)attr_len).trim();
      
      try
      {
        // An 8-byte value uses the undelimited yyyyMMdd pattern; any other length up to 10 uses
        // the dotted yyyy.MM.dd pattern.
        if ( attr_len == 8) // 8byte date with no delimiter
        {
	  sdfmt = new SimpleDateFormat("yyyyMMdd");
          value_ = sdfmt.parse(str);
        }
        else
	{
	  sdfmt = new SimpleDateFormat("yyyy.MM.dd");
          value_ = sdfmt.parse(str);
	}
      }
      catch (ParseException e)
      {
        if ( DicomEngine.isConformanceCheckingEnabled())
          throw new DicomDtException("Parsing date string failed + <" + str + ">", e,
                          DicomException.DICOM_EXCEPTION_PARSE_ERR);
        else
        {
          // With checking off, the trimmed text is kept as the non-parsable value and value_ stays
          // null.
          m_npv = str;
          m_parsingSucc = false;
        }
      }
    }
    catch (IOException e)
    {
      throw new DicomDtException("Read DA datatype failed with IOException", e);
    }
  }
  
  // getLength
  public int getLength()
  {
    // not meaningful for string datatype
    return -1;
  }
  
  // toXmlString
  public String toXmlString() throws DicomDtException
  {
    if ( m_parsingSucc)
    {
      if ( value_ == null)
        return new String("");

      // the date is written as yyyy-MM-dd
      Date date=(Date)value_;
      // Output always uses dashes, whichever of the two input patterns was read.
      SimpleDateFormat sdfmt= new SimpleDateFormat("yyyy-MM-dd");

      return sdfmt.format( date);
    }
    else
      throw new DicomDtException( "Dicom file parsing failed.");
  }

  // toString
  public String toString()
  {
    if ( value_ == null)
      return null;
    else
    { 
      try
      {
        return toXmlString();
      }
      catch (DicomDtException e)
      {
        return new String("");
      }
    }
  }
}
