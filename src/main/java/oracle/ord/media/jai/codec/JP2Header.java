package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;
import java.awt.color.ICC_Profile;
import java.io.IOException;

/**
 * The header of a JPEG 2000 image: the boxes of a JP2 file (ihdr, bpcc,
 * colr, pclr) or the SIZ marker segment of a bare code stream.
 */
public class JP2Header {
  private long width, height;
  private int numComponents;
  private int[] bitsMinusOne;
  private ICC_Profile profile;
  private int mappingType;
  private int numEntries;
  private int[] paletteBitsMinusOne;
  private byte[] palette;

  /** Reads the boxes of a JP2 file from the stream's position. */
  public JP2Header(SeekableStream s) throws IOException {
    readBoxes(s, Long.MAX_VALUE);
    if (bitsMinusOne == null) {
      throw new IOException("no JP2 image header box");
    }
  }

  /** Reads the SIZ segment of a code stream that starts at the stream's position. */
  public JP2Header(SeekableStream s, boolean codeStreamOnly) throws IOException {
    if (s.readInt() != 0xFF4FFF51) {
      throw new IOException("no SOC and SIZ markers");
    }
    s.skipBytes(4);
    long x = s.readUnsignedInt(), y = s.readUnsignedInt();
    width = x - s.readUnsignedInt();
    height = y - s.readUnsignedInt();
    s.skipBytes(16);
    numComponents = s.readUnsignedShort();
    bitsMinusOne = new int[numComponents];
    for (int i = 0; i < numComponents; i++) {
      bitsMinusOne[i] = s.readUnsignedByte() & 0x7F;
      s.skipBytes(2);
    }
  }

  private void readBoxes(SeekableStream s, long end) throws IOException {
    while (s.getFilePointer() + 8 <= end) {
      long start = s.getFilePointer();
      long len = s.readUnsignedInt();
      int type = s.readInt();
      if (len == 1) {
        len = s.readLong();
      } else if (len == 0) {
        len = end - start;
      }
      switch (type) {
        case 0x6A703268: // jp2h: a super box
          readBoxes(s, start + len);
          return;
        case 0x69686472: // ihdr
          height = s.readUnsignedInt();
          width = s.readUnsignedInt();
          numComponents = s.readUnsignedShort();
          int bpc = s.readUnsignedByte();
          bitsMinusOne = new int[numComponents];
          java.util.Arrays.fill(bitsMinusOne, bpc & 0x7F);
          break;
        case 0x62706363: // bpcc
          for (int i = 0; i < numComponents; i++) {
            bitsMinusOne[i] = s.readUnsignedByte() & 0x7F;
          }
          break;
        case 0x636F6C72: // colr
          if (s.readUnsignedByte() == 2) {
            s.skipBytes(2);
            byte[] icc = new byte[(int) (start + len - s.getFilePointer())];
            s.readFully(icc);
            profile = ICC_Profile.getInstance(icc);
          }
          break;
        case 0x70636C72: // pclr
          mappingType = 1;
          numEntries = s.readUnsignedShort();
          int cols = s.readUnsignedByte();
          paletteBitsMinusOne = new int[cols];
          for (int i = 0; i < cols; i++) {
            paletteBitsMinusOne[i] = s.readUnsignedByte() & 0x7F;
          }
          palette = new byte[numEntries * cols];
          s.readFully(palette);
          break;
        case 0x6A703263: // jp2c: the code stream, after the header
          return;
        default:
          break;
      }
      s.seek(start + len);
    }
  }

  public long getWidth() {
    return width;
  }

  public long getHeight() {
    return height;
  }

  public int getNumComponents() {
    return numComponents;
  }

  public int[] getBitsPerComponentMinusOne() {
    return bitsMinusOne;
  }

  /** 0 for direct components, 1 for a palette. */
  public int getMappingType() {
    return mappingType;
  }

  /** The embedded ICC profile, or null. */
  public ICC_Profile getColorProfile() {
    return profile;
  }

  public int[] getNumPaletteBitsPerColumnMinusOne() {
    return paletteBitsMinusOne;
  }

  public int getNumPaletteEntries() {
    return numEntries;
  }

  /** The palette as packed RGB triplets. */
  public byte[] getPalette() {
    return palette;
  }
}
