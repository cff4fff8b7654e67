/*
 * Reads a BFILE through the buffered LobInputStream base, fetching byte ranges as they are needed;
 * the default buffer is 32768 bytes.
 */
package oracle.ord.media.jai.io;

import java.sql.SQLException;
import oracle.sql.BFILE;

/**
 * A seekable stream over a BFILE.
 */
public class BfileInputStream extends LobInputStream {
  private final BFILE m_bfile;

  public BfileInputStream(BFILE bfile) throws SQLException {
    this(bfile, 32768);
  }

  public BfileInputStream(BFILE bfile, int bufferHint) throws SQLException {
    super(bfile.length(), bufferHint);
    m_bfile = bfile;
  }

  byte[] fetch(long pos, int len) throws SQLException {
    // BFILE positions start at 1 and stream positions at 0, hence the + 1.
    return m_bfile.getBytes(pos + 1, len);
  }

  public BFILE getBFILE() {
    return m_bfile;
  }
}
