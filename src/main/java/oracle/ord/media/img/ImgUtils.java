package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import oracle.ord.media.jai.codec.RIPropertyAdapter;
import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;

/**
 *  The ImgUtils class provides a collection of
 *  static utility methods that operate on RenderedImage instances.
 *  Used internally by the oracle.ord.media package.
 */
public class ImgUtils
{
   // A static JAI instance
   private static final JAI jai = Operations.getDefaultJAIInstance();

   /**
    * Returns the image that now carries the property, which is either ri itself or a new
    * RIPropertyAdapter around it. Callers must use the returned value.
    */
   public static RenderedImage setProperty(RenderedImage ri, String name, Object value)
   {
      if(ri instanceof PlanarImage)
         ((PlanarImage)ri).setProperty(name, value);
      else if(ri instanceof SimpleRenderedImage)
         ((SimpleRenderedImage)ri).setProperty(name, value);
      else if(ri instanceof RIPropertyAdapter)
         ((RIPropertyAdapter)ri).setProperty(name, value);
      else {
            // images without their own setProperty method
            // are wrapped in an adapter that holds the property
            ri = new RIPropertyAdapter(ri);
            ((RIPropertyAdapter)ri).setProperty(name, value);
      }
      return ri;
   }


   /**
    *  Get a list of the names of the JAI codecs that
    *  understand the image data that lives in <CODE>src</CODE>.
    *  Each name in the list can be supplied to the JAI
    *  ImageCodec class static createImageDecoder method to actually
    *  create an ImageDecoder. If the "pict" codec is in the list together
    *  with other codecs, it is moved to the end of the list.
    *  <p>
    *  src must support seeking backwards or marking. Codecs that need
    *  to read the stream themselves are only tried when src supports
    *  seeking backwards. The file pointer of <CODE>src</CODE> is restored
    *  after each codec has been tried.
    *  <p>
    *  For example, to determine the formats of a TIFF and a BMP
    *  image stored in <CODE>src</CODE>, the set of list names
    *  would be <CODE>{"tiff", "bmp"}</CODE>.
    *  @return a String array listing the names of codecs that understand
    *  the file format for <CODE>src</CODE>.  If none of
    *  the codecs understands the file format, a zero length array is returned.
    *  @throws IllegalArgumentException if src can neither seek backwards nor mark
    *  @throws IOException if reading or seeking src fails
    */
   public static String[] getDecoderNames(SeekableStream src) throws IOException
   {
      if(!src.canSeekBackwards() && !src.markSupported())
         throw new IllegalArgumentException("src stream must "
                     + "support seeking backwards or marking.");

      Enumeration decoders = com.sun.media.jai.codec.ImageCodec.getCodecs();
      Vector decoderList = new Vector();

      while(decoders.hasMoreElements()) {
         ImageCodec codec = (ImageCodec)decoders.nextElement();

         // Retrieve the number of header bytes needed by this codec.
         int headerSize = codec.getNumHeaderBytes();
         // A codec reporting zero header bytes reads an unknown amount itself. A mark cannot bound
         // that, so these codecs are tried only on streams that can seek backwards.
         if(headerSize == 0 && ! src.canSeekBackwards()) {
            continue;
         }

         // Position is saved before each codec try and restored afterwards, so every codec sees
         // the same data and the caller gets its pointer back. An IOException other than EOF
         // leaves the loop early without restoring it.
         long oldPos = src.getFilePointer();
         try {
            // We need to start at buffer beginning; a stream that can not
            // seek backwards is marked where it is and reset afterwards
            if(src.canSeekBackwards())
               src.seek(0);
            else
               src.mark(headerSize);

            if(headerSize > 0) {
               // The codec identifies the format from a fixed size header
               byte[] header = new byte[headerSize];
               src.readFully(header);
               if(codec.isFormatRecognized(header))
                  decoderList.add(codec.getFormatName());
            } else {
               // The codec needs to read the stream itself, which
               // requires that the stream can seek backwards.
               if(codec.isFormatRecognized(src)) {
                  decoderList.add(codec.getFormatName());
               }
            }
         } catch(EOFException e) {
            // Let it go.  Just means we weren't able to identify that decoder
            // for this datastream.
         }

         if(src.canSeekBackwards())
            src.seek(oldPos);
         else
            src.reset();
      }

      // Move the PICT decoder name to the end of the list
      int decoderCount = decoderList.size();
      String[] decoderNames = new String[decoderCount];
      int pict = -1;

      for(int i=0; i<decoderCount; i++) {
         decoderNames[i] = (String)decoderList.elementAt(i);
         if ("pict".equals(decoderNames[i]))
            pict = i;
      }

      // PICT is swapped with the last entry instead of shifted, so the others may change order.
      // For example, {"pict","tiff","bmp"} becomes {"bmp","tiff","pict"}. Since getImageFormat
      // takes entry zero, "pict" is chosen only when it is the sole match.
      if (pict >= 0  &&  decoderCount > 1) {
          decoderNames[pict] = decoderNames[decoderCount-1];
          decoderNames[decoderCount-1] = "pict";
      }
      DebugPrinter.staticPrint(3, "decoder names: ");
      for (int i=0; i<decoderCount; i++)
         DebugPrinter.staticPrint(3, decoderNames[i]+" ");
      return decoderNames;
   }

   /**
    * @param ss SeekableStream containing image data
    * @return the name of the first codec that understands the data in
    * <CODE>ss</CODE>
    * @throws ImgException if the stream is empty, the format can not be
    * determined, or the stream can not be accessed or read
    */
   public static String getImageFormat(SeekableStream ss)
               throws ImgException
   {
    String imageFormat = "unknown";
    String[] decoderNames = null;
    try {
      decoderNames = getDecoderNames(ss);
      if (null == decoderNames || decoderNames.length == 0)
      {
         // No codec matched. A zero-length stream is reported as 730 and any other as 705. A
         // RuntimeImgException from the length check passes through unchanged.
         if (seekableStreamLength(ss) == 0)
            throw new ImgException(730);
         throw new ImgException(705);
      }
      else
         imageFormat = decoderNames[0];
    } catch(IllegalArgumentException e){
         // stream can not be accessed as needed
         throw new ImgException(702, e);
    } catch(IOException e){
         // error reading stream
         throw new ImgException(703, e);
    }
    return imageFormat;
   }


   /**
    * Decodes image data contained in <CODE>ss</CODE> into a RenderedImage
    * using the codec named <CODE>codecName</CODE>, and sets the
    * "codec_name" property of the result to <CODE>codecName</CODE>.
    * @throws ImgException if the data can not be accessed or decoded
    */
   public static RenderedImage decodeImage(SeekableStream ss,
                                    String codecName)
      throws ImgException
   {
      ImageDecoder decoder;
      RenderedImage decodedImage = null;
      try {
         decoder = ImageCodec.createImageDecoder(codecName, ss, null);
         // decode the data into a RenderedImage
         decodedImage = decoder.decodeAsRenderedImage();
         // setProperty may return a wrapper rather than the decoded image, so the result must be
         // reassigned.
         decodedImage = setProperty(decodedImage, "codec_name", codecName);
      } catch(IllegalArgumentException e){
         // stream can not be accessed as needed
         throw new ImgException(702, e);
      } catch(IOException e){
         //error reading image
         throw new ImgException(703, e);
      } catch(RuntimeImgException e){
         //error reading image, generated internally
         throw e.getImgException();
      } catch (Exception e) {
          // any other failure of the codec is reported as a read error
          throw new ImgException(703, e) ;
      }


      return decodedImage;
   }

    /** Determine input bit depth, using the "bit_depth" property of the
      * image as sample size when it is set.
    */

   static int inputBitDepth(  RenderedImage image   )
   {
      int sampleSize = ImgUtils.sampleSize(image.getColorModel());
      // A "bit_depth" property overrides the per-sample size from the color model. Its text must
      // parse as a decimal integer or NumberFormatException is thrown.
      Object temp = image.getProperty("bit_depth");
      if (null != temp)
      {
         if (temp != Image.UndefinedProperty)
         {
            sampleSize = Integer.parseInt(temp.toString());
         }
      }

      //if the input does not have a component color model
      //return the sample size:
      if (!(image.getColorModel() instanceof ComponentColorModel) )
      {
         return sampleSize;
      }

      int numComponents = image.getColorModel().getNumComponents();
      // For example, three components with "bit_depth" set to "16" give 48. Without a component
      // color model the single sample size is returned as it stands.
      int imBitDepth = sampleSize * numComponents;

      return imBitDepth;
   }

   /**
    * Returns the total number of bits per pixel for a color model:
    * for a ComponentColorModel the component size times the number of
    * components, otherwise the pixel size.
    * @param colorModel is colorModel of image of interest.
    *
    */
    public static int imBitDepth( ColorModel colorModel )
   {
      /*
       * The documentation for ColorModel and for
       * ComponentColorModel seem to say that pixel size
       * is the width in bits of the entire pixel and
       * component size is the width of any component.
       */
      int bitsPerPixel;
      // For example, 8-bit RGB in a ComponentColorModel gives 8 * 3 = 24, and a 1-bit
      // IndexColorModel gives 1.
      if ( !(colorModel instanceof ComponentColorModel) )
      {
         bitsPerPixel = ImgUtils.sampleSize(colorModel);
      }
      else
      {
         int numComponents = colorModel.getNumComponents();
         int bitsPerComponent = ImgUtils.sampleSize( colorModel );
         bitsPerPixel = numComponents * bitsPerComponent;
      }
      return bitsPerPixel;
   }

     /**
    * Returns the total number of bits per pixel for an image:
    * for a ComponentColorModel the component size times the number of
    * components, otherwise the pixel size.
    * @param  image is the RenderedImage of interest.
    *
    */
    public static int imBitDepth( RenderedImage image )
   {
      /*
       * The documentation for ColorModel and for
       * ComponentColorModel seem to say that pixel size
       * is the width in bits of the entire pixel and
       * component size is the width of any component.
       */
      int bitsPerPixel;
      if ( !(image.getColorModel() instanceof ComponentColorModel) )
      {
         bitsPerPixel = ImgUtils.sampleSize(image);
      }
      else
      {
         int numComponents = image.getColorModel().getNumComponents();
         int bitsPerComponent = ImgUtils.sampleSize( image );
         bitsPerPixel = numComponents * bitsPerComponent;
      }
      return bitsPerPixel;
   }


   /**
    * Only component zero is examined, so all components are taken to share its size. For other
    * color models this is the whole pixel size, e.g. 8 for a 256-entry index model.
    */
   static int sampleSize(ColorModel colorModel)
   {
      /*
       * The documentation for ColorModel and for
       * ComponentColorModel seem to say that pixel size
       * is the width in bits of the entire pixel and
       * component size is the width of any component.
       */
      int componentSize;
      if ( colorModel instanceof ComponentColorModel )
      {
         componentSize = colorModel.getComponentSize(0);
      }
      else
      {
         componentSize = colorModel.getPixelSize();
      }
      return componentSize;
   }


   static int sampleSize(RenderedImage image)
   {
      return sampleSize( image.getColorModel() );
   }


   /**
    *  Returns the number of bands of an image after expanding its color
    *  lookup table: the number of color components for an
    *  IndexColorModel, otherwise the number of bands of the sample model.
    *
    *  @param sampleModel is the SampleModel of the image
    *  @param colorModel is the ColorModel of the image
    */
   static int getExpandedNumBands(SampleModel sampleModel, ColorModel colorModel)
   {
      int expandedNumBands;
      // An index model expands to its color components, counting alpha when present. A one-band
      // palette image thus yields 3, or 4 with alpha.
      if ( colorModel instanceof IndexColorModel )
      {
         IndexColorModel cm = (IndexColorModel)colorModel;
         expandedNumBands = cm.getNumComponents();
      }
      else
      {
         expandedNumBands = sampleModel.getNumBands();
      }

      return expandedNumBands;
   }


   /**
    *  Returns the number of bands of a RenderedImage after expanding its
    *  color lookup table.
    *  @param image is the RenderedImage of interest
    */
   static int getExpandedNumBands(RenderedImage image)
   {
      return getExpandedNumBands( image.getSampleModel(), image.getColorModel() );
   }


   /**
    * <b>Analogous contract</b>
    *  <blockquote>
    *  NotNull <i>colorModel</i>
    *  </blockquote>
    */
   public static boolean colorModelIsMonochrome(ColorModel colorModel)
   {
      boolean monochrome = false;

      // A monochrome color model is
      // 1) 1 bit / pixel
      // 2) if it has a color map, every entry has equal red, green and blue
      //    values of 0, 1 or 255 (-1 as a byte)

      if (ImgUtils.imBitDepth( colorModel ) == 1)
      {
         if (colorModel instanceof IndexColorModel)
         {
            IndexColorModel cm = (IndexColorModel)colorModel;
            int mapSize = cm.getMapSize();
            byte[] reds = new byte[mapSize];
            byte[] greens = new byte[mapSize];
            byte[] blues = new byte[mapSize];
            cm.getReds(reds);
            cm.getGreens(greens);
            cm.getBlues(blues);

            // Bytes are signed, so 255 reads as -1. A 1-bit model without a color map counts as
            // monochrome unchecked.
            for (int i = 0; i < mapSize; i++)
            {
               if ((reds[i] != greens[i])
                     || (reds[i] != blues[i])
                     || ((reds[i] != 0) && (reds[i] != 1) && (reds[i] != -1) ))
               {
                  return false;
               }
            }

            monochrome = true;
         }
         else
            monochrome = true;
      }
      return monochrome;
   }

   /**
      Returns true if the color map has at most two entries, each
      of them black or white.
   */
   public static boolean indexColorModelIsBW( IndexColorModel icm)
   {
      boolean BW = false;

      // We check first for at most two entries,
      // then that all the banks are equal and hold only 0 or 255.

      int mapSize = icm.getMapSize();
      if (mapSize > 2)
      {
         return false;
      }

      byte[] reds = new byte[mapSize];
      byte[] greens = new byte[mapSize];
      byte[] blues = new byte[mapSize];
      icm.getReds(reds);
      icm.getGreens(greens);
      icm.getBlues(blues);

      // Entries must be pure black (0) or pure white (-1, i.e. 255) with equal channels. An empty
      // map passes this loop and returns true.
      for (int i = 0; i < mapSize; i++)
      {
         if ((reds[i] != greens[i]) || (reds[i] != blues[i])
                || ( (reds[i] != 0) && (reds[i] != -1) ) )
         {
            return false;
         }
      }

      BW = true;
      return BW;
   }

   /**
      Returns true if colorModel is an IndexColorModel whose
      first entry has a red value of zero (black at index zero).
   */
   public static boolean lutIsBlackIsZero( ColorModel colorModel)
   {
      boolean blackIsZero = false;

      if (colorModel instanceof IndexColorModel)
      {
         IndexColorModel cm = (IndexColorModel)colorModel;
         int mapSize = cm.getMapSize();
         byte[] reds = new byte[mapSize];
         cm.getReds(reds);

         // Only the red value of entry zero is tested.
         if ( reds[0] == 0 ) //-1 means 255
         {
            blackIsZero = true;
         }
      }
      return blackIsZero;
   }

   /**
    * <b>Analogous contract</b>
    *  <blockquote>
    *  NotNull <i>colorModel</i>
    *  </blockquote>
    */
   public static boolean colorModelIsGray(ColorModel colorModel)
   {
      boolean gray = false;

      ColorSpace colorSpace = colorModel.getColorSpace();

      // A TYPE_GRAY space counts as gray for any model type. An index model in an RGB space is
      // gray only if every entry has equal channels. All other cases give false.
      if ( colorSpace.getType() == ColorSpace.TYPE_GRAY )
      {
         // straighforward gray
         gray = true;
      }
      else
      if  ((colorModel instanceof IndexColorModel)
            && (colorSpace.getType() == ColorSpace.TYPE_RGB)  )
      {
         IndexColorModel cm = (IndexColorModel)colorModel;
         int mapSize = cm.getMapSize();
         byte[] reds = new byte[mapSize];
         byte[] greens = new byte[mapSize];
         byte[] blues = new byte[mapSize];
         cm.getReds(reds);
         cm.getGreens(greens);
         cm.getBlues(blues);

         for (int i = 0; i < mapSize; i++)
         {
            // Check if the color map is gray:
            // Checks that:  red[i] == green[i] == blue[i]
            if ( (reds[i] != greens[i]) || (greens[i] != blues[i]) )
            {
               return false; //i.e. this is not a gray image
            }
         }

         gray = true;
      }

      return gray;
   }


   /**
    * <b>Analogous contract</b>
    *  <blockquote>
    *  NotNull <i>colorModel</i>
    *  </blockquote>
    */
   static boolean colorModelIsGrayRamp(ColorModel colorModel)
   {
      boolean gray = false;

      if  (colorModel instanceof IndexColorModel)
      {
         IndexColorModel cm = (IndexColorModel)colorModel;
         int mapSize = cm.getMapSize();

         byte[] reds = new byte[mapSize];
         byte[] greens = new byte[mapSize];
         byte[] blues = new byte[mapSize];
         cm.getReds(reds);
         cm.getGreens(greens);
         cm.getBlues(blues);

         for (int i = 0; i < mapSize; i++)
         {
            // Check if the color map is a gray ramp:
            // Checks that:  red[i] == green[i] == blue[i] == i
            if ( ((reds[i] & 0xff) != i) || ((greens[i] & 0xff) != i)
                        || ((blues[i] & 0xff) != i) )
            {
               return false; //i.e. this is not a gray ramp
            }
         }
         gray = true;
      }

      return gray;
   }


   /**
    *  Returns the alpha type of the image's color model.
    *  @see #getAlphaType(ColorModel)
    */
   public static int getAlphaType(RenderedImage image)
   {
   return getAlphaType(image.getColorModel());
   }

   /**
    *  Returns 1 for an IndexColorModel with bitmask transparency,
    *  0 for a color model with alpha, and 2 otherwise.
    */
   public static int getAlphaType(ColorModel cm)
   {
      // An IndexColorModel with BITMASK transparency also reports hasAlpha, so this test must come
      // first or it would return 0. The codes map as 0 full alpha, 1 per-pixel bitmask and 2 none,
      // as printed by writeImageInfo.
      if ((cm instanceof IndexColorModel)
          && (((IndexColorModel) cm).getTransparency()
          == IndexColorModel.BITMASK))
         return 1;

      else if (cm.hasAlpha())
         return 0;

      else
         return 2;
   }

   public static long seekableStreamLength(SeekableStream ss)
   {
      long numBytes = 0;
      byte[] tempByteAr;
      // Blob and BFILE streams report their length from the database without moving the file
      // pointer. A SQLException becomes RuntimeImgException 707.
      if (ss instanceof BlobInputStream)
      {
         try {
            numBytes = ((BlobInputStream)ss).getBlob().length();
         } catch(SQLException e)
         {
            throw new RuntimeImgException(707);
         }
      }
      else if (ss instanceof BfileInputStream)
      {
         try {
         numBytes = ((BfileInputStream)ss).getBFILE().length();
         } catch(SQLException e)
         {
            throw new RuntimeImgException(707);
         }
      }
      else
      {
         tempByteAr = new byte[1024];
         int bytesRead;
         long prevLoc = 0;
         try {
            prevLoc = ss.getFilePointer();
            //read the rest of the stream in chunks
            while ( (bytesRead = ss.read(tempByteAr, 0, tempByteAr.length)) > 0)
            {
               numBytes += bytesRead;
            }
         } catch (EOFException eofe)
         {
            // nothing
         }
         catch(IOException e)
         {
            throw new RuntimeImgException(707);
         }

         // The loop counts only the bytes after the current pointer, so the start offset is added
         // back. For example, a pointer at 100 with 400 bytes left gives 500. The pointer is then
         // returned to where it was.
         numBytes += prevLoc;
         try {
            ss.seek( prevLoc );
         } catch(IOException e){throw new RuntimeImgException(707);}
      }//end the else

      return numBytes;
   }

   /**
    * For debugging. Calls the
    * <a href="#printImageInfo(java.awt.image.RenderedImage,%20java.lang.String)">two-parameter
    * version</a> of this method with a title of "Image Info:".
    * @param image the RenderedImage to get information about
    * @return the original RenderedImage parameter
    */
   static RenderedImage printImageInfo(RenderedImage image)
   {
      return printImageInfo(image, "Image Info:");
   }


   /**
    * For debugging. Calls the
    * {@link #writeImageInfo(java.awt.image.RenderedImage,
    *     java.lang.String, java.io.PrintStream)} method with
    * System.out as its output
    * @param image the RenderedImage to get information about
    * @param title a caption for the info displayed
    * @return the original RenderedImage parameter
    */
   public static RenderedImage printImageInfo(RenderedImage image, String title)
   {
      return writeImageInfo(image, title, System.out);
   }

   /**
    * For debugging. Print to a PrintStream
    * information about the ColorModel, SampleModel and
    * image size of an image that is implemented as a RenderedImage.
    * @param image the RenderedImage to get information about
    * @param title a caption for the info displayed
    * @param printStream a PrintStream to receive the info written
    * @return the original RenderedImage parameter
    */
     static RenderedImage writeImageInfo(RenderedImage image,
                                 String title,
                                 PrintStream printStream)
   {
      // Nothing is printed below debug level 2. The image is returned either way so the call can
      // be chained inline.
      if( !DebugPrinter.shouldPrint(2) )
         return image;

      ColorModel cm = image.getColorModel();
      SampleModel sm = image.getSampleModel();

      printStream.println(title);

      printStream.println("  Image:  " + image.getClass().getName() +
                     "    (" +
                     image.getWidth()  + "w x " +
                     image.getHeight() + "h)");
      printStream.println("    SampleModel: " + sm.getClass().getName());
      printStream.print("      size:  " + sm.getWidth()  + "w x " +
                           sm.getHeight() + "h" +
                           "      type: " );

      switch(sm.getDataType()){
      case DataBuffer.TYPE_BYTE :
         printStream.println("TYPE_BYTE");
         break;
      case DataBuffer.TYPE_SHORT :
         printStream.println("TYPE_SHORT");
         break;
      case DataBuffer.TYPE_USHORT :
         printStream.println("TYPE_USHORT");
         break;
      case DataBuffer.TYPE_INT :
         printStream.println("TYPE_INT");
         break;
      case DataBuffer.TYPE_FLOAT :
         printStream.println("TYPE_FLOAT");
         break;
      case DataBuffer.TYPE_DOUBLE :
         printStream.println("TYPE_DOUBLE");
         break;
      case DataBuffer.TYPE_UNDEFINED :
         printStream.println("TYPE_UNDEFINED");
         break;
      default:
         printStream.println("unknown type (" + sm.getDataType() +")");
         break;
      }

      printStream.print("      bands:  " + sm.getNumBands());
      if (sm instanceof ComponentSampleModel){
         ComponentSampleModel csm =
            (ComponentSampleModel)sm;
         int[] offsets  = csm.getBandOffsets();
         printStream.print("    band offsets:");
         for (int i=0; i<offsets.length; i++)
            printStream.print(" " + offsets[i]);
      }
      int sampleSizes[] = sm.getSampleSize();
      printStream.print("    sample sizes:");
      for(int i = 0; i < sampleSizes.length; i++){

         printStream.print(" " + sampleSizes[i]);
      }
      printStream.println("");

      printStream.println("    ColorModel: " + cm.getClass().getName());
      printStream.print("      cspace: ");
      ColorSpace cs = cm.getColorSpace();
      switch(cs.getType()){
      case ColorSpace.TYPE_XYZ:
         printStream.print("XYZ: ");
         break;
      case ColorSpace.TYPE_Lab:
         printStream.print("Lab: ");
         break;
      case ColorSpace.TYPE_Luv:
         printStream.print("Luv: ");
         break;
      case ColorSpace.TYPE_YCbCr:
         printStream.print("YCbCr: ");
         break;
      case ColorSpace.TYPE_Yxy:
         printStream.print("Yxy: ");
         break;
      case ColorSpace.TYPE_RGB:
         printStream.print("RGB: ");
         break;
      case ColorSpace.TYPE_GRAY:
         printStream.print("GRAY: ");
         break;
      case ColorSpace.TYPE_HSV:
         printStream.print("HSV: ");
         break;
      case ColorSpace.TYPE_HLS:
         printStream.print("HLS: ");
         break;
      case ColorSpace.TYPE_CMYK:
         printStream.print("CMYK: ");
         break;
      case ColorSpace.TYPE_CMY:
         printStream.print("CMY: ");
         break;
      default:
         printStream.print("unknown space (type " + cs.getType() +  "): ");
         break;
      }

      // getInstance returns shared instances and this is an identity test, so an equal but
      // separately built color space prints as unknown.
      if (cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) {
         printStream.print("CS_GRAY instance");
      } else if (cs == ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB)) {
         printStream.print("CS_LINEAR_RGB instance");
      } else if (cs == ColorSpace.getInstance(ColorSpace.CS_sRGB)) {
         printStream.print("CS_sRGB instance");
      } else if (cs == ColorSpace.getInstance(ColorSpace.CS_CIEXYZ)) {
         printStream.print("CS_CIEXYZ instance");
      } else if (cs == ColorSpace.getInstance(ColorSpace.CS_PYCC)) {
         printStream.print("CS_PYCC instance");
      } else {
         printStream.print("Unknown colorspace instance");
      }

      if(cm instanceof IndexColorModel){
         // Monochrome is tested before ramp and gray because a monochrome map also satisfies the
         // gray test.
         if(colorModelIsMonochrome(cm)){
            printStream.print("  (monochrome LUT)");
         } else if(ImgUtils.colorModelIsGrayRamp(cm)){
            printStream.print("  (grayramp LUT)");
         } else if(ImgUtils.colorModelIsGray(cm)){
            printStream.print("  (gray LUT)");
         }
      }
      printStream.println("");
      printStream.print("      bits:   pixel: " + cm.getPixelSize() + "  comp: ");
      int[] compSizes = cm.getComponentSize();
      for(int i = 0; i < compSizes.length; i++)
         printStream.print(" " + compSizes[i]);
      printStream.print("    # comp: " + cm.getNumComponents());
      printStream.println("");
      printStream.print("      alpha: ");
      switch(getAlphaType(cm)){
      case 0 :
         printStream.print("full");
         break;
      case 1:
         printStream.print("pixel");
         break;
      default:
         printStream.print("none");
         break;
      }
      if(cm.hasAlpha()){
         printStream.print("   preMul?: " +
               (cm.isAlphaPremultiplied()?"true":"false"));
      }

      printStream.print("    transparency: ");
      switch(cm.getTransparency()){
      case Transparency.OPAQUE      :  printStream.println("OPAQUE");
               break;
      case Transparency.BITMASK     :  printStream.println("BITMASK");
               break;
      case Transparency.TRANSLUCENT :  printStream.println("TRANSLUCENT");
               break;
      default                       :  printStream.println("UNKNOWN");
               break;
      }

      return image;
   }

    /**
    * For debugging. Print to System.out information about
    * an image that is implemented as a chain of RenderedOps.
    * @param image the RenderedImage to get information about
    * @param title a caption for the info displayed
    * @return the original RenderedImage parameter
    */
   public static RenderedImage printProcessChain(RenderedImage image, String title)
   {
      return writeProcessChain( image, title, System.out );
   }


    /**
    * For debugging. Print to a PrintStream information about
    * an image that is implemented as a chain of RenderedOps.
    * @param image the RenderedImage to get information about
    * @param title a caption for the info displayed
    * @param printStream a PrintStream to receive the info written
    * @return the original RenderedImage parameter
    */
   static RenderedImage writeProcessChain(RenderedImage image, String title,
                                       PrintStream printStream)
   {
      if(!DebugPrinter.shouldPrint(3))
         return image;

      printStream.println(title);
      ImgUtils.writeProcessNode(image, printStream);
      return image;
   }

   private static void writeProcessNode(RenderedImage node, PrintStream printStream)
   {
      printStream.println("* Node class: " + node.getClass().getName());
      if(! (node instanceof RenderedOp)){
         writeImageInfo(node, "  Not a process node.", printStream);
         return;
      }

      RenderedOp op = (RenderedOp)node;
      writeImageInfo(op, "  Operation: " + op.getOperationName(), printStream);
      // Only the first source is followed, so branching chains print a single path. The recursion
      // depth equals the chain length.
      if(op.getNumSources() > 0)
         writeProcessNode((RenderedImage)op.getSourceObject(0), printStream);
   }

   // For performance monitoring: prints VM memory usage
   // at debug level 4.
   static void showMemoryStats(String msg)
   {
      if( !DebugPrinter.shouldPrint(4) )
         return;

      // A null message is skipped and only the memory line is printed.
      if(msg != null)
         DebugPrinter.staticPrint(4, msg);
      DebugPrinter.staticPrint(4, "VM Memory: " + Runtime.getRuntime().freeMemory() +
               " free, " +
               Runtime.getRuntime().totalMemory() +
               " total");
   }


    /**
    * For debugging. encodes a RenderedImage as raw to a file
    * @param image the RenderedImage to encode
    * @param fileName a filename for the RPIX file that will be written.
    */
   public static void encodeRaster(RenderedImage image, String fileName)
   {
      ColorSpace cs;

      // One or two bands are written as gray and three or more as linear RGB. The raster's own
      // sample sizes and transfer type are kept.
      if (image.getSampleModel().getNumBands() < 3)
         cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
      else
         cs = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);

      int[] bits = image.getSampleModel().getSampleSize();

      ComponentColorModel ccm =
         new ComponentColorModel(cs, bits,
                                 false, false,
                                 Transparency.OPAQUE,
                                 image.getSampleModel().getTransferType());

      // copyData(null) copies the whole image into a new raster.
      WritableRaster r = image.copyData(null);

      BufferedImage bi = new BufferedImage(ccm, r, false, null);

      JAI.create("filestore", bi, fileName, "rpix");
   }


   /**
    * Convert a value between the units "meter", "centimeter" and "inch".
    * @param srcValue Value to be converted
    * @param srcUnits Units in which srcValue is specified
    * @param dstUnits Units to convert srcValue to
    * @return Value corresponding to srcValue in units dstUnits
    * @throws IllegalArgumentException if unrecognized destination units are specified
    */
   static float convertUnits(float srcValue, String srcUnits, String dstUnits)
      throws IllegalArgumentException
   {
      // Identical unit names return the value unchanged, even when the name is not recognized.
      if(srcUnits.equals(dstUnits)) return srcValue;

      float valueInMeters = 0.0f;

      // Source units are converted to meters first and then to the target. For example, 2 inch
      // gives 0.0508 m, which gives 5.08 cm.
      if(srcUnits.equals("meter"))
         valueInMeters = srcValue;
      else if(srcUnits.equals("centimeter"))
         valueInMeters = srcValue * 0.01f;
      else if(srcUnits.equals("inch"))
         valueInMeters = srcValue * 0.0254f;

      if(dstUnits.equals("meter"))
         return valueInMeters;
      else if(dstUnits.equals("centimeter"))
         return valueInMeters / 0.01f;
      else if(dstUnits.equals("inch"))
         return valueInMeters / 0.0254f;
      else
         throw new IllegalArgumentException("Can't convert units'" +
                                            srcUnits +
                                            "' to '" +
                                            dstUnits + "'");
   }

   /**
    * Get the memory capacity of the JAI tile cache.
    */
   static long getTileCacheCapacity()
   {
      return jai.getTileCache().getMemoryCapacity();
   }



   /**
    * Set the memory capacity of the JAI tile cache.
    */
   static void setTileCacheCapacity(long n)
   {
      // This cache belongs to the shared default JAI instance, so the change affects every user of
      // it.
      jai.getTileCache().setMemoryCapacity(n);
   }

    /**
    * Determins if this jpeg image was flagged as YCCK
    * @param image
    * @return true if the "ycck_transformed" property is "true_jpeg"
    */
   static boolean isYCCK(RenderedImage image)
   {
      Object property = image.getProperty("ycck_transformed");
      // Any other value, including a non-string or UndefinedProperty, yields false.
      if ( property != null  &&  property instanceof String
            &&  ((String)property).equals("true_jpeg") )
      {
         return true;
      }
      return false;
   }

    /**
    * Determins if this tiff image was flagged as CMYK
    * @param image
    * @return true if the "cmyk" property is "cmyk_tiff"
    */
   static boolean isCMYK(RenderedImage image)
   {
      Object property = image.getProperty("cmyk");
      if ( property != null  && property instanceof String
                && ((String)property).equals("cmyk_tiff") )
      {
         return true;
      }
      return false;
   }
    /**
    * Check to be sure all is kosher with ImageParameters.
    * @param image
    * @throws RuntimeImgException if sampleModel or colorModel is
    *                             null, or if width or height is not positive
    */
    public static void verifyImageFields(RenderedImage image)
    {
      // Each failure is reported as code 705.
      if ( image.getHeight() <= 0
            || image.getWidth() <= 0
            || image.getSampleModel()  == null
            || image.getColorModel() == null )
      {
         throw new RuntimeImgException(
                  "Illegal RenderedImage parameters.",
                                705);
      }
    }

}
