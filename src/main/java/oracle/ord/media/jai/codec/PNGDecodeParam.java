package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

import java.awt.Color;

/** Parameters of the png decoder: filling transparent pixels with a colour. */
public class PNGDecodeParam implements ImageDecodeParam {
  boolean filling;
  Color fillColor = Color.WHITE;

  public void setFillingTransparency(boolean filling) {
    this.filling = filling;
  }

  public void setTransparencyFillingColor(Color c) {
    fillColor = c;
  }
}
