package oracle.ord.media.dicom.engine;

import java.io.IOException;

/**
 * Obtain a instance of this class by calling
 * {@link DicomEngine#createImageMetadataReader}.
 */
public interface DicomImageMetadataReader
{
  /**
   * The constant for return the value has not been parsed successfully.
   * It indeed can be an invalid or absent attribute value.
   */
  static final int ATTRIBUTE_NOT_PRESENT = -1;
  /**
   * The constant for return the value is of unknown type.
   */
  static final int ATTRIBUTE_INVALID     = -2;

  //-----------------------------------------------------------------------
  // enumerations for photometric interpretation values
  // see PS 3.3 Appendix C.7.6.3.1.2 "Photometric Interpretation"

  /**
   * The constant for Photometric Interpretation MONOCHROME1.
   */
  static final int PHOTOMETRIC_INTERPRETATION_MONOCHROME1       = 1;
  /**
   * The constant for Photometric Interpretation MONOCHROME2.
   */
  static final int PHOTOMETRIC_INTERPRETATION_MONOCHROME2       = 2;
  /**
   * The constant for Photometric Interpretation PALETTE COLOR.
   */
  static final int PHOTOMETRIC_INTERPRETATION_PALETTECOLOR      = 3;
  /**
   * The constant for Photometric Interpretation RGB.
   */
  static final int PHOTOMETRIC_INTERPRETATION_RGB               = 4;
  /**
   * The constant for Photometric Interpretation HSV.
   */
  static final int PHOTOMETRIC_INTERPRETATION_HSV               = 5;
  /**
   * The constant for Photometric Interpretation ARGB.
   */
  static final int PHOTOMETRIC_INTERPRETATION_ARGB              = 6;
  /**
   * The constant for Photometric Interpretation CMYK.
   */
  static final int PHOTOMETRIC_INTERPRETATION_CMYK              = 7;
  /**
   * The constant for Photometric Interpretation YBR_FULL.
   */
  static final int PHOTOMETRIC_INTERPRETATION_YBR_FULL          = 8;
  /**
   * The constant for Photometric Interpretation YBR_FULL_422.
   */
  static final int PHOTOMETRIC_INTERPRETATION_YBR_FULL_422      = 9;
  /**
   * The constant for Photometric Interpretation YBR_PARTIAL_422.
   */
  static final int PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422   = 10;
  /**
   * The constant for Photometric Interpretation YBR_ICT=11.
   */
  static final int PHOTOMETRIC_INTERPRETATION_YBR_ICT           = 11;
  /**
   * The constant for Photometric Interpretation YBR_RCT=12.
   */
  static final int PHOTOMETRIC_INTERPRETATION_YBR_RCT           = 12;
  //end photometric interpretation enumerations
  //-----------------------------------------------------------------------

  //-----------------------------------------------------------------------
  // enumerations for planar configuration
  // see PS 3.3 Appendix C.7.6.3.1.3 "Planar Configuration"
  /**
   * The constant for Planar Configuration INTERLEAVED.
   */
  static final int PLANAR_CONFIGURATION_INTERLEAVED = 1000;
  /**
   * The constant for Planar Configuration PLANEATONCE.
   */
  static final int PLANAR_CONFIGURATION_PLANEATONCE = 1001;

  //-----------------------------------------------------------------------
  // enumerations for Pixel Representation
  // see PS 3.3 Appendix C.7.6.3.1.1 "Pixel Representation"
  /**
   * The constant for Pixel Representation UNSIGNED.
   */
  static final int PIXEL_REPRESENTATION_UNSIGNED = 2000;
  /**
   * The constant for Pixel Representation 2SCOMP.
   */
  static final int PIXEL_REPRESENTATION_2SCOMP   = 2001;

  //-----------------------------------------------------------------------
  // enumerations for pixel compression
  /**
   * The constant for Pixel Compression NONE.
   */
  static final int PIXEL_COMPRESSION_NONE                     = 3000;

  /**
   * The constant for Pixel Compression JPEG_BASELINE.
   * JPEG Baseline (Process 1)
   * 1.2.840.10008.1.2.4.50
   */
  static final int PIXEL_COMPRESSION_JPEG_BASELINE            = 3001;

  /**
   * The constant for Pixel Compression JPEG_EXTENDED.
   * JPEG Extended (Process 2 and 4)
   * 1.2.840.10008.1.2.4.51
   */
  static final int PIXEL_COMPRESSION_JPEG_EXTENDED            = 3002;

  /**
   * The constant for Pixel Compression JPEG_LOSSLESS_NON_HIER.
   * JPEG Lossless, Non-hierarchical (Process 14)
   * 1.2.840.10008.1.2.4.57
   */
  static final int PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER   = 3003;

  /**
   * The constant for Pixel Compression JPEG_LOSSLESS_DEFAULT.
   * JPEG Lossless, Non-hierarchical, First-Order Prediction (Process 14 [Selection Value 1]): Default Transfer Syntax for Lossless JPEG Image Compression
   * 1.2.840.10008.1.2.4.70
   */
  static final int PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT    = 3004;

  /**
   * The constant for Pixel Compression JPEG_LS_LOSSLESS.
   * JPEG-LS Lossless Image Compression
   * 1.2.840.10008.1.2.4.80
   */
  static final int PIXEL_COMPRESSION_JPEG_LS_LOSSLESS         = 3005;

  /**
   * The constant for Pixel Compression JPEG_LS_LOSSY.
   * JPEG-LS Lossy (Near-Lossless) Image Compression
   * 1.2.840.10008.1.2.4.81
   */
  static final int PIXEL_COMPRESSION_JPEG_LS_LOSSY            = 3006;

  /**
   * The constant for Pixel Compression JPEG2000_LOSSLESS.
   * JPEG 2000 Image Compression (Lossless Only)
   * 1.2.840.10008.1.2.4.90
   */
  static final int PIXEL_COMPRESSION_JPEG2000_LOSSLESS        = 3007;

  /**
   * The constant for Pixel Compression JPEG2000_LOSSY.
   * JPEG 2000 Image Compression
   * 1.2.840.10008.1.2.4.91
   */
  static final int PIXEL_COMPRESSION_JPEG2000_LOSSY           = 3008;

  /**
   * The constant for Pixel Compression MPEG2_MM.
   * MPEG2 Main Profile Main Level
   * 1.2.840.10008.1.2.4.100
   */
  static final int PIXEL_COMPRESSION_MPEG2_MM                 = 3100;

  /**
   * The constant for Pixel Compression RLE.
   * RLE Lossless
   * 1.2.840.10008.1.2.5
   */
  static final int PIXEL_COMPRESSION_RLE                      = 3200;

  /**
   * The constant for Pixel Compression OTHER.
   * Any other compression scheme
   */
  static final int PIXEL_COMPRESSION_OTHER                    = 3999;

  /**
   * Returns the Samples Per Pixel Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getSamplesPerPixel();
  /**
   * Return one of the PHOTOMETRIC_INTERPRETATION_* constants.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getPhotometricInterpretation();
  /**
   * Returns the Rows Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getRows();
  /**
   * Returns the Columns Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getColumns();
  /**
   * Returns the Bits Allocated Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getBitsAllocated();
  /**
   * Returns the Bits Stored Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getBitsStored();
  /**
   * Returns the High Bit Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getHighBit();
  /**
   * Return the Pixel Representation Attribute.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int    getPixelRepresentation();
  /**
   * Returns the Pixel Data attribute.
   * If pixel data does not present, the returned value will be -1.
   */
  long   getPixelData();
  /**
   * Returns the Rescale Slope and Rescale Intercept attribuets.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  boolean mapStoredValues();
  double  getStoredValueMappingSlope();
  double  getStoredValueMappingIntercept();
  /**
   * Returns Window Center and Window Width attributes.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  boolean bracketPixelValues();
  double  getWindowCenter();
  double  getWindowWidth();
  /**
   * Returns the Smallest Image Pixel Value and Largest Image Pixel Value.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  boolean hasMinMaxValue();
  int     getPixelMinValue();
  int     getPixelMaxValue();
  /**
   * Return one of the PLANAR_CONFIGURATION_* constants,determining whether
   * the color pixel data are sent color-by-plane or color-by-pixel.
   * @see ATTRIBUTE_NOT_PRESENT
   */
  int     getPlanarConfiguration();
  /**
   * Returns the Red Palette Color Lookup Table Descriptor.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getRedPaletteColorLookupTableDescriptor();
  /**
   * Returns the Red Palette Color Lookup Table Data.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getRedPaletteColorLookupTableData();

  /**
   *  Returns the Blue Palette Color Lookup Table Descriptor.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getBluePaletteColorLookupTableDescriptor();
  /**
   *  Returns the Blue Palette Color Lookup Table Data.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getBluePaletteColorLookupTableData();

  /**
   *  Returns the Green Palette Color Lookup Table Descriptor.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getGreenPaletteColorLookupTableDescriptor();
  /**
   *  Returns the Green Palette Color Lookup Table Data.
   * Only when photometric interpretation is
   * PHOTOMETRIC_INTERPRETATION_PALETTECOLOR will this
   * function return the attribute values,otherwise,it will return null.
   */
  int[] getGreenPaletteColorLookupTableData();

  /**
   * returns the long_array describing frame information of the
   * currently parsed dicom file.
   * The long array has 1 element if there is only 1 frame,otherwise,
   * it will have (n+1) elements and the 1st element (getCompressedImage()[0])
   * holds the offset position of fragment items to get how many frame are there
   * in current dicom file and what the offset/length of each frame are.
   * the detailed format as the following figure:
   * 		["fragment items offset" +(bit-31) "whether only 1 frame"]
   * 		[the 1st frame offset]+["" +(bit-31)"whether it is null"] [1st_frame_length]
   * 		[the 2nd frame offset]+["" +(bit-31)"whether it is null"] [2nd_frame_length]
   * 		.......
   * .......
   * 		["n"]th frame offset +["" +(bit-31)"whether it is null"] [nth_frame_length]
   */
  long[]   getCompressedImage();
  /**
   * Returns one of the PIXEL_COMPRESSION_* constants.
   */
  int      getCompressionCodec();
  /**
   * returns a byte array that contains up to DICOM_UTILITY_MAX_PARSING_LENGTH
   * bytes from the parsed dicom object.
   */
  byte[] getDicomHeader() throws IOException;
  /**
   * returns an integer,which describes the offset of a DICOM
   * data element,which has the input group number and element
   * number. if the data element is not found,
   * DICOM_UTILITY_POSITION_NOT_FOUND is returned. if multiple
   * data elements have the same group number and element
   * number, the offset of the first one is returned.
   */
  int getTagPoint(int nGroupNum, int nElemNum);

}
