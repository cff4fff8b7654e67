/*
 * Exception carrying a numeric error code and an optional wrapped exception. Constructors that
 * take no code default to DICOM_EXCEPTION_INTERNAL, and those without a message leave it null.
 * getMessage combines the runtime class name, the plain message and the wrapped exception. The
 * stack-trace methods print the wrapped exception's trace instead of this one when there is one.
 */
package oracle.ord.media.dicom.engine;

import java.io.PrintWriter;

public class DicomException extends Exception
  {
    /**
     * Error codes passed to the constructors; getErrorCode reports any code of 2000 or more as
     * DICOM_EXCEPTION_INTERNAL.
     */
    static public int  DICOM_EXCEPTION_NONE                        = 0;
    static public int  DICOM_EXCEPTION_INTERNAL                    = 599;
    static public int  DICOM_EXCEPTION_UNSURPPORTED_OPT            = 1000;
    static public int  DICOM_EXCEPTION_NOT_DICOM                   = 1001;
    static public int  DICOM_EXCEPTION_WRONG_META_HEADER           = 1002;
    static public int  DICOM_EXCEPTION_UNKNOWN_SOP                 = 1003;
    static public int  DICOM_EXCEPTION_NOT_AN_IMAGE                = 1004;
    static public int  DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN    = 1005;
    static public int  DICOM_EXCEPTION_PARSE_ERR                   = 1006;
    static public int  DICOM_EXCEPTION_NULL_SOURCE                 = 1007;

    public DicomException(Exception e,int nErrCode)
    {
      super();
      m_eInternal = e;
      err_code_   = nErrCode;
    }

    public DicomException(Exception e)
    {
      super();
      m_eInternal = e;
      err_code_   = DICOM_EXCEPTION_INTERNAL;
    }

    public DicomException(String strMessage,int nErrCode)
    {
      super(strMessage);
      m_eInternal = null;
      err_code_   = nErrCode;
    }

    public DicomException(String strMessage)
    {
      super(strMessage);
      m_eInternal = null;
      err_code_   = DICOM_EXCEPTION_INTERNAL;
    }

    public DicomException(String strMessage,Exception e,int nErrCode)
    {
      super(strMessage);
      m_eInternal = e;
      err_code_   = nErrCode;
    }

    public DicomException(String strMessage,Exception e)
    {
      super(strMessage);
      m_eInternal = e;
      err_code_   = DICOM_EXCEPTION_INTERNAL;
    }


    public Exception  getException()
    { return m_eInternal;  }

    public int getErrorCode()
    {
      // For example, 1006 is returned unchanged, while 3000 comes back as 599.
      if(err_code_ < 2000)
          return err_code_;
      else
          return DICOM_EXCEPTION_INTERNAL;
    }

    public String getEmbExceptionName()
    {
      return m_eInternal == null ? null : m_eInternal.getClass().getName();
    }

    /**
     * For a message "bad" wrapping a parse exception, the result is "{" + runtime class name + "}
     * bad" followed by a new tab-indented line holding the cause. A wrapped DicomException adds
     * its own getMessage, so each nested level adds another line.
     */
    public String getMessage()
    {
      String strMessage = "{" + getShortExceptionName() + "} " + toString();

      if(m_eInternal != null)
      {
        if(m_eInternal instanceof DicomException)
            strMessage += "\n\t" + m_eInternal.getMessage();
        else
            strMessage += "\n\t" + m_eInternal;
      }
      return strMessage;
    }

    /**
     * Returns the plain message that getMessage builds on. Throwable.toString calls getMessage, so
     * without this override the two methods would call each other endlessly.
     */
    public String toString()
    {
      return super.getMessage();
    }

    /**
     * When a cause is present, only its trace is printed, so the point where this exception was
     * thrown does not appear.
     */
    public void printStackTrace()
    {
      if(m_eInternal != null)
      {
        m_eInternal.printStackTrace();
      }
      else
          super.printStackTrace();
    }

    public void printStackTrace(PrintWriter pw)
    {
      if(m_eInternal != null)
       m_eInternal.printStackTrace(pw);
      else
          super.printStackTrace(pw);
    }

    private String getShortExceptionName()
    {
        // Uses the runtime class, so a subclass such as DicomDtException shows its own fully
        // qualified name.
        return this.getClass().getName();
    }


    /**
     * Null when no cause was given; getMessage, getEmbExceptionName and both printStackTrace
     * methods all test it.
     */
    protected Exception m_eInternal = null;
    protected int       err_code_   = DICOM_EXCEPTION_NONE;

  }
