/* Stand-in for Oracle's oracle.jdbc.OracleDriver (not Oracle's code): the server-side driver for the
 * URL jdbc:oracle:kprb:, whose connection is the session the code runs in. Here that session is a
 * Connection with no database behind it: the code only hands it on. */
package oracle.jdbc;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {
  private static final Connection DEFAULT_CONNECTION = (Connection) Proxy.newProxyInstance(
      OracleDriver.class.getClassLoader(), new Class<?>[] {Connection.class},
      (proxy, method, args) -> {
        switch (method.getName()) {
          case "isClosed":
          case "isReadOnly":
            return false;
          case "toString":
            return "kprb default connection";
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == args[0];
          default:
            return null;
        }
      });

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection defaultConnection() throws SQLException {
    return DEFAULT_CONNECTION;
  }

  public Connection connect(String url, Properties info) throws SQLException {
    return acceptsURL(url) ? DEFAULT_CONNECTION : null;
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:kprb:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() {
    return Logger.getGlobal();
  }
}
