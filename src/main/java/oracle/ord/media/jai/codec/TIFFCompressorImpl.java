package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

/** Base class for TIFF compressor classes. */
public abstract class TIFFCompressorImpl implements TIFFCompressor {
    OutputStream output = null;
    TIFFEncodeParam param = null;
    Vector directory = null;

    RenderedImage im = null;
    int minX=0, minY=0;
    int width=-1, height=-1;
    SampleModel sampleModel = null;
    int numBands=0;
    int[] sampleSize = null;
    int dataType=-1;
    boolean dataTypeIsShort = false;
    ColorModel colorModel = null;
    
    /**
     * Subclasses supply compress(). encode() feeds it one uncompressed strip or tile at a time, in
     * row-major order.
     */
    public TIFFCompressorImpl(OutputStream output,
                              TIFFEncodeParam param) {
       this.output = output;
        this.param = param;
    }
    
    /** Method which indicates whether this compressor will
     * compress the image by tiles or strips. By default,
     * this method returns false. Some compressors might
     * override it to return true (compress by tiles).
     */
    boolean isTiled() {
        return false;
    }
    int getTileWidth() {
        return width;
    }
    int getTileHeight() {
        // By default strips span the full width and are 32 rows high.
        return 32;
    }
    
    /** Some compressor must perform additional tasks before 
     * actual file compression, e.g. TIFFJPEGCompressor could
     * write quantization and Huffman tables to TIFFField.
     * This method is called before the actual strip/tile file
     * compression. 
     */
    void setupCompress() {}
    
    /**
     * Compresses a strip/tile.
     * This method compresses a strip/tile and returns the compressed
     * size because it varies with different compressors.
     */
    abstract long compress(byte[] b) throws IOException;

    /**
     * Complete compresing the file. For example: EOI marker need to
     * be added at the end of the compressed file.
     * This method is called after the actual compression. 
     */
    void compressComplete() {}
    
    /** Compressor can update directory fields in this method
     *  after the strips/tiles were compressed. */
    void updateDirectory() {}

    /**
     * Compresses the image by strips or tiles and adds the
     * strip/tile fields to the directory.
     *
     * @return the total number of compressed bytes.
     */    
    @Override
    public long encode(RenderedImage im,
        Vector directory, long curFilePointerVal)
        throws IOException {
        
        this.im = im;
        this.directory = directory;

        minX = this.im.getMinX();
        minY = this.im.getMinY();
        width = this.im.getWidth();
        height = this.im.getHeight();

        sampleModel = this.im.getSampleModel();
        numBands = sampleModel.getNumBands();
        sampleSize = sampleModel.getSampleSize();
        dataType = sampleModel.getDataType();
        dataTypeIsShort = (dataType == DataBuffer.TYPE_SHORT) ||
            (dataType == DataBuffer.TYPE_USHORT);
        colorModel = this.im.getColorModel();
	
    // If the image has an IndexColorModel, set the bit depth
    // to the smallest of 1, 4, and 8 that has enough color map
    // entries to represent the colormap.
        if (colorModel instanceof IndexColorModel) {
            int sMapSize = ((IndexColorModel)colorModel).getMapSize();
            // A map of more than 256 entries keeps the model's own sample size.
            int iBitDepth = sampleSize[0]; // probably 8

            // Picks the smallest depth that holds the map. Example: 3 entries gives 4 bits, 200
            // entries gives 8 bits.
            if (sMapSize <= 2)
                iBitDepth = 1;
	    else if (sMapSize <= 16)
                iBitDepth = 4;
            else if (sMapSize <=256 )
                iBitDepth = 8;

            if (iBitDepth != sampleSize[0]) {
                int i;
                for (i=0; i<sampleSize.length; i++) {
                    sampleSize[i] = iBitDepth;
                }
            }
        } 
        
        // Grayscale images with a bit depth of 4
        // are written with 4-bit samples.
        if (colorModel instanceof ComponentColorModel) {            
            // Gray images of 4-bit depth get 4-bit samples on every band, so they are packed two
            // pixels per byte below.
            if(ImgUtils.colorModelIsGray(colorModel)) {
                if(ImgUtils.imBitDepth(im) == 4) {
                    int ii;
                    for (ii=0; ii < sampleSize.length; ii++) {
                        sampleSize[ii] = 4;
                    }
                }
            } 
        } 

        // Indicate if this compressor will compress an image by tiles.
        boolean tiled = isTiled();

        // Tile (or strip) layout given by the compressor.
        int tileWidth;
        int tileHeight;
        int tilesAcross;
        int tilesDown;
        int numTiles;
        tileWidth = getTileWidth();
        tileHeight = getTileHeight();
        // Ceiling division. Example: width 100 with tiles 32 wide gives 4 across, the last holding
        // 4 columns.
        tilesAcross = (width+tileWidth-1)/tileWidth;
        tilesDown = (height+tileHeight-1)/tileHeight;
        numTiles = tilesAcross * tilesDown;
        long[] stripOffsets = new long[numTiles];
        long[] stripByteCounts = new long[numTiles];
        
        int tile_size = tileWidth * numBands; 
        if(sampleSize[0] == 16)
            tile_size *= 2;      
        int[] pixels = new int[tile_size];   
        
        // Bytes in one uncompressed row. Example: 1-bit samples, width 100 gives 13 bytes; 32 rows
        // then give 416 bytes per block.
        int scanlineStride = computeUncompressedScanlineSize(tileWidth);
        int pixelStride = scanlineStride * tileHeight;        
        byte[] b = new byte[pixelStride];

        // Tiles are read and passed to compress() one at a time.
        
        // Cache compression specific tasks, e.g. TIFFJPEGCompressor
        // builds quantization and Huffman tables only once instead
        // of rebuilding them for each tile. 
        setupCompress();
        for (int tIndex = 0; tIndex < numTiles; tIndex++) {
                
            int tileY = tIndex/tilesAcross; 
            int tileX = tIndex - tileY*tilesAcross;
            if (tIndex == 0) {
                        // Blocks are laid out back to back from the current file position. Each
                        // offset is the previous offset plus the previous compressed size.
                        stripOffsets[0] = curFilePointerVal;
            } else {
                stripOffsets[tIndex] = stripOffsets[tIndex-1] +
                    stripByteCounts[tIndex-1];
            }           
            stripByteCounts[tIndex] = 0;
            boolean lastTileDown = (tileY == tilesDown-1 ? true : false);
            // In strip mode this is never true, because strips already cover the full width.
            boolean lastTileAcross = 
                (tiled &&(tileX == tilesAcross-1 ? true : false));
            
        // height and width of current tile
            int currentTileHeight = (lastTileDown) ? 
                (height - tileHeight*tileY): 
                tileHeight;
            int currentTileWidth = (lastTileAcross) ?
                (width - tileWidth*tileX):
                tileWidth;
            
            // Includes minX/minY because the raster uses image coordinates, which need not start
            // at 0.
            int mapOffsetX = tileX * tileWidth + minX;
            int mapOffsetY = tileY * tileHeight + minY; 
        
        // Get pixel data of current tile.
            Raster ras = this.im.getData(
                new Rectangle(mapOffsetX, mapOffsetY,
                    currentTileWidth, currentTileHeight));
            
        // The last strip may be shorter; resize the buffer to fit it.
            if (lastTileDown && !tiled &&
                currentTileHeight*scanlineStride != b.length) {
                b = new byte[currentTileHeight*scanlineStride];
            }
            
            int k = 0;
            // use getPixels() to read the pixel of each band
            for (int j = 0; j < currentTileHeight; j++) {
                // Every row starts on a scanlineStride boundary, so packed rows stay byte-aligned.
                k = scanlineStride * j;
                int tmpIdx=0, tmpVal=0; 
                int scanWidth = (lastTileAcross) ?
                    (width - tileWidth*tileX): tileWidth;
            ras.getPixels(mapOffsetX, mapOffsetY + j,
                scanWidth, 1, pixels);   
                switch(sampleSize[0]) {
                case 1:
                // Packs 8 one-bit samples per byte, first pixel in the high bit. Example:
                // 1,0,1,1,0,0,0,0 gives 0xB0.
                for(int i = 0; i < (scanWidth/8); i++) {
                    // make a byte for each bit                    
                    tmpVal = (
                        pixels[tmpIdx++] << 7  |
                        pixels[tmpIdx++] << 6  |
                        pixels[tmpIdx++] << 5  |
                        pixels[tmpIdx++] << 4  |
                        pixels[tmpIdx++] << 3  |
                        pixels[tmpIdx++] << 2  |
                        pixels[tmpIdx++] << 1  |
                        pixels[tmpIdx++] );
                    b[k++] = (byte)tmpVal;           
                }
                // The leftover pixels are left-aligned and the unused low bits stay 0. Example:
                // width 10 gives one full byte plus one byte holding 2 bits.
                if ((scanWidth % 8) > 0) {
                    tmpVal = 0; //zero out the residue vars
                    for (int i = 0; i < (scanWidth % 8); i++)
                    tmpVal |= (pixels[tmpIdx++] << (7 - i));
                    b[k++] = (byte)tmpVal;
                }
                    break;                
                case 4:
                // make a byte out of two pixels
                for (int i = 0; i < scanWidth/2; i++) {
                    
                    // The first pixel goes in the high nibble; with an odd width the last byte's
                    // low nibble is 0.
                    tmpVal = (
                    pixels[tmpIdx++] << 4  | pixels[tmpIdx++]);
                    b[k++] = (byte)tmpVal;
                }
                if (scanWidth%2 == 1) {
                    tmpVal = pixels[tmpIdx++] << 4;
                    b[k++] = (byte)tmpVal;
                }
                    break;                     
                case 8:
                    // Band samples are copied in the interleaved order getPixels returns them.
                    for (int i = 0; i < scanWidth * numBands; i++) 
                        b[k++] = (byte)pixels[i];                 
                    break;
                case 16:
                for (int i = 0; i < scanWidth*numBands; i++) {
                    // Writes the high byte first. Example: 0x1234 becomes 0x12, 0x34.
                    short tmp = (short)pixels[tmpIdx++];
                        b[k++] = (byte)((tmp & 0xff00) >> 8);
                        b[k++] = (byte)(tmp & 0x00ff); 
                }
                    break;                
                }
        
                // Pad remaining columns of a tile whose width 
                // is not aligned with compression block, thus
                // k != j*(scanlineStride). b[] must be filled
                // with 0's at the end of each row. 
                if (tiled && lastTileAcross) {
                    // Fills the rest of the row so the partial tile is as wide as every other
                    // tile.
                    while (k < (j+1)*scanlineStride) {
                        b[k++] = 0;
                    }
                }        
            }
        
        // Pad remaining rows of a tile whose height is not  
        // aligned with compression block size (that is,
        // height % (compressionBlockSize*N) != 0. 
            if (tiled && lastTileDown) {
                // Zeros the rows below the image so compress always sees a full tile.
                for (int iii = currentTileHeight*scanlineStride; iii < pixelStride; iii++) 
                    b[iii] = (byte)0;
            }
        
            // compress reports its compressed size, and the next block's offset is built from it.
            stripByteCounts[tIndex] +=    
                compress(b);
        }   
        
        // Complete compressing e.g. adding EOI marker in JPEG compression.
        compressComplete();
        
        // Add compression specific fields to directory
        // (tag numbers, field type 4 = LONG).
        if (tiled) {
            // Readers locate each block from these arrays, so they need exactly numTiles entries
            // in the order written.
            TIFFImageEncoder.PutField(directory, 
                new TIFFField(322, // TileWidth
                    4, 1,
                    new long[] { tileWidth }));
            TIFFImageEncoder.PutField(directory, 
                new TIFFField(323, // TileLength
                    4, 1,
                    new long[] { tileHeight }));
            TIFFImageEncoder.PutField(directory, 
                new TIFFField(TIFFSimpleTag.TIFF_TAG_TILE_OFFSETS,
                    4, numTiles, stripOffsets));
            TIFFImageEncoder.PutField(directory, 
                new TIFFField(TIFFSimpleTag.TIFF_TAG_TILE_BYTE_COUNTS,
                    4, numTiles, stripByteCounts));
        } else {
            TIFFImageEncoder.PutField(directory, 
                new TIFFField(278, // RowsPerStrip
                    4, 1,
                    new long[] { tileHeight }));
            TIFFImageEncoder.PutField(directory,
                new TIFFField(TIFFSimpleTag.TIFF_TAG_STRIP_OFFSETS,
                    4, numTiles, stripOffsets));
            TIFFImageEncoder.PutField(directory,
                new TIFFField(TIFFSimpleTag.TIFF_TAG_STRIP_BYTE_COUNTS,
                    4, numTiles, stripByteCounts));
        }
        
        // Runs after the standard fields are added, so a subclass can adjust or replace them.
        updateDirectory();       
        
        long newFilePointerVal = 0;
        // The total equals the final offset plus its count, minus curFilePointerVal.
        for(int i=0; i<numTiles; i++) {
                newFilePointerVal += stripByteCounts[i];
        }
        
        return newFilePointerVal;
    }
    
    /** Compute scan line width of uncompressed image. */
    int computeUncompressedScanlineSize(int width) {
        // Only 1, 4, 8 and 16 bits are supported. The 1- and 4-bit sizes ignore numBands and
        // assume one sample per pixel.
        switch(sampleSize[0]) {
        case 1:
            return (width + 7)/ 8;
        case 4:
            return (width + 1)/ 2;
        case 8:
            return width * numBands;
        case 16:
            return width * numBands *2;
        default:
            throw new RuntimeImgException(719);
        }
    }
}
