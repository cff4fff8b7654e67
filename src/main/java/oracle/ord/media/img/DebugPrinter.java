package oracle.ord.media.img;

/**
 * Debug output on standard error. Nothing is printed unless the system
 * property oracle.ord.media.debug sets a level: a message of level n is
 * printed when n is at most that level (1 errors, 2 to 4 more detail).
 */
public class DebugPrinter {
  private static final int DEBUG_LEVEL = Integer.getInteger("oracle.ord.media.debug", 0);
  private final int m_level;

  public DebugPrinter(int level) {
    m_level = level;
  }

  public boolean willPrint() {
    return shouldPrint(m_level);
  }

  public void print(String msg) {
    staticPrint(m_level, msg);
  }

  public void print(Throwable t) {
    staticPrint(m_level, t);
  }

  public static boolean shouldPrint(int level) {
    return level <= DEBUG_LEVEL;
  }

  public static void staticPrint(int level, String msg) {
    if (shouldPrint(level)) {
      System.err.println(msg);
    }
  }

  public static void staticPrint(int level, Throwable t) {
    if (shouldPrint(level)) {
      t.printStackTrace();
    }
  }

  public static void staticDebugPrint(String msg) {
    staticPrint(4, msg);
  }

  public static void staticDebugPrint(Throwable t) {
    staticPrint(4, t);
  }
}
