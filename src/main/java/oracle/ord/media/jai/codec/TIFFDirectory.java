/*
 * Reads a TIFF header's byte order and first IFD offset, then either follows the chain of
 * directories to the wanted index or jumps to a given offset. Each 12-byte entry is decoded into a
 * TIFFField keyed by tag. The stream and byte order are kept in fields that u16 and u32 consult,
 * so readHeader has to run before any other read.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one TIFF image file directory (IFD), read in the byte
 * order of the file's "II" or "MM" header.
 */
public class TIFFDirectory {
  /**
   * Keeps entries in file order; a repeated tag replaces the earlier value but keeps its place.
   */
  private final Map<Integer,TIFFField> fields = new LinkedHashMap<>();
  private SeekableStream s;
  private boolean le;

  /** The directoryIndex-th IFD of the file, counting from 0. */
  public TIFFDirectory(SeekableStream s, int directoryIndex) throws IOException {
    long offset = readHeader(s);
    for (int i = 0; i < directoryIndex && offset != 0; i++) {
      // An IFD is a 2-byte entry count, 12 bytes per entry, then the 4-byte offset of the next
      // IFD. With 10 entries, the next offset is at offset + 122. An offset of 0 ends the chain.
      s.seek(offset);
      s.seek(offset + 2 + 12L * u16());
      offset = u32();
    }
    if (offset == 0)
      throw new IOException("TIFF directory " + directoryIndex + " not found");
    readIFD(offset);
  }

  /** The IFD at an absolute offset in the file. */
  public TIFFDirectory(SeekableStream s, long ifdOffset) throws IOException {
    readHeader(s);
    readIFD(ifdOffset);
  }

  public boolean isTagPresent(int tag) { return fields.containsKey(tag); }

  /** The field of the tag, or null. */
  public TIFFField getField(int tag) { return fields.get(tag); }

  public TIFFField[] getFields() { return fields.values().toArray(new TIFFField[0]); }

  /** Reads the byte order and returns the offset of the first IFD. */
  private long readHeader(SeekableStream s) throws IOException {
    this.s = s;
    s.seek(0);
    // "II" and "MM" read the same in either byte order, so big-endian is fine before the order is
    // known.
    int order = s.readUnsignedShort();
    if (order != 0x4949 && order != 0x4d4d)
      throw new IOException("Not a TIFF stream");
    le = order == 0x4949;
    // The magic number 42 is read in the file's own byte order.
    if (u16() != 42)
      throw new IOException("Not a TIFF stream");
    return u32();
  }

  private void readIFD(long offset) throws IOException {
    s.seek(offset);
    int n = u16();
    for (int i = 0; i < n; i++) {
      long entry = offset + 2 + 12L * i;
      // Seeks back to each entry, since reading an out-of-line value moves the stream elsewhere.
      s.seek(entry);
      int tag = u16(), type = u16();
      int count = (int)u32();
      if (type < 1 || type > 12)
        continue;           // unknown type: skip the entry
      // Values that fit in 4 bytes sit in the entry itself; larger ones lie at the offset stored
      // there. The size is the count times the type's size from TIFFSimpleTag, so 2 SHORTs are
      // inline and 3 are not.
      if (count * TIFFSimpleTag.sizeOfType[type] > 4)
        s.seek(u32());
      fields.put(tag, new TIFFField(tag, type, count, readValues(type, count)));
    }
  }

  private Object readValues(int type, int count) throws IOException {
    switch (type) {
      case 1: case 6: case 7: {
        byte[] v = new byte[count];
        s.readFully(v);
        return v;
      }
      case 2: {             // NUL-terminated strings
        byte[] v = new byte[count];
        s.readFully(v);
        java.util.List<String> l = new java.util.ArrayList<>();
        int start = 0;
        // The extra pass at i == count keeps a last string with no NUL, but only if it is
        // non-empty. "A\0\0" gives {"A", ""}, and "AB\0CD" gives {"AB", "CD"}.
        for (int i = 0; i <= count; i++) {
          if (i == count ? i > start : v[i] == 0) {
            l.add(new String(v, start, i - start, "ISO-8859-1"));
            start = i + 1;
          }
        }
        return l.toArray(new String[0]);
      }
      case 3: {
        char[] v = new char[count];
        // A char keeps SHORT unsigned, while the short cast below makes SSHORT signed; LONG and
        // SLONG differ the same way.
        for (int i = 0; i < count; i++) v[i] = (char)u16();
        return v;
      }
      case 8: {
        short[] v = new short[count];
        for (int i = 0; i < count; i++) v[i] = (short)u16();
        return v;
      }
      case 4: {
        long[] v = new long[count];
        for (int i = 0; i < count; i++) v[i] = u32();
        return v;
      }
      case 9: {
        int[] v = new int[count];
        for (int i = 0; i < count; i++) v[i] = (int)u32();
        return v;
      }
      case 5: {
        long[][] v = new long[count][];
        // Each RATIONAL is a {numerator, denominator} pair of unsigned 32-bit values.
        for (int i = 0; i < count; i++) v[i] = new long[] {u32(), u32()};
        return v;
      }
      case 10: {
        int[][] v = new int[count][];
        for (int i = 0; i < count; i++) v[i] = new int[] {(int)u32(), (int)u32()};
        return v;
      }
      case 11: {
        float[] v = new float[count];
        for (int i = 0; i < count; i++) v[i] = Float.intBitsToFloat((int)u32());
        return v;
      }
      default: {
        double[] v = new double[count];
        // Type 12, DOUBLE, the only type left after the range check.
        for (int i = 0; i < count; i++) v[i] = le ? s.readDoubleLE() : s.readDouble();
        return v;
      }
    }
  }

  private int u16() throws IOException {
    return le ? s.readUnsignedShortLE() : s.readUnsignedShort();
  }

  private long u32() throws IOException {
    return le ? s.readUnsignedIntLE() : s.readUnsignedInt();
  }
}
