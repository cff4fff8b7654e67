package oracle.ord.media.jai.codec;

/** Codec for portable bitmaps (P1 ASCII, P4 raw). */
public class PBMCodec extends PNMCodec {
  public PBMCodec() {
    super("pbm", "14");
  }
}
