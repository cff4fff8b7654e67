/* Stand-in for JAI's javax.media.jai.Interpolation (not Sun's code): 0 nearest, 1 bilinear, 2 bicubic
   (a = -0.5), 3 bicubic 2 (a = -1); the weights are used by the scale and rotate operations. */
package javax.media.jai;

public class Interpolation {
  private static final Interpolation[] ALL = {new Interpolation(0), new Interpolation(1), new Interpolation(2),
                                               new Interpolation(3)};
  final int type;

  private Interpolation(int type) { this.type = type; }

  public static Interpolation getInstance(int type) { return ALL[type]; }

  /** Number of taps, the first at floor(pos) + first(). */
  int taps() { return type == 0 ? 1 : type == 1 ? 2 : 4; }

  int first() { return type < 2 ? 0 : -1; }

  /** Weights for a sample position whose fraction past floor(pos) is f. */
  void weights(double f, double[] w) {
    if (type == 0) { w[0] = 1; return; }
    if (type == 1) { w[0] = 1 - f; w[1] = f; return; }
    double a = type == 2 ? -0.5 : -1;
    for (int i = 0; i < 4; i++) {
      double d = Math.abs(f - i + 1);
      w[i] = d <= 1 ? ((a + 2) * d - (a + 3)) * d * d + 1 : d < 2 ? ((a * d - 5 * a) * d + 8 * a) * d - 4 * a : 0;
    }
  }
}
