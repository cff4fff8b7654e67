/*
 * Encodes a RenderedImage either as baseline JPEG through the AWT JPEG encoder or, for compress
 * types 1 and 2, as JPEG-LS or JPEG lossless through an ImageIO writer. On the baseline path,
 * index-colored images classified as bitonal, gray or RGB are expanded through their palette into
 * byte component images; every other image is first passed through CvtOps.enforceGray or
 * enforceRGB. The AWT default encode parameters for the resulting BufferedImage are then
 * overwritten from the JPEGHeadEncodeParam: subsampling, quantization tables, quality, restart
 * interval, table or image selection, JFIF density and IPTC. Finally, the result is written to the
 * output stream inherited from ImageEncoderImpl.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.image.codec.jpeg.JPEGQTable;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

/////////////////////////////////////////////////////////////////////
//JPEGHeadImageEncoder
/////////////////////////////////////////////////////////////////////
public class JPEGHeadImageEncoder extends ImageEncoderImpl
{
	/**
	 * Null when no param was given; then the compress type is taken as 0 and the AWT defaults are
	 * used unchanged.
	 */
	private JPEGHeadEncodeParam  jaiEP = null;

	private DebugPrinter m_debugPrinter = new DebugPrinter(3);	
	
	/////////////////////////////////////////////////////////////////
	// Constructor
	/////////////////////////////////////////////////////////////////
	public JPEGHeadImageEncoder (OutputStream output, ImageEncodeParam param)
	{
		super(output, param);
		
		// Any non-null param must be a JPEGHeadEncodeParam, or this cast throws
		// ClassCastException.
		if (param != null)
			jaiEP = (JPEGHeadEncodeParam)param;
	}

	/////////////////////////////////////////////////////////////
	// fixBandOffsets(): reverse the band offsets
	/////////////////////////////////////////////////////////////
	public SampleModel fixBandOffsets(SampleModel sampleModel)
	{
		// Returns a PixelInterleavedSampleModel with its band offsets in reverse order, e.g. {2,
		// 1, 0} becomes {0, 1, 2}, keeping the same data type, size and strides; any other model
		// is returned as is.
		if (sampleModel instanceof PixelInterleavedSampleModel)
		{		
			PixelInterleavedSampleModel psm =
				(PixelInterleavedSampleModel)sampleModel;
		
	        int[] offsets = psm.getBandOffsets();
	        int[] new_offsets = new int[offsets.length];
	        for (int i = 0; i < offsets.length; i++)
	        	new_offsets[i] = offsets[offsets.length -1 -i];
	        
	    	return new PixelInterleavedSampleModel(
	    				psm.getDataType(),
	    				psm.getWidth(),
	    				psm.getHeight(),
	    				psm.getPixelStride(),
	    				psm.getScanlineStride(),
	    				new_offsets);
		}
		
		else
			return sampleModel;
	}

	/////////////////////////////////////////////////////////////
	// modifies user changed parameters
	// copy the user's jaiEP settings into the default awtEP
	/////////////////////////////////////////////////////////////
	private static void modifyEncodeParam(JPEGHeadEncodeParam jaiEP, JPEGEncodeParam awtEP, int numBands)
    {
		//-- set up horizontal/verticalSubsampling for all components
		int q_table_slot;

		// Subsampling is copied for every band up to numBands, so it must match the bands of the
		// image being encoded.
		for (int band = 0; band < numBands; band++)
		{
			int h = jaiEP.getHorizontalSubsampling(band);
			awtEP.setHorizontalSubsampling(band, h);

			int k = jaiEP.getVerticalSubsampling(band);
			awtEP.setVerticalSubsampling(band, k);
			
			// A custom quantization table is installed only for bands that set one; the band is
			// mapped to the user's slot and that slot receives the table, so bands sharing a slot
			// share the last table written to it.
			if (jaiEP.isQTableSet(band))
			{
				int[] qtbl = jaiEP.getQTable(band);
				
				q_table_slot = jaiEP.getQTableSlot(band);
				awtEP.setQTableComponentMapping(band, q_table_slot);
				awtEP.setQTable(q_table_slot, new JPEGQTable(qtbl));
			}
		}

		// The second argument to setQuality forces baseline-compatible tables; setQuality replaces
		// any quantization tables installed above.
		if (jaiEP.isQualitySet())
			awtEP.setQuality(jaiEP.getQuality(), true);

		awtEP.setRestartInterval(jaiEP.getRestartInterval());
		
		// Table-only output marks the image info invalid. If image-only is also requested, the
		// next block runs afterward and wins: tables are skipped and the image is written.
		if (jaiEP.getWriteTablesOnly())
		{
			// write the tables only
			awtEP.setImageInfoValid(false);
			awtEP.setTableInfoValid(true);
		}
		
		if (jaiEP.getWriteImageOnly())
		{
			awtEP.setTableInfoValid(false);	// skip tables
			awtEP.setImageInfoValid(true);
		}

		// Without a JFIF header, the APP0 marker data is removed; otherwise the user's density
		// unit and X/Y density go into the JFIF segment.
		if (!jaiEP.getWriteJFIFHeader())
			awtEP.setMarkerData(JPEGDecodeParam.APP0Marker, (byte[][])null);
		else
		{
			awtEP.setDensityUnit(jaiEP.getDensityUnit());
			awtEP.setXDensity(jaiEP.getXDensity());
			awtEP.setYDensity(jaiEP.getYDensity());
		}

		setupIPTC(jaiEP, awtEP);
	}

	/////////////////////////////////////////////////////////////
	// attach the user's IPTC data, if any, as an APP13 marker.
	/////////////////////////////////////////////////////////////
	private static void setupIPTC(JPEGHeadEncodeParam jaiEP, JPEGEncodeParam awtEP)
	{
		// iptc data is optional
		try
		{
			// Returns quietly when there is no IPTC object or it has no data; an IOException while
			// building the APP13 marker is only logged, and encoding continues without IPTC.
			IPTCMetadata   iptcMetadata = jaiEP.getIPTC();

			// no iptc data to deal with
			if (iptcMetadata == null)
				return;
	
			byte[]   iptc_info = iptcMetadata.getData();
	
			// no iptc info to deal with
			if (iptc_info == null)
				return;
	
			byte[]   app13_marker = IPTCMetadata.createApp13Marker(iptc_info);
	
			if (app13_marker != null)	// should not be.
				awtEP.addMarkerData(JPEGHeader.M_APP13, app13_marker);
		}
		catch (IOException ex) {
			DebugPrinter.staticDebugPrint("error generating jpeg IPTC");
		}
	}

	/////////////////////////////////////////////////////////////
	// encode jaiImage as jpeg, or as JPEG-LS/lossless for 1 and 2
	/////////////////////////////////////////////////////////////
	@Override
	public void encode(RenderedImage jaiImage) throws IOException
	{
		// Compress type 1 selects JPEG-LS and 2 selects JPEG lossless; 0, any other value, or a
		// missing param selects baseline JPEG.
		int compress_type = (jaiEP != null) ? jaiEP.getCompressType() : 0;
		
		DebugPrinter.staticDebugPrint("compress_type = "+compress_type);
		switch(compress_type)
		{
			case 1 :
			case 2 :
				encodeJPEGLS(jaiImage, output, compress_type);
				break;
			
			default :
				encodeJPEG(jaiImage);
				break;				
		}
	}
	
	private void encodeJPEG(RenderedImage jaiImage) throws IOException 
	{
		// Only an IndexColorModel can yield 0, 1 or 2; anything left at -1 is sent through a
		// component-model conversion.
		int image_content_type = -1;  	// -1: unknown, 0: bitonal, 1: gray, 2: rgb
		boolean force2ComponentModel = false;

		ColorModel   jaiCM = jaiImage.getColorModel();
		SampleModel jaiSM = jaiImage.getSampleModel();
		
		// classify index-colored images as bitonal, gray or rgb
		if (jaiCM instanceof IndexColorModel)
		{
			// Bitonal requires both a packed multi-pixel sample model and a black/white palette,
			// because populateDataBuffer reads the packed bit layout directly.
			if ((jaiSM instanceof MultiPixelPackedSampleModel) &&
				ImgUtils.indexColorModelIsBW((IndexColorModel)jaiCM))
			{
				image_content_type = 0;
			}
				
			else if (ImgUtils.colorModelIsGray(jaiCM))
				image_content_type = 1;

			else if (jaiCM.getColorSpace().getType() == ColorSpace.TYPE_RGB)
				image_content_type = 2;
		}
		
		// any other image is converted to a gray or rgb component model
		if (image_content_type == -1)	
			force2ComponentModel = true;
		
		DebugPrinter.staticDebugPrint("force2ComponentModel: " + force2ComponentModel);
		DebugPrinter.staticDebugPrint("image_content_type: " + image_content_type);
		
		if (force2ComponentModel)
		{
			// jpeg encoder requires that image has 1 or 3 components
			if (ImgUtils.colorModelIsGray(jaiCM))
				jaiImage = CvtOps.enforceGray(jaiImage, 8, 1, 2);
			else
				jaiImage = CvtOps.enforceRGB(jaiImage, 24, 1, 2);
			
			// The color model must be reread because the converted image has a new one, which sets
			// the band count below.
			jaiCM = jaiImage.getColorModel();		// reassign
		}
		
		// For the index branches this count is replaced with 1 or 3, since the palette expands to
		// gray or RGB bands.
		int     image_num_bands = jaiCM.getNumColorComponents();

    	WritableRaster jaiRaster;
		// getData may return a read-only Raster; copyData then yields a writable copy for the
		// BufferedImage constructor.
		Raster aRaster = jaiImage.getData();
		if (!(aRaster instanceof WritableRaster))
			jaiRaster = jaiImage.copyData(null);
		else
			jaiRaster = (WritableRaster)aRaster;
		
		// BufferedImage rejects a raster whose minX or minY is not 0, so a translated child moves
		// the origin without copying pixels.
		if (jaiRaster.getMinX() != 0 || jaiRaster.getMinY() != 0)
		{
			jaiRaster = jaiRaster.createWritableTranslatedChild(0, 0);
		}
		
		BufferedImage awtImage = null;

		if (force2ComponentModel)
		{
			awtImage = new BufferedImage(jaiCM, jaiRaster, false, null);
		}

		else	// IndexColorModel
		{
			SampleModel    sampleModel;

			int     width = jaiRaster.getWidth();
			int     height = jaiRaster.getHeight();

			if (image_content_type == 1)
			{
				image_num_bands = 1;
				sampleModel = new BandedSampleModel(
					DataBuffer.TYPE_BYTE,
					width,
					height,
					image_num_bands);

				// Each pixel's palette index selects the red entry of the gray palette as its gray
				// level, e.g. index 5 whose red entry is 128 gives 128.
				byte[]    byteData = new byte[width * height];
				byte[]    brP;
				byte       grayRed;
				int         idx = 0;
				IndexColorModel    fixedCM = (IndexColorModel)jaiCM;
	
				for (int y = 0; y < height; y++)
				{
					// The cast to byte[] relies on the raster using a byte transfer type, one
					// element per pixel.
					brP = (byte[])jaiRaster.getDataElements(0, y, width, 1, null);

					for (int x = 0; x < width; x++, idx++)
					{
						grayRed = (byte)fixedCM.getRed(brP[x] & 0xff);
						byteData[idx] = (byte)(grayRed & 0xff);
					}
				}
                
                WritableRaster   newRaster =
                	Raster.createWritableRaster(sampleModel, new DataBufferByte(byteData, byteData.length), new Point(0, 0));

                ComponentColorModel colorModel =
                	new ComponentColorModel(
                		ColorSpace.getInstance(ColorSpace.CS_GRAY),
                		false,
                		false,
                		jaiCM.getTransparency(),
                		DataBuffer.TYPE_BYTE);
                
                awtImage = new BufferedImage(colorModel, newRaster, false, null);
            }

			else if (image_content_type == 2)
			{
				image_num_bands = 3;

				sampleModel = new BandedSampleModel(
					DataBuffer.TYPE_BYTE,
					width,
					height,
					image_num_bands);

				// Three separate planes feed a banded byte model, one plane each for red, green
				// and blue, filled from the palette at the same index y*width+x.
				byte[] redData = new byte[width * height];
				byte[] greenData = new byte[width * height];
				byte[] blueData = new byte[width * height];
				
				byte[]    brP;
				int         lutval;
				IndexColorModel    fixedCM = (IndexColorModel)jaiCM;
	
				for (int y = 0; y < height; y++)
				{
					brP = (byte[])jaiRaster.getDataElements(0, y, width, 1, null);

					for (int x = 0; x < width; x++)
					{
						lutval = brP[x] & 0xff;						
						redData[y*width+x] = (byte)(fixedCM.getRed( lutval ) & 0xff);
						greenData[y*width+x] = (byte)(fixedCM.getGreen( lutval ) & 0xff);
						blueData[y*width+x] = (byte)(fixedCM.getBlue( lutval ) & 0xff);
					}
				}
				
				byte[][]   theRGB = new byte[3][];
				theRGB[0] = redData;
				theRGB[1] = greenData;
				theRGB[2] = blueData;
				
		        WritableRaster   newRaster =
		        	Raster.createWritableRaster(sampleModel, new DataBufferByte(theRGB, width * height), new Point(0, 0));
		
		        ComponentColorModel colorModel =
		        	new ComponentColorModel(
		        		ColorSpace.getInstance(ColorSpace.CS_sRGB),
		        		false,
		        		false,
		        		jaiCM.getTransparency(),
		        		DataBuffer.TYPE_BYTE);
		
		        awtImage = new BufferedImage(colorModel, newRaster, false, null);
			}

			else if (image_content_type == 0)
			{
				// Bitonal pixels are expanded to one byte per pixel in a single-band gray model
				// with scanline stride equal to width.
				int[]     bandList = new int[1];
				bandList[0] = 0;

				image_num_bands = 1;

				// expand the packed bits into one byte per pixel
				sampleModel = new ComponentSampleModel(
					DataBuffer.TYPE_BYTE,
					width,
					height,
					image_num_bands,
					width,
					bandList);
				
				DataBuffer newDB= sampleModel.createDataBuffer();

				WritableRaster newRaster =
					Raster.createWritableRaster(sampleModel, newDB, new Point(0, 0));

				// Writes 0 or 255 for every pixel into newDB, which backs newRaster created just
				// above.
				populateDataBuffer(jaiRaster, jaiCM, height, width, newDB);

				int[] bits = {8};
		        ComponentColorModel colorModel =
		        	new ComponentColorModel(
		        		ColorSpace.getInstance(ColorSpace.CS_GRAY),
		        		bits,
		        		false,
		        		false,
		        		jaiCM.getTransparency(),
		        		DataBuffer.TYPE_BYTE);
		        
				awtImage = new BufferedImage(colorModel, newRaster, false, null);
			}
		}
		
		// Defaults are derived from awtImage, so they already match its band count and color space
		// before the user's settings are applied.
		JPEGEncodeParam   awtEP =
			JPEGCodec.getDefaultJPEGEncodeParam(awtImage);

		if (jaiEP != null)
			modifyEncodeParam(jaiEP, awtEP, image_num_bands);
		
		//////////////////////////////////////////////////////////////
		// now encode
		//////////////////////////////////////////////////////////////
		try
		{
			doEncode(awtImage, output, awtEP);
		}
		catch (Exception ex) { 
			 // Any failure from the AWT encoder is wrapped as a RuntimeImgException with code 710.
			 throw new RuntimeImgException("error when encoding JPEG image", 710, ex);
		}
	}

	/////////////////////////////////////////////////////////////
	// populateDataBuffer(): fill in the byte value at each pixel location
	/////////////////////////////////////////////////////////////
	private void populateDataBuffer(Raster jaiRaster, ColorModel jaiCM,
									int height, int width, DataBuffer newDB)
	{
		// Walks the packed source one data element at a time, row by row, and writes one output
		// byte per visible pixel.
		DataBuffer inDB = jaiRaster.getDataBuffer();
		MultiPixelPackedSampleModel sampleModel = (MultiPixelPackedSampleModel)jaiRaster.getSampleModel();
		int      dataType = sampleModel.getDataType();
		int      dataTypeSize = DataBuffer.getDataTypeSize(dataType);
		int      scanlineStride = sampleModel.getScanlineStride();
		int      pixelBitStride = sampleModel.getPixelBitStride();
		// Pixels per element follows from element size over bits per pixel, e.g. byte data with 1
		// bit per pixel gives 8.
		int      pixelsPerDataElement = dataTypeSize/pixelBitStride;
		int		 dataBitOffset = sampleModel.getDataBitOffset();
		// Pixels that precede the first pixel in the first element, derived from the data bit
		// offset; only the first row skips them.
		int		 skip = dataBitOffset/pixelBitStride;
		
		DebugPrinter.staticDebugPrint("populateDataBuffer: dataType " + dataType);
		DebugPrinter.staticDebugPrint("populateDataBuffer: dataBitOffset " + dataBitOffset);
		DebugPrinter.staticDebugPrint("populateDataBuffer: skip " + skip);
		DebugPrinter.staticDebugPrint("populateDataBuffer: scanlineStride " + scanlineStride);
		DebugPrinter.staticDebugPrint("populateDataBuffer: pixelBitStride " + pixelBitStride);
		DebugPrinter.staticDebugPrint("populateDataBuffer: pixelsPerDataElement " + pixelsPerDataElement);
		
		int 	 dataElement;
		int      newBits;
		int		 pixelValue;
		int 	 pixelMask;
		
		// i assume only one bit here
		int zeroPolarity = 0;
		// A pixel equal to zeroPolarity becomes white (-1 stored as byte 0xFF) and any other
		// becomes black; with a black-is-zero palette, value 1 is white and value 0 is black.
		if( ImgUtils.lutIsBlackIsZero(jaiCM) ) zeroPolarity = 1;		
		
		int inOffset = 0;
		int	xx;
		int	outp = 0;
				
		// Masks one pixel's bits, e.g. 1 bit per pixel gives mask 1.
		pixelMask = (1 << pixelBitStride) - 1;
		
		for( int scanLine = 0; scanLine < height; scanLine++ ) {
			xx = 0;
			
			for (int i = 0; i < scanlineStride; i++ ) {
				dataElement = inDB.getElem(inOffset + i);
				int otherPixelCount = 0;
				
				// Pixels are read from the low bits upward but written at position
				// (pixelsPerDataElement - 1 - pixel), so the most significant bits land leftmost;
				// for byte 0x80 at 1 bit, bit 7 goes to outp+0 and bit 0 to outp+7.
				for( int pixel = 0; pixel < pixelsPerDataElement; pixel++ ) {
					newBits = pixelValue = dataElement&pixelMask;
					int xxx = xx+(pixelsPerDataElement-1) - pixel;
					int p = outp + (pixelsPerDataElement-1) - pixel;

	
					// Pixels before skip on the first row, and pixels whose x reaches width (row
					// padding), are dropped.
					if( ((scanLine == 0) && (xxx >= skip)) || (scanLine > 0) ) {
						if( xxx < width ) {
					
							if( pixelValue == zeroPolarity ) {
								newBits = -1;
							}
							else {
								newBits = 0;
							}
							newDB.setElem(p, newBits);
							otherPixelCount++;
						}
					}
					dataElement = dataElement >> pixelBitStride; 
				}
				// Both cursors advance only by the pixels written, so padding bits never shift
				// later output; outp is not reset per row, which packs the rows back to back with
				// stride width.
				xx = xx + otherPixelCount;
				outp = outp + otherPixelCount;
			}
			inOffset += scanlineStride;
		}
	}
	
	/////////////////////////////////////////////////////////////
	public static void doEncode (BufferedImage   awtImg,
								 OutputStream      output,
								 JPEGEncodeParam  awtEP) throws IOException
	{
		// A new encoder is created per call and writes the whole image to output with the given
		// parameters.
		JPEGImageEncoder jpegEncoder =
			JPEGCodec.createJPEGEncoder(output, awtEP);
		
		jpegEncoder.encode(awtImg);
	}
		
	/////////////////////////////////////////////////////////////
	private void encodeJPEGLS (RenderedImage   jaiImage,
			 OutputStream     output,
			 int              compressType) throws IOException
	{
		m_debugPrinter.print("Encoding JPEG Lossless/LS image.");
		
		// get the writer
		Iterator iter = ImageIO.getImageWritersByFormatName("JPEG"); 
		ImageWriter writer = null;
		// Stops at the first writer whose class name starts with com.sun.media.imageio; if none
		// matches, writer is the last one listed, so the name is checked again below.
		while (iter.hasNext()) { 
		   writer = (ImageWriter) iter.next();
		   m_debugPrinter.print("Writer name: " + writer.getClass().getName());
		   if (writer.getClass().getName().startsWith("com.sun.media.imageio") ) break;
		}
		
		if(writer != null && writer.getClass().getName().startsWith("com.sun.media.imageio"))
		{
			// write to the stream
			m_debugPrinter.print("Encoder name: " + writer.getClass().getName());
			ImageOutputStream ios = ImageIO.createImageOutputStream(output);  
			writer.setOutput(ios);
			// Explicit compression mode must be set before setCompressionType, or ImageWriteParam
			// throws IllegalStateException.
			ImageWriteParam param = writer.getDefaultWriteParam();
			
			// set compression type, which the explicit compression mode allows
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Type 1 maps to "JPEG-LS" and 2 to "JPEG-LOSSLESS"; any other value throws code 583.
			switch( compressType )
			{
				case 1 : 
					param.setCompressionType("JPEG-LS");
					break;
				case 2 : 
					param.setCompressionType("JPEG-LOSSLESS");
					break;
				default : 
					throw new RuntimeImgException("unsupported compression of DICOM" + compressType, 583);
			}
			
			m_debugPrinter.print("Encoder parameter name: " + param.getClass().getName());
			try
			{
				// Writes the image with no stream or image metadata, flushes, then closes the
				// stream and disposes the writer even on failure.
				writer.write(null, new IIOImage(jaiImage, null, null), param);
				ios.flush();
			}
			finally
			{
				ios.close();
				writer.dispose();
			}
		}
		
		else
			throw new RuntimeImgException("Cannot find core ImageIO JPEG-LS writer!", 583);
	}
}
