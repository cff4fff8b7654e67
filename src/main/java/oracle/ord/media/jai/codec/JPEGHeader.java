package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.image.codec.jpeg.JPEGQTable;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.RWUtils;

import sun.awt.image.codec.JPEGParam;

/**
 * Class to implement writeTables(), writeHeader(), and readHeader()
 * for JPEG header information.
 */
public class JPEGHeader
{
    public static final byte JPEG_QTABLESIZE = 64;  // number of elements in each table
    // SOF markers
    public static final int M_SOF0  = 0xc0; /* baseline sequential DCT */
    public static final int M_SOF1  = 0xc1; /* extended sequential DCT */
    public static final int M_SOF2  = 0xc2; /* progressive DCT */
    public static final int M_SOF3  = 0xc3;
    /**
     * Same value as M_DHT. The reader's switch treats 0xc4 as a Huffman table definition, so SOF4
     * never appears among the SOF cases.
     */
    public static final int M_SOF4  = 0xc4;

    public static final int M_SOF5  = 0xc5;
    public static final int M_SOF6  = 0xc6;
    public static final int M_SOF7  = 0xc7;

    public static final int M_JPG   = 0xc8;
    public static final int M_SOF9  = 0xc9;
    public static final int M_SOF10 = 0xca;
    public static final int M_SOF11 = 0xcb;
    /**
     * Same value as M_DAC. The reader treats 0xcc as arithmetic-coding conditioning, so SOF12 is
     * not listed with the SOF cases.
     */
    public static final int M_SOF12 = 0xcc;

    public static final int M_SOF13 = 0xcd;
    public static final int M_SOF14 = 0xce;
    public static final int M_SOF15 = 0xcf;

    public static final int M_SOF55 = 0xf7;

    public static final int M_DHT   = 0xc4; /* define Huffman tables    */
    public static final int M_DAC   = 0xcc; /* define arithmetic coding */

    // RST markers
    public static final int M_RST0  = 0xd0;
    public static final int M_RST1  = 0xd1;
    public static final int M_RST2  = 0xd2;
    public static final int M_RST3  = 0xd3;
    public static final int M_RST4  = 0xd4;
    public static final int M_RST5  = 0xd5;
    public static final int M_RST6  = 0xd6;
    public static final int M_RST7  = 0xd7;

    public static final int M_SOI   = 0xd8; /* beginning of image   */
    public static final int M_EOI   = 0xd9; /* end of image         */
    public static final int M_SOS   = 0xda; /* start of scan        */
    public static final int M_DQT   = 0xdb; /* define quant tables  */
    public static final int M_DNL   = 0xdc; /* define number of lines */
    public static final int M_DRI   = 0xdd; /* define restart interval */
    public static final int M_DHP   = 0xde; /* define hierarchical progress. */
    public static final int M_EXP   = 0xdf; /* expand reference image(s) */

    // APP markers
    public static final int M_APP0  = 0xe0;
    public static final int M_APP1  = 0xe1;
    public static final int M_APP2  = 0xe2;
    public static final int M_APP3  = 0xe3;
    public static final int M_APP4  = 0xe4;
    public static final int M_APP5  = 0xe5;
    public static final int M_APP6  = 0xe6;
    public static final int M_APP7  = 0xe7;
    public static final int M_APP8  = 0xe8;
    public static final int M_APP9  = 0xe9;
    public static final int M_APP10 = 0xea;
    public static final int M_APP11 = 0xeb;
    public static final int M_APP12 = 0xec;
    public static final int M_APP13 = 0xed;
    public static final int M_APP14 = 0xee;
    public static final int M_APP15 = 0xef;

    public static final int M_TEM   = 0x01;
    public static final int M_COM   = 0xfe; /* comment              */

    /**
     * This is the APP14 payload read: "Adobe" plus seven more bytes, the last being the transform
     * flag.
     */
    public static final int APP14LENGTH = 12;

    private SeekableStream      m_ins  = null;
    private OutputStream        m_outs = null;

    private DebugPrinter        m_debugPrinter = new DebugPrinter(3);

    private boolean             m_isProgressive = false;
    private int                 m_SOF_TYPE = M_SOF0;
    private int                 m_bitsofsample = 8;

    public boolean isProgressive()
    {
        return m_isProgressive;
    }

    int getSOFType()
    {
        return m_SOF_TYPE;
    }

    int getBitsOfSample()
    {
        return m_bitsofsample;
    }

    // the marker data map, the marker ID as key, and lists of marker data
    // as values
    private HashMap             m_markerMap = new HashMap();

    /**
     * This is the JFIF APP0 payload without a thumbnail: identifier, version, units, two densities
     * and thumbnail size.
     */
    public static final int APP0LENGTH = 14;

    /**
     * Creates New JPEGHeader.
     */
    public JPEGHeader()
    {
        this.m_ins  = null;
        this.m_outs = null;
    }

    /**
     * to reset the input stream to the start and close the output stream.
     */
    private void close() throws IOException
    {
        // Rewinds the input to the mark set by JPEGHeaderReader so the caller can read the image
        // from the start. Streams without mark support are left where parsing stopped.
        if ( this.m_ins != null ) {
            if ( this.m_ins.markSupported() ) {
                this.m_ins.reset();
            }
        }
        // The caller's output stream is closed here, so nothing more can be written to it after
        // writeTables or writeHeader.
        if ( this.m_outs != null ) {
            this.m_outs.close();
            this.m_outs = null;
        }
    }

    /**
     * to add the marker and associated data section to the marker map
     *
     * @param markerData the JPEGMarkerData object to be added
     */
    private void addMarkerToMap( JPEGMarkerData markerData )
    {
        // One list per marker ID keeps every occurrence in file order. The reader adds only APP1
        // and APP13.
        Integer key = new Integer( markerData.m_marker );
        Object  obj = this.m_markerMap.get( key );
        LinkedList lst = null;
        if ( obj == null ) {
            lst = new LinkedList();
        }
        else {
            lst = ( LinkedList )obj;
        }
        lst.add( markerData );
        this.m_markerMap.put( key, lst );
    }

    /**
     * to check the presence of marker 'app_marker' in the header.
     *
     * @param app_marker APPn marker ID
     * @returns boolean. true if the marker is present in the JPEG header.
     */
    public boolean hasMarkerData( int app_marker )
    {
        // This is true only for markers stored by addMarkerToMap, so other APPn markers report
        // false even when present.
        Integer key = new Integer( app_marker );
        return this.m_markerMap.containsKey( key );
    }

    /**
     * to get the marker data of marker type 'app_marker' in the header.
     *
     * @param app_marker APPn marker ID
     * @returns LinkedList. a copy of the list of JPEGMarkerData for the marker,
     *          or null if the marker is not present.
     */
    public LinkedList getMarkerData( int app_marker )
    {
        Integer key = new Integer(app_marker);
        Object     obj = this.m_markerMap.get(key);
        if ( obj != null ) {
            // Only the list is copied; the JPEGMarkerData elements are shared with this header.
            return ( LinkedList )(( LinkedList )obj).clone();
        }
        else {
            return null;
        }
    }

    // privately defined methods

    /**
     * to put the two bytes marker record to the output stream.
     *
     * @param  marker  the byte of the marker
     */
    private void writeMarker( int marker ) throws IOException
    {
        // Every marker is 0xFF followed by its code byte.
        this.m_outs.write( 0xff );
        this.m_outs.write( marker );
    }

    /**
     * Output a quantization table.
     * return the precision
     */
    private int writeQTable( JPEGQTable qtab, int which_tab ) throws IOException
    {
        if ( qtab == null ) {
            throw new RuntimeException("Quantization table empty for component: "+which_tab);
        }
        // Exactly 64 entries are read, so a shorter array throws ArrayIndexOutOfBoundsException.
        int[] tab = qtab.getTable();
        if ( tab == null ) {
            throw new RuntimeException("Quantization table empty for component: "+which_tab);
        }
        int i, pq=0;
        /* use 16-bit precision if any entry exceeds 255 */
        for (i=0; i<JPEG_QTABLESIZE; i++)
            if (tab[i] > 255)
                pq= 1;
        // Any entry above 255 forces 16-bit precision. Pq goes into the high nibble and the table
        // number into the low nibble of the byte after the length.
        this.writeMarker( M_DQT );
        // The length covers the 2-byte length field and the Pq/Tq byte, giving 67 for 8-bit
        // entries and 131 for 16-bit entries.
        RWUtils.writeUnsignedShort( this.m_outs, ( pq > 0 )?
                                    2*JPEG_QTABLESIZE+3:JPEG_QTABLESIZE+3 );

        /* data section length */
        this.m_outs.write( (which_tab+(pq<<4)) );      /* data element precision */
        // In 16-bit mode each entry goes out high byte first. write keeps only the low 8 bits of
        // its argument, so 300 becomes 0x01, 0x2C.
        for( i=0; i<JPEG_QTABLESIZE; i++ )
        {
            if( pq > 0 ) this.m_outs.write( tab[i] >> 8 );
            this.m_outs.write( tab[i] & 255 );
        }
        return (pq);
    }

    /**
     * Output a Huffman table.
     * assuming which_tab is in {0, 1, 2, 3, 16, 17, 18, 19}
     */
    private void writeHTable( JPEGHuffmanTable htab, int which_tab ) throws IOException
    {
        int i, index, count=0;
        short[] bits, values;
        writeMarker (M_DHT);

        /* compute length of this table */
        bits = htab.getLengths();
        if( bits == null )
        {
            throw new RuntimeException("Null bits table in Huffman Table: "+which_tab);
        }

        // bits[0] is unused, and bits[1..16] count the codes of length 1 to 16.
        for( i=1; i<17; i++ ) count += bits[i];

        // The segment length counts itself (2 bytes), the class/index byte and the 16 counts, as
        // well as the symbols. For example, 12 symbols give 31.
        RWUtils.writeUnsignedShort( this.m_outs, count+2+1+16 );
        /* data section length */

        this.m_outs.write(which_tab);		  /* this is output table index */

        for( i=1; i<17; i++ ) this.m_outs.write(bits[i]); /* write the code len freq bits[] */
        /* output symbols */

        values  = htab.getSymbols();
        // Only the first count symbols are written, so a longer symbols array is accepted.
        if ( values==null || values.length < count ) {
            throw new RuntimeException("Error in symbols of Huffman Table: "+which_tab);
        }

        for( index=0; index<count; index++ )
            this.m_outs.write(values[index]);	/* write the code value[] */
    }

    // publicly declared methods

    /**
     * To write out the JPEG tables from the JPEGDecodeParam.
     * @param  jpegDecodeParam a JPEGDecodeParam object contains the tables information.
     * @param  outputStream an OutputStream to write the JPEG tables into
     */
    public void writeTables( JPEGDecodeParam jpegDecodeParam,
                             OutputStream     outputStream ) throws IOException
    {
        if ( outputStream == null ) {
            throw new RuntimeException("JPEG header output stream empty");
        }
        this.m_outs = outputStream;
        // check whether tables are written
        boolean[] tableWritten = null;
        // The output is an abbreviated stream of SOI, the DQT and DHT segments, then EOI, with no
        // frame or scan.
        this.writeMarker( M_SOI );
        tableWritten = new boolean[4];
        // flag if a table has been written
        int c = 0;
        int i;
        for( i=0; i<4; i++ ) tableWritten[i] = false;
        // Components that share a quantization table emit it only once. Mappings must be 0-3, or
        // tableWritten is indexed out of range.
        for( i=0; i<jpegDecodeParam.getNumComponents(); i++)
        {
            c = jpegDecodeParam.getQTableComponentMapping(i);
            if( tableWritten[c] == false ) {
                tableWritten[c] = true;
                this.writeQTable( jpegDecodeParam.getQTable(c), c );
            }
        }
        for( i=0; i<4; i++)
        {
            // DC and AC tables
             JPEGHuffmanTable dch = jpegDecodeParam.getDCHuffmanTable(i);
             if( dch != null ) this.writeHTable( dch, i );

             JPEGHuffmanTable ach = jpegDecodeParam.getACHuffmanTable(i);
             // AC tables carry class 1 in the high nibble, so AC table i goes out as index 16+i
             // and DC table i as i.
             if( ach != null ) this.writeHTable( ach, 16+i );
        }

        this.writeMarker( M_EOI );
        this.close();

        return;
    }

    /**
     * To write out the JPEG header info from the JPEGDecodeParam.
     * @param  jpegDecodeParam a JPEGDecodeParam object contains the header information.
     * @param  outputStream an OutputStream to write the JPEG header into
     */
    public void writeHeader( JPEGDecodeParam jpegDecodeParam,
                             OutputStream     outputStream ) throws IOException
    {
        // A null param writes nothing and leaves outputStream open.
        if ( jpegDecodeParam == null ) {
            return;
        }
        if ( outputStream == null ) {
            throw new RuntimeException( "JPEG header output stream empty" );
        }
        this.m_outs = outputStream;
        // The layout is height and width as unsigned shorts, color ID, component count, a validity
        // byte, restart interval, four Q table slots, four Huffman slots, per-component bytes,
        // then 17 marker slots. It is not JPEG marker syntax.
        RWUtils.writeUnsignedShort( this.m_outs, jpegDecodeParam.getHeight() );
        RWUtils.writeUnsignedShort( this.m_outs, jpegDecodeParam.getWidth() );
        this.m_outs.write( jpegDecodeParam.getEncodedColorID() );
        this.m_outs.write( jpegDecodeParam.getNumComponents() );
        int m_imageInfoValid = 0x01;
        int m_tableInfoValid = 0x01;
        if ( jpegDecodeParam.isImageInfoValid() == false ) {
            m_imageInfoValid = 0x00;
        }
        if ( jpegDecodeParam.isTableInfoValid() == false ) {
            m_tableInfoValid = 0x00;
        }
        // The image-info flag goes in the high nibble and the table-info flag in the low nibble,
        // giving 0x11 when both are valid and 0x10 when only image info is.
        this.m_outs.write(( m_imageInfoValid << 4 ) | m_tableInfoValid );
        RWUtils.writeUnsignedShort( this.m_outs, jpegDecodeParam.getRestartInterval() );
        m_debugPrinter.print( "Basic info written" );
        int[]          qtab;
        JPEGQTable     qt;
        JPEGHuffmanTable dc, ac;
        int t;
        // write the quantization tables
        for ( t = 0; t < 4; t++ ) {
            // Each slot is a count byte, 0 or 64, followed by that many unsigned shorts, so a
            // present table takes 129 bytes.
            qt     = jpegDecodeParam.getQTable( t );
            if ( qt == null ) {
                this.m_outs.write( 0 );
            }
            else {
                qtab = qt.getTable();
                if ( qtab == null ) {
                    this.m_outs.write( 0 );
                }
                else {
                    this.m_outs.write( JPEG_QTABLESIZE );
                    for ( int i = 0; i < JPEG_QTABLESIZE; i++ ) {
                        RWUtils.writeUnsignedShort( this.m_outs, qtab[i] );
                    }
                }
            }
        }
        // Write the Huffman tables
        for ( t = 0; t < 4; t++ ) {
            dc = jpegDecodeParam.getDCHuffmanTable( t );
            ac = jpegDecodeParam.getACHuffmanTable( t );
            // A slot is written only when both the DC and AC tables exist. Otherwise a lone 0 byte
            // is written and a single table of the pair is dropped.
            if ( dc == null  || ac == null ) {
                this.m_outs.write( 0 );
            }
            else {
                this.m_outs.write( 1 );
                short[] dcBits = dc.getLengths();
                // Each array is preceded by its length as an unsigned short and written as one
                // byte per element.
                RWUtils.writeUnsignedShort( this.m_outs, dcBits.length );
                for ( int i = 0; i < dcBits.length; i++ ) {
                    this.m_outs.write( dcBits[i] );
                }
                short[] dcSymbols = dc.getSymbols();
                RWUtils.writeUnsignedShort( this.m_outs, dcSymbols.length );
                for ( int i = 0; i < dcSymbols.length; i++ ) {
                    this.m_outs.write( dcSymbols[i] );
                }
                short[] acBits = ac.getLengths();
                RWUtils.writeUnsignedShort( this.m_outs, acBits.length );
                for ( int i = 0; i < acBits.length; i++ ) {
                    this.m_outs.write( acBits[i] );
                }
                short[] acSymbols = ac.getSymbols();
                RWUtils.writeUnsignedShort( this.m_outs, acSymbols.length );
                for ( int i = 0; i < acSymbols.length; i++ ) {
                    this.m_outs.write( acSymbols[i] );
                }
            }
        }
        // Write the Component information
        for ( int i = 0; i < jpegDecodeParam.getNumComponents(); i++ ) {
            this.m_outs.write( jpegDecodeParam.getQTableComponentMapping( i ));
            int dC = jpegDecodeParam.getDCHuffmanComponentMapping( i );
            int aC = jpegDecodeParam.getACHuffmanComponentMapping( i );
            // Nibble packing needs both selectors in 0-15; for example, DC 1 and AC 1 give 0x11.
            this.m_outs.write(( dC << 4 ) | aC );
            int horizontalSubsampling = jpegDecodeParam.getHorizontalSubsampling( i );
            int verticalSubsampling   = jpegDecodeParam.getVerticalSubsampling( i );
            // The same nibble rule applies to sampling factors, so 2x1 gives 0x21.
            this.m_outs.write(( horizontalSubsampling << 4 ) | verticalSubsampling );
        }

        // Write the data for markers from APP0 to APP15 & COM
        byte[][] data = null;
        int c = 0;
        // Slots 0-15 are APP0-APP15 and slot 16 is COM. Each slot gives a segment count, then each
        // segment's length and bytes, with 0 for a missing list or a null segment.
        for ( int i = 0; i < 17; i++ ) {
            int markerCode = M_COM;
            if ( i < 16 ) {
                markerCode = ( JPEGHeader.M_APP0 + i );
            }
            if(( data = jpegDecodeParam.getMarkerData( markerCode )) == null ) {
                RWUtils.writeUnsignedShort( this.m_outs, 0 );
                continue;
            }
            RWUtils.writeUnsignedShort( this.m_outs, data.length );
            for ( int j = 0; j < data.length; j++ ) {
                if ( data[j] == null ) {
                    RWUtils.writeUnsignedShort( this.m_outs, 0 );
                }
                else {
                    RWUtils.writeUnsignedShort( this.m_outs, data[j].length );
                    for ( int k = 0; k < data[j].length; k++ ) {
                        this.m_outs.write( data[j][k] );
                    }
                }
            }
        }

        this.close();
        return;
    }

    /**
     * It reads the JPEG header and returns it as a JPEGDecodeParam.
     */
    public JPEGDecodeParam readHeader( InputStream inputStream ) throws IOException
    {
        // The argument must really be a SeekableStream, or this cast fails. APP1/APP13 records
        // keep a reference to this stream together with file offsets.
        this.m_ins = ( SeekableStream )inputStream;
        JPEGDecodeParam decodeParam = ( new JPEGHeaderReader( this.m_ins )).readJPEGHeader();
        this.close();

        return decodeParam;
    }

    /**
     * It returns a default JFIF APP0 marker.
     */
    public static byte[] createDefaultAPP0Marker()
    {
        byte[] data = new byte[JPEGHeader.APP0LENGTH];
        data[0]  =  ( byte )0x4A; /* "JFIF" */
        data[1]  =  ( byte )0x46;
        data[2]  =  ( byte )0x49;
        data[3]  =  ( byte )0x46;
        data[4]  =  ( byte )0x00;
        data[5]  =  ( byte )0x01; /* 1.1 version */
        data[6]  =  ( byte )0x01;
        data[7]  =  ( byte )0x00; /* no density units */
        data[8]  =  ( byte )0x00; /* X and Y density of 1 */
        data[9]  =  ( byte )0x01;
        data[10] =  ( byte )0x00;
        data[11] =  ( byte )0x01;
        data[12] =  ( byte )0x00; /* no thumbnail */
        data[13] =  ( byte )0x00;

        return data;
    }

    /**
     * JPEGHeader Reader class
     * This class reads in the information from the JPEG file.
     */
    private class JPEGHeaderReader
    {
        /**
         * Creates New JPEGHeaderReader.
         */
         JPEGHeaderReader( SeekableStream ins ) throws IOException
         {
             m_ins = ins;
             if ( m_ins.markSupported() ) {
                 // reset() in close() returns to this point. Under the InputStream contract the
                 // mark may be lost once more than 3000 bytes are read past it.
                 m_ins.mark( 3000 ); // read limit for the later reset
             }
         }

        /**
         * read the JPEG header into a JPEGDecodeParam and return it.
         */
        JPEGDecodeParam readJPEGHeader() throws IOException
        {
            m_debugPrinter.print( "Start to read JPEG Header..." );
            try {
                int m = m_ins.readUnsignedByte();
                marker = m_ins.readUnsignedByte();
                if ( !( m == 0xff && marker == M_SOI ))
                {
                    throw new ImageFormatException( "Image is not in JPEG format" ); /* not a SOI */
                }
                // Parsing ends at the first SOS or EOI, and entropy-coded data after SOS is never
                // read.
                while ( hasReachedSOS == false &
                       hasReachedEOI == false ) { /* main parse loop */
                    // Skip to the next 0xFF, then past any fill 0xFF bytes. A following 0x00 is a
                    // stuffed byte, not a marker, and is ignored.
                    marker = 0;
                    while ( marker != 0xff )
                     marker = m_ins.readUnsignedByte();
                    while ( marker == 0xff )
                      marker = m_ins.readUnsignedByte();
                    if ( marker != 0 ) { /* if marker is not stuffed 0x00 */
                        m_debugPrinter.print( "Marker: "+Integer.toHexString(marker) );
                        switch ( marker )
                        {
                        case M_SOI:		/* SOI */
                            throw new ImageFormatException( "SOI duplicated" );
                        case M_EOI:		/* EOI */
                            marker = 0;
                            hasReachedEOI = true;
                            break;
                        case M_DQT:		/* DQT */
                            readDQT();
                            break;
                        case M_DRI:		/* DRI */
                            // A DRI segment is always 4 bytes: the length field plus a two-byte
                            // interval.
                            blockLength = m_ins.readUnsignedShort();
                            if ( blockLength != 4 )
                            {
                                throw new ImageFormatException( "Error in DRI marker length" );
                            }
                            imRestartInterval = m_ins.readUnsignedShort();
                            sawDRI = true;
                            break;
                        case M_APP0:		/* JFIF APP0 marker */
                            readAPP0();
                            break;
                        case M_APP14:  // Adobe marker
                            readAPP14();
                            break;
                        // APP1 and APP13 payloads are not copied. The record keeps the stream, the
                        // offset just past the length field and the payload length, and then the
                        // payload is skipped. Repeated segments are appended in file order.
                        case M_APP1:      // keep the location of the whole marker data
                        case M_APP13:
                            blockLength = m_ins.readUnsignedShort();
                            blockLength -= 2;
                            if ( blockLength < 0 ) {
                                throw new ImageFormatException( "Bad block length in APP marker "+Integer.toHexString(marker) );
                            }
                            addMarkerToMap( new JPEGMarkerData( marker,
                                                                m_ins,
                                                                m_ins.getFilePointer(),
                                                                blockLength ));
                            m_ins.skip( blockLength );
                            break;
                        case M_DHT:		/* DHT */
                            readDHT();
                            break;
                        case M_SOF0:			/* SOF0 */
                        case M_SOF1:			/* SOF1 */
                        case M_SOF2:			/* SOF2 */
                        case M_SOF3:			/* SOF3 */
                        case M_SOF5:			/* SOF5 */
                        case M_SOF6:			/* SOF6 */
                        case M_SOF7:			/* SOF7 */
                        case M_SOF9:			/* SOF9, sequential arithmetic coding */
                        case M_SOF10:			/* SOF10, progressive arithmetic coding */
                        case M_SOF11:			/* SOF11, sequential lossless arithmetic coding */
                        case M_SOF13:			/* SOF13, differential sequential arithmetic coding */
                        case M_SOF14:			/* SOF14, differential progressive arithmeticc oding */
                        case M_SOF15:			/* SOF15, differential lossless arithmetic coding */
                        case M_SOF55:
                            readSOF();
                            // This is set after readSOF so that a second SOF throws before the
                            // recorded type changes.
                            m_SOF_TYPE = marker;
                            break;
                        case M_DAC:			/* define arithmetic coding */
                            blockLength = m_ins.readUnsignedShort();
                            if ( blockLength >= 2 ) {
                                m_ins.skip( blockLength-2 );
                            }
                            else {
                                throw new ImageFormatException( "Bad block length in DAC marker" );
                            }
                            break;
                        case M_SOS:			/* SOS */
                            readSOS();
                            break;
                        case M_RST0:			/* RST0 */
                        case M_RST1:			/* RST1 */
                        case M_RST2:			/* RST2 */
                        case M_RST3:			/* RST3 */
                        case M_RST4:			/* RST4 */
                        case M_RST5:			/* RST5 */
                        case M_RST6:			/* RST6 */
                        case M_RST7:			/* RST7 */
                        // RSTn and TEM have no length field, so nothing is skipped.
                        case M_TEM:			/* marker which has no parameters */
                            break;
                        default:
                            {
                                // Unhandled markers are assumed to carry a length field, and their
                                // segments are skipped.
                                blockLength = m_ins.readUnsignedShort();
                                if ( blockLength < 2 ) {
                                    throw new ImageFormatException( "Bad block length in marker "+Integer.toHexString(marker) );
                                }
                                m_ins.skip( blockLength-2 );
                                break;
                            }
                        }
                    }
                }
                // Parsing is done.
                // Now obtain the colorID and fill in myParam, which
                // will be returned.

                m_debugPrinter.print( "Getting the colorID..." );
                int colorID = getColorID();
                myParam = new JPEGParam( colorID, imNumComponents );

                setupDecodeParam();
            }
            catch ( ImageFormatException ife ) {
                m_debugPrinter.print( ife );
                throw ife;
            }
            return myParam;
        }

        // Local Class Globals
        boolean sawSOI       = true;
        boolean sawSOF       = false;
        boolean sawJFIFMarker = false;
        boolean sawAdobeMarker = false;
        boolean sawQT        = false;
        boolean sawHT        = false;
        boolean sawDRI       = false;
        boolean hasReachedSOS = false;
        boolean hasReachedEOI = false;
        int marker = 0;
        int blockLength = 0;

        int compInfo[][] = new int[0][0];

        int[] JFIFAPP0ID = {0x4a, 0x46, 0x49, 0x46, 0x00}; //JFIF

        JPEGParam myParam = null;

        // Local Class Methods

        private void readSOF()  throws IOException
        {
            if ( sawSOF ) {
                throw new ImageFormatException( "SOF duplicated" ); /* multiple SOFs */
            }
            // Only SOF2 and SOF10 count as progressive.
            if( marker==M_SOF2 || marker==M_SOF10) {
              m_isProgressive= true;
            }
            blockLength = m_ins.readUnsignedShort();   	/* Lf */
            imPrecision = m_ins.readUnsignedByte();    	/* P */
            imHeight = m_ins.readUnsignedShort();        /* Y */
            imWidth = m_ins.readUnsignedShort();       	/* X */
            imNumComponents = m_ins.readUnsignedByte();	/* Nf */
            // Lf counts itself (2), P (1), Y (2), X (2) and Nf (1), and the rest must be 3 bytes
            // per component. For example, 3 components need Lf = 17.
            blockLength -= 8;

            if ( imHeight < 0 || imWidth < 0 || imNumComponents < 0) {
                throw new ImageFormatException( "Empty image" );
            }
            if ( blockLength != imNumComponents*3 ) {
                throw new ImageFormatException( "Bad length in SOF header" );
            }

            // There is one row per SOF component, and columns 4 and 5 stay 0 until an SOS fills
            // them.
            compInfo = new int[imNumComponents][6];

            for ( int ci = 0; ci < imNumComponents; ci++ ) {
                compInfo[ci] = new int[6];
                compInfo[ci][0] = m_ins.readUnsignedByte();		/* Component Id Ci */
                int c = m_ins.readUnsignedByte();		/* H/V sampling factor: Hi in high nibble, Vi in low nibble */
                compInfo[ci][1] = ( c >> 4 ) & 0x0f;     		/* Hi */
                compInfo[ci][2] = c & 0xf;               		/* Vi */
                compInfo[ci][3] = m_ins.readUnsignedByte();		/* Tqi, the quantization table selector */
            }
            m_bitsofsample= this.imPrecision;
            sawSOF = true;
        }

        private void readSOS() throws IOException
        {
            if ( !sawSOF ) {
                throw new ImageFormatException( "no SOF marker found" );
            }

            // SOS
            blockLength = m_ins.readUnsignedShort();
            int selectedCompCount = m_ins.readUnsignedByte();
            // This bounds the loop below so that compInfo is never indexed past the components
            // declared by SOF.
            if ( selectedCompCount > imNumComponents || selectedCompCount > compInfo.length ) {
                throw new ImageFormatException( "Bad component count in SOS marker" );
            }
            // Selectors are stored by position in the scan, not matched by component ID; the ID
            // byte is read and discarded.
            for ( int ci = 0; ci < selectedCompCount; ci++ ) {
                m_ins.readUnsignedByte();
                int tableSelector = m_ins.readUnsignedByte();
                compInfo[ci][4] = ( tableSelector >> 4 ) & 0x0f;
                compInfo[ci][5] = tableSelector & 0xf;
            }
            // Ls counts itself, Ns, two bytes per component and three bytes for Ss, Se and Ah/Al,
            // so 3 components need Ls = 12. The check runs after the selectors are read, and the
            // last three bytes stay unread because parsing stops at this marker.
            if ( blockLength != ( selectedCompCount*2 )+6 ) {
                throw new ImageFormatException( "Bad block length in SOS marker" );
            }
            // Ss, Se, Ah and Al are not read
            hasReachedSOS = true;
        }

        private void readDHT() throws IOException
        {
            short bits[] = null;
            short values[] = null;

            // DHT
            blockLength = m_ins.readUnsignedShort();  /* Lf */
            if( blockLength < 2 )
            {
                throw new ImageFormatException( "Bad block length in DHT marker" );
            }
            blockLength -= 2;

            bits = new short [17];
            values = new short [256];
            // One DHT segment may define several tables, and this loop consumes them until the
            // length is used up.
            while ( blockLength > 0 )
            {
                int index = m_ins.readUnsignedByte();		/* Index to this Huffman table */
                int count = 0;
                boolean ac = false;
                bits[0] = 0;
                for ( int ci = 1; ci < 17; ci++ ) {
                    bits[ci] = ( short )m_ins.readUnsignedByte();
                    count += bits[ci];
                }
                // This accounts for one class/index byte plus the 16 code-length counts.
                blockLength -= 17;

                // This is checked before the symbols are read, so a count larger than the rest of
                // the segment fails here instead of reading into the next marker.
                if (count > 256 || count > blockLength)
                {
                    throw new ImageFormatException( "Error in Huffman table" ); /* bad table size */
                }
                for ( int ci = 0; ci < count; ci++ ) {
                    values[ci] = ( short )m_ins.readUnsignedByte();
                }
                blockLength -= count;
                // Bit 4 of the index byte marks an AC table, so 0x11 becomes AC table 1 and 0x01
                // becomes DC table 1.
                if (( index & 0x10 ) != 0 ) { /* is AC or DC table? */
                    ac    = true;
                    index -= 16;
                }
                else {
                    ac    = false;
                }

                if ( index < 0 | index > 3 ) {
                    throw new ImageFormatException( "Huffman table index error" );
                }
                if ( ac ) {
                    acTables[index] = new JPEGHuffmanTable( bits, values );
                }
                else {
                    dcTables[index] = new JPEGHuffmanTable( bits, values );
                }
            }
            sawHT = true;
       }

        private void readDQT() throws IOException
        {
            // DQT
            blockLength = m_ins.readUnsignedShort();   // Lq
            if( blockLength < 2 )
            {
                throw new ImageFormatException( "Bad block length in DQT marker" );
            }
            blockLength -= 2;

            int Pq               = 0; //  0 for 8 bit tables; 1 for 16 bit tables
            int Tq = 0; // index of quantization table being defined

            int[] tempQTable = new int[JPEG_QTABLESIZE];
            while ( blockLength > 0 ) {
                int QT = m_ins.readUnsignedByte();
                Pq = QT >> 4;               // high nibble of QT
                Tq = QT & 0x0f;             // low nibble of QT
                // Only tables 0-3 exist, and any Pq other than 0 is read as 16-bit.
                if ( Tq >= 4 ) {
                    throw new ImageFormatException( "Quantization table error" );
                }
                for ( int k = 0; k < JPEG_QTABLESIZE; k++ ) {
                    if ( Pq == 0 ) {
                        tempQTable[k] = m_ins.readUnsignedByte();
                    }
                    else {
                        tempQTable[k] = m_ins.readUnsignedShort();
                    }
                }
                qTables[Tq] = new JPEGQTable( tempQTable );

                // Each table costs one Pq/Tq byte plus 64 one-byte entries, and 16-bit tables cost
                // 64 bytes more. For example, Lq = 132 leaves 130, which is two 8-bit tables of 65
                // each, and the loop ends at 0.
                blockLength -= ( 65 );
                if ( Pq != 0 ) {
                    blockLength -= JPEG_QTABLESIZE;
                }
            }
            sawQT = true;
        }

        private void readAPP0() throws IOException
        {
            boolean JFIFSig = true;

            // JFIF APP0
            blockLength = m_ins.readUnsignedShort();
            blockLength -= 2;
            if( blockLength < 0 )
            {
                throw new ImageFormatException( "Bad block length in APP0 marker" );
            }
            // Payloads shorter than 14 bytes are skipped without a signature check, and
            // sawJFIFMarker stays false.
            if( blockLength >= JPEGHeader.APP0LENGTH )
            {
                int k = 0;
                while ( k < 5 ) {
                    // The shared marker field holds signature bytes here. The main loop sets
                    // marker to 0 before its next scan, so the overwritten value is not used
                    // again.
                    marker = m_ins.readUnsignedByte();
                    if ( marker != JFIFAPP0ID[k] ) {
                        JFIFSig = false;
                        break;
                    }
                    k++;
                }
                // On a mismatch at position k, bytes 0..k have been consumed, so a first-byte
                // mismatch uses 1 byte.
                if ( JFIFSig == false ) {
                    blockLength -= ( k+1 );
                }
                else {
                    // read in all 14 bytes of the marker
                    app0Marker = JPEGHeader.createDefaultAPP0Marker();
                    for ( int i = 5; i < JPEGHeader.APP0LENGTH; i++ ) {
                        app0Marker[i] = ( byte )m_ins.readUnsignedByte();
                    }
                    blockLength -= JPEGHeader.APP0LENGTH;
                    sawJFIFMarker = true;
                }
            }
            m_ins.skip( blockLength );
        }

        // Adobe segment: its transform flag decides the color space
        int adobeTransform = 0;
        private void readAPP14() throws IOException
        {
            // Adobe APP14
            blockLength = m_ins.readUnsignedShort();
            blockLength -= 2;
            byte[] adobe = new byte[JPEGHeader.APP14LENGTH];

            // Shorter payloads are skipped whole and sawAdobeMarker stays false. Only "Adobe" in
            // the first five bytes is checked, and byte 11 is the transform flag read by
            // getColorID.
            if( blockLength >= JPEGHeader.APP14LENGTH)
            {
                for( int k = 0; k < JPEGHeader.APP14LENGTH; k++ )
                {
                    adobe[k] = ( byte )m_ins.readUnsignedByte();
                }
                blockLength -= JPEGHeader.APP14LENGTH;
                if ( adobe[0] == 'A' && adobe[1] == 'd' && adobe[2] == 'o' && adobe[3] == 'b' && adobe[4] == 'e' ) {
                    sawAdobeMarker = true;
                    // byte is signed, so flag values 128-255 come out negative and fall into the
                    // default cases in getColorID.
                    adobeTransform = adobe[11];
                }
            }
            if ( blockLength >  0 ) {
                m_ins.skip( blockLength );
            }
            else {
                // Only a length field below 2 reaches this point, since 12 bytes are subtracted
                // only when at least 12 remain.
                if ( blockLength < 0 ) {
                    throw new ImageFormatException( "Bad block length in APP14 marker" );
                }
            }
        }

        /*
         * getColorID(): the color ID for the JPEGParam
         */
        private int getColorID()
        {
            int colorID = 0;

            switch( imNumComponents )
            {
            case 1:
                colorID = 1; // gray
                break;

            // For three components a JFIF marker wins over an Adobe marker. Without either marker
            // the component IDs decide, and unknown IDs default to YCbCr.
            case 3:
                if ( sawJFIFMarker ) {
                    colorID = 3; // YCbCr
                }
                else if ( sawAdobeMarker ) {
                    switch ( adobeTransform ) {
                    case 0:
                        colorID = 2; // RGB
                        break;
                    case 1:
                        colorID = 3; // YCbCr
                        break;
                    default:
                        // don't know what it is
                        colorID = 3; // YCbCr
                        break;
                    }
                }
                else {
                    // compInfo has three rows here because readSOF sized it from imNumComponents.
                    int c1 = compInfo[0][0];
                    int c2 = compInfo[1][0];
                    int c3 = compInfo[2][0];

                    if ( ( c1 == 1 ) & ( c2 == 2 ) & ( c3 == 3 ) ) {
                        colorID = 3; // YCbCr
                    }
                    else if ( ( c1 == 82 ) & ( c2 == 71 ) & ( c3 == 66 ) ) {
                        colorID = 2; // RGB, ASCII 'R', 'G', 'B'
                    }
                    else if ( ( c1 == 89 ) & ( c2 == 67 ) & ( c3 == 99 ) ) {
                        colorID = 5; // YCC
                    }
                    else {
                        // don't know what it is
                        colorID = 3; // YCbCr
                    }
                }
                break;
            // Without an Adobe marker every branch below gives CMYK. With one, any transform other
            // than 0 gives YCCK.
            case 4:
                if ( sawAdobeMarker ) {
                    switch ( adobeTransform ) {
                    case 0:
                        colorID = 4; // CMYK
                        break;
                    case 2:
                        colorID = JPEGDecodeParam.COLOR_ID_YCCK;
                        break;
                    default:
                        colorID = JPEGDecodeParam.COLOR_ID_YCCK;
                        break;
                    }
                }
                else {
                    int c1 = compInfo[0][0];
                    int c2 = compInfo[1][0];
                    int c3 = compInfo[2][0];
                    int c4 = compInfo[3][0];

                    if ( ( c1 == 1 ) & ( c2 == 2 ) & ( c3 == 3 ) & ( c4 == 4 ) ) {
                        colorID = 4; // CMYK
                    }
                    else if ( ( c1 == 82 ) & ( c2 == 71 ) & ( c3 == 66 ) & ( c4 == 65 ) ) {
                        colorID = 4; // CMYK
                    }
                    else if ( ( c1 == 89 ) & ( c2 == 67 ) & ( c3 == 99 ) & ( c4 == 65 ) ) {
                        colorID = 4; // CMYK
                    }
                    else {
                        // don't know what it is
                        colorID = 4; // CMYK
                    }
                }
                break;

            // Component counts other than 1, 3 and 4 return 0, including 0 components when no SOF
            // was seen.
            default: // initialized to unknown, so don't handle this
                break;
            }
            return colorID;
       }

        /*
         * setupDecodeParam(): method to set up the JPEGDecodeParam
         *
         * compInfo structure
         *  int[0] component identifier
         *  int[1] Horizantal Sampling Factor
         *  int[2] Vertical Sampling Factor
         *  int[3] Quantization Table Selector
         *  int[4] DC Huffman Table Selector
         *  int[5] AC Huffman Table Selector
         *
         */
        private void setupDecodeParam()
        {
            int i, j;

            // store the JFIF APP0 marker
            if ( sawJFIFMarker ) {
                byte[][] data = new byte[1][];
                data[0] = app0Marker;
                myParam.setMarkerData( JPEGHeader.M_APP0, data );
            }

            for ( i = 0; i < 4; i++ ) {
                // set up AC DC huffman tables
                if ( sawHT ) {
                    // Indices that were never defined hold null, and the null is passed on as is.
                    myParam.setACHuffmanTable( i, acTables[i] );
                    myParam.setDCHuffmanTable( i, dcTables[i] );
                }
                // Set the Quantization Tables...
                if ( sawQT ) {
                    myParam.setQTable( i, qTables[i] );
                }
            }

            // set up image info
            if ( hasReachedEOI ){
                // Reaching EOI means the loop ended before any SOS, as with the tables-only stream
                // writeTables produces, so the image fields are marked invalid.
                myParam.setImageInfoValid( false );
            }
            else {
                myParam.setImageInfoValid( true );
            }

            if ( sawSOF ) {
                // restore data we've already read
                myParam.setWidth( this.imWidth );
                myParam.setHeight( this.imHeight );

                int maxH = 0;
                int maxV = 0;
                for ( j = 0; j < imNumComponents; j++ ) {
                    if ( compInfo[j][1] > maxH ) {
                        maxH = compInfo[j][1];
                    }
                    if ( compInfo[j][2] > maxV ) {
                        maxV = compInfo[j][2];
                    }
                }

                if ( imNumComponents != 0 ) {
                    // A zero maximum means every component declared 0 for that sampling factor.
                    if ( maxH == 0 || maxV == 0 ) {
                         throw new ImageFormatException( "JPEG Param, 0 sub_sample factors" );
                    }
                }
                for ( i = 0; i < imNumComponents; i++ ) {
                    myParam.setQTableComponentMapping( i, compInfo[i][3] );
                    myParam.setHorizontalSubsampling( i, compInfo[i][1] );
                    myParam.setVerticalSubsampling( i, compInfo[i][2] );
                    // Huffman mappings come only from an SOS, so a stream ending at EOI leaves
                    // them unset.
                    if ( hasReachedSOS ) {
                        // set the DC/AC huffman table mapping from SOS
                        myParam.setDCHuffmanComponentMapping( i, compInfo[i][4] );
                        myParam.setACHuffmanComponentMapping( i, compInfo[i][5] );
                    }
                }
            }
            if ( sawDRI ) {
                // Without DRI the restart interval keeps whatever JPEGParam starts with.
                myParam.setRestartInterval( imRestartInterval );
            }
        }

        /**
         * JPEGHeader.JPEGHeaderReader class fields
         */
        int                    imHeight = 0;
        int                    imWidth = 0;
        int                    imPrecision = 0;
        int                    imNumComponents = 0;

        JPEGHuffmanTable[]     acTables = new JPEGHuffmanTable[4];
        JPEGHuffmanTable[]     dcTables = new JPEGHuffmanTable[4];
        JPEGQTable[]           qTables = new JPEGQTable[4];

        /**
         * This stays empty until a JFIF APP0 is read, and setupDecodeParam stores it only when
         * sawJFIFMarker is set.
         */
        byte[] app0Marker = new byte[0];
        int imRestartInterval = 0;
    }
}
