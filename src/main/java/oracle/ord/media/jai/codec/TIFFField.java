package oracle.ord.media.jai.codec;

/**
 * One TIFF directory entry. The data is an array by type: BYTE, SBYTE and
 * UNDEFINED byte[], ASCII String[], SHORT char[] when read (int[] when the
 * encoder builds it), SSHORT short[], LONG long[], SLONG int[], RATIONAL
 * long[][] and SRATIONAL int[][] of {numerator, denominator}, FLOAT float[],
 * DOUBLE double[].
 */
public class TIFFField {
  private final int tag, type, count;
  private final Object data;

  public TIFFField(int tag, int type, int count, Object data) {
    this.tag = tag;
    this.type = type;
    this.count = count;
    this.data = data;
  }

  public int getTag() { return tag; }
  public int getType() { return type; }
  public int getCount() { return count; }

  public byte[] getAsBytes() { return (byte[])data; }
  public long[] getAsLongs() { return (long[])data; }
  public long[][] getAsRationals() { return (long[][])data; }
  public String[] getAsStrings() { return (String[])data; }
  public String getAsString(int i) { return ((String[])data)[i]; }
  public long[] getAsRational(int i) { return ((long[][])data)[i]; }
  public int[] getAsSRational(int i) { return ((int[][])data)[i]; }

  public int[] getAsInts() { return (int[])data; }
  public char[] getAsChars() { return (char[])data; }

  /** The i-th value of an integral type, unsigned types unsigned. */
  public long getAsLong(int i) {
    switch (type) {
      case 1: case 7: return ((byte[])data)[i] & 0xff;
      case 6: return ((byte[])data)[i];
      case 3: return data instanceof int[] ? ((int[])data)[i] : ((char[])data)[i];
      case 8: return ((short[])data)[i];
      case 4: return ((long[])data)[i];
      case 9: return ((int[])data)[i];
      default: throw new ClassCastException("TIFF type " + type + " is not integral");
    }
  }

  public int getAsInt(int i) { return (int)getAsLong(i); }
}
