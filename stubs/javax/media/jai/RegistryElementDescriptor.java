/* Stand-in for JAI's javax.media.jai.RegistryElementDescriptor (not Sun's code): a named registry entry. */
package javax.media.jai;

public interface RegistryElementDescriptor {
  String getName();
}
