/* Stand-in for Oracle JDBC's oracle.sql.OPAQUE (not Oracle's code): only a base type (oracle.xdb.XMLType extends it). */
package oracle.sql;

public class OPAQUE {
}
