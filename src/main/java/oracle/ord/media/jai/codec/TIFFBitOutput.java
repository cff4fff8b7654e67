package oracle.ord.media.jai.codec;

import java.io.ByteArrayOutputStream;

/** Codes of up to 24 bits collected into bytes, most significant bit first. */
class TIFFBitOutput extends ByteArrayOutputStream {
  private int acc, bits;

  void put(int value, int len) {
    acc = acc << len | value;
    bits += len;
    while (bits >= 8) {
      bits -= 8;
      write(acc >>> bits);
    }
  }

  /** Pads the last byte with zero bits. */
  void align() {
    if (bits > 0)
      put(0, 8 - bits);
  }
}
