package oracle.ord.media.metadata;

import java.util.Locale;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Metadata type names and string helpers.
 */
public class Utils {
  private static final String[] TYPE_NAMES = {"ORDIMAGE", "IPTC-IIM", "EXIF", "XMP"};

  /** The bits of a metadata type name: 1 ORDImage, 2 IPTC, 4 EXIF, 8 XMP, ALL every one. */
  public static int getMetadataType(String format) {
    String name = format == null ? "" : format.toUpperCase(Locale.US);
    if (name.equals("ALL")) {
      return 15;
    }
    for (int i = 0; i < TYPE_NAMES.length; i++) {
      if (TYPE_NAMES[i].equals(name)) {
        return 1 << i;
      }
    }
    throw new RuntimeImgException("Unknown metadata type " + format, 201);
  }

  public static boolean supportsMetadataType(int supportedMask, int requested) {
    return (supportedMask & requested) != 0;
  }

  /** Replaces NUL and control characters with the replacement, then trims. */
  public static String cleanAndTrim(String s, char replacement) {
    StringBuilder sb = new StringBuilder(s);
    for (int i = 0; i < sb.length(); i++) {
      if (Character.isISOControl(sb.charAt(i))) {
        sb.setCharAt(i, replacement);
      }
    }
    return sb.toString().trim();
  }
}
