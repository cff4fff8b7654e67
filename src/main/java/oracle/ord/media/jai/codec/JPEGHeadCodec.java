/*
 * Recognizes JPEG streams by their first three bytes and hands out the JPEGHead encoder and
 * decoder to the JAI codec framework. It also offers static helpers for images whose pixels are
 * packed into one int per pixel. isJpegPacked tests an image against the shared mask constants.
 * The packedIntToInterleavedByte overloads copy such an image into a byte-interleaved
 * BufferedImage, wrap it as a JAI "wrapnull" RenderedOp and carry the source properties over.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.OutputStream;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Codec for use with JPEG files.  This class is used by the JAI
 * registry, and should never be instantiated except by the JAI
 * library codec framework.
 */
public final class JPEGHeadCodec extends ImageCodec 
{
  /**
   * Each mask selects one 8-bit channel of a packed int pixel; for pixel 0x00123456, (p & RMASK)
   * >> RSHIFT gives red 0x12, green 0x34 and blue 0x56.
   */
  public static final int KIDISCL_RMASK = 0x00FF0000;
  public static final int KIDISCL_RSHIFT = 16;
  public static final int KIDISCL_GMASK = 0x0000FF00;
  public static final int KIDISCL_GSHIFT = 8;
  public static final int KIDISCL_BMASK = 0x000000FF;
  public static final int KIDISCL_BSHIFT = 0;

  public JPEGHeadCodec()
  {
    super();
  }

  public String getFormatName() 
  {
    return "jpeg";
  }

  public int getNumHeaderBytes() 
  {
    // isFormatRecognized reads exactly indices 0 to 2, so three bytes are enough and any shorter
    // array would throw ArrayIndexOutOfBoundsException.
    return 3;
  }

  /**
   * The stream must start with 0xFF 0xD8 0xFF; the literals are cast to byte because Java bytes
   * are signed, and an int 0xff (255) would never equal a byte value.
   */
  public boolean isFormatRecognized(final byte[] a_data) 
  {
    /* The first and last bytes should be 0xFF */
    return ((a_data[0] == (byte)0xff) &&
            (a_data[1] == (byte)0xd8) &&
            (a_data[2] == (byte)0xff));
  }

  public Class getEncodeParamClass() 
  {
    return JPEGHeadEncodeParam.class;
  }

  public Class getDecodeParamClass()
  {
    return Object.class;
  }

  public boolean canEncodeImage(final RenderedImage a_im, 
    final ImageEncodeParam a_param) 
  {
    /* This encoder is able to encode anything! */
    return true;
  }


  protected ImageEncoder createImageEncoder(final OutputStream a_dst, 
    final ImageEncodeParam a_param)
    {
      // A null parameter stays null, while a non-null parameter of any other type than
      // JPEGHeadEncodeParam fails the cast below with ClassCastException.
      JPEGHeadEncodeParam v_encParam = null;

      if (a_param != null)
        v_encParam = (JPEGHeadEncodeParam)a_param;

      return new JPEGHeadImageEncoder(a_dst, v_encParam);
    }

  protected ImageDecoder createImageDecoder(final SeekableStream a_src, 
    final ImageDecodeParam a_param)
  {
    return new JPEGHeadImageDecoder(a_src, a_param);
  }

  /**
   * Images that are not single-pixel-packed come back unchanged; otherwise the band count picks
   * the byte layout (1 gives gray, 3 gives BGR, 4 gives ABGR) and any other count throws.
   */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage a_inputImage)
  { 
    if( !(a_inputImage.getSampleModel() instanceof SinglePixelPackedSampleModel) ) {
        return a_inputImage;
    }

    int biType, v_numBands = a_inputImage.getSampleModel().getNumBands();
    if( v_numBands == 1 ) {
        biType = BufferedImage.TYPE_BYTE_GRAY;
    } else if( v_numBands == 3) {
        biType = BufferedImage.TYPE_3BYTE_BGR;
    } else if(v_numBands == 4) {
        /* I don't think that there is anything better/nicer we can do in JAI */
        biType = BufferedImage.TYPE_4BYTE_ABGR;
    } else {
        throw (new RuntimeException("Unsupported number of jpeg bands ( " 
                                    + v_numBands + ")"));
    }

    BufferedImage i2 = null;
    // An image too large to allocate can surface either as NegativeArraySizeException, when the
    // buffer size overflows an int, or as OutOfMemoryError; both are reported with the same
    // out-of-memory code 3.
    try { 
        i2 = new BufferedImage(a_inputImage.getWidth(), a_inputImage.getHeight(), biType);
    } catch(NegativeArraySizeException e) {
        DebugPrinter.staticDebugPrint(e);
        throw(new RuntimeImgException("out of memory in packedIntToInterleavedByte", 
                                      3));
    } catch(OutOfMemoryError e) {
        DebugPrinter.staticDebugPrint(e);
        throw(new RuntimeImgException("out of memory in packedIntToInterleavedByte", 
                                      3));
    }
    WritableRaster interleavedRaster = i2.getWritableTile(0, 0);
    // setRect copies every sample band by band from a full copy of the source, so the packed int
    // pixels are unpacked into the separate bytes of the interleaved buffer.
    interleavedRaster.setRect(a_inputImage.getData());
    i2.releaseWritableTile(0, 0);

    // Wrapping as a RenderedOp lets the source properties be attached; each property is set on its
    // own, so one that the handler rejects does not stop the rest.
    RenderedOp op = JAI.create("wrapnull", i2) ;
    String  [] propNames = a_inputImage.getPropertyNames();
    if( propNames != null ) {
        for(int i = 0; i < propNames.length; i++) {
            String prop = propNames[i];
            Object obj = a_inputImage.getProperty(prop);
            try {
                op.setProperty(prop, obj);
            } catch(RuntimeException e) {
                // Ignore the error thrown from the RenderedOp property handler
            }
        }
        
    }
    return op;
  }


  public static RenderedImage packedIntToInterleavedByte(RenderedImage a_inputImage,
                                                         boolean a_reorderBands)
  { 
    if( !(a_inputImage.getSampleModel() instanceof SinglePixelPackedSampleModel) ) {
        return a_inputImage;
    }

    // Without reordering, this is the same as the one-argument conversion.
    if(a_reorderBands == false) {
        return packedIntToInterleavedByte(a_inputImage);
    }
    int biType, v_numBands = a_inputImage.getSampleModel().getNumBands();
    if( v_numBands == 1 ) {
        biType = BufferedImage.TYPE_BYTE_GRAY;
    } else if( v_numBands == 3) {
        biType = BufferedImage.TYPE_3BYTE_BGR;
    } else if(v_numBands == 4) {
        /* I don't think that there is anything better/nicer we can do in JAI */
        biType = BufferedImage.TYPE_4BYTE_ABGR;
    } else {
        throw (new RuntimeException("Unsupported number of jpeg bands ( " 
                                    + v_numBands + ")"));
    }

    BufferedImage i2 = null;
    try { 
        i2 = new BufferedImage(a_inputImage.getWidth(), a_inputImage.getHeight(), biType);
    } catch(NegativeArraySizeException e) {
        DebugPrinter.staticDebugPrint(e);
        throw(new RuntimeImgException("out of memory in packedIntToInterleavedByte", 
                                      3));
    } catch(OutOfMemoryError e) {
        DebugPrinter.staticDebugPrint(e);
        throw(new RuntimeImgException("out of memory in packedIntToInterleavedByte", 
                                      3));
    }
    WritableRaster interleavedRaster = i2.getRaster();
    interleavedRaster.setRect(a_inputImage.getData());
    PixelInterleavedSampleModel psm = 
        (PixelInterleavedSampleModel)interleavedRaster.getSampleModel();
    // Reinterpret the same data buffer with the bands in ascending order
    if( v_numBands == 3) {
        interleavedRaster = Raster.createInterleavedRaster(interleavedRaster.getDataBuffer(), 
                                             interleavedRaster.getWidth(), 
                                             interleavedRaster.getHeight(), 
                                             psm.getScanlineStride(), psm.getPixelStride(), 
                                             new int[]{0, 1, 2}, null);
    } else if (v_numBands == 4) {
        interleavedRaster = Raster.createInterleavedRaster(interleavedRaster.getDataBuffer(), 
                                             interleavedRaster.getWidth(), 
                                             interleavedRaster.getHeight(), 
                                             psm.getScanlineStride(), psm.getPixelStride(), 
                                             new int[]{0, 1, 2, 3}, null);
    }

    // With one band no new view is made, and this copies the raster onto itself without change.
    i2.setData(interleavedRaster);

    RenderedOp op = JAI.create("wrapnull", i2) ;
    String  [] propNames = a_inputImage.getPropertyNames();
    if( propNames != null ) {
        for(int i = 0; i < propNames.length; i++) {
            String prop = propNames[i];
            Object obj = a_inputImage.getProperty(prop);
            try {
                op.setProperty(prop, obj);
            } catch(RuntimeException e) {
                // Ignore the error thrown from the RenderedOp property handler
            }
        }
        
    }
    return op;
  }

  /**
   * The reason string from doIsJpegPacked is logged, and only a null result, meaning no check
   * failed, counts as packed.
   */
  public static boolean isJpegPacked(RenderedImage img) {
      String pr = doIsJpegPacked(img);
      DebugPrinter.staticDebugPrint("isJpegPacked: " + pr );
      return pr == null;
  }

  /**
   * Returns the reason for the first failed check, or null when all pass. A BufferedImage of
   * TYPE_INT_RGB passes, while TYPE_INT_BGR fails at "sm red mask" because its red mask is
   * 0x000000FF. Only the first three masks are compared, so a fourth alpha band may use any mask.
   */
  private static String doIsJpegPacked(RenderedImage img) {
      if(! (img.getSampleModel() instanceof SinglePixelPackedSampleModel) ||
         !(img.getColorModel() instanceof DirectColorModel)) {
          return "color or sample model not appropriate class";
      }
      SinglePixelPackedSampleModel sm = (SinglePixelPackedSampleModel) img.getSampleModel();
      DirectColorModel             cm = (DirectColorModel) img.getColorModel();
      
      if(sm.getTransferType() != DataBuffer.TYPE_INT) {
          return "non INT transfer type";
      }
      if (sm.getNumBands() != 3 &&
          sm.getNumBands() != 4) {
          return "num bands!=3 or 4";
      }

      int bitMasks[] = sm.getBitMasks();
      if (bitMasks[0] != KIDISCL_RMASK) {
          return "sm red mask";
      }

      if (bitMasks[1] != KIDISCL_GMASK) {
          return "sm green mask";
      }
      
      if (bitMasks[2] != KIDISCL_BMASK) {
          return "sm blue mask";
      }

      //By this time the SampleModel has proven to have 3 or 4 bands.
      //Now, we just check the ColorModel.
      if (cm.getNumComponents() != 3 &&
          cm.getNumComponents() != 4 ) {
          return "cm color components != 3 or 4";
      }

      // Every color model component must be 8 bits wide, including an alpha component when there
      // are four.
      for (int i = 0; i < cm.getNumComponents(); i++) {
          if (cm.getComponentSize(i) != 8) {
              return "cm comp " + i + "size  != 8";
          }
      }

      if (cm.getRedMask() != KIDISCL_RMASK) {
          return "cm red mask";
      }

      if (cm.getGreenMask() != KIDISCL_GMASK) {
          return "cm green mask";
      }

      if (cm.getBlueMask() != KIDISCL_BMASK) {
          return "cm blue mask";
      }
      return null;
  }
}
