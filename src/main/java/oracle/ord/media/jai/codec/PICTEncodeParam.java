package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Parameters of the pict encoder: PackBits (1, the default) or JPEG (2) at a quality. */
public class PICTEncodeParam implements ImageEncodeParam {
  int compression = 1;
  float quality = 0.75f;

  public void setCompression(int compression) {
    this.compression = compression;
  }

  /** MAXINTEGRITY, LOWCOMP, MEDCOMP, HIGHCOMP or MAXCOMPRATIO. */
  public void setCompressionQuality(String q) {
    quality = q.equals("MAXINTEGRITY") ? 0.95f : q.equals("LOWCOMP") ? 0.75f
        : q.equals("MEDCOMP") ? 0.5f : q.equals("HIGHCOMP") ? 0.3f : 0.15f;
  }
}
