/* Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam (not Sun's code): the tables, layout and markers of a
 * JPEG stream. Q table slots and Huffman table slots are 0..3; subsampling is 1 for full size, 2 for half. */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
  int APP0Marker = 0xE0;
  int DENSITY_UNIT_ASPECT_RATIO = 0;
  int DENSITY_UNIT_DOTS_CM = 2;
  int COLOR_ID_YCCK = 11;

  int getWidth();
  int getHeight();
  int getNumComponents();
  int getEncodedColorID();
  boolean isImageInfoValid();
  boolean isTableInfoValid();
  int getRestartInterval();
  JPEGQTable getQTable(int slot);
  JPEGHuffmanTable getDCHuffmanTable(int slot);
  JPEGHuffmanTable getACHuffmanTable(int slot);
  int getQTableComponentMapping(int comp);
  int getDCHuffmanComponentMapping(int comp);
  int getACHuffmanComponentMapping(int comp);
  int getHorizontalSubsampling(int comp);
  int getVerticalSubsampling(int comp);
  /** Payloads (without marker and length) of the marker's segments, or null. */
  byte[][] getMarkerData(int marker);
  /** From the JFIF APP0 payload; IllegalArgumentException when there is none. */
  int getDensityUnit();
  int getXDensity();
  int getYDensity();
}
