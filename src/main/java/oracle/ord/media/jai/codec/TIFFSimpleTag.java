package oracle.ord.media.jai.codec;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * One 12-byte IFD entry: a 2-byte tag, a 2-byte type code, a 4-byte count and a 4-byte value or
 * offset field. The entry is kept both parsed and as raw bytes.
 */
public class TIFFSimpleTag
{
  private static DebugPrinter debugPrinter = new DebugPrinter(3);


  /** Data type definitions */
  public static final int TIFF_BYTE      =  1;
  public static final int TIFF_ASCII     =  2;
  public static final int TIFF_SHORT     =  3;
  public static final int TIFF_LONG      =  4;
  public static final int TIFF_RATIONAL  =  5;
  public static final int TIFF_SBYTE     =  6;
  public static final int TIFF_UNDEFINED =  7;
  public static final int TIFF_SSHORT    =  8;
  public static final int TIFF_SLONG     =  9;
  public static final int TIFF_SRATIONAL = 10;
  public static final int TIFF_FLOAT     = 11;
  public static final int TIFF_DOUBLE    = 12;

  /** sizes in bytes for TIFF field types*/
  public static final int[] sizeOfType = {0,
    1,  // 1 - BYTE
    1,  // 2 - ASCII
    2,  // 3 - SHORT
    4,  // 4 - LONG
    8,  // 5 - RATIONAL
    1,  // 6 - SBYTE
    1,  // 7 - UNDEFINED
    2,  // 8 - SSHORT
    4,  // 9 - SLONG
    8,  // 10 - SRATIONAL
    4,  // 11 - FLOAT
    8   // 12 - DOUBLE
  };
  
  public static final int TIFF_TAG_UNKNOWN = 0;
  public static final int TIFF_TAG_COMPRESSION_TYPE = 0x0103;
  //to define different types of image data offsets.
  public static final int TIFF_TAG_STRIP_OFFSETS = 273;
  public static final int TIFF_TAG_TILE_OFFSETS = 324;
  //to define different rowbytes
  public static final int TIFF_TAG_STRIP_BYTE_COUNTS = 279;
  public static final int TIFF_TAG_TILE_BYTE_COUNTS = 325;
  //tags pointing to the EXIF, GPS and interoperability IFDs
  private static final int TIFF_TAG_EXIF_IFD = 0x8769;
  private static final int TIFF_TAG_GPS_IFD = 0x8825;
  private static final int TIFF_TAG_INTER_IFD = 0xA005;
  //we do not support old jpeg
  private static final int TIFF_COMPRESSION_TYPE_OLD_JPEG = 6;
  

  //size in bytes of a simple tag 
  public static final int TAG_SIZE = 12;
  public static final int TAG_FIELD_SIZE = 2;
  public static final int TAG_TYPE_SIZE = 2;
  public static final int TAG_COUNT_SIZE = 4;
  public static final int TAG_VALUEOFFSET_SIZE = 4;

  public int tag;
  public int type;
  public int count;
  public int valueOffset;
  public boolean isOffset = false;
  //set when the type of the entry is out of range or its value could not be read
  public boolean isInvalid = false;
  public boolean isBigEndian; //added for byteorder support
  //size in bytes of the value held by the tag (count * size of type)
  public long dataLengthInBytes;

  /** raw data store */
  public byte[] rawDirectoryEntry = new byte[TAG_SIZE];
 

  /** factory to create TiffSimpleTags from the ifd directory bytes */
  public static TIFFSimpleTag[] parseDirectory(byte[] ifdDirectory, boolean isBigEndian)
  {
    // Trailing bytes short of a whole entry are dropped. For example, 30 bytes give 2 tags and 6
    // unused bytes, and an empty array gives an empty list.
    TIFFSimpleTag[] list = new TIFFSimpleTag[ifdDirectory.length/TAG_SIZE];
    for (int i = 0; i < list.length; ++i)
      list[i] = new TIFFSimpleTag(ifdDirectory, i*TAG_SIZE, isBigEndian);
    return list;
  }


  /** used by the factory perform the parsing of the ifd directory */
  public TIFFSimpleTag(byte[] ifdDirectory, final int offset, boolean isBigEndian)
  {
    // offset + TAG_SIZE must lie within the array. The arraycopy below is outside the try, so a
    // short array throws out of the constructor instead of marking the tag invalid.
    int position = offset;
    this.isBigEndian = isBigEndian;
    //copy one directory entry into the "rawDirectoryEntry" byte array
    System.arraycopy(ifdDirectory, position, this.rawDirectoryEntry, 0, TAG_SIZE);
    this.tag = parseDataType(ifdDirectory, position, TAG_FIELD_SIZE, isBigEndian);
    position += TAG_FIELD_SIZE;
    debugPrinter.print("tag 0x" + Integer.toHexString(this.tag).toUpperCase() + "("+this.tag+")");
    this.type = parseDataType(ifdDirectory, position, TAG_TYPE_SIZE, isBigEndian);
    position += TAG_TYPE_SIZE;
    this.count = parseDataType(ifdDirectory, position, TAG_COUNT_SIZE, isBigEndian);
    position += TAG_COUNT_SIZE;
    try
    {
      //if sizeofType * count is larger than 4 bytes
      //the field holds an offset
      dataLengthInBytes = ((long)this.count)*TIFFSimpleTag.sizeOfType[this.type];
      // Four bytes or fewer fit in the entry itself. For example, 2 SHORTs (4 bytes) are inline,
      // while 3 SHORTs (6 bytes) are stored at an offset.
      if (TAG_VALUEOFFSET_SIZE < dataLengthInBytes)
      {
        this.isOffset = true;
        this.valueOffset = parseDataType(ifdDirectory, position,  TAG_VALUEOFFSET_SIZE, this.isBigEndian);
        //valueOffset and datatype parsed...
        position += TAG_VALUEOFFSET_SIZE;
      }
      else
      {   
        //the EXIF, GPS and interoperability tags point to further IFDs,
        //so their value is an offset as well
        if ((TIFF_TAG_EXIF_IFD == tag)
            || (TIFF_TAG_GPS_IFD == tag)
            || (TIFF_TAG_INTER_IFD == tag))
          this.isOffset = true;
        else
          this.isOffset = false;
        // Only the first inline value is read, using the width of one item of the type. Further
        // inline values, such as the second of 2 SHORTs, survive only in rawDirectoryEntry.
        this.valueOffset = parseDataType(ifdDirectory, position, TIFFSimpleTag.sizeOfType[type], this.isBigEndian);
        //valueOffset and datatype parsed...
        position += TAG_VALUEOFFSET_SIZE;
      }   
    }
    //the type is outside the known range, or its size (0 or 8) is not one to parse
    catch (ArrayIndexOutOfBoundsException | RuntimeImgException exception)
    {
      // isOffset keeps whatever was set before the failure, and dataLengthInBytes keeps its value
      // if the size lookup succeeded.
      this.isInvalid = true;
      this.type = 0;
      this.valueOffset = 0;
    }
  }


  public boolean isIFDOffsetTag()
  {
    // These are the same three tags the constructor marks as offsets even when their value fits
    // inline.
    boolean ifdTag = ( TIFF_TAG_EXIF_IFD == this.tag
                       || TIFF_TAG_GPS_IFD == this.tag
                       || TIFF_TAG_INTER_IFD == this.tag);
    return ifdTag;
  }

  public boolean isDataOffsetTag()
  {
    return ( TIFF_TAG_STRIP_OFFSETS == this.tag
             || TIFF_TAG_TILE_OFFSETS == this.tag);
  }

  public boolean isStripByteCountTag()
  {
    return ( TIFF_TAG_STRIP_BYTE_COUNTS == this.tag
             || TIFF_TAG_TILE_BYTE_COUNTS == this.tag);
  }

  /**
   * The compression value fits inline, so valueOffset holds the scheme number itself. Scheme 6 is
   * the old JPEG scheme marked above as not supported.
   */
  public boolean isUnsupportedCompressionTag()
  {
    return (TIFF_TAG_COMPRESSION_TYPE == this.tag && TIFF_COMPRESSION_TYPE_OLD_JPEG == this.valueOffset);
  }


  /** static method to parse a datatype from a byte array */
  public static int parseDataType(byte[] array, final int offset, final int type, boolean isBigEndian)
  {
    // Here type is a width in bytes (1, 2 or 4), not a TIFF type code, and any other width throws
    // with code 705. Widths 1 and 2 give unsigned results, while width 4 goes negative when the
    // top bit is set. Bytes 0x01 0x02 read as 258 big-endian and 513 little-endian.
    int data;
    switch (type)
    {
      case 1:
        data = ( 0x00FF & array[offset]);
        break;
        
      case 2:
        if (isBigEndian)
          data = (( 0x00FF & array[offset])     << 8 |
                  ( 0x00FF & array[offset + 1]) << 0);        
        else
          data = (( 0x00FF & array[offset + 1]) << 8 |
                  ( 0x00FF & array[offset])     << 0);
        break;
        
      case 4:
        if (isBigEndian)
          data = (( 0x00FF & array[offset])     << 24 |
                  ( 0x00FF & array[offset + 1]) << 16 |
                  ( 0x00FF & array[offset + 2]) << 8 |
                  ( 0x00FF & array[offset + 3]) << 0);
        else          
          data = (( 0x00FF & array[offset + 3]) << 24 |
                  ( 0x00FF & array[offset + 2]) << 16 |
                  ( 0x00FF & array[offset + 1]) << 8 |
                  ( 0x00FF & array[offset])     << 0);
        break;

      default:
        throw new RuntimeImgException("Illegal data type size to parse:"+type,
                                      705);
    }
    return data;
  }

  /** static method to overwrite a datatype into a byte array */
  public static void writeDataType(final int data, 
                                   byte[] array, 
                                   final int offset, 
                                   final int type, 
                                   boolean isBigEndian)
  {
    // Uses the same widths as parseDataType. Only the low 8, 16 or 32 bits of data are written, so
    // 0x12345 written with width 2 stores 0x2345.
    switch (type)
    {
      case 1:
        array[offset] = (byte)(data & 0xff);
        break;
        
      case 2:
        if (isBigEndian)
        {
          array[offset] = (byte)((data & 0xff00) >> 8);
          array[offset+1] = (byte)(data & 0xff);
        }
        else
        {
          array[offset+1] = (byte)((data & 0xff00) >> 8);
          array[offset] = (byte)(data & 0xff);
        }    
        break;
        
      case 4:
        if (isBigEndian)
        {
          array[offset] = (byte)((data & 0xff000000) >> 24);
          array[offset+1] = (byte)((data & 0xff0000) >> 16);
          array[offset+2] = (byte)((data & 0xff00) >> 8);
          array[offset+3] = (byte)(data & 0xff);
        }
        else          
        {
          array[offset+3] = (byte)((data & 0xff000000) >> 24);
          array[offset+2] = (byte)((data & 0xff0000) >> 16);
          array[offset+1] = (byte)((data & 0xff00) >> 8);
          array[offset] = (byte)(data & 0xff);
        } 
        break;

      default:
        throw new RuntimeImgException("Illegal data type size to parse:"+type,
                                      705);
    }
  }

  /** write the tag into the array in the tag's own byte order */
  public void writeToBuffer(byte[] buffer, int offset)
  {
    // Uses the byte order the tag was parsed with.
    this.writeToBuffer(buffer,offset,this.isBigEndian);
  }

  /** write the tag into the array */
  public void writeToBuffer(byte[] buffer, int offset, boolean isBigEndian)
  {
    // For an inline value only sizeOfType[type] bytes are written, so the rest of the 4-byte value
    // field keeps whatever the buffer already held. An invalid tag that is not an offset has type
    // 0 and width 0, so writeDataType throws for it.
    int position = offset;
    //write tag field value
    writeDataType(this.tag, buffer, position, TAG_FIELD_SIZE, isBigEndian);
    //next index
    position += TAG_FIELD_SIZE;
    //write type
    writeDataType(this.type, buffer, position, TAG_TYPE_SIZE, isBigEndian);
    //next index
    position += TAG_TYPE_SIZE;
    //write the count
    writeDataType(this.count, buffer, position, TAG_COUNT_SIZE, isBigEndian);  
    //next index
    position += TAG_COUNT_SIZE;
    
    //store value offset
    if (this.isOffset)
    {
      writeDataType(this.valueOffset, buffer, position,  TAG_VALUEOFFSET_SIZE, isBigEndian);
      //next index
      position += TAG_VALUEOFFSET_SIZE;
    }
    else
    {   
      //compute the value to write depending on the type
      writeDataType(this.valueOffset, buffer, position,  TIFFSimpleTag.sizeOfType[this.type], isBigEndian);
      //next index
      position += TAG_VALUEOFFSET_SIZE;
    }
  }


  /** to string method for debugging */
  public String toString()
  {
    return ("(tag: 0x" + Integer.toHexString(this.tag).toUpperCase() + "("+this.tag+"), "
            + "type: " + this.type + ", "
            + "count: " + this.count + ", "
            + "valueOffset: 0x" + Integer.toHexString(this.valueOffset).toUpperCase() +" ("+ this.valueOffset+")"+ ", "
            + "isOffset: " + this.isOffset + ", "
            + "isInvalid: " + this.isInvalid + ", "
            + "dataLengthInBytes: " + this.dataLengthInBytes + ")");
  }


}
