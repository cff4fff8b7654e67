package oracle.ord.media.metadata;

import java.io.IOException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * This class is used by metadataFactory to get metadata, and to put metadata in.
 */
public class MetaAdapter
{
  /**
   * Read the metadata of the image given from the blob and write up to three
   * xml documents into the given clobs.
   * @param imgBlob the blob to get metadata from.
   * @param format The metadata format
   * @param primaryClobs receives the first metadata document.
   * @param secondaryClobs receives the second metadata document.
   * @param tertiaryClobs receives the third metadata document.
   * @param errorMsg receives the error message, if any.
   * @return int - errorcode
   */
  public static int getMetadata(Blob imgBlob,
                                String format,
                                Clob[] primaryClobs,
                                Clob[] secondaryClobs,
                                Clob[] tertiaryClobs,
                                String[] errorMsg)
  {
    String errorStringBuffer = new String("");
    int errorCode = 0;
    BlobInputStream blobInputStream = null;

    try
    {
      OracleDriver ora = new OracleDriver();
      ora.defaultConnection();

      blobInputStream = new BlobInputStream(imgBlob);

      List xmldocs = MetaCore.getMetadata(blobInputStream, format);      
      if (null != xmldocs) // for robustness, in case getMetadata returns null
      {
        // write the xml doc to the clob field.
        int size = xmldocs.size();
        if (size > 0)
          writeXMLDoc(primaryClobs[0], (XMLDocument)xmldocs.get(0));
        if (size > 1)
          writeXMLDoc(secondaryClobs[0], (XMLDocument)xmldocs.get(1));
        if (size > 2)
          writeXMLDoc(tertiaryClobs[0], (XMLDocument)xmldocs.get(2));
      }
    }
    // error handling
    catch (ImgException imgException)
    {
      errorCode = imgException.getErrorCode();
      if (imgException.hasDBErrorMessage())
        errorStringBuffer = imgException.getDBErrorMessage();
    }
    catch (SQLException sqlException)
    {
      if (null == blobInputStream) // blobInputStream was not created
        errorCode = 703;
      else
        errorCode = 2;
      errorStringBuffer = sqlException.getMessage();
    }
    catch (Exception e)
    {
      if (null == blobInputStream) // blobInputStream was not created
        errorCode = 703;
      else
        errorCode = 2;
    }
    catch (Error e)
    {
      errorCode = 2;
    }
    finally
    {
      try
      {
        // append the db error message of the stream, if any.
        if ((blobInputStream != null) && (blobInputStream.hasDBErrorMessage()))
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + blobInputStream.getDBErrorMessage();
        }
      }
      catch (Exception e)
      {
        errorCode = 599;
      }
      catch (Throwable err)
      {
        errorCode = 2;
      }
      finally
      {
        try
        {
          if (errorStringBuffer.length() > 0)
            errorMsg[0] = errorStringBuffer;
        }
        catch (Throwable throwable)
        {
          errorCode = 2;
        }
        finally
        {
          try
          {
            if (null != blobInputStream)
              blobInputStream.close();
          }
          catch (Throwable throwable)
          {
            // a failure to close the stream does not change the result
          }
        }
      }
    }
    return errorCode;
  }


  /** Same as getMetadata Stream version, with bfile object as first arg. */
  public static int getMetadata(BFILE bfile,
                                String format,
                                Clob[] primaryClobs,
                                Clob[] secondaryClobs,
                                Clob[] tertiaryClobs,
                                String[] errorMsg)
  {
    String errorStringBuffer = new String("");
    int errorCode = 0;
    BfileInputStream bfileInputStream = null;

    try
    {
      OracleDriver ora = new OracleDriver();
      ora.defaultConnection();

      bfileInputStream = new BfileInputStream(bfile);
      
      List xmldocs = MetaCore.getMetadata(bfileInputStream, format);
      if (null != xmldocs) // for robustness in case getMetadata(MD) returns null
      {
        // write the xml doc to the clob field.
        int size = xmldocs.size();
        if (size > 0)
          writeXMLDoc(primaryClobs[0], (XMLDocument)xmldocs.get(0));
        if (size > 1)
          writeXMLDoc(secondaryClobs[0], (XMLDocument)xmldocs.get(1));
        if (size > 2)
          writeXMLDoc(tertiaryClobs[0], (XMLDocument)xmldocs.get(2));
      }
    }
    // error handling
    catch (ImgException imgException)
    {
      errorCode = imgException.getErrorCode();
      if (imgException.hasDBErrorMessage())
        errorStringBuffer = imgException.getDBErrorMessage();
    }
    catch (SQLException sqlException)
    {
      if (null == bfileInputStream) // bfileInputStream was not created
        errorCode = 703;
      else
        errorCode = 2;
      errorStringBuffer = sqlException.getMessage();
    }
    catch (Exception e)
    {
      if (null == bfileInputStream) // bfileInputStream was not created
        errorCode = 703;
      else
        errorCode = 2;
    }
    catch (Error e)
    {
      errorCode = 2;
    }
    catch (Throwable t)
    {
      errorCode = 2;
    }
    finally
    {
      try
      {
        // append the db error message of the stream, if any.
        if ((bfileInputStream != null) && (bfileInputStream.hasDBErrorMessage())) 
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + bfileInputStream.getDBErrorMessage();
        }
      }
      catch (Exception e)
      {
        errorCode = 599;
      }
      catch (Throwable err)
      {
        errorCode = 2;
      }
      finally
      {
        try
        {
          if (errorStringBuffer.length() > 0)
            errorMsg[0] = errorStringBuffer;
        }
        catch (Throwable throwable)
        {
          errorCode = 2;
        }
        finally
        {
          try
          {
            if (null != bfileInputStream)
              bfileInputStream.close();
          }
          catch (Throwable throwable)
          {
            // a failure to close the stream does not change the result
          }
        }
      }
    }
    return errorCode;
  }

  
  /** This function just parses meta data xml document and put the meta data into the image
   * using the corresponding codec, then write the image to dstBlob. 
   * If the codec doesn't support putting meta data, an error code is returned.
   * The src image should be accessible from srcBlob
   */
  public static int putMetadata(Blob srcBlob, 
                                Blob[] dstBlob, 
                                Clob metadataClob, 
                                String format, 
                                String options,
                                String errorMsg[])
  {
    String errorStringBuffer = new String("");
    int errorCode = 0;
    BlobInputStream blobInputStream = null;
    ExtBlobOutputStream extBlobOutputStream = null;
    XMLDocument xmldoc = null;

    try
    {

      blobInputStream    = new BlobInputStream(srcBlob);
      extBlobOutputStream= new ExtBlobOutputStream(dstBlob[0]);
      //create DOMParser for this CLOB for parsing metadata document.
      try
      {
        DOMParser domPa = new DOMParser();
        domPa.setAttribute(DOMParser.EXPAND_ENTITYREF, Boolean.FALSE);
        domPa.setValidationMode(1);
        domPa.setPreserveWhitespace(false);
        domPa.parse(metadataClob.getCharacterStream());
        xmldoc = domPa.getDocument();
      }
      catch (Exception e)
      {
        DebugPrinter.staticPrint(1, e);
        throw new ImgException(203, e);                                                                                                       
      }

      MetaCore.putMetadata(blobInputStream, extBlobOutputStream, xmldoc, format, options);

      //Get the blob from extBlobOutputStream, and set dstBlob to it.
      dstBlob[0] = extBlobOutputStream.getBlob();
    }
    // error handling
    catch (ImgException imgException)
    {
      errorCode = imgException.getErrorCode();
      if (imgException.hasDBErrorMessage())
        errorStringBuffer = imgException.getDBErrorMessage();
    }
    catch (SQLException sqlException)
    {
      if (null == blobInputStream)          // blobInputStream was not created
        errorCode = 703;
      else
      if (null == extBlobOutputStream)          // extBlobOutputStream was not created
        errorCode = 710;
      else
      if (null == xmldoc)         
        errorCode = 203;
      else
        errorCode = 2;
      errorStringBuffer = sqlException.getMessage();
    }
    catch (Exception e)
    {
      if (null == blobInputStream)          // blobInputStream was not created
        errorCode = 703;
      else
      if (null == extBlobOutputStream)          // extBlobOutputStream was not created
        errorCode = 710;
      else
      if (null == xmldoc)         
        errorCode = 203;
      else
        errorCode = 2;
    }
    catch (Error e)
    {
      errorCode = 2;
    }
    finally
    {
      try
      {
        // append the db error messages of the streams, if any.
        if (blobInputStream != null && blobInputStream.hasDBErrorMessage()) 
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + blobInputStream.getDBErrorMessage();
        }
        if (extBlobOutputStream != null && extBlobOutputStream.hasDBErrorMessage()) 
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + extBlobOutputStream.getDBErrorMessage();
        }
      }
      catch (Exception e)
      {
        errorCode = 599;
      }
      catch (Throwable err)
      {
        errorCode = 2;
      }
      finally
      {
        try
        {
          if (errorStringBuffer.length() > 0)
            errorMsg[0] = errorStringBuffer;
        }
        catch (Throwable throwable)
        {
          errorCode = 2;
        }
        finally
        {
          try
          {
            if (null != blobInputStream)
              blobInputStream.close();
          }
          catch (Throwable throwable)
          {
            // a failure to close the stream does not change the result
          }
        }
      }
    }
    return errorCode;
  }


  /** Same as putMetadata Stream version, with bfile object as first arg. */
  public static int putMetadata(BFILE bfile, 
                                Blob[] dstBlob, 
                                Clob metadataClob, 
                                String format, 
                                String options,
                                String errorMsg[])
  {
    String errorStringBuffer = new String("");
    int errorCode = 0;
    BfileInputStream bfileInputStream = null;
    ExtBlobOutputStream extBlobOutputStream = null;
    XMLDocument xmldoc = null;

    try
    {

      bfileInputStream    = new BfileInputStream(bfile);
      extBlobOutputStream= new ExtBlobOutputStream(dstBlob[0]);
      //create DOMParser for this CLOB for parsing metadata document.
      try
      {
        DOMParser domPa = new DOMParser();
        domPa.setAttribute(DOMParser.EXPAND_ENTITYREF, Boolean.FALSE);
        domPa.setValidationMode(1);
        domPa.setPreserveWhitespace(false);
        domPa.parse(metadataClob.getCharacterStream());
        xmldoc = domPa.getDocument();
      }
      catch (Exception e)
      {
        DebugPrinter.staticPrint(1, e);
        throw new ImgException(203, e);                                                                                                       
      }

      MetaCore.putMetadata(bfileInputStream, extBlobOutputStream, xmldoc, format, options);
      //Get the blob from extBlobOutputStream, and set dstBlob to it.
      dstBlob[0] = extBlobOutputStream.getBlob();
    }
    // error handling
    catch (ImgException imgException)
    {
      errorCode = imgException.getErrorCode();
      if (imgException.hasDBErrorMessage())
        errorStringBuffer = imgException.getDBErrorMessage();
    }
    catch (SQLException sqlException)
    {
      if (null == bfileInputStream)          // bfileInputStream was not created
        errorCode = 703;
      else
      if (null == extBlobOutputStream)          // extBlobOutputStream was not created
        errorCode = 710;
      else
      if (null == xmldoc)         
        errorCode = 203;
      else
        errorCode = 2;
      errorStringBuffer = sqlException.getMessage();
    }
    catch (Exception e)
    {
      if (null == bfileInputStream)          // bfileInputStream was not created
        errorCode = 703;
      else
      if (null == extBlobOutputStream)          // extBlobOutputStream was not created
        errorCode = 710;
      else
      if (null == xmldoc)         
        errorCode = 203;
      else
        errorCode = 2;
    }
    catch (Error e)
    {
      errorCode = 2;
    }
    finally
    {
      try
      {
        // append the db error messages of the streams, if any.
        if (bfileInputStream != null && bfileInputStream.hasDBErrorMessage()) 
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + bfileInputStream.getDBErrorMessage();
        }
        if (extBlobOutputStream != null && extBlobOutputStream.hasDBErrorMessage()) 
        {
          if (0 < errorStringBuffer.length())
            errorStringBuffer = errorStringBuffer + "\n";
          errorStringBuffer = errorStringBuffer + extBlobOutputStream.getDBErrorMessage();
        }
      }
      catch (Exception e)
      {
        errorCode = 599;
      }
      catch (Throwable err)
      {
        errorCode = 2;
      }
      finally
      {
        try
        {
          if (errorStringBuffer.length() > 0)
            errorMsg[0] = errorStringBuffer;
        }
        catch (Throwable throwable)
        {
          errorCode = 2;
        }
        finally
        {
          try
          {
            if (null != bfileInputStream)
              bfileInputStream.close();
          }
          catch (Throwable throwable)
          {
            // a failure to close the stream does not change the result
          }
        }
      }
    }
    return errorCode;
  }
  

  /** Write xml document to CLOB field. */
  private static void writeXMLDoc(Clob clob, XMLDocument xmldoc) throws SQLException, IOException, ImgException
  {
    // parameter check
    if (clob == null)
      throw new ImgException(719, "clob is null when trying to write xml document");

    if (xmldoc == null)
      throw new ImgException(719, "xml document is null when trying to write xml document");

    // clear what is already in the clob.
    clob.truncate(0);
    Writer clobWriter = clob.setCharacterStream(1); // clob positions start from 1

    xmldoc.print(clobWriter);
    clobWriter.close();
  }
}
