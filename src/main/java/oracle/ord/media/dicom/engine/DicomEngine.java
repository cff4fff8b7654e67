/*
 * Parses DICOM content from a BLOB, a BFILE or a seekable stream with DicomMetadataReader and
 * returns its image general metadata as XML. The two stored procedure entries open the internal
 * server connection, wrap the LOB in a seekable stream, parse it, write the values into an empty
 * DICOM_IMAGE document and build an XMLType from it. They report through out-arrays and an int
 * status code instead of throwing. A static flag shared by every caller records whether
 * conformance checking is on. Only the "imageGeneral" option is accepted.
 */
package oracle.ord.media.dicom.engine;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;
import oracle.xdb.dom.XDBDocument;

import org.w3c.dom.Document;

/**
 * This is the engine layer of ORDDICOM, The DicomEngine class is responsible
 * for parsing content of an Blob/Bfile of dicom content and returning the
 * image_general Xmltype columns.
 */
public class DicomEngine {
  // whether conformance checking is enabled.
  // if it is true, any nonconformance to dicom standard
  // of dicom file will cause parsing to be stopped.
  static boolean conformance_checking_on_ = true;

  /**
   * Returns true if conformance checking is on, false if is off.
   */
  public static boolean isConformanceCheckingEnabled() {
    return conformance_checking_on_;
  }

  /**
   * Sets whether conformance checking is on with an integer value.
   */
  public static int setConformanceValidation(int nCheck)
  {
    // Any positive value turns checking on, and zero or a negative value turns it off. The
    // argument is returned unchanged, so passing -1 turns checking off and returns -1.
    if(nCheck > 0)
    {
      conformance_checking_on_ = true;
    }
    else
    {
      conformance_checking_on_ = false;
    }

    return nCheck;
  }

  /**
   * Sets whether conformance checking is on with a String.
   */
  public static void setConformanceChecking(String is_on)
  {
    // The match ignores case, so "OFF" and "On" both work. Any other text, such as "yes", leaves
    // the flag as it was.
    if (is_on.compareToIgnoreCase("off") == 0) {
      conformance_checking_on_ = false;
    }

    if (is_on.compareToIgnoreCase("on") == 0) {
      conformance_checking_on_ = true;
    }
  }

  public static final DicomImageMetadataReader createImageMetadataReader
    (SeekableInputStream siStream)
  {
    // Any Throwable from construction or parsing is logged and swallowed, so callers must handle a
    // null result.
    try {
      DicomMetadataReader reader = new DicomMetadataReader(siStream);
      reader.parseDicomObj();
      return reader;
    } catch(Throwable e) {
      DebugPrinter.staticDebugPrint( "Error parsing dicom!" );
      DebugPrinter.staticDebugPrint( e );
    }
    return null;
  }

  /**
  * The java stored procedure entry for retrieving dicom image general meta-data.
  * It only retrieves image general module.
  *
 ***************************************************************************/
  public static final int getDicomMetadata(String option,BLOB dicomBlob,OPAQUE[] xmlType,String msg[])
  {
    // An unsupported option returns its status code at once, with an empty message and a null XML
    // result, before the BLOB is read.
    if(isOptionSupported(option) == false)
    {
      msg[0] = new String("");
      xmlType[0] = null;
      return DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT;
    }

    SeekableInputStream siStream = null;

    try{
      // XMLType.createXML needs this connection, and it is opened before parsing starts.
      Connection conn = connect();
      siStream = new BlobInputStream(dicomBlob);

      DicomMetadataReader dmReader = new DicomMetadataReader(siStream);
      dmReader.parseDicomObj();

      // Each call fills a fresh copy of the empty DICOM_IMAGE document, so results never carry
      // over between calls.
      XDBDocument document = new XDBDocument(getEmptyDicomXml());
      dmReader.convertToXml(document);
      xmlType[0] = XMLType.createXML(conn,document);

      // On success the stream is closed here. On failure the catch block closes it instead and
      // ignores any close error, so the status code reflects the original failure.
      siStream.close();

    }catch(Throwable e){
      xmlType[0] = null;

      try
      {
        if ( (siStream != null) ) siStream.close();
      } catch(Throwable e2){};

      // msg[0] receives the failure message, and the status code comes from getErrorCode.
      return runErrorHandle(e,msg);

    }
    return DicomException.DICOM_EXCEPTION_NONE;
  }

  /**
  * The java stored procedure entry for retrieving dicom image general meta-data.
  * It only retrieves image general module.
  *
 ***************************************************************************/
  public static final int getDicomMetadata(String option,BFILE dicomBfile,OPAQUE[] xmlType,String msg[])
  {
    if(isOptionSupported(option) == false)
    {
      msg[0] = new String("");
      xmlType[0] = null;
      return DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT;
    }

    SeekableInputStream siStream = null;

    try{
      Connection conn = connect();
      // The flow matches the BLOB entry, and only the stream wrapper differs.
      siStream = new BfileInputStream(dicomBfile);

      DicomMetadataReader dmReader = new DicomMetadataReader(siStream);
      dmReader.parseDicomObj();

      XDBDocument document = new XDBDocument(getEmptyDicomXml());
      dmReader.convertToXml(document);
      xmlType[0] = XMLType.createXML(conn,document);

      siStream.close();

    }catch(Throwable e){
      xmlType[0] = null;

      try
      {
        if ( (siStream != null) ) siStream.close();
      } catch(Throwable e2){};

      return runErrorHandle(e,msg);
    }
    return DicomException.DICOM_EXCEPTION_NONE;
  }

  /**
   * Unlike the stored procedure entries, this method needs no connection, returns the reader's own
   * Document and reports failure by throwing.
   */
  public static Document getDicomMetadataMethod(String option,SeekableStream myStream) throws DicomException
  {
    if(isOptionSupported(option) == false)
      throw new DicomException("Unsupported option",DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT);

    if(myStream == null)
      throw new DicomException("Null SeakableStream",DicomException.DICOM_EXCEPTION_NULL_SOURCE);

    try{
      SeekableInputStream siStream = SeekableInputStreamAdapter.getSeekableInputStream(myStream);

      DicomMetadataReader dmReader = new DicomMetadataReader(siStream);

      dmReader.parseDicomObj();

      return dmReader.convertToXml();

    }catch(Throwable e)
    {
      // Every failure is rewrapped as DICOM_EXCEPTION_INTERNAL with only its message, even a
      // DicomException that carried a different code.
      throw new DicomException(e.getMessage(),DicomException.DICOM_EXCEPTION_INTERNAL);
    }
  }

  private static boolean isOptionSupported(String _option)
  {
    // The match is exact and case-sensitive, so "ImageGeneral" or null gives false.
    if(_option != null && _option.equals("imageGeneral"))
     return true;
    else
     return false;
  }

  /**
 * A simple utility function to connect the database server via
 * the jdbc kprb driver(returns a internal connection).
 *
 ***************************************************************/
  private static Connection connect() throws SQLException
  {
    String JavaConnectionString = "jdbc:oracle:kprb:";
    return DriverManager.getConnection(JavaConnectionString);
  }

  private static int runErrorHandle(Throwable e,String msg[])
  {
    // This can be null when the Throwable has no message.
    msg[0]  = e.getMessage();

    DebugPrinter.staticDebugPrint(getStackTrace(e));

    return getErrorCode(e);
  }

  private static int getErrorCode(Throwable e)
  {
    //default error code
    int nErrorCode = DicomException.DICOM_EXCEPTION_INTERNAL;

    // A RuntimeException, or a DicomException wrapping one, maps to DICOM_EXCEPTION_INTERNAL. Any
    // other DicomException keeps its own code. Other throwables, such as an SQLException from
    // connect, keep the internal default.
    if(e instanceof RuntimeException)
    {
      nErrorCode = DicomException.DICOM_EXCEPTION_INTERNAL;
    }
    else if(e instanceof DicomException)
    {
      Exception eInternal = ((DicomException)e).getException();

      if(eInternal instanceof RuntimeException)
      {
        nErrorCode = DicomException.DICOM_EXCEPTION_INTERNAL;
      }
      else
      {
        nErrorCode = ((DicomException)e).getErrorCode();
      }
    }

    return nErrorCode;
  }

  private static String getStackTrace(Throwable e)
  {
    String strTrace = null;

    ByteArrayOutputStream bStream = new ByteArrayOutputStream();
    PrintWriter pWriter = new PrintWriter(bStream);
    // PrintWriter buffers its output, so the flush is needed before reading the bytes, or the
    // trace could come out partial or empty.
    e.printStackTrace(pWriter);
    pWriter.flush();
    // The bytes are decoded with the platform default charset.
    strTrace = bStream.toString();

    return strTrace;
  }

  //return an empty xml document.
  private static String getEmptyDicomXml()
  {
    String strEmptyXml = null;
    try
    {
      StringBuilder sBuilder =
        new StringBuilder(new String(new byte[0],"UTF-8"));
      sBuilder.append("<?xml version = '1.0' encoding = 'UTF-8'?>")
       .append("<DICOM_IMAGE xmlns=\"http://xmlns.oracle.com/ord/meta/dicomImage\"")
       .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
       .append("</DICOM_IMAGE>");
      strEmptyXml = sBuilder.toString();
    }catch(UnsupportedEncodingException e) {
      // This fallback builds exactly the same document text without going through the
      // StringBuilder.
      strEmptyXml = new String("<?xml version = '1.0' encoding = 'UTF-8'?>"+
          "<DICOM_IMAGE xmlns=\"http://xmlns.oracle.com/ord/meta/dicomImage\""+
          " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+
          "</DICOM_IMAGE>");
    }
    return strEmptyXml;
  }
}
