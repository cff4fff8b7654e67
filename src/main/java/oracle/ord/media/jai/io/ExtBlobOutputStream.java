/*
 * Buffered bytes belong at positions from m_bufStart onward. A flush writes them to the BLOB and
 * moves m_bufStart past them, and a seek flushes before moving. m_end tracks the furthest byte
 * written, and close cuts the BLOB down to it. SQL failures are kept as a message and rethrown as
 * IOException.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A seekable output stream that writes a BLOB through a buffer. The BLOB
 * ends up holding exactly what was written: closing cuts off any older
 * content beyond it.
 */
public class ExtBlobOutputStream extends SeekableOutputStream {
  private final Blob m_blob;
  private final byte[] m_buf;
  private int m_count;
  private long m_bufStart;
  private long m_end;
  private boolean m_closed;
  private String m_dbError;

  public ExtBlobOutputStream(Blob blob) throws SQLException {
    this(blob, 32768);
  }

  public ExtBlobOutputStream(Blob blob, int bufferHint) throws SQLException {
    if (blob == null) {
      throw new SQLException("null destination BLOB");
    }
    m_blob = blob;
    // The buffer is at least 512 bytes, so a hint of 100 still gives 512.
    m_buf = new byte[Math.max(bufferHint, 512)];
  }

  public void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // A full buffer is only flushed when more bytes arrive, so the last chunk stays buffered
      // until flush, seek or close.
      if (m_count == m_buf.length) {
        flush();
      }
      int n = Math.min(len, m_buf.length - m_count);
      System.arraycopy(b, off, m_buf, m_count, n);
      m_count += n;
      off += n;
      len -= n;
    }
    // The end never shrinks here, even when bytes are rewritten after seeking back.
    m_end = Math.max(m_end, getFilePointer());
  }

  public void flush() throws IOException {
    if (m_count > 0) {
      try {
        // BLOB positions start at 1.
        m_blob.setBytes(m_bufStart + 1, m_buf, 0, m_count);
      } catch (SQLException e) {
        m_dbError = e.getMessage();
        throw new IOException(e);
      }
      m_bufStart += m_count;
      m_count = 0;
    }
  }

  public long getFilePointer() {
    return m_bufStart + m_count;
  }

  public void seek(long pos) throws IOException {
    flush();
    m_bufStart = pos;
  }

  public long length() {
    return m_end;
  }

  /**
   * This only lowers the logical end and pulls the pointer back to it; the BLOB itself is cut at
   * close.
   */
  public void truncate(long len) throws IOException {
    flush();
    m_end = Math.min(m_end, len);
    m_bufStart = Math.min(m_bufStart, len);
  }

  public void close() throws IOException {
    if (!m_closed) {
      flush();
      try {
        // The BLOB is cut only when it holds more than was written.
        if (m_blob.length() > m_end) {
          m_blob.truncate(m_end);
        }
      } catch (SQLException e) {
        m_dbError = e.getMessage();
        throw new IOException(e);
      }
      // The stream is marked closed only after success, so a failed close can be retried and a
      // later one does nothing.
      m_closed = true;
    }
  }

  /** The BLOB written, also after close. */
  public Blob getBlob() {
    return m_blob;
  }

  /**
   * This holds the message of the last SQLException raised by flush or close.
   */
  public boolean hasDBErrorMessage() {
    return m_dbError != null;
  }

  public String getDBErrorMessage() {
    return m_dbError;
  }
}
