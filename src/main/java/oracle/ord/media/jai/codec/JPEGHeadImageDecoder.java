/*
 * Decodes a single-page JPEG source into a JPEGHeadImage read from the stream held by the
 * superclass. decodeAndGetTile builds on decodeAsRenderedImage, sets the JPEG decode parameter on
 * the new image, then converts it and returns its first tile.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.img.RuntimeImgException;

////////////////////////////////////////////////////////////////////////////////////////////////
public class JPEGHeadImageDecoder extends ImageDecoderImpl
{
	//////////////////////////////////////////////////////////////////////////////////////////
	public JPEGHeadImageDecoder(InputStream input, ImageDecodeParam param) {
		super(input,param);
	}

	/////////////////////////////////////////////////////////////
	public JPEGHeadImageDecoder(SeekableStream input, ImageDecodeParam param) {
		super(input,param);
	}

	/////////////////////////////////////////////////////////////
	public int[] getBandOffsets(int numBands) {
		// Delegates to JPEGHeadImage so the band offsets match those the image itself defines.
		return JPEGHeadImage.defineBandOffsets(numBands);
	}
	
	/////////////////////////////////////////////////////////////
	@Override
	public RenderedImage decodeAsRenderedImage (int page) throws IOException
	{
		// Only page 0 exists; any other index raises RuntimeImgException with code 560.
		if (page != 0)
			throw new RuntimeImgException(560);

		// Each call builds a new image over the inherited input stream.
		JPEGHeadImage image = new JPEGHeadImage(input);
		
		return image;
	}

	/////////////////////////////////////////////////////////////
	public Raster decodeAndGetTile(JPEGDecodeParam param) throws IOException
	{
		JPEGHeadImage image = (JPEGHeadImage)decodeAsRenderedImage(0);
		// Set before conversion, so the conversion below reads the image with this parameter.
		image.setJPEGDecodeParam(param);
		
		// Only tile (0,0) of the converted image is returned.
		return JPEGHeadCodec.packedIntToInterleavedByte(image).getTile(0,0);
	}
}
