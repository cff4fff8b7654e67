package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

/**
 * Where the data of one APPn marker segment lies in a JPEG stream:
 * the offset just after the length field, and the data length.
 */
public class JPEGMarkerData
{
  public int            m_marker;
  public long           m_markerOffset;
  public int            m_markerLength;
  SeekableStream        m_stream;

  public JPEGMarkerData(int marker, SeekableStream s, long offset, int length)
  {
    m_marker = marker;
    m_stream = s;
    m_markerOffset = offset;
    m_markerLength = length;
  }
}
