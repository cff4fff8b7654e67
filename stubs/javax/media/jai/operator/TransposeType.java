/* Stand-in for JAI's javax.media.jai.operator.TransposeType (not Sun's code): one of the transpositions
   named in TransposeDescriptor. */
package javax.media.jai.operator;

public final class TransposeType {
  private final int value;

  TransposeType(int value) { this.value = value; }

  public int getValue() { return value; }
}
