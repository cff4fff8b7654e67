package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;

import java.util.Locale;

import oracle.ord.media.jai.codec.BMPCodec;
import oracle.ord.media.jai.codec.CALSCodec;
import oracle.ord.media.jai.codec.DICOMCodec;
import oracle.ord.media.jai.codec.GIFCodec;
import oracle.ord.media.jai.codec.JP2Codec;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.PBMCodec;
import oracle.ord.media.jai.codec.PCXFCodec;
import oracle.ord.media.jai.codec.PGMCodec;
import oracle.ord.media.jai.codec.PICTCodec;
import oracle.ord.media.jai.codec.PNGCodec;
import oracle.ord.media.jai.codec.PNMCodec;
import oracle.ord.media.jai.codec.PPMCodec;
import oracle.ord.media.jai.codec.RASFCodec;
import oracle.ord.media.jai.codec.RPIXCodec;
import oracle.ord.media.jai.codec.TGAFCodec;
import oracle.ord.media.jai.codec.TIFFCodec;
import oracle.ord.media.jai.codec.WBMPCodec;

/**
 * Registers image codecs with JAI and maps between codec names
 * and file format tags.
 */
public class Codecs
{
  public static boolean isLoaded() {
    return isLoaded;
  }

  /**
   * Registers the image codecs with the JAI ImageCodec facility.
   * Registration happens only once.
   * The following codecs are always registered:
   * <p>
   * <ul> BMP </ul>
   * <ul> DICOM </ul>
   * <ul> GIF </ul>
   * <ul> PBM </ul>
   * <ul> PGM </ul>
   * <ul> PNG </ul>
   * <ul> PNM </ul>
   * <ul> PPM </ul>
   * <ul> RPIX </ul>
   * <ul> TIFF </ul>
   * <ul> WBMP </ul>
   * <ul> JPEG interchange format </ul>
   * <ul> JPEG 2000 </ul>
   * <p>
   * If the minimal flag is false then the following
   * codecs are registered in addition to the ones listed above:
   * <p>
   * <ul> CALS </ul>
   * <ul> PCX </ul>
   * <ul> PICT </ul>
   * <ul> RAS </ul>
   * <ul> TGA </ul>
   * @param minimal A boolean value indicating to the codecs whether or not
   * the minimal list of codecs are to be registered. Valid values
   * are true and false.
   */
  public synchronized static void registerCodecs( boolean minimal )
  {

    if( isLoaded == true )
      return;

    /* JAI codec support */
    ImageCodec.registerCodec( new BMPCodec() );
    ImageCodec.registerCodec( new DICOMCodec() );
    ImageCodec.registerCodec( new GIFCodec() );
    ImageCodec.registerCodec( new PBMCodec() );
    ImageCodec.registerCodec( new PGMCodec() );
    ImageCodec.registerCodec( new PNGCodec() );
    ImageCodec.registerCodec( new PNMCodec() );
    ImageCodec.registerCodec( new PPMCodec() );
    ImageCodec.registerCodec( new RPIXCodec() );
    ImageCodec.registerCodec( new TIFFCodec() );
    ImageCodec.registerCodec( new WBMPCodec() );

    /* JPEG codec support */
    ImageCodec.registerCodec( new JPEGHeadCodec() );

    /*
     * JPEG 2000 codec support
     */
    ImageCodec.registerCodec( new JP2Codec() );
    

    if( !minimal ) {
    
      ImageCodec.registerCodec( new CALSCodec() );
      ImageCodec.registerCodec( new PCXFCodec() );
      ImageCodec.registerCodec( new PICTCodec() );
      ImageCodec.registerCodec( new RASFCodec() );
      ImageCodec.registerCodec( new TGAFCodec() );

    }
            
    isLoaded = true;
    
  }

  static String codecNameToFileFormat( String name )
  {

    if( name.compareToIgnoreCase( "fpx" ) == 0 ) {
      name = "FPIX";
    } else if( name.compareToIgnoreCase( "jpeg" ) == 0 ) {
      name = "JFIF";
    } else if( name.compareToIgnoreCase( "jp2" ) == 0 ) {
      name = "JP2";
    } else {
      if( name.length() < 4 ) {
        int count = 4 - name.length();
        for( int i=0; i < count; i++ )
          name += "F";
      }
      name = name.toUpperCase( Locale.US );
    }
    return name;
    
  }

  static String fileFormatToCodecName( String name )
  {

    if( name.compareToIgnoreCase( "BMPF" ) == 0 ) {
      name = "bmp";
    } else if( name.compareToIgnoreCase( "FPIX" ) == 0 ) {
      name = "fpix";
    } else if( name.compareToIgnoreCase( "DICM" ) == 0 ) {
      name = "dicm";
    } else if( name.compareToIgnoreCase( "GIFF" ) == 0 ) {
      name = "gif";
    } else if( name.compareToIgnoreCase( "GIF" ) == 0 ) {
      name = "gif";
    } else if( name.compareToIgnoreCase( "JFIF" ) == 0 ) {
      name = "jpeg";
    } else if( name.compareToIgnoreCase( "JPEG" ) == 0 ) {
      name = "jpeg";
    } else if( name.compareToIgnoreCase( "JPG" ) == 0 ) {
      name = "jpeg";
    } else if( name.compareToIgnoreCase( "JP2" ) == 0 ) {
      name = "jp2";
    } else if( name.compareToIgnoreCase( "PBMF" ) == 0 ) {
      name = "pbm";
    } else if( name.compareToIgnoreCase( "PCXF" ) == 0 ) {
      name = "pcx";
    } else if( name.compareToIgnoreCase( "PGMF" ) == 0 ) {
      name = "pgm";
    } else if( name.compareToIgnoreCase( "PNGF" ) == 0 ) {
      name = "png";
    } else if( name.compareToIgnoreCase( "PNMF" ) == 0 ) {
      name = "pnm";
    } else if( name.compareToIgnoreCase( "PPMF" ) == 0 ) {
      name = "ppm";
    } else if( name.compareToIgnoreCase( "RASF" ) == 0 ) {
      name = "ras";
    } else if( name.compareToIgnoreCase( "TIFF" ) == 0 ) {
      name = "tiff";
    } else if( name.compareToIgnoreCase( "TIF" ) == 0 ) {
      name = "tiff";
    } else if( name.compareToIgnoreCase( "TGAF" ) == 0 ) {
      name = "tga";
    } else {
      name = name.toLowerCase( Locale.US );
    }

    return name;

  }

  private static boolean isLoaded = false;
}
