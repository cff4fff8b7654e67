package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Parameters of the TIFF encoder. Compression is the TIFF code (1 none,
 * 2 CCITT modified Huffman, 3 CCITT T.4, 4 CCITT T.6, 5 LZW, 7 JPEG,
 * 32773 PackBits, 32946 Deflate). A resolution or unit of 0 means the
 * encoder's default (72 pixels per inch).
 */
public class TIFFEncodeParam implements ImageEncodeParam {
  private int compression = 1;
  private float quality = 0.75f;
  private boolean writeTiled = false;
  private boolean hDiffPredictor = false;
  private float xResolution = 0, yResolution = 0;
  private int resolutionUnit = 0;

  public TIFFEncodeParam() {}

  public int getCompression() { return compression; }
  public void setCompression(int compression) { this.compression = compression; }

  /** JPEG quality, 0 to 1. */
  public float getCompressionQuality() { return quality; }
  public void setCompressionQuality(float quality) { this.quality = quality; }

  public boolean getWriteTiled() { return writeTiled; }
  public void setWriteTiled(boolean writeTiled) { this.writeTiled = writeTiled; }

  /** LZW with horizontal differencing (Predictor 2). */
  public boolean getHDiffPredictor() { return hDiffPredictor; }
  public void setHDiffPredictor(boolean on) { this.hDiffPredictor = on; }

  public void setResolution(float x, float y) {
    xResolution = x;
    yResolution = y;
  }
  public float getXResolution() { return xResolution; }
  public float getYResolution() { return yResolution; }

  /** 1 no absolute unit, 2 inch, 3 centimeter. */
  public int getResolutionUnit() { return resolutionUnit; }
  public void setResolutionUnit(int unit) { resolutionUnit = unit; }
}
