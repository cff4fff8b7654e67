/* Stand-in for com.sun.image.codec.jpeg.JPEGQTable (not Sun's code): 64 entries in zig-zag (DQT) order. */
package com.sun.image.codec.jpeg;

public class JPEGQTable {
  private final int[] table;

  public JPEGQTable(int[] table) {
    this.table = table.clone();
  }

  public int[] getTable() {
    return table.clone();
  }
}
