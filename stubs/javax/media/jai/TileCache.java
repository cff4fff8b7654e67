/* Stand-in for JAI's javax.media.jai.TileCache (not Sun's code): operations here compute their whole
   image at once, so no tiles are cached; only the capacity setting is kept. */
package javax.media.jai;

public class TileCache {
  private long capacity = 16L << 20;

  public long getMemoryCapacity() { return capacity; }

  public void setMemoryCapacity(long capacity) { this.capacity = capacity; }
}
