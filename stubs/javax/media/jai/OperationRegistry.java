/* Stand-in for JAI's javax.media.jai.OperationRegistry (not Sun's code): descriptors by name and factories by
   mode and name, names compared without case. */
package javax.media.jai;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OperationRegistry {
  private final Map<String, RegistryElementDescriptor> descriptors = new HashMap<>();
  private final Map<String, Object> factories = new HashMap<>();

  private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

  public RegistryElementDescriptor getDescriptor(String mode, String name) { return descriptors.get(key(name)); }

  public void registerDescriptor(RegistryElementDescriptor d) { descriptors.put(key(d.getName()), d); }

  public void unregisterDescriptor(RegistryElementDescriptor d) { descriptors.remove(key(d.getName())); }

  public void registerFactory(String mode, String name, String product, Object factory) {
    factories.put(mode + '/' + key(name), factory);
  }

  public Object getFactory(String mode, String name) { return factories.get(mode + '/' + key(name)); }
}
