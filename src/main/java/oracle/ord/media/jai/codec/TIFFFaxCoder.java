package oracle.ord.media.jai.codec;

/**
 * CCITT coding of bilevel rows, as the TIFF fax compressors write a strip:
 * 2 modified Huffman (T.4 one-dimensional, each row byte-aligned, no EOL);
 * 3 T.4 two-dimensional (T4Options 1: each row led by EOL and a tag bit,
 * every fourth row from the first one-dimensional, no fill bits);
 * 4 T.6 (every row two-dimensional, ending with EOFB). Pixels are packed
 * most significant bit first; 0 is coded as white, 1 as black.
 */
public class TIFFFaxCoder {
  private static final String EXT =
    " 00000001000 00000001100 00000001101 000000010010 000000010011 000000010100"
    + " 000000010101 000000010110 000000010111 000000011100 000000011101 000000011110 000000011111";
  /** Terminating codes (runs 0-63) and make-up codes (runs 64-2560) by colour. */
  private static final int[][] TERM = {
    codes("00110101 000111 0111 1000 1011 1100 1110 1111 10011 10100 00111 01000 001000 000011"
      + " 110100 110101 101010 101011 0100111 0001100 0001000 0010111 0000011 0000100 0101000"
      + " 0101011 0010011 0100100 0011000 00000010 00000011 00011010 00011011 00010010 00010011"
      + " 00010100 00010101 00010110 00010111 00101000 00101001 00101010 00101011 00101100"
      + " 00101101 00000100 00000101 00001010 00001011 01010010 01010011 01010100 01010101"
      + " 00100100 00100101 01011000 01011001 01011010 01011011 01001010 01001011 00110010"
      + " 00110011 00110100"),
    codes("0000110111 010 11 10 011 0011 0010 00011 000101 000100 0000100 0000101 0000111"
      + " 00000100 00000111 000011000 0000010111 0000011000 0000001000 00001100111 00001101000"
      + " 00001101100 00000110111 00000101000 00000010111 00000011000 000011001010 000011001011"
      + " 000011001100 000011001101 000001101000 000001101001 000001101010 000001101011"
      + " 000011010010 000011010011 000011010100 000011010101 000011010110 000011010111"
      + " 000001101100 000001101101 000011011010 000011011011 000001010100 000001010101"
      + " 000001010110 000001010111 000001100100 000001100101 000001010010 000001010011"
      + " 000000100100 000000110111 000000111000 000000100111 000000101000 000001011000"
      + " 000001011001 000000101011 000000101100 000001011010 000001100110 000001100111")};
  private static final int[][] MAKEUP = {
    codes("11011 10010 010111 0110111 00110110 00110111 01100100 01100101 01101000 01100111"
      + " 011001100 011001101 011010010 011010011 011010100 011010101 011010110 011010111"
      + " 011011000 011011001 011011010 011011011 010011000 010011001 010011010 011000"
      + " 010011011" + EXT),
    codes("0000001111 000011001000 000011001001 000001011011 000000110011 000000110100"
      + " 000000110101 0000001101100 0000001101101 0000001001010 0000001001011 0000001001100"
      + " 0000001001101 0000001110010 0000001110011 0000001110100 0000001110101 0000001110110"
      + " 0000001110111 0000001010010 0000001010011 0000001010100 0000001010101 0000001011010"
      + " 0000001011011 0000001100100 0000001100101" + EXT)};
  /** Vertical mode codes for a1 - b1 = -3 .. 3. */
  private static final int[] VERT = codes("0000010 000010 010 1 011 000011 0000011");

  private final TIFFBitOutput out = new TIFFBitOutput();

  /**
   * Codes height rows of width pixels from data (rows (width+7)/8 bytes
   * apart) with compression 2, 3 or 4.
   */
  public static byte[] encode(int compression, byte[] data, int width, int height) {
    TIFFFaxCoder c = new TIFFFaxCoder();
    int stride = (width + 7) / 8;
    byte[] cur = new byte[width], ref = new byte[width];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++)
        cur[x] = (byte)(data[y * stride + (x >> 3)] >> (7 - (x & 7)) & 1);
      boolean twoD = compression == 4 || compression == 3 && y % 4 != 0;
      if (compression == 3)
        c.out.put(twoD ? 2 : 3, 13);         // EOL and the tag bit
      if (twoD)
        c.row2D(cur, ref, width);
      else
        c.row1D(cur, width);
      if (compression == 2)
        c.out.align();
      byte[] t = ref; ref = cur; cur = t;
    }
    if (compression == 4) {
      c.out.put(1, 12);                  // EOFB
      c.out.put(1, 12);
    }
    c.out.align();
    return c.out.toByteArray();
  }

  private static int[] codes(String s) {
    String[] t = s.split(" ");
    int[] c = new int[t.length];
    for (int i = 0; i < t.length; i++)
      c[i] = t[i].length() << 16 | Integer.parseInt(t[i], 2);
    return c;
  }

  /** First position from p whose pixel is not colour c, or w. */
  private static int next(byte[] px, int p, int w, int c) {
    while (p < w && px[p] == c) p++;
    return p;
  }

  private void row1D(byte[] px, int w) {
    int x = 0, color = 0;
    do {
      int e = next(px, x, w, color);
      run(e - x, color);
      x = e;
      color ^= 1;
    } while (x < w);
  }

  private void row2D(byte[] cur, byte[] ref, int w) {
    int a0 = -1, color = 0;
    while (a0 < w) {
      int a1 = next(cur, a0 + 1, w, color);
      int b1 = a0 + 1;
      if ((b1 == 0 ? 0 : ref[b1 - 1]) != color)
        b1 = next(ref, b1, w, 1 - color);
      b1 = next(ref, b1, w, color);
      int b2 = next(ref, b1, w, 1 - color);
      if (b2 < a1) {                     // pass mode
        out.put(1, 4);
        a0 = b2;
      } else if (Math.abs(a1 - b1) <= 3) {
        put(VERT[a1 - b1 + 3]);
        a0 = a1;
        color ^= 1;
      } else {                           // horizontal mode
        int a2 = next(cur, a1, w, 1 - color);
        out.put(1, 3);
        run(a1 - Math.max(a0, 0), color);
        run(a2 - a1, 1 - color);
        a0 = a2;
      }
    }
  }

  private void run(int len, int color) {
    for (; len >= 2560; len -= 2560)
      put(MAKEUP[color][39]);
    if (len >= 64)
      put(MAKEUP[color][len / 64 - 1]);
    put(TERM[color][len % 64]);
  }

  private void put(int code) {
    out.put(code & 0xffff, code >>> 16);
  }
}
