/* Stand-in for JAI's javax.media.jai.operator.TransposeDescriptor (not Sun's code): the transpositions that
   the "transpose" operation takes; rotations are clockwise. */
package javax.media.jai.operator;

public class TransposeDescriptor {
  public static final TransposeType FLIP_VERTICAL = new TransposeType(0);
  public static final TransposeType FLIP_HORIZONTAL = new TransposeType(1);
  public static final TransposeType ROTATE_90 = new TransposeType(2);
  public static final TransposeType ROTATE_180 = new TransposeType(3);
  public static final TransposeType ROTATE_270 = new TransposeType(4);
}
