package oracle.ord.media.jai.io;

import java.io.IOException;
import javax.imageio.stream.ImageOutputStreamImpl;

/**
 * An ImageIO output stream writing to a SeekableOutputStream, so that an
 * ImageWriter can seek back over what it wrote.
 */
public class SOSToIOSAdapter extends ImageOutputStreamImpl {
  private final SeekableOutputStream m_out;

  public SOSToIOSAdapter(SeekableOutputStream out) throws IOException {
    m_out = out;
    streamPos = flushedPos = out.getFilePointer();
  }

  public void write(int b) throws IOException {
    flushBits();
    m_out.write(b);
    streamPos++;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    flushBits();
    m_out.write(b, off, len);
    streamPos += len;
  }

  public int read() throws IOException {
    throw new IOException("write-only stream");
  }

  public int read(byte[] b, int off, int len) throws IOException {
    throw new IOException("write-only stream");
  }

  public void seek(long pos) throws IOException {
    super.seek(pos);
    m_out.seek(pos);
  }

  public long length() {
    try {
      return m_out.length();
    } catch (IOException e) {
      return -1;
    }
  }

  public void flush() throws IOException {
    m_out.flush();
  }
}
