/*
 * Writes one or more images as a big-endian TIFF stream: a header, then for each page the
 * compressed pixel data followed by its image file directory (IFD). For each page, setupCompressor
 * picks a compressor from the page's compression code, and setupImage converts the image to the
 * form that codec needs. genTIFFDirectory then builds a tag list kept in order by PutField, the
 * compressor writes pixels and adds its own tags, and writeDirectory emits the IFD. Pages are
 * chained by seeking back to patch the previous 4-byte next-IFD field with the new directory's
 * position, so the output must be a SeekableOutputStream. Callers writing one page at a time carry
 * that field's position between calls through setCurrentPageOffsetPoint and
 * getNextPageOffsetPoint.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.io.SeekableOutputStream;

public class TIFFImageEncoder extends ImageEncoderImpl
{

  /**
   * Sets the position of the next-IFD field that this page's directory must be linked from. A
   * value of zero or less makes the next encode(RenderedImage) start a new file with a header.
   * Pass in the value returned by getNextPageOffsetPoint after the previous page.
   */
  public void setCurrentPageOffsetPoint(long current_page_offset_point)
  {
    this.current_page_offset_point = current_page_offset_point;
  }


  /**
   * Position of the 4-byte next-IFD field written by the last encode(RenderedImage); that field
   * stays zero, ending the chain, unless a later page patches it.
   */
  public long getNextPageOffsetPoint()
  {
    return next_page_offset_point;
  }


  /**
   * Internal classification of the image, which the switch in genTIFFDirectory maps to a TIFF
   * PhotometricInterpretation value.
   */
  private static final int TIFF_BILEVEL_WHITE_IS_ZERO = 0;
  private static final int TIFF_BILEVEL_BLACK_IS_ZERO = 1;
  private static final int TIFF_PALETTE               = 2;
  private static final int TIFF_FULLCOLOR             = 3;
  private static final int TIFF_GREYSCALE             = 4;
  private static final int TIFF_YCBCR                 = 5;

  /**
   * Created anew for each page by setupCompressor and used by writePixel.
   */
  private TIFFCompressor compressor       = null;
  /**
   * Holds the compression code of the current page. setupImage and the YCbCr choice in
   * genTIFFDirectory read it, so setupCompressor must run before them.
   */
  private int            compression      = 1;        // no compression
  private long           current_page_offset_point = 0L;
  private long next_page_offset_point = 0L;
  // One set of tags per page
  ImageEncodeParam[] pageParams = null;

  /**
   * Parameters for encode(RenderedImage[]), indexed by page. Pages beyond the array, or with a
   * null entry, get a default TIFFEncodeParam. The single-image encode ignores this array and uses
   * the constructor's parameter.
   */
  public void setPageEncodeParams(ImageEncodeParam[] pageParams)
  {
    this.pageParams = pageParams;
  }


  /**
   * A null parameter is replaced by a default TIFFEncodeParam, because setupCompressor and
   * genTIFFDirectory cast param to TIFFEncodeParam without checking for null.
   */
  public TIFFImageEncoder( java.io.OutputStream out, ImageEncodeParam param )
  {
    super(out,param);
    if ( this.param == null )
      this.param = new TIFFEncodeParam();
  }


  /**
   * Writes a complete multi-page file in one call. nextIfdOffset starts at 4, the header's
   * first-IFD field, and each page replaces it with the position of its own next-IFD field, so
   * page i's directory is linked from page i-1's. The converted images replace the entries of the
   * caller's array.
   */
  public void encode( RenderedImage[] im ) throws IOException
  {
    writeFileHeader();
    long nextIfdOffset = 4;
    for ( int i=0; i<im.length; i++ ) {
      // Replaces any parameter given to the constructor, so on this path only pageParams governs
      // each page.
      param  = (pageParams != null && i < pageParams.length) ? pageParams[i] : null;
      // Fall back to default parameters for pages without their own
      if (param == null)
        param = new TIFFEncodeParam();
      setupCompressor();
      im[i]                 = setupImage(im[i]);
      Vector  directory     = genTIFFDirectory(im[i]);
      // Pixels are written before the directory so the compressor can add strip or tile offsets
      // and counts to the tag list first.
      writePixel(im[i], directory);
      // Runs after the pixels, so the current position, which updateIFDOffset restores, is exactly
      // where writeDirectory starts the IFD.
      updateIFDOffset(nextIfdOffset);
      nextIfdOffset         = writeDirectory(directory);
    }
  }

  /**
   * Writes one page into a stream that may already hold earlier pages. With
   * current_page_offset_point at zero or less, it writes the header and links the page from
   * position 4; otherwise it links from the given position. Afterwards, getNextPageOffsetPoint
   * yields the field the following page must patch.
   */
  public void encode( RenderedImage im ) throws IOException
  {
    setupCompressor();
    // A non-positive offset means this is the first page, so the file header is written.
    if (current_page_offset_point <= 0)
      writeFileHeader();
    im                 = setupImage(im);
    Vector     directory     = genTIFFDirectory(im);
    writePixel(im, directory);
    if (current_page_offset_point <= 0)
      updateIFDOffset(4);
    else
    {
        updateIFDOffset(current_page_offset_point);
    }
    next_page_offset_point = writeDirectory(directory);
  }


  /**
   * Output that is not seekable is forced to no compression. An unknown code raises
   * RuntimeImgException 583.
   */
  private void setupCompressor()
  {
    TIFFEncodeParam tiffParam = (TIFFEncodeParam) param;
    compression         = tiffParam.getCompression();
    if ( !(output instanceof SeekableOutputStream) )
      compression = 1;
    switch ( compression ) {
      case 1:         // none
        compressor = new TIFFNoneCompressor(output,tiffParam);
        break;
      case 2:         // CCITT modified Huffman
        compressor = new TIFFHuffmanCompressor(output,tiffParam);
        break;
      case 3:         // CCITT Group 3 fax
        compressor = new TIFFFax3Compressor(output,tiffParam);
        break;
      case 4:         // CCITT Group 4 fax
        compressor = new TIFFFax4Compressor(output,tiffParam);
        break;
      case 5:         // LZW
        compressor = new TIFFLZWCompressor(output,tiffParam);
        break;
      case 7:         // JPEG
        compressor = new TIFFJPEGCompressor(output,tiffParam);
        break;
      case 32773:     // PackBits
        compressor = new TIFFPackbitsCompressor(output,tiffParam);
        break;
      case 32946:     // Deflate
        compressor = new TIFFDeflateCompressor(output,tiffParam);
        break;
      default:
        throw new RuntimeImgException( 583 );
    }
  }


  /**
   * The fax codes 2, 3 and 4 get a monochrome image. JPEG gets 8-bit gray when the color model is
   * gray, and 24-bit RGB otherwise. Other known codes pass the image through unchanged, and
   * unknown codes raise RuntimeImgException 583.
   */
  private RenderedImage setupImage( RenderedImage src ) throws IOException
  {
    RenderedImage im    = src;
    switch ( compression ) {
      case 1:
      case 5:
      case 32773:
      case 32946:
        break;
      case 2:
      case 3:
      case 4:
        im = CvtOps.enforceMonochrome(im);
        break;
      case 7:
        if (ImgUtils.colorModelIsGray(im.getColorModel())==true)
          im = CvtOps.enforceGray(im,8,1,2);
        else
          im = CvtOps.enforceRGB(im,24,1,2);
        break;
      default:
        throw new RuntimeImgException( 583 );
    }
    return im;
  }


  /**
   * The start position is taken before encoding so the compressor can compute offsets from it.
   * getCurrentFilePoint throws if the stream is not seekable.
   */
  private long writePixel( RenderedImage im, Vector directory )
          throws IOException
  {
    long  stripOrTileOffset_pos = getCurrentFilePoint();
    long  pixelLength           = compressor.encode(im,directory,stripOrTileOffset_pos);
    // TIFF requires an IFD to start on a word boundary, so odd-length data gets one zero pad byte:
    // 1001 bytes become 1002.
    if ( pixelLength%2 != 0 ) {
      output.write(0);
      pixelLength++;
    }
      return pixelLength;
  }

 
  
  /**
   * Builds the tag list for one page from the image's sample model and color model, in ascending
   * tag order through PutField. Only byte, unsigned short and short samples are accepted, and
   * short palette images are rejected.
   */
  private Vector genTIFFDirectory( RenderedImage im )
  {
    TIFFEncodeParam param = (TIFFEncodeParam) this.param;
    Vector           tags = new Vector();
    int               wid = im.getWidth();
    int               hgt = im.getHeight();
    SampleModel      sMod = im.getSampleModel();
    int             bands = sMod.getNumBands();
    int[]    bitsPerBand = sMod.getSampleSize();
    boolean sign_unsign  = false;

    // Check the type of samples and act accordingly
    int sampType = sMod.getDataType();

   if ((sampType == DataBuffer.TYPE_BYTE) ||
     (sampType == DataBuffer.TYPE_USHORT) ||
     (sampType == DataBuffer.TYPE_SHORT)) {
      if ((sampType == DataBuffer.TYPE_USHORT) ||
          (sampType == DataBuffer.TYPE_SHORT)) {
        // Short data later gets SampleFormat, SMinSampleValue and SMaxSampleValue tags.
        sign_unsign = true;
      }
    } else
      throw new RuntimeImgException
              ( "TIFF encoder supports byte and (unsigned) short data only.", 720 );

    ColorModel cm = im.getColorModel();
    
    if ( (cm != null) && (cm instanceof IndexColorModel) && (sign_unsign) ) {
      throw new RuntimeImgException
              ( "TIFF encoder does not support " +
                "(unsigned) short palette images greater than 8." , 
								720 );
    }

    int           palSiz = 0;
    int[]          palMap = null;
    int       photometric = 2;                 // TIFF PhotometricInterpretation value
    int                pt;

    // Make sure both DATABUFFER_TYPE and subSampleBits(from SampleModel) 
    // are consistent
    int bitsPerSample   = bitsPerBand[0];

    if (cm instanceof IndexColorModel) {
      IndexColorModel palette = (IndexColorModel) cm;
      int           paletteSize = palette.getMapSize();

      // If we have a 1-bit image with a palette of 2 colors, check for
      // one being black and one being white. If so, pt = TIFF_BILEVEL_*
      if (bitsPerBand[0] == 1) {
        // A 1-bit indexed image must have exactly two entries, because the bilevel test below
        // reads indexes 0 and 1.
        if (paletteSize != 2)
          throw new RuntimeImgException
                  ( "Invalid image - An image with sampleSize of 1 bit must have " +
                    "IndexColorModel with mapsize of 2.", 720 );
        byte[] r = new byte[paletteSize];
        palette.getReds(r);
        byte[] g = new byte[paletteSize];
        palette.getGreens(g);
        byte[] b = new byte[paletteSize];
        palette.getBlues(b);

        // Entry 0 black with entry 1 white means a sample of 0 is black. The reverse pairing means
        // 0 is white. Any other two colors keep the palette.
        if (((r[0]&0xff) == 0x00) && ((r[1]&0xff) == 0xff) &&
            ((g[0]&0xff) == 0x00) && ((g[1]&0xff) == 0xff) && 
            ((b[0]&0xff) == 0x00) && ((b[1]&0xff) == 0xff))
          pt = TIFF_BILEVEL_BLACK_IS_ZERO;
        else if (((r[0]&0xff) == 0xff) && ((r[1]&0xff) == 0x00) &&
                 ((g[0]&0xff) == 0xff) && ((g[1]&0xff) == 0x00) && 
                 ((b[0]&0xff) == 0xff) && ((b[1]&0xff) == 0x00))
          pt = TIFF_BILEVEL_WHITE_IS_ZERO;
        else
          pt = TIFF_PALETTE;
      } else {
        pt = TIFF_PALETTE;
      }
    }
    // Color spaces other than gray, or multi-band images, are full color
    else if ((cm != null && cm.getColorSpace().getType() != ColorSpace.TYPE_GRAY) || bands != 1) {
      // With JPEG compression, color is tagged as YCbCr, so the photometric value follows the
      // compression code.
      pt = TIFF_FULLCOLOR;
      if (compression == 7)
        pt = TIFF_YCBCR;
    }
    else
      pt = TIFF_GREYSCALE;

    switch ( pt ) {
      case TIFF_BILEVEL_WHITE_IS_ZERO:
              photometric = 0;              // WhiteIsZero
              break;
      case TIFF_BILEVEL_BLACK_IS_ZERO:
              photometric = 1;              // BlackIsZero
              break;
      case TIFF_PALETTE:
      {
              photometric = 3;              // Palette
              IndexColorModel palette = (IndexColorModel) cm;
              // The map size is rounded up to a standard bit depth. A map of 10 entries becomes
              // palSiz 16 with 4 bits per sample, giving a ColorMap of 48 values. Maps over 256
              // entries keep their own size and the sample model's depth.
              int       paletteSize = palette.getMapSize();

              // Round the palette up to the size of a standard bit depth
              if (paletteSize <= 2) {
                 palSiz = 2;
                 bitsPerSample = 1;
              } else if (paletteSize <= 16) {
                 palSiz = 16;
                 bitsPerSample = 4;
              }       
              else if (paletteSize <= 256) {
                 palSiz = 256;
                 bitsPerSample = 8;
              }
              else
                 palSiz = paletteSize;

              // Check the bits/sample
              if (bitsPerSample != bitsPerBand[0]) {
                // bitsPerBand feeds the BitsPerSample tag, so it is overwritten with the rounded
                // depth for every band.
                for (int i=0; i < bitsPerBand.length; i++) {
                  bitsPerBand[i] = bitsPerSample;
                }
              }
    
              byte[] r = new byte[palSiz];
              palette.getReds(r);
              byte[] g = new byte[palSiz];
              palette.getGreens(g);
              byte[] b = new byte[palSiz];
              palette.getBlues(b);
              // The ColorMap holds all reds, then all greens, then all blues, each block palSiz
              // long. k, l and m index the three blocks, and entries past paletteSize stay zero.
              int    k = 0;
              int    l = palSiz;
              int    m = 2 * palSiz;
              palMap = new int[3 * palSiz];

              // copy over the palette
              for (int i = 0; i < paletteSize; i++) {
                  // Each 8-bit component is widened to the 16-bit TIFF range by multiplying by
                  // 257, so 0xFF becomes 65535 and 0x80 becomes 32896.
                  palMap[k++] = (r[i] & 0xFF) * 257;
                  palMap[l++] = (g[i] & 0xFF) * 257;
                  palMap[m++] = (b[i] & 0xFF) * 257;
              }
              break;
      }
      case TIFF_FULLCOLOR:
              photometric = 2;              // RGB
              break;
      case TIFF_GREYSCALE:
              photometric = 1;              // BlackIsZero
              // Check the bits/sample
              if ((4 == ImgUtils.imBitDepth(im))){
                bitsPerSample = 4;
              }
              if (bitsPerSample != bitsPerBand[0]) {
                for (int i=0; i < bitsPerBand.length; i++) {
                  bitsPerBand[i] = bitsPerSample;
                }
              }
              break;
      case TIFF_YCBCR:
              photometric = 6;              // YCbCr
              break;
      default:
              break;
    }

    // Tag types: 3 = SHORT, 4 = LONG, 5 = RATIONAL
    PutField(tags,new TIFFField( 256 /* ImageWidth */,
                                 4, 1,
                                 new long[] {wid} ));
    PutField(tags,new TIFFField( 257 /* ImageLength */,
                                 4, 1,
                                 new long[] {hgt} ));

    // Set the BitsPerSample tag; count should = samplesPerPixel = bands.
    PutField(tags,new TIFFField(258 /* BitsPerSample */,
				 3, bands, bitsPerBand));

    PutField(tags, new TIFFField(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE,
                                 3, 1,
				 new int[]{compression}));

    PutField(tags, new TIFFField(262 /* PhotometricInterpretation */,
                                 3, 1,
                                 new int[] { photometric }));

    PutField(tags, new TIFFField(277 /* SamplesPerPixel */, 
				 3, 1, 
				 new int[] { bands }));

    //use common resolution which is defined in TIFFEncodeParam to generate
    //correct TIFFTag.
    if (param.getXResolution() > 0.0F)
    {
        // A positive X resolution sets both tags as whole-number rationals n/1, truncating any
        // fraction, so 150.7 becomes 150/1.
        PutField(tags, new TIFFField(282 /* XResolution */, 5, 1, 
                                     new long[][] { { (int)param.getXResolution(), 1 } }));
        PutField(tags, new TIFFField(283 /* YResolution */, 5, 1,
                                     new long[][] { { (int)param.getYResolution(), 1 } }));
    }else{
        // Set the resolution to 72.
        PutField(tags, new TIFFField(282 /* XResolution */, 5, 1, 
                                     new long[][] { {72, 1} }));
        PutField(tags, new TIFFField(283 /* YResolution */, 5, 1, 
                                     new long[][] { {72, 1} }));
    }
    if ((param.getResolutionUnit() > 0))
    {
        PutField(tags, new TIFFField(296 /* ResolutionUnit */,
                                 3, 1,
                                 new int[] { param.getResolutionUnit() }));
    }else{
        //resolution unit is inch here.
        PutField(tags, new TIFFField(296 /* ResolutionUnit */,
                                 3, 1,
                                 new int[] { 2 }));
    }
    
    // Only the palette case sets palMap, so only palette images get a ColorMap of 3 * palSiz SHORT
    // values.
    if (palMap != null)
      PutField(tags, new TIFFField(320 /* ColorMap */,
                                 3, 3 * palSiz,
                                 palMap));



    // Set the SampleFormat and sample value range for short data,
    // for all the bands.
    if (sign_unsign) {
      int sfs[] = new int[bands];
      // SampleFormat 1 marks unsigned integers and 2 marks signed integers. The same value is
      // copied to every band.
      sfs[0] = (sampType == DataBuffer.TYPE_USHORT) ?
	   1 :       // unsigned integer
	   2;        // signed integer
      for (int itmp = 1 ; itmp < bands ; itmp++)
        sfs[itmp] = sfs[0];
      PutField(tags, new TIFFField(339 /* SampleFormat */,
                                   3, bands, sfs));

      // The range is 0..65535 for unsigned short and -32768..32767 for short, repeated for each
      // band.
      int sMinSampleValue[] = new int[bands];
      sMinSampleValue[0] = (sampType == DataBuffer.TYPE_USHORT) ?
           0 : Short.MIN_VALUE;
      for (int itmp = 1; itmp < bands ; itmp++)
        sMinSampleValue[itmp] = sMinSampleValue[0];
      PutField(tags, new TIFFField(340 /* SMinSampleValue */,
                                   3, bands, sMinSampleValue));

      int sMaxSampleValue[] = new int[bands];
      sMaxSampleValue[0] = (sampType == DataBuffer.TYPE_USHORT) ?
           0xFFFF : Short.MAX_VALUE;
      for ( int itmp = 1; itmp < bands; itmp++)
        sMaxSampleValue[itmp] = sMaxSampleValue[0];
      PutField(tags, new TIFFField(341 /* SMaxSampleValue */,
                                   3, bands, sMaxSampleValue));
    }

    return tags;
  }


  /**
   * Writes the 8-byte header: 'MM' for big-endian byte order, the magic number 42 as a 2-byte
   * value, and a zero first-IFD offset at position 4. updateIFDOffset(4) later patches that
   * offset, which assumes the header was written at file position 0.
   */
  private void writeFileHeader() throws IOException
  {
    output.write( 'M' ); output.write( 'M' );
    output.write( 0 ); output.write( 42 );
    RWUtils.writeUnsignedInt( output, 0L );
  }


  /**
   * Writes the IFD at the current position: a 2-byte tag count, one 12-byte entry per tag, and a
   * 4-byte next-IFD field, followed by any values too large for an entry's 4-byte slot. Returns
   * the position of the next-IFD field, which is written as zero and so ends the chain until a
   * later page patches it.
   */
  private long writeDirectory( Vector  tags ) throws IOException
  {
    int  numTags     = tags.size();
    long dirOffset   = getCurrentFilePoint();
    // First free byte after the IFD, where the external values begin: for 12 tags at position 1000
    // it is 1000 + 144 + 4 + 2 = 1150.
    long vOffset     = dirOffset + 12*numTags + 4 + 2;
    Vector    vValue = new Vector();
     // 12 bytes per tag entry, 4 bytes for next IFD, 2 bytes for tag count

    RWUtils.writeUnsignedShort( output, numTags );

    for ( int i=0; i<tags.size(); i++ ) {
      TIFFField  fd  = (TIFFField) tags.get(i);
      int       tag  = fd.getTag();
      RWUtils.writeUnsignedShort( output, tag );
      int      type  = fd.getType();
      RWUtils.writeUnsignedShort( output, type );
      int     count  = fd.getCount();
      RWUtils.writeUnsignedInt( output, count );

      // Values longer than 4 bytes are stored after the directory
      if ( count * TIFFSimpleTag.sizeOfType[type] > 4 ) {
        RWUtils.writeUnsignedInt( output, vOffset );
        vOffset     += count*TIFFSimpleTag.sizeOfType[type];
        vValue.add(new Integer(i));
      } else
        writeValuesAsFourBytes(fd);
    }

    long directory_point=getCurrentFilePoint();
    RWUtils.writeUnsignedInt( output, 0L );
    // Writing the values in the order their offsets were assigned places each one at the position
    // its entry points to.
    for ( int i=0; i<vValue.size(); i++ )
      writeValues((TIFFField)tags.get(((Integer)vValue.elementAt(i))));
    return directory_point;
  }


    /** Writes the current file position as the IFD offset
        stored at the given position.
     */
    private void updateIFDOffset(long ifdOffsetPos) throws IOException
    { 
        // The current position is saved and restored around the patch so later writes continue
        // where they left off. A stream that is not seekable raises RuntimeImgException 719.
        if (output instanceof SeekableOutputStream)
        {
            SeekableOutputStream oss = (SeekableOutputStream)output;
            long current_point = oss.getFilePointer();
            oss.seek(ifdOffsetPos);
            RWUtils.writeUnsignedInt( output, current_point );
            oss.seek(current_point);
        }else{
            throw new RuntimeImgException("Can't rewind to correct IFD offset", 719);
        }
    }



  /**
   * Every offset in the file is an absolute stream position, so the stream must be seekable;
   * otherwise this raises RuntimeImgException 719.
   */
  private long getCurrentFilePoint() throws IOException
  {
    if ( output instanceof SeekableOutputStream )
      return ((SeekableOutputStream)output).getFilePointer();
    else
      throw new RuntimeImgException( "Can't get file pointer, not a SeekableOutputStream", 719 );
  }


  /**
   * Fills an entry's 4-byte value slot from the left: up to four BYTEs or up to two SHORTs, padded
   * with zeros, or one LONG. A single SHORT compression code of 5 is written as 00 05 00 00.
   */
  private void writeValuesAsFourBytes( TIFFField  fd  ) throws IOException
  {
    int  type  = fd.getType();
    int count  = fd.getCount();
    int i;

    switch ( type ) {
      case 1 :        // BYTE
        byte[]  byteField = fd.getAsBytes();
        for ( i=0; i<count; i++ ) output.write(byteField[i]);
        for ( i=0; i<4-count; i++ ) output.write( 0 );
        break;
      case 3 :        // SHORT
        int[]  shortField = fd.getAsInts();
        for ( i=0; i<count; i++ )
          RWUtils.writeUnsignedShort( output, shortField[i] );
        for ( i=0; i<2-count; i++ )
          RWUtils.writeUnsignedShort( output, 0 );
        break;
      case 4 :        // LONG
        long[]  longField = fd.getAsLongs();
        for ( i=0; i<count; i++ )
          RWUtils.writeUnsignedInt( output, longField[i] );
        break;
      default :
        // do nothing
        break;
    }
  }


  /**
   * Writes an external value with no padding. A RATIONAL is written as two 4-byte integers, the
   * numerator and then the denominator.
   */
  private void writeValues( TIFFField  fd  ) throws IOException
  {
    int  type  = fd.getType();
    int count  = fd.getCount();
    int   i;

    switch ( type ) {
      case 1 :        // BYTE
      case 7 :        // UNDEFINED
        byte[]  byteField = fd.getAsBytes();
        for ( i=0; i<count; i++ ) output.write(byteField[i]);
        break;
      case 3 :        // SHORT
        int[]  shortField = fd.getAsInts();
        for ( i=0; i<count; i++ )
          RWUtils.writeUnsignedShort( output, shortField[i] );
        break;
      case 4 :        // LONG
        long[]  longField = fd.getAsLongs();
        for ( i=0; i<count; i++ )
          RWUtils.writeUnsignedInt( output, longField[i] );
        break;
      case 5 :        // RATIONAL
        long[][]  rationals = fd.getAsRationals();
        for ( i=0; i<count; i++ ) {
          RWUtils.writeUnsignedInt( output, rationals[i][0] );
          RWUtils.writeUnsignedInt( output, rationals[i][1] );
        }
        break;
      default :
        break;   // we do not support these types
    }
  }


  /**
   * Linear search that returns the first field with the tag, or null when no field has it.
   */
  static TIFFField GetField( Vector tags, int tag )
  {
    int i=0;
    while ( i<tags.size() ) {
      TIFFField Ti = (TIFFField) tags.get(i++);
      if ( Ti.getTag() == tag )
        return Ti;
    }
    return null;
  }


  // Inserts the field in tag order, replacing a field with the same tag
  static void PutField( Vector tags, TIFFField f )
  {
    // Walks to the first field whose tag is not smaller. With tags 256, 257 and 262 present,
    // adding 258 lands at index 2, and adding 257 again replaces index 1. This keeps the ascending
    // order that TIFF requires of IFD entries.
    int i=0;
    while ( i<tags.size() ) {
      TIFFField Ti = (TIFFField) tags.elementAt(i);
      if ( Ti.getTag() == f.getTag() ) {
        tags.removeElementAt(i); break;
      } else if ( Ti.getTag() > f.getTag() )
        break;
      i++;
    }
        tags.insertElementAt(f,i);
  }

}
