package oracle.ord.media.dicom.dt;

import oracle.ord.media.dicom.engine.DicomImageMetadataReader;

/**
 * The Unique Identifier (UI) data type, with what the reader asks of a SOP
 * class UID (a storage SOP class of the 2003 standard, an image or not) and
 * of a transfer syntax UID (supported, VR encoding, pixel compression).
 */
public class DicomDtUI extends DicomDtSST
{
  private static final String STORAGE = "1.2.840.10008.5.1.4.1.1.";
  // image storage SOP classes, after STORAGE
  private static final String[] IMAGE_SOPS = {
    "1", "1.1", "1.1.1", "1.2", "1.2.1", "1.3", "1.3.1", "2", "3", "3.1",
    "4", "4.1", "5", "6", "6.1", "7", "7.1", "7.2", "7.3", "7.4",
    "12.1", "12.2", "12.3", "20", "77.1.1", "77.1.1.1", "77.1.2",
    "77.1.2.1", "77.1.3", "77.1.4", "77.1.4.1", "128", "481.1"};
  // other storage SOP classes: overlays, curves, LUTs, waveforms,
  // presentation states, raw data, structured reports, RT objects
  private static final String[] OTHER_SOPS = {
    "8", "9", "9.1.1", "9.1.2", "9.1.3", "9.2.1", "9.3.1", "9.4.1", "10",
    "11", "11.1", "66", "88.11", "88.22", "88.33", "88.50", "88.59",
    "129", "481.2", "481.3", "481.4", "481.5", "481.6", "481.7"};
  private static final String TS = "1.2.840.10008.1.2";

  public DicomDtUI()
  {
    // A UID is at most 64 characters under the DICOM standard.
    default_len_ = 64;
    split_string_ = false;
  }

  public String getDtName()
  { return new String("Unique Identifier");}

  public int getDtID()
  { return DicomDtDef.DICOM_DT_UI;}

  public String getVR()
  { return new String("UI");}
  public String getDtTag()	{ return new String("UI");}

  private String uid()
  {
    // A null value reads as the empty string, which matches no SOP class and no transfer syntax.
    return value_ == null ? "" : value_.toString();
  }

  private static boolean isIn(String uid, String[] suffixes)
  {
    // A UID outside the storage root is never a storage SOP class. The rest must equal a suffix
    // whole, so STORAGE + "1.1" matches "1.1" and not "1".
    if (!uid.startsWith(STORAGE))
      return false;
    String s = uid.substring(STORAGE.length());
    for (int i = 0; i < suffixes.length; i++)
      if (suffixes[i].equals(s))
        return true;
    return false;
  }

  public boolean knownSop()
  { return isImage() || isIn(uid(), OTHER_SOPS);}

  public boolean isImage()
  { return isIn(uid(), IMAGE_SOPS);}

  // implicit VR little endian
  public boolean isILE()
  { return TS.equals(uid());}

  // explicit VR little endian, plain or with encapsulated pixel data
  public boolean isELE()
  { return (TS + ".1").equals(uid()) || isCompressed();}

  /**
   * isELE counts every compressed syntax, so supportsTS is true for all of them.
   */
  public boolean supportsTS()
  { return isILE() || isELE();}

  // encapsulated pixel data
  public boolean isCompressed()
  { return uid().startsWith(TS + ".4.") || uid().equals(TS + ".5");}

  public int getCompressionCodec()
  {
    String u = uid();
    if (u.equals(TS + ".5"))
      return DicomImageMetadataReader.PIXEL_COMPRESSION_RLE;
    // RLE was handled above. Only TS and TS + ".1" are uncompressed here, and any other UID, such
    // as TS + ".2", is OTHER.
    if (!u.startsWith(TS + ".4."))
      return u.equals(TS) || u.equals(TS + ".1") ? DicomImageMetadataReader.PIXEL_COMPRESSION_NONE : DicomImageMetadataReader.PIXEL_COMPRESSION_OTHER;
    // This skips TS and ".4.". For example, TS + ".4.50" leaves "50". Only exact suffixes match,
    // so ".4.50.1" falls to OTHER.
    switch (u.substring(TS.length() + 3))
    {
      case "50": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_BASELINE;
      case "51": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_EXTENDED;
      case "57": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER;
      case "70": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT;
      case "80": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSLESS;
      case "81": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG_LS_LOSSY;
      case "90": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSLESS;
      case "91": return DicomImageMetadataReader.PIXEL_COMPRESSION_JPEG2000_LOSSY;
      case "100": return DicomImageMetadataReader.PIXEL_COMPRESSION_MPEG2_MM;
      default: return DicomImageMetadataReader.PIXEL_COMPRESSION_OTHER;
    }
  }
}
