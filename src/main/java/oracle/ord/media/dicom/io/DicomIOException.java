package oracle.ord.media.dicom.io;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.engine.DicomException;

/**
 * The wrapped exception is kept only in m_eInternal and is not given to the superclass, so
 * getCause() does not return it.
 */
public class DicomIOException extends IOException
{
  protected Exception m_eInternal;
/**
   * Creates a DicomIOException object 
   * by wrapping the exception passed as argument. 
   * @param eInternal the exception to wrap
   */
  public DicomIOException( Exception eInternal )
  {
	// No detail message is set here, so toString returns null and getMessage shows "null" before
	// the wrapped exception.
	m_eInternal = eInternal;
  }
/**
   * Creates a DicomIOException object with a specific 
   * detail message.
   * @param detailMessage the detail message of 
   * the exception.
*/
public DicomIOException( String detailMessage )
  {
	super( detailMessage );
	m_eInternal = null;
  }
/**
   * Creates a DicomIOException that wraps 
   * another exception and uses a custom detail 
   * message. 
   * @param detailMessage the detail message of the 
   * current exception.
   * @param  eInternal the exception to wrap.
   */
  public DicomIOException( String detailMessage, Exception eInternal )
  {
	super( detailMessage );
	m_eInternal = eInternal;
  }
/**
   * Returns the exception that is wrapped in this 
   * DicomIOException.
   * @return the wrapped exception or null if no exception 
   * is wrapped.
   */
public Exception getException()
  {
	return m_eInternal;
  }
  
public String getEmbExceptionName()
  {
	// Fully qualified class name of the wrapped exception, or null when nothing is wrapped.
	return m_eInternal == null ? null : m_eInternal.getClass().getName(); 
  }
/**
   * Prints the stack trace of the wrapped exception if there 
   * is one, otherwise the stack trace of this exception.
   */
  public void printStackTrace()
  {
	if( m_eInternal != null )
	{
  		m_eInternal.printStackTrace(); 
	}
	else 
	{
    	super.printStackTrace();
	}
  }
/**
   * Prints the stack trace of the wrapped exception if there 
   * is one, otherwise the stack trace of this exception, 
   * to the given PrintWriter.
   * @param pw a PrintWriter object to which the Exception 
   * description must be sent.
   */
  public void printStackTrace( PrintWriter pw )
  {
    if( m_eInternal != null )
	{
      m_eInternal.printStackTrace( pw ); 
	}
	else 
	{
      super.printStackTrace( pw );
	}
  }
/**
   * Returns a detailed message describing this exception.
   * @return the detailed message as a String.
   */
  public String getMessage()
  {
    // For example, new DicomIOException("bad length") gives
    // "{oracle.ord.media.dicom.io.DicomIOException} bad length"; subclasses show their own class
    // name.
    String sMessage = "{" + getShortExceptionName() + "} " + toString();
    if( m_eInternal != null )
	{
		// Wrapped DICOM exceptions contribute their own message, which may already nest further
		// ones; any other exception contributes its toString.
		if ( m_eInternal instanceof DicomException )
			sMessage += "\n\t" + m_eInternal.getMessage();
		else if ( m_eInternal instanceof DicomIOException ) 
			sMessage += "\n\t" + m_eInternal.getMessage(); 
        else 
			sMessage += "\n\t" + m_eInternal; 
      }
    return sMessage;
    }
/**
   * Returns a short description of this exception.
   * @return the description as a String.
   */
  public String toString()
  {
    // Returns only the raw detail message, without the class name that getMessage adds itself.
    return super.getMessage();
  }
/**
   * Returns the fully qualified class name of this exception.
   */
  private String getShortExceptionName()
  {
    return getClass().getName();
  }

}
