/* Stand-in for com.sun.image.codec.jpeg.JPEGHuffmanTable (not Sun's code): 17 code-length counts (index 0
 * unused, as in a DHT segment) and the symbols, trimmed to the number the counts give. */
package com.sun.image.codec.jpeg;

public class JPEGHuffmanTable {
  private final short[] lengths, symbols;

  public JPEGHuffmanTable(short[] lengths, short[] symbols) {
    this.lengths = lengths.clone();
    int n = 0;
    for (int i = 1; i < lengths.length; i++) {
      n += lengths[i];
    }
    this.symbols = java.util.Arrays.copyOf(symbols, n);
  }

  public short[] getLengths() {
    return lengths.clone();
  }

  public short[] getSymbols() {
    return symbols.clone();
  }
}
