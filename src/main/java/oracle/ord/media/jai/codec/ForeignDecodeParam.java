package oracle.ord.media.jai.codec;

/**
 * The description of a foreign (headerless) image: a RAWDecodeParam with
 * the image's user string and MIME type.
 */
public class ForeignDecodeParam extends RAWDecodeParam {
  private String userString;
  private String mimeType;

  public ForeignDecodeParam() {
    super(0, 0);
  }

  public void setImageHeight(int height) {
    this.height = height;
  }

  public void setImageWidth(int width) {
    this.width = width;
  }

  public void setUserString(String userString) {
    this.userString = userString;
  }

  public String getUserString() {
    return userString;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getMimeType() {
    return mimeType;
  }
}
