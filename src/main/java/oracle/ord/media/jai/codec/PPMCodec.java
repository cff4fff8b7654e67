package oracle.ord.media.jai.codec;

/** Codec for portable pixmaps (P3 ASCII, P6 raw). */
public class PPMCodec extends PNMCodec {
  public PPMCodec() {
    super("ppm", "36");
  }
}
