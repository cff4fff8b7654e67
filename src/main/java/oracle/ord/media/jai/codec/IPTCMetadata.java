package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * The IPTC-IIM data of a JPEG image. JPEG keeps it in APP13 markers as the
 * Photoshop image resource 0x0404: "Photoshop 3.0\0", then "8BIM" blocks
 * (id, even-padded Pascal name, size, even-padded data).
 */
public class IPTCMetadata
{
  static final byte[] PHOTOSHOP = "Photoshop 3.0\0".getBytes();

  private byte[] data;

  IPTCMetadata(byte[] data)
  {
    this.data = data;
  }

  /** The IPTC-IIM bytes, or null when the markers hold none. */
  public byte[] getData()
  {
    return data;
  }

  /**
   * Reads the APP13 markers (JPEGMarkerData) and joins the IPTC resources
   * of their Photoshop blocks; the stream position is kept.
   */
  public static IPTCMetadata createFromApp13Markers(List markers) throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (Iterator i = markers.iterator(); i.hasNext(); ) {
      JPEGMarkerData m = (JPEGMarkerData)i.next();
      SeekableStream s = m.m_stream;
      long pos = s.getFilePointer();
      byte[] b = new byte[m.m_markerLength];
      s.seek(m.m_markerOffset);
      s.readFully(b);
      s.seek(pos);
      int n = PHOTOSHOP.length;
      if (b.length >= n && new String(b, 0, n).equals(new String(PHOTOSHOP)))
        all.write(b, n, b.length - n);
    }
    byte[] r = all.toByteArray();
    ByteArrayOutputStream iptc = new ByteArrayOutputStream();
    int p = 0;
    while (p + 12 <= r.length && new String(r, p, 4).equals("8BIM")) {
      int id = (r[p + 4] & 0xff) << 8 | (r[p + 5] & 0xff);
      p += 6 + (((r[p + 6] & 0xff) + 2) & ~1);
      if (p + 4 > r.length)
        break;
      int size = (r[p] & 0xff) << 24 | (r[p + 1] & 0xff) << 16 | (r[p + 2] & 0xff) << 8 | (r[p + 3] & 0xff);
      p += 4;
      if (id == 0x0404)
        iptc.write(r, p, Math.min(size, r.length - p));
      p += (size + 1) & ~1;
    }
    return new IPTCMetadata(iptc.size() > 0 ? iptc.toByteArray() : null);
  }

  /** The APP13 payload holding the given IPTC-IIM bytes. */
  public static byte[] createApp13Marker(byte[] iptc) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.write(PHOTOSHOP);
    out.writeBytes("8BIM");
    out.writeShort(0x0404);
    out.writeShort(0);          // empty name, padded
    out.writeInt(iptc.length);
    out.write(iptc);
    if ((iptc.length & 1) != 0)
      out.write(0);
    return b.toByteArray();
  }
}
