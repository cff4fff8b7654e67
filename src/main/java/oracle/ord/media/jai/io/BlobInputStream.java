/*
 * Reads a BLOB through the buffered LobInputStream base, fetching byte ranges as they are needed;
 * the default buffer is 32768 bytes.
 */
package oracle.ord.media.jai.io;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * A seekable stream over a BLOB.
 */
public class BlobInputStream extends LobInputStream {
  private final Blob m_blob;

  public BlobInputStream(Blob blob) throws SQLException {
    this(blob, 32768);
  }

  public BlobInputStream(Blob blob, int bufferHint) throws SQLException {
    super(blob.length(), bufferHint);
    m_blob = blob;
  }

  byte[] fetch(long pos, int len) throws SQLException {
    // JDBC LOB positions start at 1 and stream positions at 0, hence the + 1.
    return m_blob.getBytes(pos + 1, len);
  }

  public Blob getBlob() {
    return m_blob;
  }
}
