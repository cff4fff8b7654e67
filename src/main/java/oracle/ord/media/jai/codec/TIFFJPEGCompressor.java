/*
 * Compresses TIFF pages as JPEG tiles through the TIFFCompressorImpl base. setupCompress checks
 * the color model and builds shared JPEG parameters, and compress encodes the interleaved bytes of
 * one tile as a JPEG stream written straight to the output. updateDirectory then adds a JPEGTables
 * tag. Tiles are encoded with table info marked not valid, and the tables are stored once in the
 * directory instead.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

import sun.awt.image.codec.JPEGImageEncoderImpl;
import sun.awt.image.codec.JPEGParam;

public class TIFFJPEGCompressor extends TIFFCompressorImpl
{
  JPEGImageEncoder  jpegEncoder   = null;
  JPEGParam          jpegParam    = null;
  int                jpegTileWidth = 0, jpegTileHeight = 0;


  /**
   * compress measures output length through file positions, so a stream that is not seekable is
   * rejected with RuntimeImgException 719.
   */
  public TIFFJPEGCompressor( OutputStream output, TIFFEncodeParam param )
  {
    super(output,param);
    if ( !(output instanceof SeekableOutputStream) )
      throw new RuntimeImgException( "Output Stream should be Seekable", 719 );
    jpegEncoder = new JPEGImageEncoderImpl( output );
  }


  public int compressionType()
  {
    return 7;         // JPEG
  }

  
  boolean isTiled()
  {
    return true;
  }


  /**
   * Computed once and then cached. One-band images use 128-pixel tiles, and all other band counts
   * use 64, so numBands must be set before the first call.
   */
  int getTileWidth()
  {
    if ( jpegTileWidth == 0 ) {
      if ( numBands >= 3 )
        jpegTileWidth = 64;
      else if ( numBands == 1 )
        jpegTileWidth = 128;
      else
        jpegTileWidth = 64;
    }
    return jpegTileWidth;
  }


  int getTileHeight()
  {
    if ( jpegTileHeight == 0 ) {
      if ( numBands >= 3 )
        jpegTileHeight = 64;
      else if ( numBands == 1 )
        jpegTileHeight = 128;
      else
        jpegTileHeight = 64;
    }
    return jpegTileHeight;
  }


  void setupCompress()
  {
    // Palette images, and color spaces other than gray or RGB, are rejected with
    // RuntimeImgException 720.
    if ( colorModel instanceof IndexColorModel )
      throw new RuntimeImgException( "JPEG Compression cannot handle RGB image with look up table", 720 );

    int csType = colorModel.getColorSpace().getType();
    
    if ( (csType!=ColorSpace.TYPE_GRAY) && 
         (csType!=ColorSpace.TYPE_RGB) )
      throw new RuntimeImgException( "JPEG Compression can only handle image in ColorSpace " +
                                     "TYPE_GRAY, TYPE_RGB and TYPE_RGBA", 720 );

    // Tile size comes from this object and quality from param. Table info starts out not valid for
    // the tile streams.
    int csId = JPEGParam.getDefaultColorId(colorModel);
    jpegParam            = new JPEGParam(csId,numBands);
    jpegParam.setHeight( getTileHeight() );
    jpegParam.setWidth(  getTileWidth()  );
    jpegParam.setQuality(param.getCompressionQuality(),true);
    jpegParam.setTableInfoValid(false);
  }


  /**
   * Wraps the tile bytes as a pixel-interleaved byte raster of one tile, with a scanline stride of
   * numBands times the tile width. The array must hold at least tileHeight rows of that stride,
   * which is 16384 bytes for a one-band 128 by 128 tile. Returns the number of bytes the JPEG
   * stream added, measured from the file pointer.
   */
  long  compress( byte[] tile ) throws IOException
  {
    try {
      SeekableOutputStream os = (SeekableOutputStream) output;
      long  start_len         = os.getFilePointer();
      ImageEncoder jpegEncoder = 
              ImageCodec.createImageEncoder("jpeg",output,null);
      // A missing "jpeg" encoder, or one of another class, raises RuntimeImgException before any
      // bytes are written.
      if ((jpegEncoder==null) || (!(jpegEncoder instanceof JPEGHeadImageEncoder)))
        throw new RuntimeImgException("JPEG encoder not found while encoding TIFF/JPEG image.");

      SampleModel  sm              = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                              getTileWidth(),getTileHeight(),numBands,numBands*getTileWidth(),
                                              numBands == 1 ? new int[] {0} : new int[] {0,1,2});
      DataBuffer dbb               = new DataBufferByte(tile,tile.length);
      WritableRaster encwr = Raster.createWritableRaster(sm,dbb,
                                                       new Point(0,0));
      BufferedImage encBI            = new BufferedImage(colorModel,encwr,true,null);
      JPEGHeadImageEncoder.doEncode(encBI,output,jpegParam);
      return (os.getFilePointer()-start_len);
    }
    catch ( ImageFormatException ife ) {
      // Format errors become RuntimeImgException 710. Other IOExceptions propagate to the caller.
      throw new RuntimeImgException( "Write TIFF/JPEG Tile failed", 710 );
    }
  }


  /**
   * Switches the parameters so only the tables are written, writes them to a byte buffer, and
   * stores the bytes as tag 347, type UNDEFINED, with a count of one per byte.
   */
  void updateDirectory()
  {
    jpegParam.setTableInfoValid(true);
        jpegParam.setImageInfoValid(false);
    JPEGHeader jh = new JPEGHeader();
    byte[]      tables = null;
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      jh.writeTables(jpegParam, os );
      tables = os.toByteArray();
    } catch ( java.io.IOException e ) {
      throw new RuntimeException( e.getMessage() );
    }
    // JPEGTables tag, type UNDEFINED
    TIFFImageEncoder.PutField(directory,new TIFFField(347,7,
                                                  tables.length,tables));
  }

}
