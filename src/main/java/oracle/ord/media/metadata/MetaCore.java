package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.media.jai.JAI;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.Operations;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.img.ImgHandler;

import org.w3c.dom.Document;

/** This class defines the static methods used to get metadata from a media
 * or to put metadata into it.*/
public class MetaCore
{
  //JAI instance
  private final static JAI jai = Operations.getDefaultJAIInstance();

  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  /** This function gets the metadata defined inside a media source and returns
   * it as a List of xml documents. Any failure is reported as an ImgException.
   */
  public static List getMetadata(SeekableStream inputStream, String format)
    throws ImgException
  {
    // The catch order matters. OutOfMemoryError must precede Throwable to get code 3, and
    // ImgException is rethrown unchanged so its own code survives. Any other failure is wrapped
    // with code 2.
    try {
      return MetaCore.getMetadataMethod(inputStream, format);
    }
    catch (ImgException rie) {
      DebugPrinter.staticPrint(1, rie);
      throw rie;
    }
    catch (RuntimeImgException rime) {
      DebugPrinter.staticPrint(1, rime);
      // Unchecked image errors are turned back into their checked ImgException rather than being
      // wrapped with code 2.
      throw rime.getImgException();
    }
    catch (OutOfMemoryError oome) {
      DebugPrinter.staticPrint(1, oome);
      throw new ImgException(3, oome);      
    }
    catch (Exception ex) {
      DebugPrinter.staticPrint(1, ex);
      throw new ImgException(2, ex);
    }
    catch (Throwable e) {
      DebugPrinter.staticPrint(1, e);
      throw new ImgException(2, e);
    }
  }

  /** This function puts metadata into a media source and writes the result
   * to the output stream. Any failure is reported as an ImgException.
   */
  public static void putMetadata(SeekableStream inputStream,
                                 OutputStream outputStream, 
                                 Document xmlDoc,
                                 String format,
                                 String options)
    throws ImgException
  {
    // Uses the same error mapping as getMetadata.
    try {
      MetaCore.putMetadataMethod(inputStream, outputStream, xmlDoc, format, options);
    }
    catch (ImgException rie) {
      DebugPrinter.staticPrint(1, rie);
      throw rie;
    }
    catch (RuntimeImgException rime) {
      DebugPrinter.staticPrint(1, rime);
      throw rime.getImgException();
    }
    catch (OutOfMemoryError oome) {
      DebugPrinter.staticPrint(1, oome);
      throw new ImgException(3, oome);      
    }
    catch (Exception ex) {
      DebugPrinter.staticPrint(1, ex);
      throw new ImgException(2, ex);
    }
    catch (Throwable e) {
      DebugPrinter.staticPrint(1, e);
      throw new ImgException(2, e);
    }
  }

  //passed on when the codecs are registered
  private static boolean clientSideInvoker = false;

  /** The real implementation of get metadata method */
  private static List getMetadataMethod(SeekableStream inputStream, String format)
    throws ImgException
  {
    // fetch the analyser object
    int methodID = Utils.getMetadataType(format);

    // Stays null when no handler exists for the detected format.
    List metaArray = null;
    
    // if the codecs are not registered, register now
    if(!Codecs.isLoaded())
      Codecs.registerCodecs(MetaCore.clientSideInvoker);

    // first find out what is the decoder for the given stream
    String[] decoderNames;
    try {
      // A rejected stream maps to 702 and a read failure to 703.
      decoderNames = ImgUtils.getDecoderNames(inputStream);
    }
    catch (IllegalArgumentException e) {
      throw new ImgException(702,e);
    }
    catch (IOException e) {
      throw new ImgException(703,e);
    }    
    // Only the first decoder name is used to pick a handler.
    if (null!=decoderNames && decoderNames.length!=0)
    {
    try
    {
      // MD: parse the metadata
      ImgHandler imgHandler = ImgHandler.createImgHandler(decoderNames[0]);

      // no handler for this format: nothing is returned
      if (null!=imgHandler)
      {          
        metaArray = imgHandler.getMetadata(inputStream,methodID);
      }
    }
    catch (RuntimeImgException rime) {
      // Caught ahead of the generic handler so it keeps its own code instead of becoming 703.
      throw rime.getImgException();
    }
    catch(Exception extPrc) // e.g., IOException
    {
      throw new ImgException(703, extPrc);
    }      
    return metaArray;
  }
  else
  {
    long myLength;
    // No decoder matched. A stream of length 0 gives 210 and any other length gives 705;
    // putMetadataMethod uses 701 for the empty case.
    myLength = ImgUtils.seekableStreamLength(inputStream);
    if (myLength == 0)
      throw new ImgException(210);
    else
      throw new ImgException(705);
  }
  }    

  //check for the codec for the given blob
  private static void putMetadataMethod(SeekableStream inputStream, OutputStream outputStream, 
                 Document xmlDoc, String format, String options) throws ImgException
  {
    //fetch the analyser object
    int methodID = Utils.getMetadataType(format);
    
    //if the codecs are not registered then register now
    if (!Codecs.isLoaded()) {
      Codecs.registerCodecs(MetaCore.clientSideInvoker);
    } 
  
    //first find out what is the decoder for the given stream
    String[] decoderNames;
    try {
      decoderNames = ImgUtils.getDecoderNames(inputStream);
    }
    catch (IllegalArgumentException e) {
      throw new ImgException(702,e);
    }               
    catch (IOException e) {
      throw new ImgException(703,e); 
    }

    if (null!=decoderNames && decoderNames.length!=0)
    {
      // Unlike getMetadataMethod, a missing handler here is an error (206) rather than an empty
      // result.
      ImgHandler imgHandler = ImgHandler.createImgHandler(decoderNames[0]);

      // if image handler is null, throw format not supported
      if (null==imgHandler)  
        throw new ImgException(206);
      try{
      // The output stream must be a SeekableOutputStream. Any other type raises a
      // ClassCastException, which is not caught here and ends up as code 2 in putMetadata.
      imgHandler.putMetadata( inputStream,
                              (SeekableOutputStream)outputStream, xmlDoc, 
                              methodID, options);

      //close the output stream once the metadata has been written
      outputStream.close();
      }
      catch(IOException ioe)
      {                                                                                                                                                                           
        // Failures from the handler or from close both give 602. The output stream is closed only
        // after a successful write.
        throw new ImgException(602, ioe);
      }      
    }
    else
    {
      long myLength = ImgUtils.seekableStreamLength(inputStream);
      if (myLength == 0) {
        throw new ImgException(701);
      } else {
        throw new ImgException(705);
      }
    }    
  }
}
