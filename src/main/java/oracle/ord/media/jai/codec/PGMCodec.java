package oracle.ord.media.jai.codec;

/** Codec for portable graymaps (P2 ASCII, P5 raw). */
public class PGMCodec extends PNMCodec {
  public PGMCodec() {
    super("pgm", "25");
  }
}
