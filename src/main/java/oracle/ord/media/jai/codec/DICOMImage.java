/*
 * Decodes the pixel data of one DICOM image into a single-tile JAI PlanarImage. A
 * DicomImageMetadataReader supplies rows, columns, bit depths, photometric interpretation, pixel
 * offsets and compression codec. The reader is either passed in directly or created by reflection
 * from a SeekableStream. setup turns that metadata into the sample model, the color model and a
 * "compression" property. The first getTile(0, 0) call runs doDecode, which checks the format,
 * seeks the stream to the pixel data and picks a JPEG, JPEG 2000, or RLE/uncompressed path.
 * postProcess then rewrites the samples, the stream position is restored, and the raster is
 * cached.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.dicom.engine.DicomImageMetadataReader;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;

/**
 * A class to deal with decoding the various flavors of DICOM images.
 */
public class DICOMImage extends PlanarImage {

    /**
     * Metadata source for every later step: setup reads dimensions and depths from it, and the
     * decode paths read pixel data offsets, compressed segment tables, windowing and rescale
     * values from it.
     */
    private DicomImageMetadataReader s_dimr;
    /**
     * doDecode refuses to decode while this is null, so an image built from a reader alone can
     * report its layout but cannot produce pixels.
     */
    private SeekableStream s_instr = null; // only set when constructed
                                           // from a stream

    private final static int MAX_USHORT_VAL = 65535;
    /**
     * Unsigned 8-bit maximum, used as the white level for MONOCHROME1 inversion and, halved to
     * 127, as the signed/unsigned split in the RLE and sign-shift code.
     */
    private final static int MAX_UBYTE_VAL = 255;

    // create an image from a DicomImageMetadataReader
    public DICOMImage(final DicomImageMetadataReader dimr) {
        // No stream is recorded on this path, so doDecode will throw for this instance; only
        // width, height, models and the compression property are set up.
        setup(dimr);
    }

    // create an image from a SeekableStream
    public DICOMImage(final SeekableStream utssin) {
        // A null stream is rejected before any reflection work, so a null never reaches the
        // adapter or the engine.
        if (utssin == null)
            throw new IllegalArgumentException("null seekable stream");
        DicomImageMetadataReader dimr = null;
        // The engine class and its static factory are resolved by name at run time, so any lookup,
        // access or invocation failure, including a missing class, ends up in the catch block
        // below.
        try {
            // look up the DicomEngine factory method at runtime
            // using reflection
            Class ssisClass = 
                java.lang.Class.
                    forName("oracle.ord.media.io.SeekableInputStream");
            Class dicomEngine = 
                java.lang.Class.
                    forName("oracle.ord.media.dicom.engine.DicomEngine");
            Method getIMR = 
                dicomEngine.
                    getDeclaredMethod("createImageMetadataReader", 
                                      new Class[]{ssisClass});
            // The static method is invoked with a null target, and the caller's stream is wrapped
            // by SeekableInputStreamAdapter so it matches the factory's parameter type.
            dimr = (DicomImageMetadataReader)getIMR.
                        invoke(null, new Object[] 
                                          {
                                              SeekableInputStreamAdapter.
                                                  getSeekableInputStream(utssin)
                                          });
        }
        catch (Exception e) {
            DebugPrinter.staticDebugPrint(e);
            // Every reflective failure is reported as a single RuntimeImgException with code 599,
            // after the original exception is printed for debugging.
            throw new RuntimeImgException("Error calling DicomEngine.getIMR", 
                                       599);
        }
        // The stream is stored only after the reader was created successfully, so a failed
        // construction never leaves a half-initialised stream reference.
        s_instr = utssin;
        setup(dimr);
    }

    /**
     * Derives the image layout from the reader. It validates the needed attributes, picks the data
     * buffer type from the stored bit depth, builds sample and color models for each photometric
     * interpretation, and records the codec as the "compression" property. On any validation
     * failure it returns early, leaving sampleModel and colorModel null and the "compression"
     * property unset.
     */
    private void setup(final DicomImageMetadataReader dimr) {
        // Start from an invalid layout so that an early return leaves width and height at -1
        // unless the dimension check below succeeds.
        width   = -1;
        tileWidth  = -1;
        height = -1;
        tileHeight = -1;
        sampleModel = null;
        colorModel  = null;
        // A null reader leaves the image with -1 dimensions and no models; s_dimr keeps whatever
        // value it had.
        if (dimr == null)
           return;
        else
           s_dimr = dimr;
        int rows = s_dimr.getRows();
        int cols = s_dimr.getColumns();
        int bpp  = s_dimr.getBitsStored();
        int pi   = s_dimr.getPhotometricInterpretation();
        int psamp= s_dimr.getSamplesPerPixel();

        // Dimensions are published as soon as rows and columns are usable, even if a later check
        // fails. The image is always one tile, so the tile size equals the image size.
        if (rows != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT && 
            rows != DicomImageMetadataReader.ATTRIBUTE_INVALID &&
            cols != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT &&
            cols != DicomImageMetadataReader.ATTRIBUTE_INVALID) {
            width   = cols;
            tileWidth  = cols;
            height = rows;
            tileHeight = rows;
        }

        // All five attributes must be present and valid before any model is built; the empty
        // then-branch means only the failure case acts.
        if (rows != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT && 
            rows != DicomImageMetadataReader.ATTRIBUTE_INVALID &&
            cols != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT &&
            cols != DicomImageMetadataReader.ATTRIBUTE_INVALID &&
            bpp  != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT &&
            bpp  != DicomImageMetadataReader.ATTRIBUTE_INVALID &&
            pi   != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT &&
            pi   != DicomImageMetadataReader.ATTRIBUTE_INVALID &&
            psamp != DicomImageMetadataReader.ATTRIBUTE_NOT_PRESENT &&
            psamp != DicomImageMetadataReader.ATTRIBUTE_INVALID) {
        } else {
            DebugPrinter.staticDebugPrint("dcm: needed attribute invalid or not present -- ERROR");
            return;
        }

        // Rejects zero or negative values that passed the presence checks, for example rows == 0
        // or samplesPerPixel == 0.
        if (!(bpp >= 1 && psamp >= 1 && rows > 0 && cols > 0)) {
            DebugPrinter.staticDebugPrint("dcm: argument validation check failed -- ERROR");
            return;
        }

        // 1 bit uses bit packing (optimal),
        // 2 through 8 use byte aligned data buffer
        // 9 through 16 use unsigned short 

        int transfer;
        // Example: 12 bits stored selects TYPE_USHORT, 8 bits selects TYPE_BYTE. getBytes later
        // requires the created buffer to match this choice.
        if (bpp <= 8) {
            transfer = DataBuffer.TYPE_BYTE;
        }
        else {
            transfer = DataBuffer.TYPE_USHORT;
        }
        
        switch (pi) {

            // monochrome cases combined
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME2:
            if (psamp != 1) {
                DebugPrinter.
                  staticDebugPrint("dcm: samp/pixel not 1 in monochrome -- ERROR");
                return;
            }
            if (bpp <= 16) {
                int cmbpp;
                // if only 1 bit, use highly compressed strategy, rather than
                // using byte aligned cleverness, if bpp > 8, use 16 else 8 bpp
                if (bpp == 1) {
                    // One bit per pixel packs eight pixels per byte, so a 512 column row takes 64
                    // bytes instead of 512.
                    sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, 
                                                  cols, 
                                                  rows, bpp);
                    // Index 0 maps to 255 (white) and index 1 to 0 (black) in all three channels.
                    byte[] bytevals = { (byte)MAX_UBYTE_VAL, 0} ;
                    // always invert the 2-color ColorModel
                    colorModel = new IndexColorModel(1, 2, bytevals, 
                                                     bytevals, bytevals) ;

                }
                else {
                    // The gray color model is declared with 8 or 16 bits per component, whatever
                    // the stored depth. For example, 12 stored bits gets a 16-bit model, which
                    // fits the later stretch to the full 0 to 65535 range.
                    if (bpp > 8)
                        cmbpp = 16;
                    else
                        cmbpp = 8;
                    int cmdtype = transfer;
                    // let packing be byte aligned, pixelstride == 1 sample
                    sampleModel = new PixelInterleavedSampleModel(transfer, 
                                                                  cols, 
                                                                  rows, 1, 
                                                                  cols, new int[]{0});
                    // Single-band gray model, no alpha, with the component size chosen above and
                    // the same transfer type as the sample model.
                    colorModel = new ComponentColorModel(ColorSpace.
                                                  getInstance(ColorSpace.CS_GRAY),
                                                  new int[] {cmbpp}, 
                                                  false, true, 
                                                  Transparency.TRANSLUCENT,
                                                  cmdtype);
                }
            }
            else {
                DebugPrinter.staticDebugPrint("dcm: bits/samp > 16 not supported in mono -- ERROR");
                return;
            }
            break;

            // palette color
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_PALETTECOLOR:
            if (psamp != 1) {
                DebugPrinter.
                 staticDebugPrint("dcm: invalid samplesPerPixel in lut dicom -- ERROR");
                return;
            }
            else {
                // Three interleaved samples per pixel in the sample model.
                sampleModel = new PixelInterleavedSampleModel(transfer, cols, 
                                                              rows, 3, cols*3,
                                                              new int[]{0, 1, 2});
                // single entry color map
                colorModel = new IndexColorModel(bpp, 1, new byte[]{0},
                                                 new byte[]{10}, new byte[]{20});
            }
            break;

            // three sample color
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_RGB:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_HSV:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_YBR_FULL:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_YBR_ICT:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_YBR_RCT:
            // All six colour interpretations share one layout: three interleaved samples per
            // pixel, so the scanline stride is cols*3 elements, with band offsets 0, 1, 2.
            if (psamp != 3) {
                DebugPrinter.
                 staticDebugPrint("dcm: invalid samplesPerPixel in rgb -- ERROR");
                return;
            }
            else {
                // Each band is declared with the stored bit depth, for example {8, 8, 8} for 8-bit
                // RGB.
                int[] bands = new int[3];
                for (int i = 0; i < bands.length; i++)
                    bands[i] = bpp;
                sampleModel = new PixelInterleavedSampleModel(transfer, cols, 
                                                              rows, 3, cols*3,
                                                              new int[]{0, 1, 2});
                // sRGB is used as the color space for every interpretation in this group.
                colorModel = new ComponentColorModel(ColorSpace.
                                                     getInstance(ColorSpace.CS_sRGB),
                                                     bands, false, true, 
                                                     Transparency.TRANSLUCENT, 
                                                     transfer);
            }
            break;

            // four sample color with alpha
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_ARGB:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_CMYK:
            // Four interleaved samples per pixel with the hasAlpha flag set to true, so the fourth
            // band is treated as alpha over sRGB.
            if (psamp != 4) {
                DebugPrinter.staticDebugPrint("dcm: invalid samplesPerPixel in rgba -- ERROR");
                return;
            }
            else {
                int[] bands = new int[4];
                for (int i = 0; i < bands.length; i++)
                    bands[i] = bpp;
                sampleModel = new PixelInterleavedSampleModel(transfer, cols, 
                                                              rows, 4, cols*4,
                                                              new int[]{0, 1, 2, 3});
                colorModel = new ComponentColorModel(ColorSpace.
                                                     getInstance(ColorSpace.CS_sRGB),
                                                     bands, true, true, 
                                                     Transparency.TRANSLUCENT,
                                                     transfer);
            }

            break;

            default :
            // Unlisted interpretations leave sampleModel and colorModel null, though the
            // dimensions set earlier stay in place.
            DebugPrinter.staticDebugPrint("dcm: unknown pixel interp -- ERROR");
            return;
        } /* end switch */

        // at this point, all needed (stacked) assigments have been 
        // accomplished
        width   = cols;
        // Reached only after a model pair was built.
        tileWidth  = cols;
        height = rows;
        tileHeight = rows;

        // set common properties
        String compressionkey;


        // Maps each reader codec constant to a short label; all six JPEG variants, including
        // JPEG-LS, share the "JPEG" label, and both JPEG 2000 variants share "JPEG2000".
        switch (s_dimr.getCompressionCodec()) {
            case DicomImageMetadataReader.PIXEL_COMPRESSION_NONE:     compressionkey= "NONE"; break;
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_BASELINE:   
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_EXTENDED: 
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER: 
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT: 
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSLESS:
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSY:  
                                             compressionkey= "JPEG"; break;
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSLESS: 
            case DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSY: compressionkey="JPEG2000"; break;
            case DicomImageMetadataReader.PIXEL_COMPRESSION_MPEG2_MM: compressionkey="MPEG2_MM"; break;
            case DicomImageMetadataReader.PIXEL_COMPRESSION_RLE:      compressionkey="RLE"; break;
            case DicomImageMetadataReader.PIXEL_COMPRESSION_OTHER:    compressionkey="OTHER"; break; 
            default:  compressionkey        ="UNKNOWN";
        }

        setProperty("compression", compressionkey);
        return;
    }


    /**
     * Implementation of retrieving the only tile in this image.
     */
    @Override
    public Raster getTile(int tileX, int tileY) {
        // The image is a single tile that covers the whole image, so any index other than (0, 0)
        // is rejected.
        if (tileX != 0 || tileY != 0) {
            throw new IllegalArgumentException("Illegal tile requested from a DICOMImage.");
        }
        // IOExceptions from decoding are turned into an unchecked RuntimeImgException with code 2,
        // because getTile cannot declare checked exceptions.
        try {
            return doDecode(tileX, tileY);
        }
        catch (IOException e) {
            DebugPrinter.staticDebugPrint(e);
            throw new RuntimeImgException("Error decoding DICOM Image data.", 
                                       2);
        }
    }

    /**
     * Cache for the decoded tile; once set, later getTile calls return the same raster without
     * touching the stream.
     */
    Raster theTile00 = null;

    // the only tile in this image is 00
    private Raster doDecode(int tileX, int tileY) throws IOException {

        // The cache check runs before any validation, so only the first call can fail on format
        // checks.
        if (theTile00 != null) return theTile00;

        // make sure format is an accepted flavor of dicom
        // if so, build the tile, cache and return it
        int bps = s_dimr.getBitsStored();
        // Metadata is read again here rather than taken from setup, so these checks also apply to
        // any combination setup accepted.
        int bpa = s_dimr.getBitsAllocated();
        int photointerp = s_dimr.getPhotometricInterpretation();
        int samplesperpixel = s_dimr.getSamplesPerPixel();
        int codec = s_dimr.getCompressionCodec();

        // Decoding is narrower than setup: only MONOCHROME1, MONOCHROME2 and RGB pass; other
        // interpretations that got models still fail here with code 705.
        if (photointerp != DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1 &&
            photointerp != DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME2 &&
            photointerp != DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_RGB) {
            throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " +
                                       photointerp, 705);
        }

        if ((photointerp == DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1 || 
             photointerp == DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME2) &&
            (samplesperpixel != 1)) {
            throw new RuntimeImgException("Dicom: unsupported grayscale pixels/sample (" +
                                        samplesperpixel + 
                                        ") -- only 1 supported", 705);
        }

        if (photointerp == DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_RGB &&
            samplesperpixel != 3) {
            throw new RuntimeImgException("Dicom: unsupp rgb pixels/sample (" +
                                         samplesperpixel + 
                                         ") -- only 3 supported", 705);
        }

        // Example: 12 bits stored in 16 allocated passes; 16 stored in 8 allocated is rejected.
        if (bpa < bps) {
            throw new RuntimeImgException("Dicom: fewer bits allocated (" +
                        bpa + ") than stored (" + bps +")", 705);
        }

        // Together with the next check this allows 8 to 16 stored bits in 8 or 16 bit containers.
        // 1-bit images that setup modelled with MultiPixelPackedSampleModel are rejected here.
        if (bps < 8 || bps > 16) {
            throw new RuntimeImgException("Dicom: unsupported bit depth [" +
                                        bps + "](8 to 16 bit gray required)", 
                                        705);
        }

        if (bpa != 8 && bpa != 16) {
            throw new RuntimeImgException("Dicom: unsupported bits allocated [" +
                                        bpa + "](8 to 16 bits-byte aligned)", 
                                        705);
        }

        // The codec must be one of the JPEG variants, JPEG 2000, RLE or uncompressed; MPEG2, OTHER
        // and unknown codecs fail with code 705.
        if (!(isJPEGCompressed(codec) || 
              isJPEG2000Compressed(codec) ||
              isRLECompressed(codec)  ||
              isUncompressed(codec))) {
            throw new RuntimeImgException("Dicom: unsupported compression codec -- " +
                                     codec +
                                    " (jpeg, jpeg2000, rle, uncompressed are supported)",
                                     705);
        }

        // Very minimal safety handling - check & see that input stream not null
        if (s_instr == null) {
            // Reached for images built straight from a reader, which never record a stream.
            throw new RuntimeImgException("Dicom: null input stream!", 
                                         599);
        }

        // position input stream at the start of the pixel data
        // be super safe about returning the stream to its proper state
        long savepos = s_instr.getFilePointer();
        // The current position is saved so the caller's stream is returned to it after decoding;
        // the pixel data offset comes from the reader.
        long start = s_dimr.getPixelData();
        s_instr.seek(start);
        DataBuffer db;
        // The compressed paths read through a segmented view built from the reader's offset/length
        // table; only the uncompressed path reads directly from the position set by the seek
        // above.
        if (isJPEGCompressed(codec)) {
            db = getJPEGBytes();
        } else if (isJPEG2000Compressed(codec)) {
            db = getJPEG2000Bytes();
        }
        else { // uncompressed or RLE
            db = getBytes();
        }
        // Restores the position only when decoding completed; an exception thrown by a decode path
        // skips this line.
        s_instr.seek(savepos);
        // The data buffer must suit setup's sample model, which assumes interleaved samples of the
        // transfer type chosen from bits stored.
        theTile00 =  RasterFactory.createWritableRaster(sampleModel, db, 
                                                     new Point(0, 0));
        return theTile00;
    }

    /**
     * Decodes JPEG-family pixel data into a data buffer. It wraps the compressed segments in a
     * seekable view, decodes them with JPEGHeadImage, converts packed-int output to interleaved
     * bytes when needed, and then applies postProcess.
     */
    private final DataBuffer getJPEGBytes() throws IOException {

        DataBuffer jpegdata;

    try {

        long saveposition = s_instr.getFilePointer();

        // The reader returns a flat array of offset/length pairs, which getSegmentedStream checks
        // and turns into one continuous stream.
        long[] segmentdata = s_dimr.getCompressedImage();
        SeekableStream segin = getSegmentedStream(segmentdata, s_instr);
        RenderedImage rimage = new JPEGHeadImage(segin);

        // Packed-int results are converted to interleaved bytes so their buffer fits the
        // interleaved sample model used for the raster.
        if (JPEGHeadCodec.isJpegPacked(rimage)) {
            rimage = JPEGHeadCodec.packedIntToInterleavedByte(rimage, true);
        }

        // The decoded image is read as one tile and its buffer is taken directly, so postProcess
        // edits the decoder's samples in place.
        Raster jraster = rimage.getTile(0, 0);
        jpegdata = jraster.getDataBuffer();
        postProcess(jpegdata);

        s_instr.seek(saveposition);

    }
    catch (ImageFormatException ife) {
        // Format errors and runtime decoding errors are both reported with code 705 and the
        // original message.
        DebugPrinter.staticDebugPrint(ife);
        throw new RuntimeImgException("Dicom: unsupported jpeg format -- " +
                                   ife.getMessage(),
                                   705);
    }
    catch (RuntimeException re) {
        DebugPrinter.staticDebugPrint(re);
        throw new RuntimeImgException("Dicom: error in  jpeg decoding: " +
                                   re.getMessage(),
                                   705);
    }

        return jpegdata;
    }

	   /**
	    * Decodes JPEG 2000 pixel data through an ImageIO reader from JP2Codec. Signed 16-bit
	    * output is re-typed as unsigned so postProcess accepts it. Failures whose cause chain
	    * mentions running out of memory are reported as a dedicated code 3 error.
	    */
	   private final DataBuffer getJPEG2000Bytes() throws IOException {

		  	       try {
  		       long saveposition = s_instr.getFilePointer();
		  		       // Same segment table handling as the JPEG path: the compressed fragments
		  		       // are presented to the decoder as one stream.
		  		       long[] segmentdata = s_dimr.getCompressedImage();
		  		       SeekableStream segin = getSegmentedStream(segmentdata, s_instr);
	  	               // The ImageIO reader needs an ImageInputStream, so the segmented stream is
	  	               // wrapped in a memory-cached one.
	  	               MemoryCacheImageInputStream mcstream = new MemoryCacheImageInputStream(segin);
		  		       // A missing decoder gives code 705; the catch below does not catch this
		  		       // exception because it is not an IOException.
		  		       ImageReader reader = JP2Codec.getJPEG2000Decoder();
		  		       if (reader == null) {
		  	                   throw  new  RuntimeImgException("Dicom: Can't find jpeg2000 plugin", 705);
		  		       }
		  	       	               // hand the stream to the reader
		  		       reader.setInput(mcstream, true, true);
		  		       // This will decode the image into memory
		  		       Raster jraster = reader.read(0, null).getData();
		  		       // reader.read(0, null) decodes the first image into memory, and getData
		  		       // returns its pixels as a Raster whose buffer is used from here on.
		  		       DataBuffer jpegdata =  jraster.getDataBuffer();
                       // postProcess only accepts TYPE_BYTE and TYPE_USHORT buffers, so a
                       // TYPE_SHORT buffer is re-wrapped as DataBufferUShort over its bank arrays
                       // and size.
                       if(jpegdata.getDataType()==DataBuffer.TYPE_SHORT) {
                           DataBufferShort dbs = (DataBufferShort) jpegdata;
                              jpegdata = new DataBufferUShort(dbs.getBankData(), dbs.getSize());
                       }
		  	       	        postProcess(jpegdata);
                       s_instr.seek(saveposition);
		  		       return jpegdata;
		  		   }
		  		   catch(IOException ioe) {
                        DebugPrinter.staticDebugPrint(ioe);
                        // If the cause chain reports running out of memory, this throws the code 3
                        // error; otherwise the IOException becomes a generic code 705 error.
                        checkJ2KOOMmessage(ioe);
                        throw  new  RuntimeImgException("Dicom IO error in jpeg 2000 decode", 705);
		  		   }
                   catch(RuntimeException re) {
                        DebugPrinter.staticDebugPrint(re);
                        // Runtime exceptions and Errors (for example OutOfMemoryError) are checked
                        // the same way and otherwise rethrown unchanged.
                        checkJ2KOOMmessage(re);
                        throw re;
                   }
                   catch(Error e) {
                        DebugPrinter.staticDebugPrint(e);
                        checkJ2KOOMmessage(e);
                        throw e;
                   }
	  }
          // walk the cause chain looking for an out of memory message
          private void checkJ2KOOMmessage(Throwable t) {
              // Each throwable in the cause chain is tested; the loop ends when getCause returns
              // null. If no match is found the method returns normally and the caller decides what
              // to throw.
              while(t != null) {
                  String s = t.getMessage();
                  if(s!=null) {
                      // The match ignores case, so "Out Of Memory" and "out of memory" both
                      // trigger; the matching throwable becomes the new exception's cause.
                      if(s.toLowerCase().indexOf("out of memory") >= 0) {
                        throw new RuntimeImgException("out of memory when decoding j2k image", 
                            3, t);
                      }
                  }
                  t = t.getCause();
              }
          }


    /**
     * Fills a fresh buffer from setup's sample model with uncompressed or RLE pixels, reading from
     * the current stream position for uncompressed data, then runs postProcess.
     */
    private final DataBuffer getBytes() throws IOException  {
        DataBuffer imagedata;
        int bps = s_dimr.getBitsStored();
        int bpa = s_dimr.getBitsAllocated();
        int codec = s_dimr.getCompressionCodec();

        // The buffer is sized by the sample model, for example rows*cols*3 elements for RGB, and
        // that size decides how many samples are read.
        imagedata = sampleModel.createDataBuffer();

        if (s_instr == null) {
            throw new RuntimeImgException("Null input stream in DICOMImage",
                                       2);
        }

        short[] rawusdata = null;
        byte[] rawubdata = null;
        // 9 to 16 stored bits need the ushort buffer that setup chose for bpp > 8, and exactly 8
        // bits need the byte buffer; doDecode has already ruled out other depths.
        if (bps <= 16 && bps > 8) {
            if (imagedata.getDataType() != DataBuffer.TYPE_USHORT) {
                throw new RuntimeImgException("dicom: 8-16 bit data requires ushort buffer",
                                           2);
            }
            rawusdata = ((DataBufferUShort)imagedata).getData();
        }
        else if (bps == 8) {
            if (imagedata.getDataType() != DataBuffer.TYPE_BYTE) {
                throw new RuntimeImgException("dicom: 8 data requires byte buffer",
                                           2);
            }
            rawubdata = ((DataBufferByte)imagedata).getData();
        }
        else
            throw new RuntimeImgException("dicom: unknown bits/sample: " + 
                                       bps, 2);

        switch (codec) {

            // uncompressed
            case DicomImageMetadataReader.PIXEL_COMPRESSION_NONE:
            // With 9 to 16 stored bits, bits allocated must be 16 after doDecode's checks, so each
            // sample is two little endian bytes.
            if (bps <= 16 && bps > 8) {
                copy16BitUncompressed(s_instr, rawusdata);
            }
            else if (bps == 8) {
                // bpa / 8 is 1 for 8 allocated bits and 2 for 16, which tells the copy how many
                // bytes to skip per sample.
                copy8BitUncompressed(s_instr, rawubdata, bpa / 8);
            }
            else
                throw new RuntimeException("internal uncompressed error -- unknown bits/pixel: " + bps);
            break;

            // rle
            case DicomImageMetadataReader.PIXEL_COMPRESSION_RLE:
            // RLE data does not use the current position; decodeRLE opens its own segmented view
            // from the reader's compressed image table.
            if (bps <= 16 && bps > 8) {
                decode16BitRLE(rawusdata);
            }
            else if (bps == 8) {
                decode8BitRLE(rawubdata);
            }
            else
                throw new RuntimeException("internal rle error -- unknown bits/pixel: " + bps);
            break;

            default:
            throw new RuntimeImgException("dicom: unhandleable compression type: " + codec,
                           2);
        }

        // Uncompressed and RLE data both go through the same gray and RGB post-processing as the
        // JPEG paths.
        postProcess(imagedata);
        //databuffer would be in its final resting place at this point
        return imagedata;
    }

    /**
     * Rewrites decoded samples in place according to the interpretation and stored depth: 16-bit
     * gray is masked, rescaled and windowed; 8-bit gray and 8-bit RGB are sign shifted;
     * MONOCHROME1 is then inverted.
     */
    private final void postProcess(DataBuffer ibuf) throws IOException {

        int bpp = s_dimr.getBitsStored();
        int pi = s_dimr.getPhotometricInterpretation();

        byte[] rawubdata = null;
        short[] rawusdata = null;

        // The buffer type, not the bit depth, selects which array is filled. If the two disagree,
        // for example 12-bit gray in a byte buffer, the array needed below stays null.
        switch(ibuf.getDataType()) {
            case DataBuffer.TYPE_BYTE :
                rawubdata = ((DataBufferByte)ibuf).getData();
            break;
            case DataBuffer.TYPE_USHORT:
                rawusdata = ((DataBufferUShort)ibuf).getData();
            break;
            default:
            throw new RuntimeImgException("dicom: unknown databuffer type", 
                           2);
        }

        switch (pi) {
            // if mono, then bpp <= 8 -> 1 byte/pixel, 9-16 -> 2 bytes/pixel

            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1:
            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME2:
            // Order matters: high bits are masked and sign extended first, then values are
            // rescaled and stretched to 0 to 65535, and inversion comes last so it works on the
            // stretched range.
            if (bpp <= 16 && bpp > 8) {
                // perform operatons on pixelbytes
                interpret16BitGray(s_dimr, rawusdata);
                mapAndBracket16BitGray(s_dimr, rawusdata);
                if (pi == DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1) {
                    changeMonochrome1(rawusdata);
                }
            }
            else if (bpp == 8) {
                // 8-bit gray skips windowing; it only gets the signed-to-unsigned shift and the
                // optional inversion.
                signShift8Bit(s_dimr, rawubdata);
                if (pi == DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_MONOCHROME1) {
                    changeMonochrome1(rawubdata);
                }
            }
            else
                throw new RuntimeImgException("dicom: mono unknown bits/sample: " + bpp,
                               2);

            break;

            case DicomImageMetadataReader.PHOTOMETRIC_INTERPRETATION_RGB:
            // 16-bit RGB samples are left untouched.
            if (bpp == 8) {
                signShift8Bit(s_dimr, rawubdata); 
            }
            break;

            // doDecode lets only the monochrome and RGB interpretations through, so this branch is
            // a guard.
            default:
            throw new RuntimeImgException("dicom: unhandled pixel interpretation: " + pi,
                                       2);
        }
    }

    // 8 bit uncompressed data is byte aligned, read it directly; with 16
    // bits allocated keep the low byte of each little endian sample
    private final static void copy8BitUncompressed(SeekableStream s, byte[] bpix, int bytespersample) 
                                                    throws IOException {
        // Example: with 2 bytes per sample and 1000 pixels, 2000 bytes are read and bytes 0, 2, 4,
        // ... are kept, which is the low byte of each little endian sample.
        byte[] bdata = new byte[bpix.length*bytespersample];
        s.readFully(bdata);
        for (int j = 0; j < bpix.length; j++) {
            bpix[j] = bdata[j*bytespersample];
        }
    }


    /**
     * Shifts two's complement 8-bit samples into the unsigned range by adding 128; unsigned data
     * is left unchanged.
     */
    private final static void signShift8Bit(final DicomImageMetadataReader dimr,
                                            final byte[] bpix) {

        int i;
        // Only PIXEL_REPRESENTATION_2SCOMP triggers the shift.
        int pixelrep = dimr.getPixelRepresentation();
        boolean twoscomplemented = (pixelrep == DicomImageMetadataReader.PIXEL_REPRESENTATION_2SCOMP);
        boolean needsignshift = twoscomplemented;
        byte shiftbyte;
        int ival;
        if (needsignshift) {
            for (i = 0; i < bpix.length; i++) {
                shiftbyte = bpix[i];
                // shiftbyte is a Java byte in -128..127, so the else branch performs the shift.
                if (shiftbyte > MAX_UBYTE_VAL / 2) {
                    ival = shiftbyte;
                    ival -= MAX_UBYTE_VAL;
                    ival += MAX_UBYTE_VAL/2 + 1;
                }
                else {
                    // coming in signed, shifting to unsigned
                    ival = shiftbyte;
                    // Adding 128 maps -128 to 0, 0 to 128 and 127 to 255, and the cast back to
                    // byte stores those unsigned bit patterns.
                    ival += MAX_UBYTE_VAL/2 + 1;
                }
                // have, above value: 00000000 to 11111111
                bpix[i] = (byte)ival;
           }
       }
    }

    // read little endian 16 bit samples
    private final static void copy16BitUncompressed(SeekableStream s, 
                                                    short[] usdata) 
                                                    throws IOException {
        // Fills usdata with one sample per element, reading two bytes for each.
        int totpixels = usdata.length;
        long lastpos;
        long startpos = s.getFilePointer();
        // Reading the last needed byte first fails early with EOFException before any buffer is
        // filled, for example at start + 1999 for 1000 samples.
        lastpos = startpos + (totpixels*2) -1;
        s.seek(lastpos);
        if (s.read() < 0) {
            throw new EOFException("EOF reached in copy16BitUncompressed");
        }
        s.seek(startpos);
        byte[] bdata = new byte[usdata.length*2];
        s.readFully(bdata);
        // Little endian assembly: bytes 0x34 then 0x12 give 0x1234; masking with 255 stops sign
        // extension of negative bytes.
        for (int j = 0; j < totpixels; j++) {
            usdata[j] = (short)((bdata[j*2] & 255) | (bdata[(j*2)+1] & 255)<<8);
        }

    }

    // mask off the unused high bits of 16 bit gray samples, extending
    // the sign of two's complement ones
    private final static void interpret16BitGray(final DicomImageMetadataReader dimr,
                                                 final short[] usdata) 
                                                 throws IOException {


        // Only the layout where the high bit equals bits stored minus one (data aligned to bit 0)
        // is supported; any other combination throws.
        int highbit = dimr.getHighBit();
        int bpp = dimr.getBitsStored();
        dimr.getBitsAllocated();

        int totpixels = usdata.length;

        int i;

        int maskval;

        // A full 16-bit sample with high bit 15 already uses every bit, so there is nothing to
        // mask or extend.
        if (highbit == 15 && bpp == 16) {
            // no packing, nothing to mask
            return;
        }
        else if (highbit == bpp - 1) {
           // mask the top unused bits to zero, or fill them with the sign bit if signed
           maskval = ((1<<bpp) - 1);
           // Example for 12 bits: the mask is 0xFFF. Unsigned data keeps only the low 12 bits, so
           // 0xF123 becomes 0x123. For two's complement the sign bit is 0x800, so 0x0800 becomes
           // -2048 (0xF800) and 0x07FF stays 2047.
           int signbit = (dimr.getPixelRepresentation() == DicomImageMetadataReader.PIXEL_REPRESENTATION_2SCOMP) ? (1<<highbit) : 0;
           for (i = 0; i < totpixels; i++) {
               // The XOR-then-subtract form sign extends without a branch: values below the sign
               // bit are unchanged and values at or above it become negative.
               usdata[i] = (short)(((usdata[i] & maskval) ^ signbit) - signbit);
           }
           return;
        }
        else
            throw new RuntimeImgException("dicom: unhandled grayscale packing.",
                           2);
    }

    // map the stored values through slope/intercept and stretch the
    // bracket window over the full unsigned 16 bit range
    private final static void mapAndBracket16BitGray(final DicomImageMetadataReader dimr,
                                             final short[] usdata) {

        // Stored samples are read as signed shorts for two's complement data and as 0 to 65535
        // values otherwise, in both passes below.
        int pixelrep = dimr.getPixelRepresentation();
        boolean signed16   = (pixelrep == DicomImageMetadataReader.PIXEL_REPRESENTATION_2SCOMP);

        double slope, intercept = 0.0;
        // Without a stored value mapping the transform is the identity: slope 1 and intercept 0.
        if (dimr.mapStoredValues()) {
            slope = dimr.getStoredValueMappingSlope(); 
            intercept = dimr.getStoredValueMappingIntercept();
        }
        else
            slope = 1.0;

        int i;
        int ival;
        int totpixels = usdata.length;

        // look for a given window in the tags
        double wincen, winwid;

        // An explicit window is used only when bracketing is enabled and the reader's width is
        // positive; otherwise the window is derived from the data.
        boolean bracketexplicit = true;
    
        // see if we should try to bracket the values
        if (dimr.bracketPixelValues()) {
            // The reader's window center and width are expected in rescaled units, because the
            // stretch below applies slope and intercept first.
            wincen = dimr.getWindowCenter();
            winwid = dimr.getWindowWidth();
            if (winwid > 0) {
               bracketexplicit = true;
            }
            else {
               bracketexplicit = false;
            }
        }
        else {
            // do not specify bracket  win width/center values
            // at all
            wincen = -1;
            winwid = -1;
            bracketexplicit = false;
        }


        // Without an explicit window, one pass finds the actual minimum and maximum of the
        // rescaled values, and the window spans exactly that range.
        if (!bracketexplicit) {
           // find pmint to pmaxt the actual range of values existing in the data

           ival = 0;
           // The sentinels start outside any 16-bit result, so the first pixel always replaces
           // both.
           int pmint = MAX_USHORT_VAL + 1;
           int pmaxt = -(MAX_USHORT_VAL + 1);
           for (i = 0; i < totpixels; i++) {
                if (signed16)
                   ival = usdata[i];
                else
                   ival = usdata[i] & 0xFFFF;

                // Each value is rescaled with slope and intercept and truncated to int before it
                // is compared.
                ival = (int)(slope*ival + intercept);

                if (ival < pmint)
                    pmint = ival;
                if (ival > pmaxt)
                    pmaxt = ival;
           }

           // set windowcenter to 50%
           wincen = pmaxt/2 + pmint/2;
           // Example: values 0..4095 give center 2047 (each half divided separately) and width
           // 4095. A constant image gets width 1 instead of 0, which avoids a division by zero.
           winwid = Math.max(pmaxt - pmint, 1);
        }

        // Only a derived window can reach this check, and it is always at least 1, so this guards
        // the arithmetic below.
        if (winwid <= 0) {
            throw new RuntimeImgException("illegal bracket window width:" + winwid,
                           2);
        }

        double windowcov;  // scale of the window over the 16 bit range
        // Combined with windowshift below, v becomes 65535/w * (slope*v + intercept - (c - w/2)).
        // Example: 0..4095 with slope 1: scale ≈ 16.004 and shift ≈ 8.0, so 0 maps to 8 and 4095
        // maps above 65535 and is clamped.
        windowcov = MAX_USHORT_VAL/winwid * slope;

        // lower window edge maps to 0
        double windowshift = (MAX_USHORT_VAL/winwid) * (intercept - (wincen - winwid/2));


        // Second pass: apply the linear window transform to every sample.
        for (i = 0; i < totpixels; i++) {
            if (signed16) {
                ival = usdata[i];
            }
            else
                ival = usdata[i] & 0xFFFF;

            // Truncation toward zero happens before clamping, so values just below zero become 0
            // through the check that follows.
            ival = (int)(windowcov*ival + windowshift);

            if (ival < 0) {
                ival = 0;
            }
            else if (ival >= MAX_USHORT_VAL) {
                ival = MAX_USHORT_VAL;
            }

            // Values up to 65535 are stored in the short's bit pattern, to be read later as
            // unsigned by the TYPE_USHORT buffer.
            usdata[i] = (short)ival;

        }
    }

    // since the 2 rle bitdepth cases are sample -> byte && short sample -> short
    private final void decode8BitRLE(byte[] pbytes) throws IOException {
        // The byte path handles one or more interleaved byte segments, for example 8-bit gray (one
        // segment) or 8-bit RGB (three).
        decodeRLE(pbytes, null);
    }
    /**
     * The short path requires exactly two segments, holding high bytes and then low bytes.
     */
    private final void decode16BitRLE(short[] usamples) throws IOException {
        decodeRLE(null, usamples);
    }

    /**
     * The RLE header is 16 unsigned 32-bit little endian values: a segment count followed by 15
     * segment offsets.
     */
    private final static int RLE_MAX_SEGMENTS = 15;
    private final static int RLE_HEADER_SIZE = RLE_MAX_SEGMENTS+1;
    /**
     * Index 0 holds the segment count and indices 1..15 hold the offsets, measured from the start
     * of the segmented stream.
     */
    private final static int RLE_SEGMENT_COUNT_OFFSET = 0;
    private final static int RLE_SEGMENT_START_OFFSET = 1;

    // exactly one of bdata and sdata is non-null
    private final void decodeRLE(byte[] bdata, short[] sdata) throws IOException {

        // The caller's position is saved and restored at the end, although reading happens on the
        // separate segmented view.
        long saveposition = s_instr.getFilePointer();

            long[] segmentdata = s_dimr.getCompressedImage();
            // The segmented view starts at the RLE header, so the header offsets index directly
            // into it.
            SeekableStream segin = getSegmentedStream(segmentdata, s_instr);

            // RLE header: segment count followed by the segment offsets
            long[] input = new long[RLE_HEADER_SIZE];
            int i;
            // Always reads all 16 header entries, even when fewer segments are in use.
            for (i = 0; i < input.length; i++) {
                input[i] = segin.readUnsignedIntLE();
            }

            long as = input[RLE_SEGMENT_COUNT_OFFSET];
            // More than three segments is rejected, which covers gray and three-band colour
            // images.
            if (as > 3) {
                throw new RuntimeImgException("dicom: invalid # RLE segments(max of 3):" + as,
                                           2);
            }

            int actualsegs = (int)as;

            // 16-bit samples must come as a high byte segment plus a low byte segment; any other
            // count is rejected for short output.
            if (sdata != null && actualsegs != 2)
                throw new RuntimeImgException("dicom: 2 segment RLE images -> sdata, not: " + actualsegs,
                                           2);

            // For byte output each segment covers one band, so 8-bit RGB of 3000 bytes gives 1000
            // samples per segment.
            int numpix = 0;
            if (sdata != null)
                numpix = sdata.length;
            else
                numpix = bdata.length / actualsegs;

            int seg, r, literalrun, repeatedvalcnt, rawbyteval, pos;
            byte repeatbyte;

           	// Segments are decoded in order. This matters for 16-bit output, because segment 0
           	// assigns the high byte and segment 1 ORs in the low byte.
           	for (seg = 0; seg < actualsegs; seg++) {

                // go to where the segment offset record says where data is
                segin.seek(input[RLE_SEGMENT_START_OFFSET + seg]);
                // r counts samples already produced in this segment; runs are read until it
                // reaches numpix.
                r = 0;

                // decode the runs of this segment
                while (r < numpix) {
                    repeatbyte = 0;
                    // readByte returns a signed value, which the tests below use directly as the
                    // run header.
                    rawbyteval = segin.readByte();
                    // Header 0..127 starts a literal run: header 2 means the next 3 bytes are
                    // copied.
                    if (rawbyteval >= 0 && rawbyteval <= MAX_UBYTE_VAL/2) {
                        // literal run of the next rawbyteval + 1 bytes
                        literalrun = 1;
                        repeatedvalcnt = rawbyteval + 1;
                    }
                    else if (rawbyteval <= -1 && rawbyteval >= -MAX_UBYTE_VAL/2) {
                        // next byte repeated -rawbyteval + 1 times
                        literalrun = 0;
                        // Header -1..-127 repeats one byte: header -3 means the following byte is
                        // written 4 times.
                        repeatedvalcnt = -1 * (rawbyteval) + 1;
                        repeatbyte = segin.readByte();
                    }
                    else {
                        // -128 is a no-op
                        literalrun = 1;
                        // Header -128 produces no output and consumes no extra byte.
                        repeatedvalcnt = 0;
                    }
                    if (sdata != null) {
                        // first segment holds the high bytes, second the low bytes
                        if (literalrun > 0) {
                            if (seg == 0) {
                                for (i = 0; i < repeatedvalcnt; i++) {
                                    // Segment 0 writes the high byte and clears the low one, so
                                    // segment 1 can OR into a clean value.
                                    sdata[r] = (short)((segin.readByte() & 0xFF) << 8);
                                    r++;
                                }
                            }
                            else {
                                for (i = 0; i < repeatedvalcnt; i++) {
                                    // Segment 1 merges the low byte, for example 0x12 then 0x34
                                    // gives 0x1234.
                                    sdata[r] |= (segin.readByte() & 0xFF);
                                    r++;
                                }
                            }
                        }
                        else {
                            if (seg == 0) {
                                for (i = 0; i < repeatedvalcnt; i++) {
                                    sdata[r] = (short)((repeatbyte & 0xFF) << 8);
                                    r++;
                                }
                            }
                            else {
                                for (i = 0; i < repeatedvalcnt; i++) {
                                    sdata[r] |= (repeatbyte & 0xFF);
                                    r++;
                                }
                            }
                        }
                    }
                    else {
                        // byte segments are interleaved sample by sample
                        pos = r * actualsegs + seg;
                        // pos is the interleaved index for this segment's band: with 3 segments,
                        // sample r = 5 in segment 1 is at index 16, and each next sample moves 3
                        // forward.
                        if (literalrun > 0) {
                            for (i = 0; i < repeatedvalcnt; i++) {
                                bdata[pos] = segin.readByte();
                                pos += actualsegs;
                            }
                        }
                        else {
                            for (i = 0; i < repeatedvalcnt; i++) {
                                bdata[pos] = repeatbyte;
                                pos += actualsegs;
                            }
                        } 
                        // r advances by the full run length after the run is written.
                        r += repeatedvalcnt;
                    }
                }// end runs in this segment
            } // end segments
            // The caller's stream position is restored only when decoding finishes without an
            // exception.
            s_instr.seek(saveposition);
            return;
    }

    /**
     * Groups the six JPEG-family codecs, which all go to the JPEGHeadImage path in doDecode.
     */
    private static boolean isJPEGCompressed(final int codec) {

        return (
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_BASELINE ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_EXTENDED ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSLESS ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSY);
    }

    /**
     * Both JPEG 2000 codecs go through the ImageIO plugin path.
     */
    private static boolean isJPEG2000Compressed(final int codec) {
        return (
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSLESS ||
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSY );
    }

    /**
     * Only PIXEL_COMPRESSION_NONE counts as uncompressed; getBytes then copies samples straight
     * from the stream.
     */
    private static boolean isUncompressed(int codec) {
        return (
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_NONE );
    }

    /**
     * RLE shares getBytes with uncompressed data, which then switches to the RLE decoder.
     */
    private static boolean isRLECompressed(int codec) {
        return (
            codec == DicomImageMetadataReader.PIXEL_COMPRESSION_RLE );
    }

    // build a stream over the compressed segments from
    // their offset/length pairs
    private final static SeekableStream getSegmentedStream(final long[] segoffsetlengths, 
                                                           final SeekableStream fullstream) 
                                                           throws IOException {
        // Splits the flat offset/length array into parallel arrays and builds a stream that reads
        // the listed byte ranges of the full stream one after another.
        int t, totlen;
        long libs;
        // A null table from the reader is reported with code 2.
        if (segoffsetlengths == null) {
            throw new RuntimeImgException("Dicom: compressed data array is null",
                                       2);
        }

        // The array must hold whole pairs, so an odd length fails.
        if ((segoffsetlengths.length & 1) == 1) {
            throw new RuntimeImgException("Dicom: non-even number of elements in the offset/length array for compressed data decode",
                                       2);
        }

        // Example: {1000, 200, 1500, 300} gives 2 segments: offsets {1000, 1500}, lengths {200,
        // 300}.
        totlen = segoffsetlengths.length / 2; //round down b/c this is even

        long[] offsets = new long[totlen];
        int[] lengths = new int[totlen];

        for (t = 0; t < totlen; t++) {
            offsets[t] = segoffsetlengths[t*2];
            libs = segoffsetlengths[(t*2)+1];
            // Each length must fit in an int and must not be negative; offsets are passed on
            // without checks.
            if (libs > Integer.MAX_VALUE || libs < 0) {
                throw new RuntimeImgException("Dicom: bad length " + libs +
                                           " in compressed data", 
                                           2);
            }
            lengths[t] = (int)libs;
        }
        // The segmented stream reads through fullstream, so reading it can move the shared
        // stream's position; callers save and restore that position themselves.
        return new OracleSegmentedSeekableStream(fullstream, offsets, lengths);
    }

    /**
     * Inverts 16-bit samples, because MONOCHROME1 treats low values as white: 0 becomes 65535. A
     * stored 0xFFFF (read as -1) gives 65536, which casts back to 0.
     */
    private void changeMonochrome1(short[] usrc) {
      for (int i=0; i<usrc.length; i++)
        usrc[i] = (short)(MAX_USHORT_VAL - usrc[i]);
    }

    /**
     * 8-bit version of the inversion: byte 0 becomes 255 (0xFF), and 0xFF (read as -1) gives 256,
     * which casts back to 0.
     */
    private void changeMonochrome1(byte[] bsrc) {
      for (int i=0; i<bsrc.length; i++)
        bsrc[i] = (byte)(MAX_UBYTE_VAL - bsrc[i]);
    }


}
