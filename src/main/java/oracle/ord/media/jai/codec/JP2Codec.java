package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.imageio.IIOImage;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SOSToIOSAdapter;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Codec for JPEG2000 images, used through the JAI ImageCodec framework.
 * The JPEG2000 reader and writer plugins are looked up dynamically; which
 * implementation is used can be selected with setJP2Codec.
 */
public final class JP2Codec extends ImageCodec
{

  public static final String J2K_READER_JAVA_CODEC =
    "com.github.jaiimageio.jpeg2000.impl.J2KImageReader";

  public static final String J2K_READER_CLIB_CODEC =
    "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLib";

  public static final String J2K_WRITER_JAVA_CODEC =
    "com.github.jaiimageio.jpeg2000.impl.J2KImageWriter";

  public static final String J2K_WRITER_CLIB_CODEC =
    "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterCodecLib";

  /**
   * This starts out equal to J2K_READER_JAVA_CODEC; setJP2Codec can change it at runtime.
   */
  public static String JPEG2000_READER =
    "com.github.jaiimageio.jpeg2000.impl.J2KImageReader";

  public static String JPEG2000_WRITER =
    "com.github.jaiimageio.jpeg2000.impl.J2KImageWriter";
 
  public static final String JPEG2000_WRITEPARAM =
    "com.github.jaiimageio.jpeg2000.J2KImageWriteParam";

  /**
   * Specifies which JP2 codec to use.
   *
   * @param a_codec  Valid values: "JAVA" and "CLIB".
   */
  public static final synchronized void setJP2Codec(final String a_codec)
  {
    // The match ignores case, and reader and writer always switch together. Any other value leaves
    // the previous selection in place and is only logged.
    if ("JAVA".equalsIgnoreCase(a_codec))
    {
      JPEG2000_READER = J2K_READER_JAVA_CODEC;
      JPEG2000_WRITER = J2K_WRITER_JAVA_CODEC;
    }
    else if ("CLIB".equalsIgnoreCase(a_codec))
    {
      JPEG2000_READER = J2K_READER_CLIB_CODEC;
      JPEG2000_WRITER = J2K_WRITER_CLIB_CODEC;
    }
    else
    {
      DebugPrinter.staticDebugPrint("Wrong JP2 codec setting!");
    }

    DebugPrinter.staticDebugPrint("Currently use " + JPEG2000_READER);

  }

  /** Creates a new <code>JP2Codec</code> instance. */
  public JP2Codec()
  {

    /* There are no static values unique to a particular codec. These
     * values are burned in for this particular codec.
     */
    return;
  }

  /**
   * Returns the name of the format handled by this codec.
   */
  public final String getFormatName()
  {
    return "jp2";
  }

  /**
   * Returns the number of header bytes required to determine if a data
   * stream is decodable.
   */
  public int getNumHeaderBytes()
  {
    // isFormatRecognized reads indexes 0 through 11, so callers must supply at least 12 bytes. The
    // code-stream test needs only the first 4.
    return 12;
  }

  /**
   * Determines if the stream is decodable.
   *
   * @param a_data  the header of the stream to determine its validity.
   * @return <i>true</i> if the data stream is JPEG2000 encoded.
   *         <i>false</i> if the code stream is not JPEG2000.
   */
  public boolean isFormatRecognized(final byte[] a_data)
  {
    boolean v_theResult = false;

    /* First check for the JPEG2000 header */
    if ((a_data[0] == 0x0) && (a_data[1] == 0x0) && (a_data[2] == 0x0) &&
        (a_data[3] == 0xc) && (a_data[4] == 0x6a) && (a_data[5] == 0x50) &&
        (a_data[6] == 0x20) && (a_data[7] == 0x20) && (a_data[8] == 0x0d) && 
        (a_data[9] == 0xa) && (a_data[10] == (byte)0x87) && (a_data[11] == 0xa))  
      {
        v_theResult = true;
      }

    if (v_theResult == false)
      {
        v_theResult = isCodeStream(a_data);
      }

    return v_theResult;
  }


  /**
   * Determines if the stream is a JPEG2000 code stream.
   *
   * @param a_data  the header of the stream to determine its validity.
   * @return <i>true</i> if the data stream is JPEG2000 encoded.
   *         <i>false</i> if the code stream is not JPEG2000.
   */
  private boolean isCodeStream(final byte[] a_data)
  {
    boolean v_theResult = false;

    /* Check for the JPEG2000 code stream markers */
    if ((a_data[0] == -1) && (a_data[1] == 79) && (a_data[2] == -1) &&
      (a_data[3] == 81))
    {
      v_theResult = true;
    }

    return v_theResult;
  }

  /**
   * Returns Object whose type is expected to be used for encoding param
   * parameter in the encode methods of this codec.
   */ 
  public Class getEncodeParamClass()
  {
    return JP2EncodeParam.class;
  }

  /**
   * Returns Object whose type is expected to be used for decoding param
   * parameter in the decode methods of this codec.
   */
  public Class getDecodeParamClass()
  {
    // No specific decode parameter type is required.
    return Object.class;
  }

  /**
   * Returns whether or not an image can be encoded into the supported type.
   * Always true.
   */
  public boolean canEncodeImage(final RenderedImage a_im, 
    final ImageEncodeParam a_param)
  {
    /* This encoder is able to encode anything! */
    return true;
  }

  /**
   * Creates an ImageEncoder that encodes the image into the associated format.
   *
   * @param a_dst    The OutputStream to which the encoder writes the data.
   * @param a_param  An instance of a class that implements the ImageEncodeParam
   *                 interface and represents parameters for the compression
   *                 process of this encoder.  May be null.
   *
   * @return An instance of the subclass of ImageEncoderImpl.
   */
  protected ImageEncoder createImageEncoder(final OutputStream a_dst, 
    final ImageEncodeParam a_param)
  {
    return new JP2ImageEncoder(a_dst, a_param);
  }

  /**
   * Creates an ImageDecoder that decodes the image from the associated format.
   *
   * @param a_src  The SeekableStream from which to decode the image.
   * @param a_param  An instance of a class that that implements the
   *      ImageDecodeParam interface and represents parameters for the
   *      decoding process of this decoder.
   * @return An instance of the subclass of ImageDecoderImpl.
   */
  protected ImageDecoder createImageDecoder(final SeekableStream a_src, 
    final ImageDecodeParam a_param)
  {
    return new JP2ImageDecoder(a_src, a_param);
  }

  /**
   * Decoder class for JP2K encoded images.
   *
   */
  static class JP2ImageDecoder extends ImageDecoderImpl
  {

    /**
     * Constructs an ImageDecoderImpl implementing the JPEG2000
     * decoding process with an InputStream as the source of
     * the compressed data.  In general, the use of
     * a SeekableStream is preferred.
     *
     * @param a_input  The InputStream to read the a_input from.
     * @param a_param  The decode parameters.
     */
    public JP2ImageDecoder(final InputStream a_input, 
      final ImageDecodeParam a_param)
    {
      super(a_input, a_param);
    }

    /**
     * Constructs an ImageDecoderImpl implementing the JPEG2000 decoding
     * process with a SeekableStream as the source of the
     * compressed data.
     *
     * @param a_input  The SeekableStream to read from.
     * @param a_param  The decode parameters.
     */
    public JP2ImageDecoder(final SeekableStream a_input, 
      final ImageDecodeParam a_param)
    {
      super(a_input, a_param);
    }

    /**
     * Decodes the input a_input as a RenderedImage.  Only one RenderedImage is
     * contained in the a_input, so the argument a_page should be set to 0.
     */
    public RenderedImage decodeAsRenderedImage(final int a_page)
      throws IOException
    {
      // A JPEG2000 stream holds one image, so any page other than 0 fails with code 560.
      if (a_page != 0)
      {
        throw (new RuntimeImgException(560));
      }

      // The header is parsed now; pixels are decoded only on the first getTile call.
      return new JP2Image(input);
    }
  }
  
  /**
   * This is the container for the JPEG2000 image.  It parses the image
   * header and builds up the ColorModel and SampleModel.  The  
   * pixel values are lazily evaluated and returned.
   */
  static class JP2Image extends SimpleRenderedImage
  {

    private SeekableStream m_stream = null;
    protected WritableRaster theTile = null;

    /**
     * Construct the description of the JPEG2000 image.  An image header is
     * parsed and the ColorModel and SampleModel of this image is created
     * from information in the JPEG2000 header.
     *
     * @param a_stream  The JPEG2000 image stream to be parsed.
     * @throws IOException  if the seek in a_stream fails or the JPEG2000
     *                      image is not recognized.
     */
    public JP2Image(final SeekableStream a_stream)
      throws IOException
    {
      int v_dataType = DataBuffer.TYPE_BYTE;

      this.m_stream = a_stream;

      // This position is restored after parsing. getTile later wraps m_stream from its current
      // position, so it must be left where the image starts.
      final long v_curPosition = a_stream.getFilePointer();

      JP2Header v_hdr = null;

      // m_stream must already be set here because isCodeStreamOnly reads from it. That method
      // rewinds the stream afterwards, so the header parser starts at the same position either
      // way.
      if(isCodeStreamOnly()) {
          v_hdr = new JP2Header(a_stream, true);
      } else {
          v_hdr = new JP2Header(a_stream);
      }

      /* Initialize the properties of the RenderedImage */
      minX = 0;
      minY = 0;

      width = ((int)v_hdr.getWidth());
      tileWidth = width;
      height = ((int)v_hdr.getHeight());
      tileHeight = height;

      /* Create the sample model.  I am a little suspect about whether this
       * really should be a component or interleaved sample model, as I don't 
       * think I know how to go from one to the other.
       */
      final int v_numBands = v_hdr.getNumComponents();
      // This throws for any band count other than 1 or 3. It runs before the color model is built,
      // so later code sees only those two counts.
      final int[] v_bandOffsets = defineBandOffsets(v_numBands);

      for (int v_idx = 0; v_idx < v_numBands; ++v_idx)
      {
        // The header stores bits per component minus one, so a value above 7 means more than 8
        // bits (a 12-bit component is stored as 11). One wide component switches every band to
        // USHORT.
        if (v_hdr.getBitsPerComponentMinusOne()[v_idx] > 0x7)
        {
          v_dataType = DataBuffer.TYPE_USHORT;
          break;
        }
      }

      // The layout is pixel-interleaved with a scanline stride of bands times width. For example,
      // 3 bands at width 100 gives a stride of 300 samples.
      sampleModel = new PixelInterleavedSampleModel(v_dataType, width, height, 
        v_numBands, v_numBands * width, v_bandOffsets);

      /* Check the type of image before creating the colorModel */
      switch(v_hdr.getMappingType())
      {
        // Component
        case 0:
          final int[] v_bitsPerComp = new int[v_numBands];

          for (int v_idx = 0; v_idx < v_numBands; ++v_idx)
          {
            v_bitsPerComp[v_idx] = 
              v_hdr.getBitsPerComponentMinusOne()[v_idx] + 1;
          }

          // We need to determine which kind of colorSpace to use to specify 
          // things through the colorModel.
          ColorSpace v_colorSpace;
          final ICC_Profile v_colorProfile = v_hdr.getColorProfile();

          if (v_colorProfile == null)
          {
            if (v_numBands == 1)
            {
              v_colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            }
            else if (v_numBands == 3)
            {
              v_colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
            }
            else
            {
              throw (new RuntimeImgException("JP2 codec doesn't know how " +
                "to handle " + v_numBands + " banded images", 705));
            }
          }
          else
          {
            v_colorSpace = new ICC_ColorSpace(v_colorProfile);
          }

          colorModel = new ComponentColorModel(v_colorSpace, v_bitsPerComp, 
            false, false, Transparency.OPAQUE, v_dataType);

          break;

        // Palletized
        case 1:
          final int[] v_numBitsPerCol = 
            v_hdr.getNumPaletteBitsPerColumnMinusOne();
          // Every palette column must have the same width as column 0. With more than one column,
          // that width may be at most 8 bits.
          final int v_bitsPerEntry = v_numBitsPerCol[0] + 1;

          for (int v_idx = 1; v_idx < v_numBitsPerCol.length; ++v_idx)
          {
            final int v_destNumBitsPerCol = v_numBitsPerCol[v_idx] + 1;

            if (v_destNumBitsPerCol != v_bitsPerEntry)
            {
              throw (new RuntimeImgException("palettes must contain the same " +
                "number of bits", 705));
            }
            else if (v_destNumBitsPerCol > 8)
            {
              throw (new RuntimeImgException("palette entry sizes can't be " +
                "larger than 8", 705));
            }
          }

          // The palette starts at index 0, has no alpha, and -1 marks no transparent index.
          colorModel = new IndexColorModel(v_bitsPerEntry, 
            v_hdr.getNumPaletteEntries(), v_hdr.getPalette(), 0, false, -1);
          break;

        default:
          throw (new RuntimeImgException("Unknow MTYP value: " + 
            v_hdr.getMappingType(), 705));
        }

      /* Reset the position of the stream so that it can be reused by
       * the codec (to re-parse it) if necessary.
       */
      a_stream.seek(v_curPosition);
    }
    
    /**
     * Create the bandoffsets necessary for the samplemodel.
     * 
     * @param a_numBands  The number of band offsets to create.  This is
     *                    generally the number of bands.
     * @return The array of bandoffsets generated.
     */
    private static final int[] defineBandOffsets(final int a_numBands)
    {
      int[] v_offset = null;

      if (a_numBands == 1)
      {
        v_offset = new int[] {0};
      }
      else if (a_numBands == 3)
      {
        // With three bands, band 0 is read from the third sample of each pixel and band 2 from the
        // first.
        v_offset = new int[] {2, 1, 0};
        
      }
      else
        throw (new RuntimeImgException("Unsupported number of bands in " +
          "JP2 image: " + a_numBands, 705));
      return v_offset;
    }

    /**
     * Return a tile from the JPEG 2000 image.  Only of the argument values
     * (0,0) is valid indexes for a tile within the JPEG2000 image.
     *
     * @param a_tileX  The zero based tile index along the X axis.
     * @param a_tileY  The zero based tile index along the Y axis.
     */
    public synchronized Raster getTile(final int a_tileX, final int a_tileY)
    {
      if ((a_tileX == 0) && (a_tileY == 0))
      {
        // The decoded raster is cached, and the method is synchronized, so the plugin decodes at
        // most once per image. Later calls return the same raster.
        if (theTile == null)
        {
          MemoryCacheImageInputStream v_iis = null;
          ImageReader v_reader = null;
          try
          {
            v_iis = new MemoryCacheImageInputStream(m_stream);
            v_reader = JP2Codec.getJPEG2000Decoder();
            if (v_reader == null)
              throw new RuntimeImgException("Can't find jpeg2000 plugin", 705);

            // The input is seek-forward-only and metadata is ignored; only image 0 is read.
            v_reader.setInput(v_iis, true, true);
            final BufferedImage v_jpegImg = v_reader.read(0, null);
            theTile = (WritableRaster) v_jpegImg.getData();
          }
          catch (IOException a_ex)
          {
            DebugPrinter.staticDebugPrint(a_ex);

            // If any cause carries an out-of-memory message, this throws code 3 instead. Otherwise
            // it returns and the handler below throws.
            checkJ2KOOMmessage(a_ex);
            
            throw (new RuntimeImgException("IO error in jpeg 2000 decode", 
              705, a_ex));
          }
          catch (RuntimeException a_ex)
          {
            DebugPrinter.staticDebugPrint(a_ex);

            checkJ2KOOMmessage(a_ex);

            throw a_ex;
          }
          catch (OutOfMemoryError a_ex)
          {
            throw (new RuntimeImgException("out of memory when decoding j2k image",
              3));
          }
          catch (Error a_ex)
          {
            DebugPrinter.staticDebugPrint(a_ex);

            checkJ2KOOMmessage(a_ex);

            throw a_ex;
          }
          finally
          {
            // release the plugin and its cache; m_stream stays open
            if (v_reader != null)
              v_reader.dispose();
            try
            {
              v_iis.close();
            }
            catch (IOException a_ex)
            {
              DebugPrinter.staticDebugPrint(a_ex);
            }
          }
        }

        return theTile;
      }
      else
      {
        throw (new IllegalArgumentException("Illegal tile requested from a " +
                                            "JP2 image."));
      }
    }

    /**
     * Walks the whole cause chain and matches "out of memory" case-insensitively. It returns
     * normally when nothing matches.
     */
    private void checkJ2KOOMmessage(Throwable a_ex) {
        while(a_ex != null) {
            if(a_ex.getMessage()  != null)
                if ( a_ex.getMessage().toLowerCase().indexOf("out of memory") >= 0 )
                    throw (new RuntimeImgException("out of memory when decoding j2k image",
                                                   3, a_ex));            
            a_ex = a_ex . getCause();
        }
    }

    /**
     * Peeks at the first four bytes with the same marker test as isCodeStream, then seeks back so
     * the caller's position is unchanged.
     */
    private boolean isCodeStreamOnly() throws IllegalArgumentException,IOException {
        final long v_curPosition = m_stream.getFilePointer();
        byte[] header = new byte[4];
        m_stream.read(header);
        boolean v_theResult = false;
        if ((header[0] == -1) && (header[1] == 79) && (header[2] == -1) &&
            (header[3] == 81))
        { v_theResult = true;
        }
        m_stream.seek(v_curPosition);
        return v_theResult;
    }

  }

  /**
   * Encoder for the JPEG2000 image.  This class encodes the stream with the
   * writer plugin selected through the JP2Codec class, either the java
   * implementation or the native codec library implementation. This class
   * is created by the JP2Codec class.
   */
  static class JP2ImageEncoder extends ImageEncoderImpl
  {
    /**
     * Construct a JPEG2000 image encoder from the JPEG2000 parameters.
     * 
     * @param a_dst    The output stream to put the encoded image into.
     * @param a_param  The JPEG2000 parameters to use during the encoding.
     */
    public JP2ImageEncoder(final OutputStream a_dst, 
      final ImageEncodeParam a_param)
    {
      super(a_dst, a_param);
      return;
    }

    /**
     * Encode a RenderedImage into a JPEG2000 image and write
     * the results to the java.io.OutputStream associated with this ImageEncoder.
     * 
     * @param a_im The RenderedImage to be encoded.
     *
     * @exception IOException if an I/O error occurs.
     */
    public void encode(final RenderedImage a_im)
      throws IOException
    {
      final ImageWriter v_writer;
      ImageWriteParam v_wParam = null;

      try
      {
        // Get a reference to the ImageWriter and use it to write
        // out the encoded image to the Output stream.
        v_writer = (ImageWriter) Class.forName(JPEG2000_WRITER).getConstructor(new Class[]
            {ImageWriterSpi.class}).newInstance(new Object[] { null });

        /* Copy the encoding parameters from the JP2EncodeParam class to
         * an instance of the JAI JPEG2000 (codeclib) encoding parameter
         * class.  The data is then used to setup the particular encoder.
         */
        if ((param != null) && ((param instanceof JP2EncodeParam)))
        {
          final JP2EncodeParam v_jp2Param = (JP2EncodeParam) param;
          // The parameter class is always JPEG2000_WRITEPARAM, whichever writer is selected. It is
          // only built when param is a JP2EncodeParam; otherwise v_wParam stays null and the
          // writer uses its defaults.
          final Class v_wParamClass = Class.forName(JPEG2000_WRITEPARAM);
          final Constructor v_wParamConst = v_wParamClass.getConstructor(
            new Class[] {});
          final Method v_wParamSetLossless =
            v_wParamClass.getMethod("setLossless",
            new Class[] {Boolean.TYPE});
          final Method v_wParamSetRate = v_wParamClass.getMethod("setEncodingRate",
            new Class[] {Double.TYPE});
          final Method v_wParamSetWriteCode = v_wParamClass.getMethod(
            "setWriteCodeStreamOnly", new Class[] {Boolean.TYPE});
          final Method v_wParamSetFilter = v_wParamClass.getMethod("setFilter",
            new Class[] {String.class});

          v_wParam = (ImageWriteParam) v_wParamConst.newInstance();

          v_wParamSetLossless.invoke(v_wParam, new Object[] 
            {new Boolean(v_jp2Param.isLossless())});
          v_wParamSetRate.invoke(v_wParam, new Object[] 
            {new Double(v_jp2Param.getEncodingRate())});
          v_wParamSetWriteCode.invoke(v_wParam, new Object[] 
            {new Boolean(v_jp2Param.getWriteCodeStreamOnly())});
          v_wParamSetFilter.invoke(v_wParam, new Object[] 
            {new String(v_jp2Param.getFilter())});
        }
      }
      catch (Exception a_ex)
      {
        DebugPrinter.staticDebugPrint("can't find jpeg2000 codec via dynamic lookup");
        DebugPrinter.staticDebugPrint(a_ex);

        throw (new RuntimeImgException("Can't find jpeg2000 plugin " + 
          JPEG2000_WRITER, 713));
      }

      // The writer needs a seekable target; plain output streams are rejected with code 2.
      if (!(output instanceof SeekableOutputStream))
      {
        throw (new RuntimeImgException("output stream not seekable", 2));
      }

      SOSToIOSAdapter v_ios = null;
      v_ios = new SOSToIOSAdapter((SeekableOutputStream) output);
      v_writer.setOutput(v_ios);

      try
      {
        v_writer.write(null, new IIOImage(a_im, null, null), v_wParam);
        // The flush makes bytes still held by the adapter reach the underlying output before the
        // writer is disposed.
        v_ios.flush();
      }
      catch (SecurityException a_ex)
      {
        DebugPrinter.staticDebugPrint("-- caught security exception make sure that your" +
          " users have write permissions to the temporary directory " +
          "(java.lang.System.getProperty(\"java.io.tmpdir\"))");
        DebugPrinter.staticDebugPrint(a_ex);

        throw (a_ex);
      }
      catch (Error a_ex)
      {
        DebugPrinter.staticDebugPrint("--caught error in JP2K encode");
        DebugPrinter.staticDebugPrint(a_ex);

        throw (a_ex);
      }
      finally
      {
        if (v_writer != null)
          v_writer.dispose();
      }
    }
  }

  /**
   * Convenience method for obtaining a JPEG2000 decoder.
   *
   * @return an ImageReader capable of decoding JPEG2000 encoded images,
   *         or null if none could be created.
   */
  public static ImageReader getJPEG2000Decoder() 
  {
    ImageReader image_reader_ = null;

    try {
      image_reader_ = (ImageReader) Class.forName(JPEG2000_READER)
          .getConstructor(new Class[]
            {ImageReaderSpi.class}).newInstance(new Object[] { null });
    } catch (Exception e) {
        DebugPrinter.staticDebugPrint("error getting jpeg 2000 codec via dynamic lookup");
        DebugPrinter.staticDebugPrint(e);
    }
    
    return image_reader_;
  }

}
