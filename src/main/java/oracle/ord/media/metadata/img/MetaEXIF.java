package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** class MetaEXIF.
 * Reads the TIFF, EXIF, GPS and interoperability directories of an image
 * into an XML document.
 */

public class MetaEXIF implements MetaHandler
{
  /** image format. */
  private int m_imgFormat = 0;
  /** input stream is the open TIFF file. */
  private SeekableStream m_instr = null;

  /** directory: TIFF. */
  private TIFFDirectory m_ifdTiff = null;
  /** directory: EXIF. */
  private TIFFDirectory m_ifdExif = null;
  /** directory: GPS. */
  private TIFFDirectory m_ifdGps = null;
  /** directory: interoperability. */
  private TIFFDirectory m_ifdInterop = null;



  /** tracer. */
  private static DebugPrinter debugPrinter = new DebugPrinter(3);


    // master tags
    /** EXIF tag points to Exif SubIFD. */
    private static int EXIF_TAG = 0x8769;
    /** GPS tag points to GPS SubIFD. */
    private static int GPS_TAG = 0x8825;
    /** interop tag points to Interoperability SubIFD. */
    private static int INTEROPERABILITY_TAG = 0xA005;

  /**
   * Set only when the EXIF directory's ExifVersion tag parses, as its four ASCII digits read as a
   * decimal number ("0220" gives 220). The Flash case reads it, so Flash gets its
   * version-dependent parts only if ExifVersion comes earlier in the same field list. Until then
   * the value is 0 and Flash emits only "Fired".
   */
  private int m_exifVersion = 0;

  /**
   * Thresholds compared against m_exifVersion in the Flash case. 210 allows the "Return" element,
   * and 220 adds "Mode", "Function" and "RedEyeReduction".
   */
  private static int EXIF_V21 = 210;
  private static int EXIF_V22 = 220;
  private static int EXIF_V221 = 221;

  /** tags seen in the current directory. */
  private  HashSet<Integer> m_mapSeen = null;

  // tags and names

  /** TIFF/JPEG tags and strings. */
  private static HashMap<Integer, String> m_mapTiff = new HashMap<Integer, String>(44);
  /** EXIF tags and strings. */
  private static HashMap<Integer, String> m_mapExif = new HashMap<Integer, String>(76);
  /** GPS tags and strings. */
  private static HashMap<Integer, String> m_mapGps = new HashMap<Integer, String>(42);
  /** interoperability tags and strings. */
  private static HashMap<Integer, String> m_mapInterop = new HashMap<Integer, String>(2);

  // lookup table
  /** values array for EXIF tags. */
  private static HashMap<Integer, String[]> m_mapValues = new HashMap<Integer, String[]>(18);


  /** seconds per day. */
  private static final int SECONDS_PER_DAY = 24 * 3600;
  /** datetime format. */
  private final static String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
  /** GPS datetime format. */
  private final static String EXIF_GPS_DATE_FORMAT = "yyyy:MM:dd";
  /** GPS datetimestamp format. */
  private final static String EXIF_GPS_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss.SSS";
  /** replacement char for Exif character string tags. */
  private static final char EXIF_REPLACEMENT_CHAR    = (char) 0x20;

  /** Light sources. */
  private static HashMap<Integer, String> mapLightSource = new HashMap<Integer, String>(27);

  /** Sensing Method. */
  private static HashMap<Integer, String> mapSensingMethods = new HashMap<Integer, String>(11);


  /** set up static maps. */
  static
  {
    //
    // lookup tables
    //
    // TIFF
    m_mapTiff.put(0x0100, "ImageWidth");
    m_mapTiff.put(0x0101, "ImageLength");
    m_mapTiff.put(0x0102, "BitsPerSample");
    m_mapTiff.put(0x0103, "Compression");
    m_mapTiff.put(0x0106, "PhotometricInterpretation");
    m_mapTiff.put(0x0112, "Orientation");
    m_mapTiff.put(0x0115, "SamplesPerPixel");
    m_mapTiff.put(0x011C, "PlanarConfiguration");
    m_mapTiff.put(0x0212, "YCbCrSubSampling");
    m_mapTiff.put(0x0213, "YCbCrPositioning");
    m_mapTiff.put(0x011A, "XResolution");
    m_mapTiff.put(0x011B, "YResolution");
    m_mapTiff.put(0x0128, "ResolutionUnit");
    m_mapTiff.put(0x0111, "StripOffsets");
    m_mapTiff.put(0x0116, "RowsPerStrip");
    m_mapTiff.put(0x0117, "StripByteCounts");
    m_mapTiff.put(0x0201, "JPEGInterchangeFormat");
    m_mapTiff.put(0x0202, "JPEGInterchangeFormatLength");
    m_mapTiff.put(0x012D, "TransferFunction");
    m_mapTiff.put(0x013E, "WhitePoint");
    m_mapTiff.put(0x013F, "PrimaryChromaticities");
    m_mapTiff.put(0x0211, "YCbCrCoefficients");
    m_mapTiff.put(0x0214, "ReferenceBlackWhite");
    m_mapTiff.put(0x0132, "DateTime");
    m_mapTiff.put(0x010E, "ImageDescription");
    m_mapTiff.put(0x010F, "Make");
    m_mapTiff.put(0x0110, "Model");
    m_mapTiff.put(0x0131, "Software");
    m_mapTiff.put(0x013B, "Artist");
    m_mapTiff.put(0x8298, "Copyright");
    // The pointer tags are mapped so that they pass the map check in getTiffMetadata.
    // makeTiffElement has no case for them, so they are logged as "Not implemented" and never
    // appear as text. Their directories are read separately in getMetadata.
    m_mapTiff.put(EXIF_TAG, "ExifIfd");
    m_mapTiff.put(GPS_TAG, "GpsIfd");
    m_mapTiff.put(INTEROPERABILITY_TAG, "InteroperabilityIfd");
    // EXIF
    m_mapExif.put(0x9000, "ExifVersion");
    m_mapExif.put(0xA000, "FlashpixVersion");
    m_mapExif.put(0xA001, "ColorSpace");
    m_mapExif.put(0x9101, "ComponentsConfiguration");
    m_mapExif.put(0x9102, "CompressedBitsPerPixel");
    m_mapExif.put(0xA002, "PixelXDimension");
    m_mapExif.put(0xA003, "PixelYDimension");
    m_mapExif.put(0x927C, "MakerNote");
    m_mapExif.put(0x9286, "UserComment");
    m_mapExif.put(0xA004, "RelatedSoundFile");
    m_mapExif.put(0x9003, "DateTimeOriginal");
    m_mapExif.put(0x9004, "DateTimeDigitized");
    m_mapExif.put(0x9290, "SubSecTime");
    m_mapExif.put(0x9291, "SubSecTimeOriginal");
    m_mapExif.put(0x9292, "SubSecTimeDigitized");
    m_mapExif.put(0x829A, "ExposureTime");
    m_mapExif.put(0x829D, "FNumber");
    m_mapExif.put(0x8822, "ExposureProgram");
    m_mapExif.put(0x8824, "SpectralSensitivity");
    m_mapExif.put(0x8827, "ISOSpeedRatings");
    m_mapExif.put(0x8828, "OECF");
    m_mapExif.put(0x9201, "ShutterSpeedValue");
    m_mapExif.put(0x9202, "ApertureValue");
    m_mapExif.put(0x9203, "BrightnessValue");
    m_mapExif.put(0x9204, "ExposureBiasValue");
    m_mapExif.put(0x9205, "MaxApertureValue");
    m_mapExif.put(0x9206, "SubjectDistance");
    m_mapExif.put(0x9207, "MeteringMode");
    m_mapExif.put(0x9208, "LightSource");
    m_mapExif.put(0x9209, "Flash");
    m_mapExif.put(0x920A, "FocalLength");
    m_mapExif.put(0xA20B, "FlashEnergy");
    m_mapExif.put(0xA20C, "SpatialFrequencyResponse");
    m_mapExif.put(0xA20E, "FocalPlaneXResolution");
    m_mapExif.put(0xA20F, "FocalPlaneYResolution");
    m_mapExif.put(0xA210, "FocalPlaneResolutionUnit");
    m_mapExif.put(0xA214, "SubjectLocation");
    m_mapExif.put(0xA215, "ExposureIndex");
    m_mapExif.put(0xA217, "SensingMethod");
    m_mapExif.put(0xA300, "FileSource");
    m_mapExif.put(0xA301, "SceneType");
    m_mapExif.put(0xA302, "CFAPattern");
    m_mapExif.put(0x9214, "SubjectArea");
    m_mapExif.put(0xA401, "CustomRendered");
    m_mapExif.put(0xA402, "ExposureMode");
    m_mapExif.put(0xA403, "WhiteBalance");
    m_mapExif.put(0xA404, "DigitalZoomRatio");
    m_mapExif.put(0xA405, "FocalLengthIn35mmFilm");
    m_mapExif.put(0xA406, "SceneCaptureType");
    m_mapExif.put(0xA407, "GainControl");
    m_mapExif.put(0xA408, "Contrast");
    m_mapExif.put(0xA409, "Saturation");
    m_mapExif.put(0xA40A, "Sharpness");
    m_mapExif.put(0xA40B, "DeviceSettingDescription");
    m_mapExif.put(0xA40C, "SubjectDistanceRange");
    m_mapExif.put(0xA420, "ImageUniqueID");
    m_mapExif.put(0xa500, "Gamma");

    // GPS
    m_mapGps.put(0x0000, "GPSVersionID");
    m_mapGps.put(0x0001, "GPSLatitudeRef");
    m_mapGps.put(0x0002, "GPSLatitude");
    m_mapGps.put(0x0003, "GPSLongitudeRef");
    m_mapGps.put(0x0004, "GPSLongitude");
    m_mapGps.put(0x0005, "GPSAltitudeRef");
    m_mapGps.put(0x0006, "GPSAltitude");
    m_mapGps.put(0x0007, "GPSTimeStamp");
    m_mapGps.put(0x0008, "GPSSatellites");
    m_mapGps.put(0x0009, "GPSStatus");
    m_mapGps.put(0x000A, "GPSMeasureMode");
    m_mapGps.put(0x000B, "GPSDOP");
    m_mapGps.put(0x000C, "GPSSpeedRef");
    m_mapGps.put(0x000D, "GPSSpeed");
    m_mapGps.put(0x000E, "GPSTrackRef");
    m_mapGps.put(0x000F, "GPSTrack");
    m_mapGps.put(0x0010, "GPSImgDirectionRef");
    m_mapGps.put(0x0011, "GPSImgDirection");
    m_mapGps.put(0x0012, "GPSMapDatum");
    m_mapGps.put(0x0013, "GPSDestLatitudeRef");
    m_mapGps.put(0x0014, "GPSDestLatitude");
    m_mapGps.put(0x0015, "GPSDestLongitudeRef");
    m_mapGps.put(0x0016, "GPSDestLongitude");
    m_mapGps.put(0x0017, "GPSDestBearingRef");
    m_mapGps.put(0x0018, "GPSDestBearing");
    m_mapGps.put(0x0019, "GPSDestDistanceRef");
    m_mapGps.put(0x001A, "GPSDestDistance");
    m_mapGps.put(0x001B, "GPSProcessingMethod");
    m_mapGps.put(0x001C, "GPSAreaInformation");
    m_mapGps.put(0x001D, "GPSDateStamp");
    m_mapGps.put(0x001E, "GPSDifferential");

    // Interoperability
    m_mapInterop.put(0x0001, "InteroperabilityIndex");

    // lookup tables for some EXIF tags
    // 0x<2byte tag number>, indexed by f.getAsInt(0);
    m_mapValues.put(0x8822, new String[] { "Not defined", "Manual", "Normal program", "Aperture priority",
        "Shutter priority", "Creative program", "Action program", "Portrait mode",
        "Landscape mode"});
    // Like the ExposureProgram entry above, every array here is indexed directly by the tag's raw
    // value, so array position must equal the coded value. A value past the end raises an index
    // exception, which makeExifElement turns into an ExifException, and the tag is left out.
    m_mapValues.put(0x9207, new String[] { "unknown", "Average", "Center Weighted Average", "Spot",
        "Multispot", "Pattern", "Partial"});
    m_mapValues.put(0xA300, new String[] { "others", "scanner of transparent type",
        "scanner of reflex type", "DSC"});
    m_mapValues.put(0xA401, new String[] {  "Normal process", "Custom process"});
    m_mapValues.put(0xA402, new String[] {  "Auto exposure", "Manual exposure", "Auto bracket"});
    m_mapValues.put(0xA403, new String[] {  "Auto", "Manual"});
    m_mapValues.put(0xA406, new String[] {  "Standard", "Landscape", "Portrait", "Night scene"});
    m_mapValues.put(0xA407, new String[] { "None",  "Low gain up", "High gain up", "Low gain down", "High gain down"});
    m_mapValues.put(0xA408, new String[] { "Normal", "Soft", "Hard"});
    m_mapValues.put(0xA409, new String[] { "Normal", "Low saturation", "High saturation"});
    m_mapValues.put(0xA40A, new String[] { "Normal", "Soft", "Hard"});
    m_mapValues.put(0xA40C, new String[] { "unknown","Macro","Close view","Distant view"});
    // Layout is fixed by the Flash decoding. Indexes 0-1 ("No", "Yes") serve Fired, Function and
    // RedEyeReduction, 2-5 serve the two return bits (2 + value 0..3), and 6-9 serve the two mode
    // bits (6 + value 0..3). Reordering entries changes every Flash sub-element.
    m_mapValues.put(0x9209, new String[] { "No", "Yes", "No strobe return function", "INVALID", "Strobe return not detected", "Strobe return detected", "unknown", "Compulsory firing", "Compulsory suppression", "Auto"});

    // sensing methods
    mapSensingMethods.put(1, "Not defined");
    mapSensingMethods.put(2, "One-chip color area");
    mapSensingMethods.put(3, "Two-chip color area");
    mapSensingMethods.put(4, "Three-chip color area");
    mapSensingMethods.put(5, "Color sequential area");
    mapSensingMethods.put(7, "Trilinear");
    mapSensingMethods.put(8, "Color sequential trilinear");

    // light sources
    mapLightSource.put(0, "unknown");
    mapLightSource.put(1, "Daylight");
    mapLightSource.put(2, "Fluorescent");
    mapLightSource.put(3, "Tungsten");
    mapLightSource.put(4, "Flash");
    mapLightSource.put(9, "Fine weather");
    mapLightSource.put(10, "Cloudy weather");
    mapLightSource.put(11, "Shade");
    mapLightSource.put(12, "Daylight fluorescent");
    mapLightSource.put(13, "Day white fluorescent");
    mapLightSource.put(14, "Cool white fluorescent");
    mapLightSource.put(15, "White fluorescent");
    mapLightSource.put(17, "Standard light A");
    mapLightSource.put(18, "Standard light B");
    mapLightSource.put(19, "Standard light C");
    mapLightSource.put(20, "D55");
    mapLightSource.put(21, "D65");
    mapLightSource.put(22, "D75");
    mapLightSource.put(23, "D50");
    mapLightSource.put(24, "ISO studio tungsten");
    mapLightSource.put(255, "other light source");
  }
  // end of static block



    /** class ExifException.
     * signals internal exif exceptions.
     */
    private class ExifException extends Exception
    {
        /** make a default exception. */
        ExifException()
        {
          super();
        }
        /** make an Exif exception with a message.
         * @param msg string message
         */
        ExifException(final String msg)
        {
          super(msg);
        }
        /** make an exception naming the tag number and tag name. */
        ExifException(final int tagNumber, final String tagName, final String msg)
        {
          // Message format is "<decimal tag> : <name> : <msg>", for example "36867 :
          // DateTimeOriginal : Null Value".
          super(tagNumber + " : " + tagName + " : " + msg);
        }
   }

    /** get easier access to floats: convert ratio to float. */
    private float rational2Float(final long ratio[])
    {
        // This explicit check is needed because double division by zero would give Infinity or NaN
        // instead of failing. The exception is caught by the calling make*Element, and that tag is
        // dropped.
        if (0 == ratio[1])
        {
          // allow ArithmeticException
          throw new ArithmeticException("Divide by zero");
        }
        // Numerators and denominators are unsigned 32-bit values held in longs. They are divided
        // as doubles and rounded to float once, for example 72/1 gives 72.0.
        return (float) (((double) ratio[0]) / ((double) ratio[1]));
    }

    /** get easier access to floats: convert signed ratio to float. */
    private float srational2Float(final int ratio[])
    {
        if (0 == ratio[1])
        {
          // allow ArithmeticException
          throw new ArithmeticException("Divide by zero");
        }
        // Signed parts are kept, so -1/3 gives -0.33333334. A zero denominator throws, as in
        // rational2Float.
        return ((float) ratio[0]) / ((float) ratio[1]);
    }






    /** extract interoperability metadata from the EXIF directory.
     *
     * @param mdDoc           XML document being built
     * @param f               interoperability tag to handle.
     * @param tagNumber       tag.
     * @param tagName         tag's name.
     * @return element
     * @exception ExifException an inconsistent or unsupported value.
     */
    private Element makeInteropElement(final XMLDocument mdDoc, final TIFFField f,
                                 final int tagNumber, final String tagName)
        throws ExifException
    {
      int value = 0;
      float fvalue = -1.0f;
      long lrvalue[] = null;

      String str = null;

        switch (tagNumber)
        {
        case 0x0001: // "InteroperabilityIndex
        {
          // Only the three exact, case-sensitive strings are accepted; anything else is logged and
          // the tag is dropped.
          String intioptype = f.getAsString(0);
          if (   ( 0 == intioptype.compareTo("R98")) // computer read
               ||( 0 == intioptype.compareTo("THM")) // image thumbnail
               ||( 0 == intioptype.compareTo("R03"))) // DCF optional file
          {
            str = intioptype;
          }
          else
          {
            throw new ExifException(tagNumber, tagName, "Unexpected value: " + intioptype);
          }


          if (null == str)
          {
            throw new ExifException(tagNumber, tagName, "Null Value");
          }
          else
          {
            final Element ele = mdDoc.createElement(tagName);
            ele.setAttribute("tag", Integer.toString(tagNumber));
            ele.appendChild(mdDoc.createTextNode(str));
            //
            return ele;
          }
        }
        // Only InteroperabilityIndex is handled. A tag added to m_mapInterop without a case here
        // is logged as "Not implemented".
        default:
        {
          throw new ExifException(tagNumber, tagName, "Not implemented");
        }
        } // end switch

    }





    /** charset of Exif UNICODE text: UCS-2 in the byte order of the TIFF header.
     * @return UTF-16LE or UTF-16BE
     * @throws java.io.IOException on error
     */
    private String unicodeCharset()
        throws IOException
    {
      // Precondition: m_instr begins with the TIFF header. Byte 0 holds the byte-order mark; the
      // value tested selects little-endian, and anything else selects big-endian. This seek leaves
      // the shared stream positioned at offset 1.
      m_instr.seek(0);
      return (0x49 == m_instr.read()) ? "UTF-16LE" : "UTF-16BE";
    }


    /** extract GPS metadata from the GPS directory.
     *
     * @param mdDoc           XML document being built
     * @param f               GPS tag to handle
     * @param tagNumber       tag.
     * @param tagName         tag's name.
     * @return Element
     * @exception ExifException an I/O error occurred
     *   or an inconsistent value.
     */
    private Element makeGpsElement(final XMLDocument mdDoc, final TIFFField f, final int tagNumber,
                                   final String tagName)
        throws ExifException
    {
        int value = 0;
        String str = null;
        float fvalue = -1.0f;
        long lrvalue[] = null;

        try
        {
            switch (tagNumber)
            {

              // Version bytes are joined without separators, so 2,2,0,0 gives "2200". An empty
              // array leaves str null.
              case 0x0000: // version; bytes concatenated
              {
                byte bvalue[] = f.getAsBytes();
                for (int i=0; i<bvalue.length; i++)
                {
                  if (0 == i)
                  {
                    str = Byte.toString(bvalue[i]);
                  }
                  else
                  {
                    str += Byte.toString(bvalue[i]);
                  }
                }
                break;
              }

              case 0x0001:
              case 0x0013:  // "dest" latitude; same logic as normal latitude
              {
                // Reference letters are compared exactly, so lowercase or other letters throw and
                // the tag is dropped.
                String ns = f.getAsString(0);
                if (0 == ns.compareTo("N"))
                {
                  str = "North latitude";
                }
                else if (0 == ns.compareTo("S"))
                {
                  str = "South latitude";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              case 0x0003:
              case 0x0015: // like Latitude
              {
                String ew = f.getAsString(0);
                if (0 == ew.compareTo("E"))
                {
                  str = "East longitude";
                }
                else if (0 == ew.compareTo("W"))
                {
                  str = "West longitude";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              case 0x0002:  // latitude
              case 0x0014: // dest latitude
              {
                if (3 == f.getCount())
                {
                  // Degrees + minutes/60 + seconds/3600, for example 48/1, 51/1, 2964/100 gives 48
                  // + 0.85 + 0.0082333 = 48.858234. No sign is applied; the hemisphere is reported
                  // separately by the Ref tag. A count other than three leaves str null and the
                  // tag is dropped.
                  fvalue = rational2Float(f.getAsRational(0))
                    + rational2Float(f.getAsRational(1))/60.0f
                    + rational2Float(f.getAsRational(2))/3600.0f;
                  // The range is 0..90 inclusive. A zero denominator in any part throws from
                  // rational2Float, and the tag is dropped.
                  if ((fvalue < 0.0F) || (fvalue > 90.0F))
                  {
                    throw new Exception("Illegal value");
                  }
                  else
                  {
                    str = Float.toString(fvalue);
                  }
                }
                break;
              }

              case 0x0004:
              case 0x0016: //dest longitude
              {
                if (3 == f.getCount())
                {
                  fvalue = rational2Float(f.getAsRational(0))
                    + rational2Float(f.getAsRational(1))/60.0f
                    + rational2Float(f.getAsRational(2))/3600.0f;
                  // Longitude allows 0..180 inclusive, using the same degrees, minutes and seconds
                  // sum as latitude.
                  if ((fvalue < 0.0f) || (fvalue > 180.0f))
                  {
                    throw new Exception("Illegal value");
                  }
                  else
                  {
                    str = Float.toString(fvalue);
                  }
                }
                break;
              }

              case 0x0005: // BYTE value
              {
                // 0 and 1 are the only named values; any other value leaves str null and the tag
                // is dropped.
                value = f.getAsInt(0);
                // 0 means above sea level; 1 below
                if (0 == value)
                {
                  str = "Sea level";
                }
                else if (1 == value)
                {
                  str = "Sea level reference";
                }
                break;
              }

              case 0x0006: // altitude
              case 0x000B: // DOP
              case 0x000D: // speed
              case 0x001A: // dest distance
              {
                // Only the first rational is used. A zero denominator throws, and the tag is
                // dropped.
                str = Float.toString(rational2Float(f.getAsRational(0)));
                break;
              }

              case 0x0007: // time stamp: hh::mm::ss.sssss UTC time
              {
                if (3 == f.getCount())
                {
                  // Seconds since midnight from three rationals (hours, minutes, seconds).
                  // Example: 14/1, 30/1, 1525/100 gives 50400 + 1800 + 15.25 = 52215.25. Values up
                  // to and including 86400 pass; a field without exactly three values leaves str
                  // null and the tag is dropped.
                  fvalue = 3600.0f*rational2Float(f.getAsRational(0))
                           +   60.0f*rational2Float(f.getAsRational(1))
                           +         rational2Float(f.getAsRational(2));
                  if (fvalue > SECONDS_PER_DAY)
                  {
                    throw new Exception("Illegal value");
                  }
                  else
                  {
                    // 52215.25 s becomes 52215250 ms, which splits into 14 h, 30 min, 15 s and 250
                    // ms. The cast truncates any fraction below a millisecond.
                    int milliseconds = (int) (fvalue * 1000f);
                    //
                    final int hours = milliseconds / (60 * 60 * 1000);
                    milliseconds -= (hours * 60 * 60 * 1000);
                    final int minutes = milliseconds / (60 * 1000);
                    milliseconds -= (minutes * 60 * 1000);
                    final int seconds = milliseconds / 1000;
                    milliseconds -= (seconds * 1000);
                    //
                    final Calendar calThisOne = Calendar.getInstance();
                    calThisOne.set(Calendar.HOUR_OF_DAY, hours);
                    calThisOne.set(Calendar.MINUTE, minutes);
                    calThisOne.set(Calendar.SECOND, seconds);
                    calThisOne.set(Calendar.MILLISECOND, milliseconds);
                    final Date ourday = calThisOne.getTime();
                    final SimpleDateFormat sdf = new SimpleDateFormat(EXIF_GPS_TIME_FORMAT);
                    // The pattern's date part "yyyy:MM:dd " is 11 characters with a four-digit
                    // year, so the substring below leaves "HH:mm:ss.SSS", for example
                    // "14:30:15.250".
                    str = sdf.format(ourday);
                    // keep the time part only
                    str = str.substring(11, str.length());
                  }
                }
                break;
              }

              case 0x0008: // satellites
              case 0x0012: // map datum
              { // a strings array of arbitrary length
                // Values are joined with single spaces and cleaned with the space replacement
                // character. A result that is empty after cleaning is treated as no value.
                final String v[] = f.getAsStrings();
                final StringBuilder sb = new StringBuilder();
                for (int j = 0; j < v.length; j++)
                {
                  sb.append(v[j]);
                  if ((j + 1) < v.length)
                  {
                    sb.append(" ");
                  }
                }
                str = sb.toString();
                str = Utils.cleanAndTrim(str, EXIF_REPLACEMENT_CHAR);
                // Make sure 'GarbageName' is not put in XML
                if (str.length() == 0)
                {
                  str = null;
                }
                break;
              }
              case 0x0009: // "GPSStatus"
              {
                String meastype = f.getAsString(0);
                // Codes are matched exactly; any other status throws.
                if (0 == meastype.compareTo("A")) // measurement in progress
                {
                  str = "Measurement in progress";
                }
                else if (0 == meastype.compareTo("V")) // interop
                {
                  str = "Measurement interoperability";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }
              case 0x000A: // measuremode "GPSMeasureMode"
              {
                String measuremode = f.getAsString(0);
                // The measure mode is stored as the text "2" or "3", not as a number.
                if (0 == measuremode.compareTo("2")) // "2-dimensional measurement
                {
                  str = "2-dimensional measurement";
                }
                else if (0 == measuremode.compareTo("3")) // "3-dimensional measurement
                {
                  str = "3-dimensional measurement";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }
              case 0x000C: // speed unit "GPSSpeedRef";
              {
                String units = f.getAsString(0);
                if (0 == units.compareTo("K")) // "Kilometers per hour"
                {
                  str = "Kilometers per hour";
                }
                else if (0 == units.compareTo("M")) // "Miles per hour"
                {
                  str = "Miles per hour";
                }
                else if (0 == units.compareTo("N")) // that's knots
                {
                  str = "Knots";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              case 0x000E: // direction: TrackRef "T" true "M" magnetic North
              case 0x0010: // direction
              case 0x0017: // BearingRef
              {
                String dirs = f.getAsString(0);
                if (0 == dirs.compareTo("T")) // "True direction"
                {
                  str = "True direction";
                }
                else if (0 == dirs.compareTo("M")) // Magnetic direction
                {
                  str = "Magnetic direction";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              case 0x000F: // GPSTrack;
              case 0x0011: // direction
              case 0x0018: // bearing
              {
                fvalue = rational2Float(f.getAsRational(0));
                // Directions must lie in [0, 360); exactly 360 is rejected.
                if ((fvalue < 0.0F) || (fvalue >= 360.0f))
                {
                  throw new Exception("Illegal value");
                }
                else
                {
                  str = Float.toString(fvalue);
                }
                break;
              }

              case 0x0019: // GPSDestDistanceRef
              {
                String distunit = f.getAsString(0);
                if (0 == distunit.compareTo("K")) // "Kilometers"
                {
                  str = "Kilometers";
                }
                else if (0 == distunit.compareTo("M")) // "Miles"
                {
                  str = "Miles";
                }
                else if (0 == distunit.compareTo("N")) // "Knots"
                {
                  str = "Knots";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              case 0x001B: //processing method
              case 0x001C: // area information
              { // string prefixed by a one-byte encoding ID
                byte b[] = f.getAsBytes();
                String decode = "US-ASCII";
                // Byte 0 of an 8-byte character-code prefix selects the charset, and the text
                // starts at byte 8. Only that first byte is checked. A zero byte falls through to
                // the default and is rejected. An empty array or one shorter than 8 bytes throws
                // here or in new String, and the tag is dropped.
                switch (b[0])
                {
                  case 0x41   : decode = "US-ASCII"; break; // A Character Code
                  case 0x4a   : decode = "JISAutoDetect"; break; // A Character Code
                  // Unicode text follows the byte order of the TIFF header, which moves the shared
                  // stream position.
                  case 0x55   : decode = unicodeCharset(); break; // U Character Code
                  case 0x00   :
                  default     : throw new Exception("Illegal encoding");
                }
                String nonzstr = new String(b, 8, b.length-8, decode);
                // Only ASCII text is passed through cleanAndTrim; JIS and Unicode text is kept as
                // decoded. An empty result leaves str null, so the tag is dropped.
                if (decode.contentEquals("US-ASCII"))
                {
                  nonzstr = Utils.cleanAndTrim(nonzstr, EXIF_REPLACEMENT_CHAR);
                }
                if (nonzstr.length() > 0)
                {
                  str = nonzstr;
                }
                break;
              }

              case 0x001D: // GPSDateStamp
              {
                String datestring = f.getAsString(0);
                final SimpleDateFormat sdf =
                    new SimpleDateFormat(EXIF_GPS_DATE_FORMAT);
                sdf.setLenient(false);
                // Strict parsing rejects impossible dates. The stored text is then returned with
                // hyphens: "YYYY:MM:DD" becomes "YYYY-MM-DD".
                sdf.parse(datestring); // throws exception on bad value
                str = datestring.replace(':', '-');
                break;
              }

              case 0x001E: // is a BYTE value
              {
                value = f.getAsInt(0);
                if (0 == value)
                {
                  str = "Measurement without differential correction";
                }
                else if (1 == value)
                {
                  str = "Differential correction applied";
                }
                else
                {
                  throw new Exception("Illegal value");
                }
                break;
              }

              // Every tag in m_mapGps has a case, so this is reached only if a tag is mapped
              // without one.
              default:
              {
                throw new Exception("not implemented");
              }
            } // end switch


            // Make sure 'GarbageName' is not put in XML
            if (null == str)
            {
              throw new Exception("Null Value");
            }

            final Element ele = mdDoc.createElement(tagName);
            ele.setAttribute("tag", Integer.toString(tagNumber));
            ele.appendChild(mdDoc.createTextNode(str));
            return ele;

          }
          catch (Exception ex)
          {
            // Wraps any failure, checked or runtime, so the caller's loop moves on to the next
            // tag.
            throw new ExifException(tagNumber, tagName, ex.toString());
          }
    }



    /** extract Tiff metadata from the Tiff directory.
     *
     * @param mdDoc           XML document being built
     * @param f               TIFF tag to handle.
     * @param tagNumber       tag.
     * @param tagName         tag's name.
     * @return Element
     * @exception ExifException an I/O error occurred
     *   or an inconsistent value.
     */
    private Element makeTiffElement(final XMLDocument mdDoc,
                               final TIFFField f, final int tagNumber, final String tagName)
        throws ExifException
    {
        int value = 0;
        String str = null;
        float fvalue = -1.0f;
        long lvalue = -1;

        try
        {
            switch (tagNumber)
            {
            case 0x0100: // "ImageWidth"
            case 0x0101: // "ImageLength"
            {
              str = Long.toString(f.getAsLong(0));
              break;
            }
            case 0x0102: // BitsPerSample: Integer 3; 8,8,8
            {
              // Only the first three values are read, for example 8,8,8 gives "8,8,8".
              final int bps = f.getAsInt(0);
              final int bps1 = f.getAsInt(1);
              final int bps2 = f.getAsInt(2);
              str = Integer.toString(bps) + "," + Integer.toString(bps1) + "," +
                  Integer.toString(bps2);
              break;
            }
            case 0x0103: // "Compression"
            {
              // Only 1 and 6 are named; other compression values drop the tag.
              value = f.getAsInt(0);
              if (1 == value) // no compression
              {
                str = "uncompressed";
              }
              else if ( 6 == value) // JPEG
              {
                str = "JPEG";
              }
              break;
            }
            case 0x0106: // "PhotometricInterpretation"
            {
              value = f.getAsInt(0);
              if ( 2 == value)
              {
                str = "RGB";
              }
              else if (6 == value)
              {
                str = "YCbCr";
              }
              break;
            }
            case 0x0112: // "Orientation"
            {
              // Index 0 is a placeholder so that orientation value n maps to orientsTable[n]. Only
              // 1..8 are used, and other values drop the tag.
              final String orientsTable[] = { "badvalue", "top left",
                  "top right", "bottom right", "bottom left", "left top",
                  "right top", "right bottom", "left bottom", };
              value = f.getAsInt(0);
              if ((0 < value) && (9 > value))
              {
                str = orientsTable[value];
              }
              break;
            }
            case 0x0115: // SamplesPerPixel is an INTEGER
            {
              value = f.getAsInt(0);
              str = Integer.toString(value);
              break;
            }
            case 0x011A: case 0x011B: // XResolution; YResolution
            {
              // fraction
              str = Float.toString(rational2Float(f.getAsRational(0)));
              break;
            }
            case 0x011C: // PlanarConfiguration
            {
              value = f.getAsInt(0);
              if (1 == value)
              {
                str = "chunky";
              }
              else if (2 == value)
              {
                str = "planar";
              }
              break;
            }
            case 0x0128: // ResolutionUnit
            {
              value = f.getAsInt(0);
              if (2 == value)
              {
                str = "inches";
              }
              else if (tagNumber == 0x0128 && 3 == value)
              {
                str = "centimeters";
              }
              break;
            }

            case 0x0132: // "DateTime"
            {
              final String datestring = f.getAsString(0);
              final SimpleDateFormat sdf =
                  new SimpleDateFormat(EXIF_DATE_FORMAT);
              sdf.setLenient(false);
              sdf.parse(datestring); // throws exception on bad value
              // Same conversion as the EXIF date tags: the colons in the date part become hyphens,
              // and "T" replaces the space.
              str = datestring.substring(0, 10).replace(':', '-')
                  + "T" + datestring.substring(11, datestring.length());
              break;
            }
            case 0x0212: // YCbCrSubSampling or ChromaSubSampling
            {
              // chars array of length 2
              final char vchar[] = f.getAsChars();
              // The chars hold unsigned 16-bit values. Only the pairs 2,1 and 2,2 are named; any
              // other pair or length drops the tag.
              if (vchar.length == 2)
              {
                // 2,1 means 2, then 1
                if ((2 == vchar[0]) && (1 == vchar[1]))
                {
                  str = "4:2:2";
                }
                else if ((2 == vchar[0]) && (2 == vchar[1]))
                {
                  str = "4:2:0";
                }
              }
              break;
            }
            case 0x0213: // YCbCrPositioning
            {
              value = f.getAsInt(0);
              if (1 == value)
              {
                str = "centered";
              }
              else if (2 == value)
              {
                str = "co-sited";
              }
              break;
            }
             //
            // strings: arrays of arbitrary length, emit as strings join()
            //
            case 0x010E: // ImageDescription
            case 0x010F: // Make
            case 0x0110: // Model
            case 0x0131: // Software
            case 0x013B: // Artist
            case 0x8298: // Copyright
            {
              final String v[] = f.getAsStrings();
              final StringBuilder sb = new StringBuilder();
              for (int j = 0; j < v.length; j++)
              {
                sb.append(v[j]);
                if ((j + 1) < v.length)
                {
                  sb.append(" ");
                }
              }
              str = sb.toString();
              str = Utils.cleanAndTrim(str, EXIF_REPLACEMENT_CHAR);
              // Make sure 'GarbageName' is not put in XML
              if (str.length() == 0)
              {
                str = null;
              }
              break;
            }

            default:
            {
              throw new Exception("Not implemented");
            }
            } // end switch



            // Make sure 'GarbageName' is not put in XML
            if (null == str)
            {
              // A null str means this tag has no element; the catch below logs it through the
              // caller.
              throw new Exception("Null Value");
            }

            final Element ele = mdDoc.createElement(tagName);
            ele.setAttribute("tag", Integer.toString(tagNumber));
            ele.appendChild(mdDoc.createTextNode(str));
            return ele;

          }
          catch (Exception ex)
          {
            throw new ExifException(tagNumber, tagName, ex.toString());
          }
    }



  /** extract Exif metadata from the Exif directory.
     *
     * @param mdDoc           XML document being built
     * @param f               "interesting" (well controlled) tag
     * @param tagNumber       its tag
     * @param tagName         its tag name
     * @return element
     * @exception ExifException an I/O error occurred
     *   or an inconsistent value.
     */
    private Element makeExifElement(final XMLDocument mdDoc, final TIFFField f,
                              final int tagNumber, final String tagName)
        throws ExifException
    {
        Element meel = null;
        int value = 0;
        String str = null;
        float fvalue = -1.0f;
        long lvalue = -1;

        try
        {
            switch (tagNumber)
            {
              case 0x9000: // "ExifVersion"
              case 0xA000: // "FlashpixVersion"
              {
                // The version bytes are read as ASCII, for example "0220". Only ExifVersion is
                // parsed into m_exifVersion. If parsing fails with NumberFormatException, the tag
                // is dropped and m_exifVersion keeps its previous value.
                str = new String(f.getAsBytes(), "US-ASCII");
                if (0x9000 == tagNumber)
                {
                  m_exifVersion = Integer.parseInt(str);
                }
                break;
              }

                case 0xA001: // "ColorSpace"
                {
                  // Only 1 and 0xFFFF are named; other values leave str null and the tag is
                  // dropped.
                  value = f.getAsInt(0);
                  if (1 == value)
                  {
                    str = "sRGB";
                  }
                  if (0xFFFF == value)
                  {
                    str = "Uncalibrated";
                  }
                  break;
                }
                case 0x9003: // DateTimeOriginal
                case 0x9004: // DateTimeDigitized
                {
                  String datestring = f.getAsString(0);
                  final SimpleDateFormat sdf =
                      new SimpleDateFormat(EXIF_DATE_FORMAT);
                  sdf.setLenient(false);
                  sdf.parse(datestring); // throws exception on bad value
                  // "YYYY:MM:DD HH:MM:SS" becomes "YYYY-MM-DDTHH:MM:SS". Characters 0-9 are the
                  // date, and from 11 on is the time after the space.
                  str = datestring.substring(0, 10).replace(':', '-')
                      + "T" + datestring.substring(11, datestring.length());
                  break;
                }
                case 0x9290: // SubSecTime
                case 0x9291: // "SubSecTimeOriginal"
                case 0x9292: // "SubSecTimeDigitized"
                {  // ASCII digits; leading zeros are significant
                  // The value is kept as a string so that leading zeros survive ("050" stays
                  // "050"). parseInt only checks that the text is a number.
                  str = f.getAsString(0).trim();
                  Integer.parseInt(str); // throws exception on bad value
                  break;
                }

                case 0x9101: // ComponentsConfiguration
                {
                  // At most four bytes are read. Codes 1..6 map to channel names, and any other
                  // byte is skipped, so index 0 of the table is never used. Example: 1,2,3,0 gives
                  // "YCbCr" and 4,5,6,0 gives "RGB". No usable code leaves str null.
                  byte b[] = f.getAsBytes();
                  final String chrChannels[] = { " ", "Y", "Cb", "Cr",
                      "R", "G", "B" };
                  String newString = "";
                  for (int i = 0; (i < 4) && (i < b.length); i++)
                  {
                    if ((b[i] > 0x00) && (b[i] < 0x07))
                    {
                      newString = newString + chrChannels[b[i]];
                    }
                  }
                  if (newString.length() > 0)
                  {
                    str = newString;
                  }
                  break;
                }


                case 0x9102: // CompressedBitsPerPixel "Compression mode used",
                {
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }
                case 0xA002: // PixelXDimension; INTEGER
                case 0xA003: // PixelYDimension
                {
                str = Long.toString(f.getAsLong(0));
                  break;
                }
                //
                // floats
                //
                case 0x9201: // ShutterSpeedValue
                case 0x9203: // BrightnessValue APEX value
                case 0x9204: // ExposureBiasValue APEX value
                {
                  // these can be negative so use an SRATIONAL
                  str = Float.toString(srational2Float(f.getAsSRational(0)));
                  break;
                }
                //
                //
              case 0x9206: // SubjectDistance subject distance (metres)
              {
                long redVal[] = f.getAsRational(0);
                // The numerator alone selects the two special values: 0 means "unknown" and
                // 0xFFFFFFFF means "infinity". Any other value is a distance in metres.
                if (0 == redVal[0])
                {
                  str = "unknown";
                } else if (0xFFFFFFFFL == redVal[0])
                {
                  str = "infinity";
                } else
                {
                  str = Float.toString((float)redVal[0]/(float)redVal[1]);
                }
                break;
              }


                case 0x9208: // "LightSource"
                {
                  // Values with no map entry, such as 5, return null and the tag is dropped.
                  str = mapLightSource.get(f.getAsInt(0));
                  break;
                }


                case 0x829A: // ExposureTime
                case 0x829D: // FNumber
                case 0x9202: // ApertureValue
                case 0x9205: // MaxApertureValue APEX maximum aperture opened
                case 0xa500: // Gamma float
                {  // 2.00000
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }

                case 0x9207: // MeteringMode
                {
                  value = f.getAsInt(0);
                  // 0xFF is handled before the table lookup. Only 0..6 are in the array (5 gives
                  // "Pattern"), and other values drop the tag.
                  if (0xFF == value)
                  {
                    str = "other";
                  }
                  else
                  {
                    str = m_mapValues.get(tagNumber)[value];
                  }
                  break;
                }

                case 0x9209: // "Flash"
                {
                  final String[] ma = m_mapValues.get(tagNumber);
                  // bit 0: fired; bits 1-2: strobe return; bits 3-4: mode;
                  // bit 5: flash function; bit 6: red-eye reduction
                  value = f.getAsInt(0);

                  // Flash builds its own element with child elements instead of a text node. The
                  // generic element code after the switch skips 0x9209 so that this element is
                  // kept.
                  meel = mdDoc.createElement(tagName);
                  meel.setAttribute("tag", Integer.toString(tagNumber));

                  final Element flashel = mdDoc.createElement("Fired");
                  flashel.appendChild(mdDoc.createTextNode(ma[value & 0x01]));
                  meel.appendChild(flashel);

                  if (EXIF_V21 <= m_exifVersion)
                  {
                    final Element flashReturn = mdDoc.createElement("Return");
                    // Worked example for value 0x19: Fired = 0x19 & 0x01 = 1 gives "Yes". Return =
                    // (0x19 & 0x06) >> 1 = 0 gives ma[2]. Mode = (0x19 & 0x18) >> 3 = 3 gives
                    // ma[9] "Auto". Function bit 0 is flipped to 1, giving "Yes". RedEye = 0 gives
                    // "No".
                    int fri = (value  & 0x06) >> 1;
                    // A return value of 1 would select the "INVALID" entry, so no Return element
                    // is added for it.
                    if (0x01 != fri)
                    {
                      flashReturn.appendChild(mdDoc.createTextNode(ma[0x02 + fri]));
                      meel.appendChild(flashReturn);
                    }
                  }
                  if (EXIF_V22 <= m_exifVersion)
                  {
                    final Element flashMode = mdDoc.createElement("Mode");
                    flashMode.appendChild(mdDoc.createTextNode(ma[0x06 + ((value & 0x18)>> 3)]));
                    meel.appendChild(flashMode);
                    //
                    final Element flashFunction = mdDoc.createElement("Function");
                    // The bit is inverted before lookup, so a set bit 5 prints "No" and a clear
                    // bit prints "Yes".
                    flashFunction.appendChild(mdDoc.createTextNode(ma[(((value  & 0x20)>> 5) ^0x01)]));
                    meel.appendChild(flashFunction);
                    //
                    final Element flashRedEye = mdDoc.createElement("RedEyeReduction");
                    flashRedEye.appendChild(mdDoc.createTextNode(ma[(value  & 0x40)>> 6]));
                    meel.appendChild(flashRedEye);
                  }
                  break;
                }

                case 0x920A: // "FocalLength"
                {  // 25/1 millimeters
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }


                case 0xA20B: // "FlashEnergy"
                {
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }

                case 0xA20E: // "FocalPlaneXResolution"
                case 0xA20F: // "FocalPlaneYResolution"
                {  // "FocalPlaneResolutionUnit" X,Y
                  // 75/1  dots per unit
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }

                case 0xA210: // FocalPlaneResolutionUnit
                {
                  value = f.getAsInt(0);
                  if (2 == value)
                  {
                    str = "inches";
                  }
                  else if (3 == value)
                  {
                    str = "centimeters";
                  }
                  break;
                }

                case 0xA215: // ExposureIndex
                {
                  str = Float.toString(rational2Float(f.getAsRational(0)));
                  break;
                }

                case 0xA217: // SensingMethod
                {
                  value = f.getAsInt(0);
                  // Values with no map entry, such as 6, return null and the tag is dropped.
                  str = mapSensingMethods.get(value);
                  break;
                }

                case 0xA300: // FileSource; a BYTE value
                {
                  value = f.getAsInt(0);
                  // The raw value indexes the FileSource array directly: 3 gives "DSC", and values
                  // above 3 drop the tag.
                  str = m_mapValues.get(tagNumber)[value];
                  break;
                }
                case 0xA301: // "SceneType" byte value
                {
                  value = f.getAsInt(0);
                  // Only value 1 is named; other values leave str null.
                  if (1 == value)
                  {
                    str = "Directly photographed";
                  }
                  break;
                }


              case 0xA404: // DigitalZoomRatio
              {
                // Zero means digital zoom was not used. In that case str stays null and the tag is
                // omitted from the output.
                fvalue = rational2Float(f.getAsRational(0));
                // "If the value is 0.0, it means that digital zoom was not used."
                if (0.0f != fvalue)
                {
                  str = Float.toString(fvalue);
                }
                break;
              }

              case 0xA405: // 35 frame
              {
                value = f.getAsInt(0);
                // A zero 35 mm equivalent leaves str null, so the tag is omitted.
                if (0 != value)
                {
                  str = Integer.toString(value);
                }
                break;
              }

            // string arrays of arbitrary length with separators emit strings join()
              case 0x8824: // SpectralSensitivity
              case 0xA004: // RelatedSoundFile
              {
                final String v[] = f.getAsStrings();
                final StringBuilder sb = new StringBuilder();
                for (int j = 0; j < v.length; j++)
                {
                  sb.append(v[j]);
                  if ((j + 1) < v.length)
                  {
                    sb.append(" ");
                  }
                }
                str = sb.toString();
                str = Utils.cleanAndTrim(str, EXIF_REPLACEMENT_CHAR);
                // Make sure 'GarbageName' is not put in XML
                if (str.length() == 0)
                {
                  str = null;
                }
                break;
              }


              case 0x9286: // UserComment
              {
                final byte[] prefixAscii =
                { 0x41, 0x53, 0x43, 0x49, 0x49, 0x00, 0x00, 0x00 };
                final byte[] prefixJIS =
                { 0x4A, 0x49, 0x53, 0x00, 0x00, 0x00, 0x00, 0x00 };
                final byte[] prefixUnicode =
                { 0x55, 0x4E, 0x49, 0x43, 0x4F, 0x44, 0x45, 0x00 };
                //
                byte bcc[] = f.getAsBytes();
                // The first 8 bytes are the character-code prefix, compared whole against the
                // three prefixes above, and the text follows from byte 8. Fewer than 8 bytes makes
                // arraycopy throw, and the tag is dropped.
                byte prefix[] = new byte[8];
                System.arraycopy(bcc, 0, prefix, 0, 8);
                String newstr = null;
                if (Arrays.equals(prefix, prefixAscii))
                {
                  newstr = new String(bcc, 8, bcc.length - 8, "US-ASCII");
                  newstr = Utils.cleanAndTrim(newstr, EXIF_REPLACEMENT_CHAR);
                }
                else if (Arrays.equals(prefix, prefixJIS))
                {
                  newstr = new String(bcc, 8, bcc.length - 8,
                      "JISAutoDetect");
                }
                else if (Arrays.equals(prefix, prefixUnicode))
                {
                  // Byte order comes from the TIFF header, as for the GPS text tags.
                  newstr = new String(bcc, 8, bcc.length - 8, unicodeCharset());
                }
                // An unrecognised prefix leaves newstr null, and an empty decoded text leaves str
                // null. Either way the tag ends as "Null Value".
                if (null != newstr)
                {
                  if (newstr.length() > 0)
                  {
                    str = newstr;
                  }
                }
                break;
              }

                case 0x8822: // ExposureProgram
                case 0xA401: // CustomRendered
                case 0xA402: // ExposureMode
                case 0xA403: // WhiteBalance
                case 0xA406: // SceneCaptureType
                case 0xA407: // GainControl
                case 0xA408: // Contrast
                case 0xA409: // Saturation
                case 0xA40A: // Sharpness
                case 0xA40C: // SubjectDistanceRange
                {
                  value = f.getAsInt(0);
                  str = m_mapValues.get(tagNumber)[value];
                  break;
                }
              //

              default:
              {
                throw new Exception("Not implemented");
              }

            } // end switch


            // Make sure 'GarbageName' is not put in XML
            // Flash has already built its element
            if (0x9209 != tagNumber && (null != str))
            {
              meel = mdDoc.createElement(tagName);
              meel.setAttribute("tag", Integer.toString(tagNumber));
              meel.appendChild(mdDoc.createTextNode(str));
            }

            // Flash always sets meel, so only the other tags can reach "Null Value" here.
            if (null == meel)
            {
              throw new Exception("Null Value");
            }

            return meel;

          }
          catch (Exception ex)
          {
            // Every exception from one tag, including runtime ones such as ArithmeticException or
            // an index error, becomes an ExifException. One bad tag therefore never stops the
            // directory loop.
            throw new ExifException(tagNumber, tagName, ex.toString());
          }
    }




    /** initialize variables
     * @param imgFormat
     */
    public MetaEXIF(final int imgFormat)
    {
      // Stream and directories stay null until getMetadata sets them.
      m_imgFormat = imgFormat;
    }


    /** format type of this metadata handler.
     * @return  4
     */
    @Override
    public int getFormatType()
    {
      return 4;
    }


    /** read the first TIFF directory of the stream and extract its metadata.
     * @param inStream         input stream.
     * @return XMLDocument
     * @throws java.io.IOException an I/O error occurred
     *   or an inconsistent value.
     */
    @Override
    public XMLDocument getMetadata(final SeekableStream inStream)
        throws IOException
    {
        return getMetadata(inStream, new TIFFDirectory(inStream, 0));
    }


    /** get metadata from this TIFF directory.
    *
    * @param inStream         input stream
    * @param dir              directory to be read
    * @return XMLDocument
    * @throws java.io.IOException on error
    */
    public XMLDocument getMetadata(final SeekableStream inStream,
                                   final TIFFDirectory dir)
        throws IOException
    {
        long exifOffset = 0;
        TIFFField f  = null;

        //

        m_instr = inStream;
        // m_instr must be set before any directory is processed, because unicodeCharset reads it.
        // These fields are overwritten on every call, so an instance handles one stream at a time.
        m_ifdTiff = dir;

        // The method returns null with no document when the directory is null, when it has no EXIF
        // pointer, or when the EXIF directory yields no element.
        if (null == m_ifdTiff)
        {
          return null;
        }
        if (!m_ifdTiff.isTagPresent(EXIF_TAG))
        {
          return null;
        }

        //
        // - make a new document
        // - append root with namespace
        //

        final XMLDocument mdDoc = new XMLDocument();

        // get exifOffset.
        f = m_ifdTiff.getField(EXIF_TAG);
        // The EXIF pointer tag's first value is the location passed to TIFFDirectory for the EXIF
        // directory.
        exifOffset = f.getAsLong(0);
        // An IOException from reading the EXIF directory propagates to the caller, unlike GPS and
        // interoperability failures, which are only logged.
        m_ifdExif = new TIFFDirectory(m_instr, exifOffset);
        Element exifElement  = null;

        // EXIF is read first because the document exists only if it yields at least one element.
        exifElement = this.getExifMetadata(mdDoc);


        if (null == exifElement)
        {
          // cannot operate without Exif element
          return null;
        }

        // root element with namespace
        final Element metadataTag = mdDoc.createElement("exifMetadata");
        metadataTag.setAttribute("xmlns",
                              "http://xmlns.oracle.com/ord/meta/exif");
        metadataTag.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                   "xsi:schemaLocation",
                                   "http://xmlns.oracle.com/ord/meta/exif http://xmlns.oracle.com/ord/meta/exif");
        mdDoc.appendChild(metadataTag);
        metadataTag.appendChild(exifElement);


        Element tiffElement  = null;

        tiffElement = getTiffMetadata(mdDoc);

        if (null != tiffElement)
        { // place before (first child) when done
          // The TIFF element is read after EXIF but inserted first, so the output order is
          // TiffIfd, ExifIfd, GpsIfd, then InteroperabilityIfd.
          metadataTag.insertBefore(tiffElement,  metadataTag.getFirstChild());
        }

        // The GPS pointer lives in the TIFF directory. A failure to read it skips only the GPS
        // part.
        if (true == m_ifdTiff.isTagPresent(GPS_TAG))
        {
          // has a GPS tag sub. directory
          try
          {
              Element gpsElement = null;
              debugPrinter.print("EXIF: processing GPS IFD");
              f = m_ifdTiff.getField(GPS_TAG);
              exifOffset = f.getAsLong(0);
              m_ifdGps = new TIFFDirectory(m_instr, exifOffset);
              gpsElement = getGpsMetadata(mdDoc);
              if (null != gpsElement)
              {
                metadataTag.appendChild(gpsElement);
              }
          }
          catch (IOException e)
          {
            // skip the GPS directory
              debugPrinter.print("EXIF failed to create GPS IFD Directory");
              debugPrinter.print(e);
          }
        }

        // The interoperability pointer is looked up in the EXIF directory, not in the TIFF
        // directory.
        if (true == m_ifdExif.isTagPresent(INTEROPERABILITY_TAG))
        {
          // has an interop tag sub. directory
          try
          {
            Element interopElement = null;
            // get exifOffset.
            exifOffset = m_ifdExif.getField(INTEROPERABILITY_TAG).getAsLong(0);
            debugPrinter.print("EXIF: processing INTEROP IFD(offset) " + exifOffset);
            m_ifdInterop = new TIFFDirectory(m_instr, exifOffset);
            interopElement = getInteropMetadata(mdDoc);

            if (null != interopElement)
            {
              metadataTag.appendChild(interopElement);
            }
          }
          catch (IOException e)
          {
            debugPrinter.print("EXIF failed to create INTEROP IFD Directory");
            debugPrinter.print(e);
          }
        }

        return mdDoc;
    }



    /** "getMetadata" for a TIFF: process one SUB IFD's.
      * @param mdDoc XML save area
      * @return null if no tags were processed, an Element if there were.
     */
    private Element getTiffMetadata(final XMLDocument mdDoc)
    {
        Element tiffElement = null;

        // locate exif tag; determine the tag count and create a node

        TIFFField fields[] = m_ifdTiff.getFields();


        tiffElement = mdDoc.createElement("TiffIfd");
        Element oldMeta = null;

        // use a hashmap to flag duplicate tags, since those are illegal
        m_mapSeen =  new HashSet<Integer>(fields.length);

        // m_mapSeen is replaced for each directory, so duplicates are detected only within one
        // directory. The first occurrence of a tag wins, and later ones are logged and skipped.
        for (int ct = 0; ct < fields.length; ct++)
        {
            try
            {
              TIFFField f = fields[ct];
              if (null == f)
              {
                throw new ExifException("TIFFfield is null");
              }
              else
              {
                int tagNumber = f.getTag();
                String tagName = null;
                if (false == m_mapTiff.containsKey(tagNumber))
                {
                  throw new ExifException(tagNumber, "", "no map entry");
                }
                else
                {
                  // note that this is guaranteed to work since
                  // an exception would have been thrown already
                  tagName = m_mapTiff.get(tagNumber);
                }
                // The map check runs first, so an unknown tag that repeats is reported as "no map
                // entry". A tag is marked seen before conversion, so a duplicate is rejected even
                // if the first copy failed.
                if (true == m_mapSeen.contains(tagNumber))
                {
                  throw new ExifException(tagNumber, tagName, "Duplicate tag");
                }
                else
                {
                  m_mapSeen.add(tagNumber);
                }
                // A failed conversion is logged in the catch below and appends nothing.
                oldMeta = makeTiffElement(mdDoc, fields[ct], tagNumber, tagName);
                tiffElement.appendChild(oldMeta);
              }
            } // end try
            catch (ExifException ex)
            {
                debugPrinter.print(ex.toString());
            }
        } // end for each field (one tag)

        // An element with no children means every tag failed, and it is reported as null.
        if (true == tiffElement.hasChildNodes()) // had successful tags (no garbage fields)
        {
          return tiffElement;
        }
      return null;
    }


    /** "getMetadata" for the EXIF Subdirectory.
     * @param mdDoc XML save area
     * @return null if no tags were processed, an Element if there were.
     */
    private Element getExifMetadata(final XMLDocument mdDoc)
    {
        Element exifElement = null;
        final Element oldMeta = null;

        // locate exif tag; determine the tag count and create a node

        final TIFFField fields[] = m_ifdExif.getFields();


        exifElement = mdDoc.createElement("ExifIfd");
        // Unlike TiffIfd, this element carries the pointer tag number as its "tag" attribute.
        exifElement.setAttribute("tag", Integer.toString(EXIF_TAG));

      // use a hashmap to flag duplicate tags, since those are illegal
        m_mapSeen =  new HashSet<Integer>(fields.length);

        for (int ct = 0; ct < fields.length; ct++)
        {
            try
            {
              TIFFField f = fields[ct];
              if (null == f)
              {
                throw new ExifException("TIFFfield is null");
              }
              else
              {
                int tagNumber = f.getTag();
                String tagName = null;
                if (false == m_mapExif.containsKey(tagNumber))
                {
                  throw new ExifException(tagNumber, "", "no map entry");
                }
                else
                {
                  // note that this is guaranteed to work since
                  // an exception would have been thrown already
                  tagName = m_mapExif.get(tagNumber);
                }
                if (true == m_mapSeen.contains(tagNumber))
                {
                  throw new ExifException(tagNumber, tagName, "Duplicate tag");
                }
                else
                {
                  m_mapSeen.add(tagNumber);
                }
                // Fields are converted in list order, so ExifVersion must come before Flash for
                // Flash to see the version.
                exifElement.appendChild(makeExifElement(mdDoc, fields[ct],
                                        tagNumber, tagName));
              }
            } // end try
            catch (ExifException ex)
            {
                debugPrinter.print(ex.toString());
            }
        } // end for each field (one tag)


        if (true == exifElement.hasChildNodes()) // had successful tags (no garbage fields)
        {
          return exifElement;
        }
        else
        {
          return null;
        }
    }




    /** "getMetadata" for the GPS Subdirectory.
     * @param mdDoc XML save area
     * @return null if no tags were processed, an Element if there were.
     */
    private Element getGpsMetadata(final XMLDocument mdDoc)
    {
        Element gpsElement = null;
        final Element oldMeta = null;
        TIFFField f  = null;

        // locate exif tag; determine the tag count and create a node

        final TIFFField fields[] = m_ifdGps.getFields();


        gpsElement = mdDoc.createElement("GpsIfd");
        gpsElement.setAttribute("tag", Integer.toString(GPS_TAG));

      // use a hashmap to flag duplicate tags, since those are illegal
        m_mapSeen =  new HashSet<Integer>(fields.length);

        for (int ct = 0; ct < fields.length; ct++)
        {
            try
            {
              f = fields[ct];
              if (null == f)
              {
                throw new ExifException("TIFFfield is null");
              }
              else
              {
                int tagNumber = f.getTag();
                String tagName = null;
                if (false == m_mapGps.containsKey(tagNumber))
                {
                  throw new ExifException(tagNumber, "", "no map entry");
                }
                else
                {
                  // note that this is guaranteed to work since
                  // an exception would have been thrown already
                  tagName = m_mapGps.get(tagNumber);
                }
                if (true == m_mapSeen.contains(tagNumber))
                {
                  throw new ExifException(tagNumber, tagName, "Duplicate tag");
                }
                else
                {
                  m_mapSeen.add(tagNumber);
                }

                gpsElement.appendChild(makeGpsElement(mdDoc, fields[ct], tagNumber, tagName));
              }
            }
            // end try
            catch (ExifException ex)
            {
                debugPrinter.print(ex.toString());
            }
        }


        // An empty GPS element is discarded so that getMetadata appends nothing.
        if (true == gpsElement.hasChildNodes()) // had successful tags (no garbage fields)
        {
          return gpsElement;
        }
        else
        {
          return null;
        }
    }



    /** "getMetadata" for the Interoperability Subdirectory.
     * @param mdDoc XML save area
     * @return element for the metadata, or null indicator.
     */
    private Element getInteropMetadata(final XMLDocument mdDoc)
    {
        Element interopElement = null;
        final Element oldMeta = null;
        TIFFField f  = null;

        // locate interoperability tag; determine the tag count and create a node

        final TIFFField fields[] = m_ifdInterop.getFields();


        interopElement = mdDoc.createElement("InteroperabilityIfd");
        interopElement.setAttribute("tag", Integer.toString(INTEROPERABILITY_TAG));

      // use a hashmap to flag duplicate tags
        m_mapSeen =  new HashSet<Integer>(fields.length);

        for (int ct = 0; ct < fields.length; ct++)
        {
            try
            {
              f = fields[ct];
              if (null == f)
              {
                throw new ExifException("TIFFfield is null");
              }
              else
              {
                int tagNumber = f.getTag();
                String tagName = null;
                if (false == m_mapInterop.containsKey(tagNumber))
                {
                  throw new ExifException(tagNumber, "", "no map entry");
                }
                else
                {
                  // note that this is guaranteed to work since
                  // an exception would have been thrown already
                  tagName = m_mapInterop.get(tagNumber);
                }
                if (true == m_mapSeen.contains(tagNumber))
                {
                  throw new ExifException(tagNumber, tagName, "Duplicate tag");
                }
                else
                {
                  m_mapSeen.add(tagNumber);
                }

                interopElement.appendChild(makeInteropElement(mdDoc, fields[ct], tagNumber, tagName));
              }
            }
            // end try
            catch (ExifException ex)
            {
                debugPrinter.print(ex.toString());
            }
        }


        // An empty interoperability element is discarded so that getMetadata appends nothing.
        if (true == interopElement.hasChildNodes()) // had successful tags (no garbage fields)
        {
          return interopElement;
        }
        else
        {
          return null;
        }
    }




    /** put metadata to output; this handler writes nothing.
     * @param mdoutstr       output stream where metadata should be put
     * @param encoding       encoding of the output (not used for THIS format)
     * @param maxSize        most bytes to write (not used for THIS format)
     * @throws java.io.IOException
     *    *   or an inconsistent value.
     */
    @Override
    public void putMetadata(final SeekableOutputStream mdoutstr,
                            final String encoding, final long maxSize)
        throws IOException
    {
    }

    /**
     * This SP has no fixed length output.
     * @return 0
     */
    @Override
    public long getOutputLength()
    {
        return 0;
    }






  }
