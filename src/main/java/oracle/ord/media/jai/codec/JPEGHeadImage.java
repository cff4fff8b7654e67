/*
 * Reads a JPEG header in the constructor to fill image properties (interlace method, density,
 * IPTC, YCCK flag), then builds the sample and color models from the component count, and decodes
 * the pixels only on the first getTile call. Decoding uses the AWT JPEG decoder, an ImageIO
 * "jpeg-ls" reader for the SOF types routed to it, or the core ImageIO jpeg reader as a retry when
 * the AWT decoder reports a truncated file. The same stream is read by the header parser and again
 * by the decoder; the ImageIO paths cast it to SeekableStream and seek to 0 first. The decoded
 * raster is cached, and only tile (0,0) is served.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.TruncatedFileException;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.RasterFactory;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

import sun.awt.image.codec.JPEGImageDecoderImpl;

/////////////////////////////////////////////////////////////////////
// JPEGHeadImage is a RenderedImage decoded from a JPEG stream.
/////////////////////////////////////////////////////////////////////
public class JPEGHeadImage extends SimpleRenderedImage
{
    /**
     * Kept until getTile decodes it; the ImageIO paths need it to be a SeekableStream, or the cast
     * throws ClassCastException.
     */
    protected InputStream     jpegStream = null;
    /**
     * Null until the first successful getTile; because getTile is synchronized, it is built at
     * most once and then shared by all callers.
     */
    protected WritableRaster  theTile    = null;

    // Maximum number of pixels in a tile of a very big image: 16M.
    static final int MAX_BUFFER_SIZE = 16 * 1024 * 1024;
    
    /**
     * Supplies size, component count, density and color id, and is handed to the AWT decoder in
     * getTile.
     */
    protected JPEGDecodeParam param = null;

    /**
     * Set when an ImageIO reader produced the image, so getTile copies its pixels into a raster of
     * this image's sample model instead of using the decoded image's own tile.
     */
    private boolean isImageIOUsed = false;
    
    /** JPEG SOF type, read from the markers. */
    private int         m_SOF_TYPE;
    /**
     * Chooses byte or ushort storage for one-band images.
     */
    private int         m_bitspersample;

    /////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////
    public JPEGHeadImage(InputStream jpegStream) throws IOException
    {
    	this.jpegStream = jpegStream;

        // read JPEG header in order to initialize the image
    	JPEGHeader    hdr = new JPEGHeader();
    	
    	this.param = hdr.readHeader(jpegStream);
    	
    	m_SOF_TYPE      = hdr.getSOFType();
    	m_bitspersample = hdr.getBitsOfSample();
    	
		if (hdr.isProgressive())
		{
			DebugPrinter.staticDebugPrint("Progressive JPEG Image");
			properties.put("interlace_method", "Progressive");
		}
		else
			properties.put("interlace_method", "None");

		// jpeg density is optional
		try
		{
			// Density properties are added only when both densities are nonzero; an
			// IllegalArgumentException from the param is taken to mean the header has no density.
			if ((param.getXDensity() != 0) && (param.getYDensity() != 0))
			{
				properties.put("x_pixels_per_unit", new Float(param.getXDensity()));	
				properties.put("y_pixels_per_unit", new Float(param.getYDensity()));	
				// Aspect-ratio units map to "abstract", dots per centimeter to "centimeter", and
				// any other unit value to "inch".
				switch (param.getDensityUnit())
				{
				case JPEGDecodeParam.DENSITY_UNIT_ASPECT_RATIO:	// uses the sample aspect ratio
					properties.put("pixel_units", "abstract");	
					break;

				case JPEGDecodeParam.DENSITY_UNIT_DOTS_CM:
					properties.put("pixel_units", "centimeter");	
					break;
					
				default:
					properties.put("pixel_units", "inch");	
					break;
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// no density info in the jpeg head
		}

		// get the IPTC of the jpeg from its APP13 markers.
		if (hdr.hasMarkerData(JPEGHeader.M_APP13))
		{
			IPTCMetadata   iptcMetadata = IPTCMetadata
				.createFromApp13Markers(hdr.getMarkerData(JPEGHeader.M_APP13));
			
			properties.put("metadata_iptc", iptcMetadata);
		}
		
		// mark 4-component YCCK jpegs so that clients can apply the
		// matching color transform.
		if (isYCCK())
			properties.put("ycck_transformed", "true_jpeg");
		
    	minX        = minY = 0;
    	
    	tileWidth = width  = param.getWidth();
    	// By default the whole image is one tile. The pixel count is compared in float so the
    	// product cannot overflow int; at or above Integer.MAX_VALUE the tile height becomes 16M
    	// divided by the width, e.g. width 50000 gives 16777216 / 50000 = 335 rows.
    	tileHeight = height = param.getHeight();
    	// if the jpeg image is bigger, then lets use 16M pixels as the tile.
    	if ((float) width*height >= (float) Integer.MAX_VALUE)
    		tileHeight = MAX_BUFFER_SIZE / tileWidth;

    	// defineBandOffsets runs before the branches below, so an unsupported count such as 2
    	// throws its RuntimeImgException (code 720) before the final else can.
    	int   numBands = param.getNumComponents();
    	int    dataType;

    	//////////////////////////////////////////////////////////////////////////
    	// all bands are interleaved in one bank and no pads
    	int[]          band_offsets = defineBandOffsets(numBands);
		
    	//////////////////////////////////////////////////////////////////////////
		if (numBands == 1)
		{
			// A single band with up to 8 bits per sample is stored as bytes; a 12-bit or 16-bit
			// one needs TYPE_USHORT.
			dataType = (m_bitspersample <= 8) ?
				DataBuffer.TYPE_BYTE :
				DataBuffer.TYPE_USHORT;
			
			// Pixel stride is numBands (1) and scanline stride is tileWidth, so samples are
			// contiguous with no padding.
			sampleModel =
				new PixelInterleavedSampleModel(
						dataType,
						tileWidth,
						tileHeight,
						numBands,
						tileWidth * numBands,
						band_offsets);
			
			colorModel = ImageCodec.createComponentColorModel(sampleModel);
		}
		
    	//////////////////////////////////////////////////////////////////////////
		else if (numBands == 3)
		{
			 // Three components are packed into one int per pixel, red in bits 16-23, green in
			 // 8-15 and blue in 0-7, matching the 24-bit DirectColorModel below.
			 dataType   = DataBuffer.TYPE_INT;
			int red_mask = 0x00ff0000;
			int green_mask = 0x0000ff00;
			int blue_mask = 0x000000ff;
		
			sampleModel = new SinglePixelPackedSampleModel(
					dataType,
					tileWidth,
					tileHeight,
					new int[] { red_mask, green_mask, blue_mask });
		
			colorModel = 
				new DirectColorModel(24, red_mask, green_mask, blue_mask);
		}
		
    	//////////////////////////////////////////////////////////////////////////
		else if (numBands == 4)
		{
			// The fourth component is packed into the top byte and treated as alpha; the mask
			// order (R, G, B, A) must match the color model's.
			dataType = DataBuffer.TYPE_INT;
			int alpha_mask =0xff000000;
			int red_mask = 0x00ff0000;
			int green_mask = 0x0000ff00;
			int blue_mask = 0x000000ff;
		
			sampleModel = new SinglePixelPackedSampleModel(
					dataType,
					tileWidth,
					tileHeight,
					new int[] {red_mask, green_mask, blue_mask, alpha_mask});
		
			colorModel = new DirectColorModel(32, red_mask, green_mask, blue_mask, alpha_mask);
		}
		
		// unsupported
		else
		{
			throw new
				RuntimeException("unhandled number of jpeg bands:" + numBands);
		}
    }

    /////////////////////////////////////////////////////////////
    // Get the band_offsets; for each band, band_offsets[band]
    /////////////////////////////////////////////////////////////
    public static int[] defineBandOffsets(int numBands)
    {
    	// Offsets run in reverse band order, so band 0 lies at the highest byte position of a
    	// pixel; e.g. 3 bands give {2, 1, 0}.
    	int[] band_offsets = null;
		
		if (numBands == 1)
		{
			band_offsets = new int[1];
			band_offsets[0] = 0;
		}

		else if (numBands == 3)
		{
			band_offsets = new int[3];

			band_offsets[0] = 2;
			band_offsets[1] = 1;
			band_offsets[2] = 0;
		}

		else if (numBands == 4)
		{
			band_offsets = new int[4];

			band_offsets[0] = 3;
			band_offsets[1] = 2;
			band_offsets[2] = 1;
			band_offsets[3] = 0;
		}

    	else
    	{
    		throw new RuntimeImgException("Unsupported number of bands in JPEG image: " + numBands,
    			720);
    	}

    	return band_offsets;
    }

    /////////////////////////////////////////////////////////////
    public void setJPEGDecodeParam(JPEGDecodeParam param)
    {
    	// Affects only the next decode in getTile; the sample model, color model and properties
    	// built in the constructor are not recomputed.
    	this.param = param;
    }

    /////////////////////////////////////////////////////////////
	// see notes in the ctor why we need handle JPEG's 4-comp YCCKs.
    /////////////////////////////////////////////////////////////
	private final boolean isYCCK()
	{
		// True only for 4-component data whose encoded color id is YCCK; it reads the current
		// param, so it is meaningful after the header has been read.
		return param.getNumComponents() == 4 &&
		param.getEncodedColorID() == JPEGDecodeParam.COLOR_ID_YCCK;
	}
	
	
    /////////////////////////////////////////////////////////////
    // getTile() works for only one tile at (0,0)
    /////////////////////////////////////////////////////////////
    @Override
    public synchronized Raster getTile(int tileX, int tileY) {

    	if(tileX != 0 || tileY != 0)
    	{
    		throw new IllegalArgumentException("Illegal tile requested from a JPEG image.");
    	}

    	// Decode happens only once; later calls return the cached raster.
    	if (theTile == null)
    	{
    		BufferedImage    theImage = null;
    		JPEGImageDecoder jpegDecoder = new JPEGImageDecoderImpl(jpegStream);
    		if(param != null) jpegDecoder.setJPEGDecodeParam(param);

    		try
    		{
				// SOF55, SOF1 and SOF3 frames go to an ImageIO "jpeg-ls" reader; every other SOF
				// type uses the AWT decoder.
				if ((m_SOF_TYPE == JPEGHeader.M_SOF55) ||           // JPEG-LS data
					(m_SOF_TYPE == JPEGHeader.M_SOF1) ||
					(m_SOF_TYPE == JPEGHeader.M_SOF3)
				)
				{
					// Get JPEG-LS Decoder
					Iterator readers = ImageIO.getImageReadersByFormatName("jpeg-ls"); 
					ImageReader reader = null;
					// Stops at the first reader whose class name starts with
					// com.sun.media.imageio; if none does, reader ends as the last one seen, which
					// is why the name is checked again below.
					while (readers.hasNext()) { 
					   reader = (ImageReader) readers.next(); 
					   if (reader.getClass().getName().startsWith("com.sun.media.imageio") ) break;
					} 
		
					if(reader != null && reader.getClass().getName().startsWith("com.sun.media.imageio"))
					{
						try
						{
							// Rewinds to the start so the ImageIO reader sees the whole stream,
							// header included, not just what remains after earlier reads.
							SeekableStream s = (SeekableStream)jpegStream;
							s.seek(0);
							ImageInputStream iis = ImageIO.createImageInputStream(s);
							try
							{
								reader.setInput(iis, true);
								theImage = reader.read(0, null);
							}
							finally
							{
								// Releases the reader and closes the image input stream even when
								// read fails.
								reader.dispose();
								iis.close();
							}
							isImageIOUsed = true;
							ImgUtils.printProcessChain(theImage, "**ImageIO image chain:");
						}
						catch (IOException ioe) { 
							DebugPrinter.staticPrint(1, ioe);
							throw new RuntimeImgException("jpeg image read error", 703, ioe);
						}
					}
		
					else throw new RuntimeImgException("JAI ImageIO is not avaiable.", 705);
				}
	    		else theImage = jpegDecoder.decodeAsBufferedImage();
    		}
			catch (OutOfMemoryError ee) {
				// OutOfMemoryError is caught before the general Error clause so it maps to code 3
				// instead of 2.
				DebugPrinter.staticDebugPrint(ee);
				throw new RuntimeImgException("out of memory in (native) awt jpeg decode", 3);
			}
			catch (Error ee) {
				DebugPrinter.staticDebugPrint(ee);
				throw new RuntimeImgException("Error in (native) awt jpeg decode", 2);
			}
			catch (NegativeArraySizeException nase) {
				DebugPrinter.staticDebugPrint(nase);
	    		throw new RuntimeImgException("out of memory in decoding JPEG image", 3);
	    	}
			catch (ImageFormatException iof) {
				// corrupted jpeg could produce this exception
				DebugPrinter.staticDebugPrint(iof);
	    		throw new RuntimeImgException("jpeg image read error", 703, iof);
	    	}
			catch (TruncatedFileException tfe) {
				// retry a truncated file with the core imageio jpeg reader.
				try
				{
					// Retry of a truncated file: rewinds the stream and decodes it with the core
					// ImageIO jpeg reader; IOExceptions here become code 703.
					ImageReader imageReader =
						ImageIOAdapter.getImageReaderByFormat("jpeg");
					
					if (imageReader == null)
					{
						throw new RuntimeException(
								"Cannot find core jpeg reader!");
					}
				
					SeekableStream s = (SeekableStream)jpegStream;
					s.seek(0);
					ImageInputStream iis = ImageIO.createImageInputStream(s);
					try
					{
						imageReader.setInput(iis, true);
						theImage = imageReader.read(0, null);
					}
					finally
					{
						imageReader.dispose();
						iis.close();
					}
					isImageIOUsed = true;
				}
				catch (IOException ioe) { 
					DebugPrinter.staticPrint(1, ioe);
					throw new RuntimeImgException("jpeg image read error", 703, ioe);
				}
			}
    		
    		try
    		{
    			// setRect copies the decoded samples band by band into a new raster of this
    			// image's sample model placed at the origin, so the tile matches the layout
    			// reported to clients.
    			if (isImageIOUsed)
    			{
    				// copy the imageio data into a tile of this image's sample model
    			    theTile = RasterFactory.createWritableRaster(this.sampleModel, new Point(0, 0));
    			    theTile.setRect(theImage.getData());
    			}
    			else
    			{
    				// The AWT-decoded BufferedImage's own tile (0,0) is used directly with no
    				// copy.
    				theTile = theImage.getWritableTile(0, 0);
    			}
			}
			catch (OutOfMemoryError ee) {
				DebugPrinter.staticDebugPrint(ee);
				throw new RuntimeImgException("out of memory in constructing tile", 3);
			}
    	}
    	
    	// The same raster instance is returned on every call.
    	return theTile;
    }
}
