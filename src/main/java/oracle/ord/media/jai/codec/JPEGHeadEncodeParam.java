package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Encoding parameters of the "jpeg" codec (JPEGHeadImageEncoder).
 * Subsampling is 1 for full size and 2 for half: luminance 1x1, chroma 2x2.
 * A JFIF header is written, by default with a 1:1 aspect ratio.
 */
public class JPEGHeadEncodeParam implements ImageEncodeParam
{
  private float         quality = 0.75f;
  private boolean       qualitySet = false;
  private int           densityUnit = 0;
  private int           xDensity = 1, yDensity = 1;
  private IPTCMetadata  iptc = null;

  public JPEGHeadEncodeParam()
  {
  }

  public int getHorizontalSubsampling(int band) { return band == 0 ? 1 : 2; }

  public int getVerticalSubsampling(int band) { return band == 0 ? 1 : 2; }

  public boolean isQTableSet(int band) { return false; }

  public int[] getQTable(int band) { return null; }

  public int getQTableSlot(int band) { return band == 0 ? 0 : 1; }

  public void setQuality(float quality)
  {
    this.quality = quality;
    qualitySet = true;
  }

  public boolean isQualitySet() { return qualitySet; }

  public float getQuality() { return quality; }

  public int getRestartInterval() { return 0; }

  public boolean getWriteTablesOnly() { return false; }

  public boolean getWriteImageOnly() { return false; }

  public boolean getWriteJFIFHeader() { return true; }

  /** 0 aspect ratio, 1 dots per inch, 2 dots per cm. */
  public void setDensityUnit(int unit) { densityUnit = unit; }

  public int getDensityUnit() { return densityUnit; }

  public void setDensity(int x, int y)
  {
    xDensity = x;
    yDensity = y;
  }

  public int getXDensity() { return xDensity; }

  public int getYDensity() { return yDensity; }

  public void setIPTC(IPTCMetadata iptc) { this.iptc = iptc; }

  public IPTCMetadata getIPTC() { return iptc; }

  /** 0 JPEG, 1 JPEG-LS, 2 lossless JPEG. */
  public int getCompressType() { return 0; }
}
