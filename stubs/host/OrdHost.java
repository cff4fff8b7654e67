/* Stand-in for the Oracle database (not Oracle's code): a command-line host that does the database's part
 * of each call and no more. It loads the source file into a BLOB (or, with -bfile, opens it as a BFILE),
 * calls the adapter method as the PL/SQL layer would, prints the return code and any message, and writes
 * the result: XML to standard output.
 *
 *   java -cp target/classes host.OrdHost [-bfile] dicom <file> [option]
 */
package host;

import java.nio.file.Files;
import java.nio.file.Paths;
import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

public class OrdHost {
  public static void main(String[] args) throws Exception {
    int a = 0;
    boolean bfile = args.length > 0 && args[0].equals("-bfile");
    if (bfile) {
      a++;
    }
    if (args.length < a + 2) {
      usage();
    }
    String verb = args[a];
    String file = args[a + 1];
    String[] msg = new String[1];
    int rc;
    switch (verb) {
      case "dicom": {
        String option = args.length > a + 2 ? args[a + 2] : "imageGeneral";
        OPAQUE[] xml = new OPAQUE[1];
        rc = bfile ? DicomEngine.getDicomMetadata(option, new BFILE(file), xml, msg)
                   : DicomEngine.getDicomMetadata(option, blob(file), xml, msg);
        report(rc, msg);
        if (xml[0] != null) {
          System.out.println(((XMLType) xml[0]).getStringVal());
        }
        break;
      }
      default:
        usage();
        return;
    }
    System.exit(rc == 0 ? 0 : 1);
  }

  static BLOB blob(String file) throws Exception {
    return new BLOB(Files.readAllBytes(Paths.get(file)));
  }

  static void report(int rc, String[] msg) {
    System.out.println("return code: " + rc);
    if (msg[0] != null && msg[0].length() > 0) {
      System.out.println("message: " + msg[0]);
    }
  }

  static void usage() {
    System.err.println("usage: OrdHost [-bfile] dicom <file> [option]");
    System.exit(2);
  }
}
