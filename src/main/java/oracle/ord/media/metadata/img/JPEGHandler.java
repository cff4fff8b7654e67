package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JPEGHeader;
import oracle.ord.media.jai.codec.JPEGMarkerData;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * The JPEG handler class reads and writes metadata in a JPEG image
 * file.
 * <br><br>
 * Using this handler on an invalid image file throws a
 * RuntimeImgException.
 */
public class JPEGHandler extends ImgHandler
{
  private static final byte[] EXIF_COOKIE =
    {0x45, 0x78, 0x69, 0x66, 0x00, 0x00};
  private static final byte [] XMP_COOKIE =
    {0x68, 0x74, 0x74, 0x70, 0x3A, 0x2F, 0x2F, 0x6E, 0x73, 0x2E, 0x61, 0x64,
     0x6F, 0x62, 0x65, 0x2E, 0x63, 0x6F, 0x6D, 0x2F, 0x78, 0x61, 0x70, 0x2F,
     0x31, 0x2E, 0x30, 0x2F, 0x00};
  // IPTC (2) | EXIF (4) | XMP (8)
  private static final int MY_META = 14;

  private static DebugPrinter debugPrinter = new DebugPrinter(3);

  private int m_bufferSize = 8*1024;

/**
 * The method returns the format name.
 *
 * @return the format name "JPEG".
 */
  @Override
  public String getFormatName()
  {
    return "JPEG";
  }

  /**
   * The method returns a list of XMLDocument that contains all metadata in
   * a JPEG stream.
   *
   * @param instream an instream input stream that contains the metadata
   * @param metaType an integer that indicates which metadata to be returned.
   *        The 2, 4, 8 bits of metaType are IPTC, EXIF, or XMP.
   * @return a returned list of XMLDocument metadata objects.
   *         If no metadata exists, or the format type
   *         does not exist, the list size is 0.
   * @exception IOException when an IO error occurs in reading the stream
   */
  @Override
  public List getMetadata(SeekableStream instream, int metaType)
       throws IOException
  {
    XMLDocument metaXML = null;
    List metaList = new LinkedList();

    // Make sure at least one of the input metadata types is supported
    if(!Utils.supportsMetadataType(MY_META, metaType))
    {
      // whatever type of metadata we support is NOT supported by this call.
      // Just return, the metaList will have 0 elements
      return metaList;
    }

    // Only supported metadata types are returned
    // Look for all three, but only return the ones we support
    boolean lExif = ((0 != (metaType & 4)) ? true : false);
    boolean lIptc = ((0 != (metaType & 2)) ? true : false);
    boolean lXmp = ((0 != (metaType & 8)) ? true : false);

    try
    {
      // Read the entire JPEG header in one shot
      JPEGHeader header = new JPEGHeader();
      header.readHeader(instream);
      // Check for an IPTC block
      if(lIptc && header.hasMarkerData(JPEGHeader.M_APP13))
      {
        byte [] iptcBytes =
          IPTCMetadata.createFromApp13Markers(
            header.getMarkerData(JPEGHeader.M_APP13)).getData();

        if(null != iptcBytes) // found one
        {
          // wrap in a seekable stream
          ByteArraySeekableStream iptcStream =
            new ByteArraySeekableStream(iptcBytes);
          // call the IPTC metadata parser
          MetaHandler iptcHandler =
            MetaHandlerFactory.createMetaHandler(2, 2);

          metaXML = iptcHandler.getMetadata(iptcStream);
          if(null != metaXML)
            metaList.add(metaXML);
        }
      }
      // Check for an EXIF or XMP block
      if((lExif || lXmp) && header.hasMarkerData(JPEGHeader.M_APP1))
      {
        List lstExifMarkers = header.getMarkerData(JPEGHeader.M_APP1);

        // iterate over all instances found, while checking to see if
        // something is still being looked for
        for(Iterator i = lstExifMarkers.iterator();
            i.hasNext() && (lExif || lXmp);)
        {
          JPEGMarkerData markerData = (JPEGMarkerData) i.next();
          instream.seek(markerData.m_markerOffset);

          // Check EXIF
          if(lExif && hasCookie(instream, EXIF_COOKIE))
          {
            // found EXIF
            byte[] buff =
              new byte[markerData.m_markerLength - EXIF_COOKIE.length];
            instream.readFully(buff);
            ByteArraySeekableStream exifStream =
              new ByteArraySeekableStream(buff);
            // Call the EXIF metadata parser
            MetaHandler exifHandler =
              MetaHandlerFactory.createMetaHandler(4, 2);

            metaXML = exifHandler.getMetadata(exifStream);
            if(null != metaXML)
              metaList.add(metaXML);
            lExif = false;
            continue;
          }
          // Check for XMP
          if(lXmp && hasCookie(instream, XMP_COOKIE))
          {
            // found XMP
            byte[] buff =
              new byte[markerData.m_markerLength - XMP_COOKIE.length];
            instream.readFully(buff);
            ByteArraySeekableStream xmpStream =
              new ByteArraySeekableStream(buff);
            // Call the XMP metadata parser
            MetaHandler xmpHandler =
              MetaHandlerFactory.createMetaHandler(8, 2);

            metaXML = xmpHandler.getMetadata(xmpStream);
            if(null != metaXML)
              metaList.add(metaXML);
            lXmp = false;
            continue;
          }
        }  // for
      } // if
    }  // try
    catch(IOException ioe)
    {
      debugPrinter.print(ioe);
      throw new RuntimeException(ioe.getMessage());
    }

    debugPrinter.print("JPEG return metaList size is " + metaList.size());
    return metaList;
  }

  private boolean hasCookie(SeekableStream ss, byte [] mark)
  {
    long marker = 0;
    boolean ret = true;

    try
    {
      marker = ss.getFilePointer();
      for(int i = 0; i < mark.length && ret; i++)
      {
        int in = ss.read();
        if((-1 == in) || (mark[i] != in))
        {
          ret = false;
        }
      }
    }
    catch(IOException e)
    {
      ret = false;
    }
    finally
    {
      try
      {
        if(!ret)
          ss.seek(marker);
      }
      catch(Exception ee){}
    }

    return ret;
  }

  /**
   * The method saves the metadata contained in the input XMLDocument
   * to an output stream.  The metaType argument specifies which metadata
   * tag to be saved.
   *
   * @param fSeekableStream a seekable stream that contains the metadata and
   *                        <code>fSeekableStream</code>'s point will
   *                        be kept same at this method's call and return
   * @param out a seekable output stream to which new metadata will be saved
   * @param metaXML input XMLDocument metadata
   * @param metaType an integer that specifies the metadata to be saved.
   *                 The 1, 2, 4, 8 bits of metaType are IMG, IPTC, EXIF, or
   *                 XMP.  Only XMP metadata can be written; other types
   *                 cause a RuntimeImgException.
   * @param encoding specifies the encoding of output metadata.  Valid values
   *        are UTF-8, UTF-16, UTF-16BE, UTF-16LE.  UTF-16 is written as
   *        big-endian.
   * @exception IOException when an IO error occurs in reading it
   */
  @Override
  public void putMetadata(SeekableStream fSeekableStream,
                          SeekableOutputStream out,
                          Document metaXML,
                          int metaType,
                          String encoding)
       throws IOException
  {
    MetaHandler xmpHandler =
      MetaHandlerFactory.createMetaHandler(metaType, metaXML);

    long initialInPtr = fSeekableStream.getFilePointer();
    int len;
    fSeekableStream.seek(0);
    // Check the JPEG start
    int start = fSeekableStream.readUnsignedByte();
    int SOI = fSeekableStream.readUnsignedByte();
    if(start != 0xFF || SOI != JPEGHeader.M_SOI)
    {
      throw new RuntimeImgException("Image is not in JPEG format", 705);
    }
    out.write(0xFF);
    out.write(JPEGHeader.M_SOI);
    int marker;
    // Go through the markers until we find SOS
    boolean foundSOS = false;
    boolean foundEOI = false;
    while(!foundSOS && !foundEOI)
    {
      start = fSeekableStream.readUnsignedByte();
      marker = fSeekableStream.readUnsignedByte();
      if(start != 0xFF)
        throw new RuntimeImgException("The next JPEG block at Ox"
          + Long.toString(fSeekableStream.getFilePointer(), 16)
          + " does not start with 0xFF", 705);
      switch(marker)
      {
      case JPEGHeader.M_EOI:
        foundEOI = true;
        continue;
      case JPEGHeader.M_SOS:
        foundSOS = true;
        continue;
      case JPEGHeader.M_APP1:
        len = fSeekableStream.readUnsignedShort();

        String xmpNS = "http://ns.adobe.com/xap/1.0/";
        byte [] nsBytes = xmpNS.getBytes("UTF-8");
        int nsLen = nsBytes.length;  // 28

        if(len < nsLen+1+2) // NS cannot fit into MARK_LEN(2)+nsLen+"\0"(1), 
          //just do correctly
        {
          // Copy the one we just read in and the rest of this block
          out.write(0xFF);
          out.write(JPEGHeader.M_APP1);
          RWUtils.writeUnsignedShort(out, len);
          RWUtils.copyBytes(fSeekableStream,
                            out,
                            len-2,
                            m_bufferSize);
        }
        else  // big enough to read comprehensively
        {

          boolean m_IsXMPApp1 = true;

          int byteRead = 0;

          int i = 0;
          for( ; i < nsLen; i++)
          {
            byteRead = fSeekableStream.readUnsignedByte();

            // any early char mis-match, fast fail
            if(nsBytes[i] != byteRead)
            {
              m_IsXMPApp1 = false;
              break;
            }
          }

          // we have a XMP app1
          if(m_IsXMPApp1)
          {
            long p1 = fSeekableStream.getFilePointer();
            // skip the rest
            fSeekableStream.skipBytes(len - 2 - i);
            long p2 = fSeekableStream.getFilePointer();
            // sanity check
            if(p2-p1 != len-2-i)
            {
              throw new RuntimeImgException("Should skip " +
                (len-2-i) + " actual skip " + (p2-p1), 599);
            }
          }
          else // not XMP app1, write it
          {
            // Copy the one we just read in and the rest of this block
            out.write(0xFF);
            out.write(JPEGHeader.M_APP1);
            RWUtils.writeUnsignedShort(out, len);
            out.write(nsBytes, 0, i);

            out.write(byteRead);

            RWUtils.copyBytes(fSeekableStream,
                              out,
                              len-2-1-i,
                              m_bufferSize);

          }
        }
        break;

      default:
        // Not one of the important markers, check length and copy out
        len = fSeekableStream.readUnsignedShort();
        out.write(0xFF);
        out.write(marker);
        RWUtils.writeUnsignedShort(out, len);
        RWUtils.copyBytes(fSeekableStream,
                          out,
                          len-2,
                          m_bufferSize);
      }
    }
    if(foundEOI && !foundSOS)
    {
      throw new RuntimeImgException("No SOS marker in the JPEG stream", 705);
    }
    if(foundSOS == true)
    {
      //write out changed metadata segment if foundSOS is true
      writeXMPApp1(out, xmpHandler, encoding);
      // Add the SOS mark and copy the rest of the stream
      out.write(0xFF);
      out.write(JPEGHeader.M_SOS);
      RWUtils.copyBytes(fSeekableStream, out, m_bufferSize);
    }
    fSeekableStream.seek(initialInPtr);
  }

  private void writeXMPApp1(SeekableOutputStream out,
      MetaHandler xmpHandler, String encoding) throws IOException
  {
    int formatType = xmpHandler.getFormatType();
    if(8 == formatType)
    {
      // Add the required special NameSpace '\0' bytes to define the block
      byte[] newNS = "http://ns.adobe.com/xap/1.0/".getBytes("UTF-8");

      // Write the marker id
      out.write(0xFF);
      out.write(JPEGHeader.M_APP1);
      long lPosLen = out.getFilePointer();
      out.write(0); // high byte of length
      out.write(0); // low byte of length
      // Write the namespace, which must be followed by a '\0'
      out.write(newNS);
      out.write(0);

      // output putMetadata to out stream
      xmpHandler.putMetadata(out, encoding, 65502L);

      long xpacketLen = xmpHandler.getOutputLength();
      if(xpacketLen > 65502L)
      {
        throw new RuntimeImgException("The returned xpacket length " +
                                      xpacketLen + " is over the input maxsize " +
                                      65502, 599);
      }

      // write the size of xpacket into the segment size field
      if(xpacketLen != (out.getFilePointer()-lPosLen-2L
                        -newNS.length-1L))
      {
        throw new RuntimeImgException("The returned xpacket length " +
                                      xpacketLen +
                                      " not equals the length computed from the file pointer " +
                                      (out.getFilePointer()-lPosLen-2L
                                      -newNS.length-1L), 599);
      }
      long lCurrentPos = out.getFilePointer();
      out.seek(lPosLen);
      RWUtils.writeUnsignedShort(out,
                                 (int)(xpacketLen+2L
                                       +newNS.length+1L));

      out.seek(lCurrentPos);
      return;
    }
    throw new RuntimeImgException("The meta handler is not xmp but " + formatType,
                                  201);
  }
}
