package oracle.ord.media.dicom.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtException;
import oracle.ord.media.dicom.dt.DicomDtFactory;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.io.SeekableInputStream;

/**
 * Reads values from a seekable source and carries per-stream parse state: the character set for
 * text values, the red, green and blue LUT descriptors, anatomical region values and a writer for
 * diagnostic messages.
 */
public class DicomDataStream extends InputStreamSeekable
{
  PrintWriter pw_;
  String charset_;

  int r_lud_[]; // red lut descriptor
  int g_lud_[]; // green lut descriptor
  int b_lud_[]; // blue lut descriptor

  static final long VARIABLE_LENGTH_INDICATOR = 0xFFFFFFFFL;

  DicomAttrValue anatomical_region_;
  boolean anatomical_region_set_;
  DicomAttrValue anatomical_region_csq_;
  boolean anatomical_region_csq_set_;
  
  public DicomDataStream(SeekableInputStream seekable_is)
  {
    super(seekable_is);
    
    // initialize variables;
    ByteArrayOutputStream baos = new ByteArrayOutputStream( 5000 );
    // Until setMessageStream is called, messages go into an in-memory buffer that no other code
    // can reach.
    pw_ = new PrintWriter(baos);
    charset_ = new String( "ISO8859_1" );   //default character set

    r_lud_ = null;
    g_lud_ = null;
    b_lud_ = null;
    
    anatomical_region_set_ = false;
    anatomical_region_csq_set_ = false;
  }
  
  /**
   * Names that cannot be mapped fall back to ISO8859_1. Only the mapper's DicomIOException is
   * caught, so a null name or a malformed number after "8859" or "IR" still propagates.
   */
  public void setCharacterSetEncoding( String charset ) 
  {
    try 
	{
      charset_ = mapToJavaLangCanonical( charset );
	} 
    catch ( DicomIOException dioe ) 
	{
      charset_ = new String( "ISO8859_1" );
	}
  }

  public String getCharacterSetEncoding(String service) 
  {
    return charset_;
  }
  
  /**
   * The array is stored by reference, not copied; the same holds for the green and blue setters
   * and all three getters.
   */
  public void setRedLUD( int r_lud[] ) 
  {
    r_lud_ = r_lud;
  }

  public void setGreenLUD( int g_lud[] ) 
  {
    g_lud_ = g_lud;
  }

  public void setBlueLUD( int b_lud[] ) 
  {
    b_lud_ = b_lud;
  }

  public int[] getRedLUD() 
  {
    return r_lud_;
  }

  public int[] getGreenLUD() 
  {
    return g_lud_;
  }

  public int[] getBlueLUD() 
  {
    return b_lud_;
  }

  /**
   * The current writer is closed before it is replaced, so a writer passed in earlier is closed by
   * the next call. pw must not be null, because it is written to and later closed.
   */
  public void setMessageStream( PrintWriter pw ) 
  {
    pw_.close();
    pw_ = pw;
  }
  
  public PrintWriter getMessageStream()
  {
    return pw_;
  }
  
  /**
   * Creates the value object for vr_id and hands it this stream and len. The four readDicomDt
   * variants differ only in which read method of the new object they call.
   */
  public DicomDt readDicomDtILE( int vr_id, long len ) 
       throws DicomDtException 
  {
    DicomDt dicom_dt = DicomDtFactory.create( vr_id );
    dicom_dt.readILE( this, len );

    return dicom_dt;
  }

  public DicomDt readDicomDtELE( int vr_id, long len )
       throws DicomDtException
  {
    DicomDt dicom_dt = DicomDtFactory.create( vr_id );
    dicom_dt.readELE( this, len );

    return dicom_dt;
  }

  public DicomDt readDicomDtEBE( int vr_id, long len )
       throws DicomDtException
  {
    DicomDt dicom_dt = DicomDtFactory.create( vr_id );
    dicom_dt.readEBE( this, len );

    return dicom_dt;
  }

  public DicomDt readDicomDtIBE( int vr_id, long len )
       throws DicomDtException
  {
    DicomDt dicom_dt = DicomDtFactory.create( vr_id );
    dicom_dt.readIBE( this, len );

    return dicom_dt;
  }

  /**
   * End of stream becomes EOFException, since returning (byte)-1 could not be told apart from a
   * 0xFF data byte.
   */
  public byte readByte()
    throws IOException
  {
      int ch = read();
      if (ch >= 0)
	  {
	      return (byte)ch;
	  }
      throw new EOFException();
  }
  public int readUnsignedByte()
    throws IOException
  {
      int ch = read();
      if (ch >= 0)
	  {
	      return ch;
	  }
      throw new EOFException();
  }
  
  //-------------------------------------------------------
  //  Little Endian reader
  //-------------------------------------------------------
  public short readShortLE() 
    throws IOException
  {
      int ch1 = readUnsignedByte();
      int ch2 = readUnsignedByte();

      // Bytes 0x34 0x12 give 0x1234. The short cast makes results from 0x8000 up negative, unlike
      // readUnsignedShortLE.
      return (short)((ch2 << 8) | ch1); 
  }

  public int readIntLE() 
    throws IOException
  {
      int ch1, ch2, ch3, ch4;
  
      ch1 = readUnsignedByte();
      ch2 = readUnsignedByte();
      ch3 = readUnsignedByte();
      ch4 = readUnsignedByte();

      // The top byte lands in the sign bit, so bytes FF FF FF FF give -1 here but 4294967295 from
      // readUnsignedIntLE.
      return ( (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | ch1);
  }

  public int readUnsignedShortLE() 
    throws IOException
  {
      int ch1 = readUnsignedByte();
      int ch2 = readUnsignedByte();

      return ((ch2 << 8) | ch1); 
  }

  public long readUnsignedIntLE() 
    throws IOException
  {
      int ch1, ch2, ch3, ch4;
  
      ch1 = readUnsignedByte();
      ch2 = readUnsignedByte();
      ch3 = readUnsignedByte();
      ch4 = readUnsignedByte();

      // Widening to long before shifting keeps lengths above 0x7FFFFFFF positive, which the
      // comparison with VARIABLE_LENGTH_INDICATOR relies on.
      return ( ((long)ch4 << 24) | ((long)ch3 << 16) | 
	  ((long)ch2 << 8)  | (long)ch1);
  }

  public long readLongLE() 
    throws IOException
  {
      int ch1, ch2, ch3, ch4, ch5, ch6, ch7, ch8;
  
      ch1 = readUnsignedByte();
      ch2 = readUnsignedByte();
      ch3 = readUnsignedByte();
      ch4 = readUnsignedByte();
      ch5 = readUnsignedByte();
      ch6 = readUnsignedByte();
      ch7 = readUnsignedByte();
      ch8 = readUnsignedByte();

      // Each byte is widened before shifting, because an int shift by 32 or more uses only the low
      // five bits of the distance and would wrap.
      return (((long)ch8 << 56) | ((long)ch7 << 48) | 
	      ((long)ch6 << 40) | ((long)ch5 << 32) |
	      ((long)ch4 << 24) | ((long)ch3 << 16) | 
	      ((long)ch2 << 8)  | (long)ch1);
  }

  public String readByteAsString( long byte_count )
    throws IOException
  {
    String result = new String();
    for( int i = 0; i < byte_count; ++i ) 
	{
      // Each byte becomes two lowercase hex digits, so bytes 0x0A 0xFF give "0aff". A count of
      // zero or less gives an empty string.
      String single_byte = Integer.toHexString( readUnsignedByte() );
      if( single_byte.length() == 1 ) 
	  {
        result += "0" + single_byte;
	  } 
      else 
	  {
        result += single_byte;
	  }
	}

    return result;
  }
  /**
   * Searches forward for the tag as little-endian group bytes then element bytes, testing only
   * even distances from the current position. On a match the position is left just past the four
   * tag bytes; at end of stream the position is restored and false is returned.
   */
  public boolean skipTag( int group, int element )
    throws IOException
  {
    final int SEARCH_RANGE = 2048;
    byte[] bs = new byte[SEARCH_RANGE];

    long start_fp = this.getFilePointer();
    long current_fp = start_fp;

    byte low_group_byte = (byte) (0xFF & group);
    byte high_group_byte = (byte) ((0xFF00 & group) >> 8);
    byte low_elem_byte = (byte) (0xFF & element);
    byte high_elem_byte = (byte) ((0xFF00 & element) >> 8);
    
    int offset = 0;
    int bytes_to_read = SEARCH_RANGE;

    int bytes_read;
    while ( (bytes_read = read( bs, offset, bytes_to_read )) >= 0 ) 
	{
      // A zero-byte read would make no progress and loop forever, so it is treated as an error.
      if (bytes_read == 0) 
	  {
        throw new IOException("Read() failed, no byte returned");
	  }
      int total_bytes = bytes_read + offset;
      int index;
      // current_fp always holds the file position of bs[index].
      for ( index = 0; index + 3 < total_bytes; index += 2 ) 
	  {
        if ((bs[index] == low_group_byte) && (bs[index+1] == high_group_byte) && (bs[index+2] == low_elem_byte) && (bs[index+3] == high_elem_byte))
		{
          this.seek( current_fp + 4 ); // skip tag
          return true;
		}
        current_fp += 2;
	  }

      // keep the unscanned tail for the next read
      offset = total_bytes - index;
      // At most three bytes are carried over, so a tag split across two reads is still found and
      // bs cannot overflow.
      for ( int i = 0; i < offset; i++ ) 
	  {
        bs[i] = bs[index + i];
	  }
      bytes_to_read = SEARCH_RANGE - offset;
	}

    this.seek( start_fp );
    return false;
  }
  
  /**
   * Looks for an item delimitation tag (FFFE,E00D) whose four following bytes are zero. A
   * candidate with non-zero bytes there is passed over and the search continues after them. On
   * failure the position is restored.
   */
  public boolean skipItemDelim() 
    throws IOException
  {
    long start_fp = this.getFilePointer();

    while (skipTag( 0xFFFE, 0xE00D )) 
	{
    	// readTag(0, 0) succeeds only when the next four bytes, the 32-bit length, are all zero.
    	if ( readTag( 0, 0 ) )
		{
      	    return true;
		}
	}

    this.seek(start_fp);
    return false;
  }

  /**
   * Same search as skipItemDelim, for the sequence delimitation tag (FFFE,E0DD).
   */
  public boolean skipSeqDelim() 
    throws IOException
  {
    long start_fp = this.getFilePointer();

    while ( skipTag( 0xFFFE, 0xE0DD ) ) 
	{
      if ( readTag( 0, 0 ) )
	  {
	      return true;
	  }
	}

    this.seek( start_fp );
    return false;
  }

  /**
   * Skips each item (FFFE,E000) by its length, or up to its delimiter when the length is
   * undefined, then expects a sequence delimiter with zero length. Returns false when a delimiter
   * cannot be found.
   */
  public boolean skipUndefinedLengthAttr()
    throws IOException
  {
    while (true) 
	{
      long start_fp = getFilePointer();
      if ( readTag( 0xFFFE, 0xE000 ) )  // item tag
	  {
    	long length = readUnsignedIntLE();
	    if ( length == VARIABLE_LENGTH_INDICATOR ) // undefined length item
		{
      	    if ( !skipItemDelim() ) 
			{
        		return false;
			}
		}
        else   // read a normal item
		{
	        // Odd item lengths are padded to even, so a length of 7 skips 8 bytes.
	        if (length % 2 == 1) length += 1; // align;
	        skip( length );
		}
	  }
      else   // not read any item, we surpassed last item
	  {
    	// readTag consumed four bytes even though they did not match, so they are given back
    	// before the delimiter check.
    	seek( start_fp );
	    break;
	  }
    }
    if ( readTag( 0xFFFE, 0xE0DD ) ) // sequence delimination item
	{
    	if ( readTag( 0, 0 ) )
		{
	        return true;
		}
        else 
		{
    	    // With conformance checking off, a non-zero length is tolerated by searching further
    	    // for a delimiter followed by a zero length.
    	    if ( DicomEngine.isConformanceCheckingEnabled() )
			{
        	    throw new DicomIOException("sequence deliminator has non-zero length");
			}
            else
			{
        	    return skipSeqDelim();
			}
		}
	}
    else
	{
        // The four non-matching bytes just read are not given back, so the search starts after
        // them.
        return skipSeqDelim();
	}
  }

  /**
   * Always consumes four bytes and compares them with the tag in little-endian order. End of
   * stream raises EOFException rather than returning false.
   */
  public boolean readTag( int group, int element )
    throws IOException
  {
    byte low_group_byte = (byte) (group & 0xFF);
    byte high_group_byte = (byte) ((group & 0xFF00) >> 8);
    byte low_elem_byte = (byte) (element & 0xFF);
    byte high_elem_byte = (byte) ((element & 0xFF00) >> 8);

    // the whole tag is read, matching or not
    byte b1 = readByte(), b2 = readByte(), b3 = readByte(), b4 = readByte();
    if ( 
		(low_group_byte == b1 ) &&
		(high_group_byte == b2 ) && 
		(low_elem_byte == b3 ) &&
		(high_elem_byte == b4 ))
	{
      return true;
	}
    else
	{
      return false;
	}
  }

  public String readString( int length )
    throws IOException
  {
    byte[] bs = new byte[length];
    
    // read once to see if we reach end of file
    
	int start_index = 0;
    int bytes_read = read( bs );
    if ( bytes_read < 0 )
	{
      throw new EOFException("EOF when reading string:" + 
                             "total number of bytes read " + bytes_read);
	}	
    
	start_index += bytes_read;
    // A short read is continued until length bytes are in; end of stream before that raises
    // EOFException.
    while ( start_index < length ) 
	{
    	bytes_read = read( bs, start_index, length - start_index );
	    if ( bytes_read < 0 ) throw new EOFException("EOF when reading string:" +
	                             "total number of bytes read " + start_index);
	    start_index += bytes_read;
	}

    // Bytes are always decoded as ISO-8859-1 here, whatever charset_ is; readStringCharset uses
    // charset_.
    return new String( bs, 0, start_index, "ISO8859_1");
  }

  public String readStringCharset( int length )
       throws IOException
  {
    byte[] bs = new byte[length];
    
    // read once to see if we reach end of file
    
	int start_index = 0;
    int bytes_read = read( bs );
    if ( bytes_read < 0 ) 
	{
      throw new EOFException("EOF when reading string:"
                             + "total number of bytes read " + bytes_read);
	}	
    
	start_index += bytes_read;
    while ( start_index < length ) 
	{
      bytes_read = read( bs, start_index, length - start_index );
      if ( bytes_read < 0 ) throw new EOFException("EOF when reading string:"
                             + "total number of bytes read " + start_index);
      start_index += bytes_read;
	}
    // A charset name the runtime does not support raises UnsupportedEncodingException here.
    return new String( bs, 0, start_index, charset_ );
  }
  
  /**
   * Maps a character set term to a Java charset name. When none is found it writes to the message
   * stream and throws DicomIOException. For example, "ISO_IR 100" gives ISO8859_1 and "ISO 2022 IR
   * 87" gives ISO2022JP.
   */
  public String mapToJavaLangCanonical( String s_charset ) throws DicomIOException 
  {
    int lower, upper;
    // Locale.US keeps the result independent of the default locale, whose case rules could turn
    // 'i' into a letter other than 'I'.
    String uc_s_charset_ = s_charset.toUpperCase( java.util.Locale.US );
    int uc_s_charset_len = uc_s_charset_.length();
    String jc_charset = null; // java.lang charset to return

    lower = uc_s_charset_.indexOf( "ISO" );
    if ( lower >= 0 )  // ISO
	{
        lower = uc_s_charset_.indexOf( "8859" );
		// "8859" must not be at the start of the string. The first digit after it starts the
		// number, so "ISO 8859-1" gives ISO8859_1. The rest must be digits apart from surrounding
		// spaces, or parseInt throws NumberFormatException.
		if ( lower > 0 )  // iso 8859
		{
			for( upper = lower+4; upper < uc_s_charset_len; ++upper )
			{
				if ( Character.isDigit(uc_s_charset_.charAt(upper)) )
				{
					int standard = Integer.parseInt(uc_s_charset_.substring(upper).trim());
					return new String("ISO8859_" + standard);
				}
			}
		}

		lower = uc_s_charset_.indexOf( "IR" );
		upper = uc_s_charset_.indexOf( "2022" );
        if ( lower >= 0 && upper >= 0 ) // could be japanese, korean or chinese
		{
			// "149" is tested before "14" because it contains "14". Each number counts only if its
			// first occurrence comes after "IR".
			if ( uc_s_charset_.indexOf( "58" ) > lower )
			{
				jc_charset = new String("ISO2022CN_GB");
			}
			else if ( uc_s_charset_.indexOf( "149" ) > lower )
            {
				jc_charset = new String("ISO2022KR");
			}
            else if ( uc_s_charset_.indexOf( "14" ) > lower || 
				      uc_s_charset_.indexOf( "42" ) > lower || 
					  uc_s_charset_.indexOf( "87") > lower )
			{
				jc_charset = new String("ISO2022JP");
			}
            else
			{
				pw_.println("####ERROR##### Unsupported character set <" + s_charset + ">");
				throw new DicomIOException("Unsupported character set <" + s_charset + ">");
			}

			return jc_charset;
		}
		else if ( lower >= 0 )
		{
			// If the number is not in the table, the next digit is tried with the shorter
			// remainder. So "ISO_IR 999" tries 999, 99 and 9 before falling through to the JIS
			// check.
			for( upper = lower+2; upper < uc_s_charset_len; ++upper )
			{
				if ( Character.isDigit(uc_s_charset_.charAt(upper)) )
				{
					int standard = Integer.parseInt(uc_s_charset_.substring(upper).trim());
					switch( standard )
					{
						case 6:
							jc_charset = new String("ASCII");
							break;
						case 100:
							jc_charset = new String("ISO8859_1");
							break;
						case 101:
							jc_charset = new String("ISO8859_2");
							break;
						case 109:
							jc_charset = new String("ISO8859_3");
							break;
						case 110:
							jc_charset = new String("ISO8859_4");
							break;
						case 144:
							jc_charset = new String("ISO8859_5");
							break;
						case 127:
							jc_charset = new String("ISO8859_6");
							break;
						case 126:
							jc_charset = new String("ISO8859_7");
							break;
						case 138:
							jc_charset = new String("ISO8859_8");
							break;
						case 148:
							jc_charset = new String("ISO8859_9");
							break;
						case 179:
							jc_charset = new String("ISO8859_13");
							break;
						case 226:
							jc_charset = new String("ISO8859_16");
							break;
						case 149:
							jc_charset = new String("EUC_KR");
							break;
						case 14:
						case 42:
						case 87:
						case 159:
							jc_charset = new String("EUC_JP");
							break;
						case 58:
							jc_charset = new String("EUC_CN");
							break;
						case 190:
						case 191:
						case 192:
							jc_charset = new String("UTF8");
							break;
						default:
							break;
					}
					if ( jc_charset != null )
					{
						return jc_charset;
					}
				}
			} // end for loop
		}	
	}
    // no ISO mapping found, try JIS
    lower = uc_s_charset_.indexOf( "JIS" );
    // Any name containing "JIS", with or without "ISO", maps to EUC_JP.
    if ( lower >= 0 )
	{
    	jc_charset = new String("EUC_JP");
		return jc_charset;
	}
    else  // not supported
	{
		pw_.println("####ERROR##### Unsupported character set <" + s_charset + ">");
        throw new DicomIOException("Unsupported character set <" + s_charset + ">");
	}
  }
  
  public void setAnatomicalRegion( DicomAttrValue anatomical_region )
  {
    anatomical_region_ = anatomical_region;
    anatomical_region_set_ = true;
  }

  /**
   * Returns null until setAnatomicalRegion is called; the same applies to getAnatomicalRegionCSQ.
   */
  public DicomAttrValue getAnatomicalRegion()
  {
    if ( anatomical_region_set_ )  
	{
       return anatomical_region_;
	}
    else  
	{
       return null;
    }
  }

  public void setAnatomicalRegionCSQ( DicomAttrValue anatomical_region_csq )
  {
    anatomical_region_csq_ = anatomical_region_csq;
    anatomical_region_csq_set_ = true;
  }

  public DicomAttrValue getAnatomicalRegionCSQ()
  {
    if ( anatomical_region_csq_set_ )  
	{
       return anatomical_region_csq_;
	}
    else  
	{
       return null;
    }
  }
}
