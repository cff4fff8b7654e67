/*
 * Adapts database-held images to the conversion and watermark routines in CvtCore. Each entry
 * point wraps the source Blob or BFILE in an input stream and destData[0] in a buffered Blob
 * output stream, runs one CvtCore call, then writes the resulting Blob back into destData[0].
 * Nothing is thrown to the caller: every method returns an int that is zero on success, the
 * ImgException's own code, or a fixed code chosen by which stream had been created when the
 * failure happened. The convert methods also join database error text from the exception and from
 * both streams into dbErr[0], and each method closes the input streams it opened, ignoring any
 * close failure.
 */
package oracle.ord.media.img;

import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

/**
 * Only static entry points. One-element arrays act as out-parameters, so the caller can see a
 * replaced destination Blob or a message.
 */
public class CvtAdapter {
    /**
     * 256*1024 = 262,144, passed as the buffer hint to each Blob-backed stream. The BFILE input
     * stream is built without it.
     */
    private static final int BLOB_BUFFER_HINT = 256*1024;
    
    /**
     * Converts srcData from sourceType to destType through CvtCore.Convert. destData[0] is the
     * write target, and on success it is replaced by the output stream's Blob. dbErr[0] is
     * overwritten only when some message text was collected.
     */
    public static int imageConvert(String sourceType, String destType, Blob srcData,
                            Blob[] destData, String[] dbErr)
    {
        // Stays zero unless one of the catch blocks or the message-gathering step assigns a code.
        int errorCode = 0;
        // Starts empty, so the length checks below decide whether a newline separator is needed
        // and whether dbErr[0] is touched at all.
        String dbErrorMessage = "";
        // A null stream means it was never opened. The catch blocks rely on this to tell which
        // step failed.
        BlobInputStream inputStream = null;
        ExtBlobOutputStream outputStream = null;
    
        try
        {
            // The input stream is created before the output stream. The null checks in the catches
            // depend on this order to tell the two failures apart.
            inputStream = new BlobInputStream(srcData,
                                                            BLOB_BUFFER_HINT);
            outputStream = new ExtBlobOutputStream( destData[0],
                                                            BLOB_BUFFER_HINT);
            CvtCore.Convert(inputStream, outputStream, sourceType, destType);
            // Runs only when the conversion returned normally. On any exception, destData[0] keeps
            // the caller's original Blob.
            destData[0] = outputStream.getBlob();
        }
        catch (ImgException e) {
            // An ImgException supplies its own code. It may also carry database text, which is
            // kept when present.
            errorCode = e.getErrorCode();
            if (e.hasDBErrorMessage())
                dbErrorMessage = e.getDBErrorMessage();
        }
        catch (SQLException e) {
            // the code tells which stream could not be opened
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            // Only one catch runs, so dbErrorMessage is still empty here and the SQLException text
            // becomes the whole message so far.
            dbErrorMessage = e.getMessage();
        }
        catch (Exception e) {
            // Same stage mapping as for SQLException, but no message is kept. For example, if the
            // BlobInputStream constructor throws, inputStream is still null and the code is 703.
            // If the ExtBlobOutputStream constructor throws, the code is 710. If the conversion
            // itself throws, the code is 2.
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
        }
        catch (Throwable e) {
           // Anything that is not an Exception, such as an Error, maps to 2 whatever stage was
           // reached.
           errorCode = 2;
        }
        
        // Runs after both success and failure. It appends each opened stream's database text, so
        // an SQLException message "A" plus an input-stream message "B" gives "A\nB".
        try {
            if (inputStream != null && inputStream.hasDBErrorMessage()) {
                // The newline is added only between parts, so the result never starts with a
                // separator.
                if (dbErrorMessage.length() > 0) dbErrorMessage += "\n";
                dbErrorMessage += inputStream.getDBErrorMessage();
            }
            if (outputStream != null && outputStream.hasDBErrorMessage()) {
                if (dbErrorMessage.length() > 0) dbErrorMessage += "\n";
                dbErrorMessage += outputStream.getDBErrorMessage();
            }
        }
        catch (Exception e) {
            // A failure while reading the stream messages replaces any earlier code with 599, even
            // after a successful conversion.
            errorCode = 599;
        }
        catch (Throwable e) {
            errorCode = 2;
        }
        finally
        {
            // Provide dbErrorMessage only if we do have "real" 
            // additional information - otherwise keep the caller's value
            try
            {
                // With no collected text, the caller's existing dbErr[0] is left as it was.
                if (dbErrorMessage.length() > 0)
                {
                    dbErr[0] = dbErrorMessage;
                }
            }
            catch (Throwable e)
            {
               // For example, a null or empty dbErr array ends here and turns the result into 2.
               errorCode = 2;
            }
            finally
            {
                try
                {
                    // Close failures are swallowed, so closing cannot change the returned code.
                    if(inputStream != null )
                    inputStream.close();
                }
                catch(Throwable e)
                {
                }
            }
        }
        // Zero only if no catch block assigned a code along the way.
        return errorCode;
    }
    
    /**
     * Same flow, codes and message gathering as the Blob imageConvert, but the work goes to
     * CvtCore.largeImageConvert.
     */
    public static int largeImageConvert(String sourceType, String destType, Blob srcData,
                            Blob[] destData, String[] dbErr)
    {
        int errorCode = 0;
        String dbErrorMessage = "";
        BlobInputStream inputStream = null;
        ExtBlobOutputStream outputStream = null;
    
        try
        {
            inputStream = new BlobInputStream(srcData,
                                                            BLOB_BUFFER_HINT);
            outputStream = new ExtBlobOutputStream( destData[0],
                                                            BLOB_BUFFER_HINT);
            // The only step that differs from imageConvert. The streams are built and handled
            // identically.
            CvtCore.largeImageConvert(inputStream, outputStream, sourceType, destType);
            destData[0] = outputStream.getBlob();
        }
        catch (ImgException e) {
            errorCode = e.getErrorCode();
            if (e.hasDBErrorMessage())
                dbErrorMessage = e.getDBErrorMessage();
        }
        catch (SQLException e) {
            // the code tells which stream could not be opened
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            dbErrorMessage = e.getMessage();
        }
        catch (Exception e) {
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
        }
        catch (Throwable e) {
           errorCode = 2;
        }
        
        try {
            if (inputStream != null && inputStream.hasDBErrorMessage()) {
                if (dbErrorMessage.length() > 0) dbErrorMessage += "\n";
                dbErrorMessage += inputStream.getDBErrorMessage();
            }
            if (outputStream != null && outputStream.hasDBErrorMessage()) {
                if (dbErrorMessage.length() > 0) dbErrorMessage += "\n";
                dbErrorMessage += outputStream.getDBErrorMessage();
            }
        }
        catch (Exception e) {
            errorCode = 599;
        }
        catch (Throwable e) {
            errorCode = 2;
        }
        finally
        {
            // Provide dbErrorMessage only if we do have "real" 
            // additional information - otherwise keep the caller's value
            try
            {
                if (dbErrorMessage.length() > 0)
                {
                    dbErr[0] = dbErrorMessage;
                }
            }
            catch (Throwable e)
            {
               errorCode = 2;
            }
            finally
            {
                try
                {
                    if(inputStream != null )
                    inputStream.close();
                }
                catch(Throwable e)
                {
                }
            }
        }
        return errorCode;
    }
    
    /**
     * BFILE-source form of imageConvert. The source is read through BfileInputStream, and the
     * destination and error handling match the Blob form.
     */
    public static int imageConvert(String sourceType, String destType, BFILE srcFile,
                            Blob[] destData, String[] dbErr)
    {
        int errorCode = 0;
        String dbErrorMessage = "";
        BfileInputStream inputStream = null;
        ExtBlobOutputStream outputStream = null;
    
        try
        {
            // Built from srcFile alone, with no buffer hint. A failure here still leaves
            // inputStream null, which maps to 703.
            inputStream = new BfileInputStream(srcFile);
            outputStream = new ExtBlobOutputStream(destData[0],
                                                     BLOB_BUFFER_HINT);
            CvtCore.Convert(inputStream, outputStream, sourceType, destType);
            destData[0] = outputStream.getBlob();
        }
        catch (ImgException e) {
            errorCode = e.getErrorCode();
            if (e.hasDBErrorMessage())
                dbErrorMessage = e.getDBErrorMessage();
        }
        catch (SQLException e) {
            // the code tells which stream could not be opened
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            dbErrorMessage = e.getMessage();
        }
        catch (Exception e) {
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
        }
        catch (Throwable e) {
           errorCode = 2;
        }

        // Joins the exception's text with the database text held by each opened stream, in order:
        // input stream first, then output stream.
        try
        {
            if (inputStream != null && inputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += inputStream.getDBErrorMessage();
            }
            
            if (outputStream != null && outputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += outputStream.getDBErrorMessage();
            }

        }
        catch (Exception e)
        {
            errorCode = 599;
        }
        catch (Throwable e)
        {
            errorCode = 2;
        }
        finally
        {
            // Provide dbErrorMessage only if we do have "real" 
            // additional information - otherwise keep the caller's value
            try
            {
                // The caller's dbErr[0] survives whenever no text was collected.
                if (dbErrorMessage.length() > 0)
                {
                    dbErr[0] = dbErrorMessage;
                }
            }
            catch (Throwable e)
            {
               errorCode = 2;
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
        return errorCode;
    }
    
    /**
     * BFILE-source form of largeImageConvert. It pairs BfileInputStream with
     * CvtCore.largeImageConvert, and its result handling matches the other convert methods.
     */
    public static int largeImageConvert(String sourceType, String destType, BFILE srcFile,
                            Blob[] destData, String[] dbErr)
    {
        int errorCode = 0;
        String dbErrorMessage = "";
        BfileInputStream inputStream = null;
        ExtBlobOutputStream outputStream = null;
    
        try
        {
            inputStream = new BfileInputStream(srcFile);
            outputStream = new ExtBlobOutputStream(destData[0],
                                                     BLOB_BUFFER_HINT);
            // Only this call differs from the BFILE imageConvert.
            CvtCore.largeImageConvert(inputStream, outputStream, sourceType, destType);
            destData[0] = outputStream.getBlob();
        }
        catch (ImgException e) {
            errorCode = e.getErrorCode();
            if (e.hasDBErrorMessage())
                dbErrorMessage = e.getDBErrorMessage();
        }
        catch (SQLException e) {
            // the code tells which stream could not be opened
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            dbErrorMessage = e.getMessage();
        }
        catch (Exception e) {
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
        }
        catch (Throwable e) {
           errorCode = 2;
        }

        try
        {
            // The same message joining as the other convert methods, with a newline between parts.
            if (inputStream != null && inputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += inputStream.getDBErrorMessage();
            }
            
            if (outputStream != null && outputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += outputStream.getDBErrorMessage();
            }

        }
        catch (Exception e)
        {
            errorCode = 599;
        }
        catch (Throwable e)
        {
            errorCode = 2;
        }
        finally
        {
            // Provide dbErrorMessage only if we do have "real" 
            // additional information - otherwise keep the caller's value
            try
            {
                if (dbErrorMessage.length() > 0)
                {
                    dbErr[0] = dbErrorMessage;
                }
            }
            catch (Throwable e)
            {
               errorCode = 2;
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                        inputStream.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
        return errorCode;
    }

    /**
     * Resizes or reformats srcData into destData[0] through CvtCore.convertForWireless, using the
     * target width and height, a fit flag, and the mimeForm and sourceFormat strings. It takes no
     * dbErr parameter. Every caught failure is also passed to DebugPrinter.staticDebugPrint.
     */
    public static int imageConvertForWireless(int width, int height, int fitToWindow,
        String mimeForm, String sourceFormat, Blob srcData, Blob[] destData)
    {
        int             errorCode = 0;
        String          dbErrorMessage = "";
        BlobInputStream inputStream = null;
        ExtBlobOutputStream  outputStream = null;

        try
        {
            inputStream = new BlobInputStream(srcData,
                                              BLOB_BUFFER_HINT);
            outputStream = new ExtBlobOutputStream( destData[0],
                                              BLOB_BUFFER_HINT);
            // fitToWindow is an int flag. Zero becomes false, and any other value, such as 1 or
            // -1, becomes true.
            CvtCore.convertForWireless(inputStream,
                                       width, height, (0 != fitToWindow),
                                       mimeForm, sourceFormat,
                                       outputStream);
            // Reached only after a normal return, so a failed conversion leaves the caller's
            // destData[0] in place.
            destData[0] = outputStream.getBlob();
        }
    
        catch (ImgException e) {
            // The ImgException code becomes the result, and the exception is sent to the debug
            // printer as well.
            errorCode = e.getErrorCode();
            if (e.hasDBErrorMessage())
                dbErrorMessage = e.getDBErrorMessage();
            DebugPrinter.staticDebugPrint(e);
        }
        catch (SQLException e) {
            // the code tells which stream could not be opened
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            // The SQLException text is captured here, but this method has no dbErr out-parameter.
            dbErrorMessage = e.getMessage();
            DebugPrinter.staticDebugPrint(e);
        }
        catch (Exception e) {
            // The same stage mapping as the other methods: 703 before the input stream exists, 710
            // before the output stream exists, 2 afterwards.
            if (null == inputStream)
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else 
                errorCode = 2;
            DebugPrinter.staticDebugPrint(e);
        }
        catch (Throwable e) {
           errorCode = 2;
           DebugPrinter.staticDebugPrint(e);
        }

        // Reads each opened stream's database text. A failure here sets 599 for an Exception or 2
        // for any other Throwable.
        try
        {
            if (inputStream != null && inputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += inputStream.getDBErrorMessage();
            }
            
            if (outputStream != null && outputStream.hasDBErrorMessage())
            {
                if (dbErrorMessage.length() > 0)
                    dbErrorMessage += "\n";
                dbErrorMessage += outputStream.getDBErrorMessage();
            }

        }
        catch (Exception e)
        {
            errorCode = 599;
            DebugPrinter.staticDebugPrint(e);
        }
        catch (Throwable e)
        {
            errorCode = 2;
            DebugPrinter.staticDebugPrint(e);
        }
        finally
        {
            // Closes the source stream if it was opened, and ignores any failure while closing.
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (Throwable e)
            {
            }
        }
        return errorCode;
    }

    /**
     * Adds the text as a watermark to the source image, into destData[0].
     * logging[0] receives the watermark's log; props are name=value
     * watermark properties.
     */
    public static int addTextWatermark(Blob srcData, String text, Blob[] destData,
                            String[] logging, String[] props)
    {
        // Passing null for the added image makes watermark take the text path.
        return watermark(srcData, text, null, destData, logging, props);
    }

    /**
     * Adds the image in addedData as a watermark to the source image, into
     * destData[0]. logging[0] receives the watermark's log; props are
     * name=value watermark properties.
     */
    public static int addImageWatermark(Blob srcData, Blob addedData, Blob[] destData,
                            String[] logging, String[] props)
    {
        // Passing null text and a non-null addedData makes watermark take the image path.
        return watermark(srcData, null, addedData, destData, logging, props);
    }

    /**
     * Shared body of both watermark methods. Whether addedData is null picks the CvtCore routine.
     * props and logging go straight to CvtCore, which fills logging[0]. No database text is
     * collected here.
     */
    private static int watermark(Blob srcData, String text, Blob addedData, Blob[] destData,
                            String[] logging, String[] props)
    {
        int errorCode = 0;
        BlobInputStream inputStream = null;
        BlobInputStream addedStream = null;
        ExtBlobOutputStream outputStream = null;
        try
        {
            inputStream = new BlobInputStream(srcData, BLOB_BUFFER_HINT);
            // The second input stream is opened only for an image watermark.
            if (addedData != null)
                addedStream = new BlobInputStream(addedData, BLOB_BUFFER_HINT);
            outputStream = new ExtBlobOutputStream(destData[0], BLOB_BUFFER_HINT);
            // addedStream is non-null here exactly when addedData was given, because a failed
            // construction throws before this point.
            if (addedStream == null)
                CvtCore.addTextWatermark(inputStream, text, outputStream, props, logging);
            else
                CvtCore.addImageWatermark(inputStream, addedStream, outputStream, props, logging);
            // Replaces the caller's destination Blob only after the watermark call returned
            // normally.
            destData[0] = outputStream.getBlob();
        }
        catch (ImgException e) {
            // The ImgException's own code is returned and the exception is printed for debugging.
            errorCode = e.getErrorCode();
            DebugPrinter.staticDebugPrint(e);
        }
        catch (Throwable e) {
            // the code tells which stream could not be opened
            if (null == inputStream || (addedData != null && null == addedStream))
                errorCode = 703;
            else if (null == outputStream)
                errorCode = 710;
            else
                errorCode = 2;
            // This one Throwable catch also covers SQLException. For example, if addedData is
            // given and its stream constructor throws, addedStream is null and the code is 703,
            // the same as a failed source stream.
            DebugPrinter.staticDebugPrint(e);
        }
        finally
        {
            // Closes every input stream that was opened. Close failures are ignored so the
            // returned code stays unchanged.
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (addedStream != null)
                    addedStream.close();
            }
            catch (Throwable e)
            {
            }
        }
        // Zero when the watermark was written and destData[0] updated.
        return errorCode;
    }
}
