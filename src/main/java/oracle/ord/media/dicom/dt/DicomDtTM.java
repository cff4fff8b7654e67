/*
 * Reads a DICOM time value (VR TM) from a data stream into a Date plus a separate fraction of a
 * second, and writes it back out as text. readILE fills value_ and fsec_ when parsing succeeds. On
 * bad input it either throws, when conformance checking is on, or keeps the raw text in m_npv and
 * clears m_parsingSucc. toXmlString and toString read that state afterwards, so they reflect the
 * last readILE call.
 */
package oracle.ord.media.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.dicom.io.DicomDataStream;

public class DicomDtTM extends DicomDtSimple
{
    /**
     * Seconds below one, kept apart from value_ because the Date patterns used in readILE carry
     * only whole seconds; for example "123045.25" leaves 0.25 here.
     */
    double fsec_;// fraction of second

    public DicomDtTM() {
        fsec_ = 0.0;
        return;
    }
    
    public DicomDtTM(Object obj) {
        super(obj);
        fsec_ = 0.0;
        return;
    }
    
    public String getDtName(){
        return new String("TiMe");
    }
    
    public int getDtID(){
        return DicomDtDef.DICOM_DT_TM;
    }
    
    public String getVR(){
        return new String("TM");
    }
    public String getDtTag(){
        return new String("TM");
    }
    
    
    public void readILE(DicomDataStream input,long l) throws DicomDtException 
    {
        // Cleared first so that an early return or throw below leaves no value from an earlier
        // read.
        this.value_ = null;
        
        this.checkSecurityViolation(l);
        
        try
        {
            // A value over 16 bytes is never parsed. With checking off, at most the first 64 bytes
            // are kept as raw text and the rest is skipped, so the stream still moves past the
            // whole element.
            if(l > 16)
            {
                if( DicomEngine.isConformanceCheckingEnabled() )
                    throw new DicomDtException("TiME string length greater than 16 bytes");
                
                if (l > 64)
                  {
                    m_npv = input.readByteAsString(64);
                    input.skip(l - 64);//skip the rest of it
                  }
                 else
                    m_npv = input.readByteAsString(l);
                
                m_parsingSucc = false;
                
                return;
            }
            
            String strPV = input.readString((int)l).trim();
            //strip the frac(sub-second) part
            try
            {
                // Splits whole seconds from the fraction at the first dot; for "123045.25", dotpos
                // is 6, strNOFSec is "123045" and the fraction is ".25".
                int dotpos = strPV.indexOf('.');
                
                int len = strPV.length();
                
                // With no dot, dotpos becomes the full length, so the substring is the whole
                // string and the fraction step below is skipped.
                if (dotpos < 0) dotpos = len;
                
                String strNOFSec = strPV.substring(0,dotpos);
                //parsing the substring
                
                try{
                    // The pattern is chosen by len, the length of the whole trimmed string
                    // including any fraction. So "12" picks HH, "1230" picks HHmm, and any other
                    // length, such as "123045.25" with len 9, picks HHmmss.
                    String fmt = new String("HHmmss");
                    if (len == 2) fmt = new String("HH");
                    if (len == 4) fmt = new String("HHmm");
                    SimpleDateFormat datef = new SimpleDateFormat(fmt);
                    this.value_ = datef.parse(strNOFSec);
                    
                } catch(ParseException ep) {
                    
                    try{
                        // Second attempt, for colon-separated times: a len of 5, as in "12:30",
                        // picks HH:mm, and other lengths pick HH:mm:ss.
                        String fmt = new String("HH:mm:ss");
                        if(len == 5) fmt = new String("HH:mm");
                        SimpleDateFormat datef = new SimpleDateFormat(fmt);
                        this.value_ = datef.parse(strNOFSec);
                        
                    } catch(ParseException epp) {
                        // Both patterns failed: either throw, or keep the text unparsed and mark
                        // the read as failed.
                        if( DicomEngine.isConformanceCheckingEnabled() )
                            throw new DicomDtException("parsing date string failed + <"+strPV+">",epp,DicomException.DICOM_EXCEPTION_PARSE_ERR);
                        else
                        {
                            m_npv = strPV;
                            m_parsingSucc = false;
                            return;
                        }
                    }
                }
                //parsing frac(sub-second) part
                if (dotpos < len)
                    fsec_ = Double.parseDouble(strPV.substring(dotpos));
            } catch (NumberFormatException ne) {
                
                // Reached when the part from the dot onward is not a number; value_ may already
                // hold the parsed whole seconds, but m_parsingSucc is still cleared.
                if( DicomEngine.isConformanceCheckingEnabled() )
                    throw new DicomDtException("Passing error, incorrect subsecond string for TM datatype",ne,DicomException.DICOM_EXCEPTION_PARSE_ERR);
                else
                {
                    m_npv = strPV;
                    m_parsingSucc = false;
                    return;
                }
            }
            
        }catch(IOException e){
            throw new DicomDtException("read datatype TM failed with IOException",e);
        }
        
        return;
    }//end readILE
    
    public double getFracSec(){ return fsec_;}

    /**
     * Returns -1 where UL and US return their fixed sizes of 4 and 2.
     */
    public int getLength(){ return -1; }

    public String toXmlString() throws DicomDtException{
        if(m_parsingSucc)
       {
       if(this.value_ == null)
         return new String();
       
        Date dt = (Date)this.value_;
                SimpleDateFormat datef = new SimpleDateFormat("HH:mm:ss");
                
                
                // The fraction is truncated to whole milliseconds: 0.25 gives 250 and the text
                // "12:30:45.250", while 0.0004 gives 0, so no fraction is printed.
                int ifsec = (int)(1000*fsec_);
                if ( ifsec > 0 )
                    return (datef.format(dt) + "." + String.format("%03d", ifsec));
                else
                    return (datef.format(dt));
        }
        else
          throw new DicomDtException("Dicom file parsing failed.");
    }
    
    /**
     * Returns null only when value_ is null; a failure inside toXmlString becomes an empty string
     * instead of an exception.
     */
    public String toString(){
       if(this.value_ == null)
         return null;
       
      String strRet;
      try {
        strRet = toXmlString();
      } catch(DicomDtException dcomEx){
        strRet = new String();
      }
      
        return strRet;
    }
}//end class DicomDtTM
