package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;

/**
 * Reads an image either as one subsampled tile or as full-width horizontal bands, and keeps only
 * the most recently read tile in memory.
 */
public class OrdTiledImage {
  private int numOfTiles; // Number of tiles 
  private int height; 
  private int width; 
  private int tile_height; // buffer height
  private int tile_width; // buffer width
  private RenderedImage tile;
  /**
   * A value of -1 means no tile is cached yet; getTile rereads only when the requested index
   * differs from this one.
   */
  private int tile_num = -1;
  private ImageInputStream source;  
  private String imageFormat;
  private String TIFFcompression;
  private ImageReader reader = null;
  private ImageReadParam param = null;
  private ImageTypeSpecifier imageType = null;
  // a constant for maximum tile buffer size
  final static int MAX_BUFFER_SIZE = 1024*1024*16; 
  static int tileBufferSize = 1024*1024*8;
  private int xSampling = 1;
  private int ySampling = 1;

  /**
   * Construct an OrdTiledImage with java.awt.Images as tiles
   * 
   * @param source Instance of SeekableStream
   * @param iFormat image format
   * @throws ImgException
   */
  // Create a tiled image from the seekable stream encoded in iFormat  
  public OrdTiledImage(SeekableStream source, String iFormat) 
                                                       throws ImgException {
    try {
      imageFormat = iFormat;
      // The TIFF header is parsed on the raw stream before the reader wraps it; setTIFFCompression
      // rewinds to 0 afterwards.
      if(iFormat.equalsIgnoreCase("tiff"))
        setTIFFCompression(source);
      reader = ImageIOAdapter.getImageReaderByFormat(imageFormat);
      if (reader == null)
        throw new RuntimeException("Cannot find core " + imageFormat +
                                   " reader!");
      // Rewind so the reader starts at the file header whatever was read before.
      source.seek(0);
      this.source = ImageIO.createImageInputStream(source);
      // Only image index 0 is ever read, so forward-only seeking does not limit the band reads.
      reader.setInput(this.source, true);
      int imageIndex = 0;
      width = reader.getWidth(imageIndex);
      height = reader.getHeight(imageIndex);
      imageType = reader.getImageTypes(imageIndex).next();
    } catch (IOException e) {
      DebugPrinter.staticPrint(1,e);
      // The stream is closed only if it was created; a failure before that leaves nothing to
      // close.
      if (this.source != null) dispose();
      throw new ImgException(703,e);
    } catch(IllegalArgumentException e) {
      DebugPrinter.staticPrint(1,e);
      if (this.source != null) dispose();
      throw new ImgException(703,e);
    }    
  }

  /**
   * Set tile parameters. The whole image is read as a single
   * subsampled tile.
   * 
   * @param xRatio x scale factor
   * @param yRatio y scale factor
   * 
   * @throws ImgException
   */
  public void setTileParam(float xRatio, float yRatio) throws ImgException
  {
    try {
      numOfTiles = 1;
      param = reader.getDefaultReadParam();
      // Example: a ratio of 0.3 gives a period of 3 and an offset of 1. A ratio above 1 gives 0,
      // which makes setSourceSubsampling throw; that surfaces as ImgException 703.
      int xSampling = (int)(1.0/xRatio);
      int ySampling = (int)(1.0/yRatio);
      param.setSourceSubsampling(xSampling, ySampling,
                                 xSampling/2, ySampling/2);
      tile = reader.read(0, param);
      tile_num = 0;
      tile_height = tile.getHeight();     
      tile_width = tile.getWidth();      
    }catch(IOException e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(703,e);
    }catch(IllegalArgumentException e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(703,e);
    }catch(OutOfMemoryError e) {
      DebugPrinter.staticPrint(1,e);
      // Running out of memory on a large image is reported as code 3 instead of crashing the
      // caller.
      throw new ImgException(3,e);
    }
  }

  /**
   * Set tile parameters given buffer size. Also reads
   * in first (partial) tile.
   * 
   * @throws ImgException
   */
  public void setTileParam() throws ImgException {
    try {
      tile_width= width;
      // Rows per band follow from the buffer size counted in pixels. Example: 8M / 2000 wide =
      // 4194 rows; a height of 10000 then gives 3 bands of 4194, 4194 and 1612 rows.
      tile_height = tileBufferSize/(tile_width);
      // Ceiling division, so a final partial band is counted.
      numOfTiles = (height-1)/tile_height + 1;
      param = reader.getDefaultReadParam();
      readTile(0);
      tile_num = 0;
    }catch(IllegalArgumentException e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(703,e);
    }
  }

  /**
   * Set the tile buffer size
   * 
   * @param size New buffer size
   */
  public static void setTileBufferSize(int size) {
    // Out-of-range sizes are ignored silently. The value is static, so it applies to every later
    // setTileParam() call in every instance.
    if ((size > 0)&&(size <= MAX_BUFFER_SIZE))
      tileBufferSize = size;
  }
  
  /**
   * Get the tile buffer size.
   * @return tile buffer size
   */
  public static int getTileBufferSize() {
    return tileBufferSize;
  }

  /**
   * Get number of tiles
   * 
   * @return the number of tiles
   */
  public int getNumOfTiles() {
    return numOfTiles;
  }

  /**
   * Get the scanline height of the image
   * @return the scanline height of the image
   */
  public int getHeight() {
    return height;
  }
  /**
   * Get the image scanline width
   * @return the image scanline width
   */
  public int getWidth() {
    return width;
  }
  /**
   * Returns a full (or partial) tile.
   * @return a RenderedImage.
   */
  public RenderedImage getTile(int t_num) throws ImgException { 
    if((t_num<0)|(t_num>=numOfTiles)) 
      throw new RuntimeException("tile index out of range"); 
    if(t_num != tile_num) {
      readTile(t_num);
      tile_num = t_num;
    }    
    return tile;      
  }
   
  public RenderedImage getTile() {
    return tile;
  }

  public ImageTypeSpecifier getType() {
    // Used only for the debug print. The type returned was taken in the constructor and does not
    // depend on the current tile.
    BufferedImage bufIm = (BufferedImage)tile;
    if (bufIm != null)
      DebugPrinter.staticPrint(1,bufIm.toString());
    return imageType;
  }

  private void readTile(int t_num) throws ImgException{
    try{
      Rectangle region = null;
      int imageIndex = 0;
      if((t_num<0)|(t_num>=numOfTiles)) 
        throw new RuntimeException("tile index out of range"); 
      if(t_num<numOfTiles-1) 
        region = new Rectangle(0,t_num*tile_height,tile_width,tile_height);
      // The last band takes the leftover rows, so the bands never read past the image height.
      if(t_num==numOfTiles-1) 
        region = new Rectangle(0,t_num*tile_height,tile_width,
                                    height-(numOfTiles-1)*tile_height);
      param.setSourceRegion(region);
      tile = reader.read(imageIndex, param);
    } catch(OutOfMemoryError e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(3,e);
    } catch (IOException e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(703,e);
    } catch(IllegalArgumentException e) {
      DebugPrinter.staticPrint(1,e);
      throw new ImgException(703,e);
    }
  }

  public void dispose() {
    tile = null;
    // After this the object cannot read further tiles.
    reader.dispose();
    try {
      source.close();
    } catch (IOException e) {
      DebugPrinter.staticPrint(1,e);
    }
  }
 
  private void setTIFFCompression(SeekableStream source) throws IOException {
    TIFFField field;
    // Only the first directory is examined. The stream is rewound so the image reader can start
    // from the header.
    TIFFDirectory dir = new TIFFDirectory(source, 0);
    source.seek(0);
    field = dir.getField(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE);
    // With no compression tag, TIFFcompression stays null; codes not listed map to "UNKNOWN".
    if (field != null) {
      switch (field.getAsInt(0)) {
        case 1:
          TIFFcompression = "NONE";
          break;
        case 2:
          TIFFcompression = "CCITT_G3_1D";
          break;
        case 3:
          TIFFcompression = "CCITT_G3_2D";
          break;
        case 4:
          TIFFcompression = "CCITT_G4_2D";
          break;
        case 5:
          TIFFcompression = "LZW";
          break;
        case 8:
        // Both codes are reported as DEFLATE.
        case 32946:
          TIFFcompression = "DEFLATE";
          break;
        case 32773:
          TIFFcompression = "PACKBITS";
          break;
        case 7:
          TIFFcompression = "JPEG";
          break;
        default:
          TIFFcompression = "UNKNOWN";
      }
    }    
  }

  public String getTIFFCompression() {
    return TIFFcompression;
  }
}
