package oracle.ord.media.dicom.engine;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.dicom.attr.DicomAttr;
import oracle.ord.media.dicom.attr.DicomAttrDef;
import oracle.ord.media.dicom.attr.DicomAttrValue;
import oracle.ord.media.dicom.dt.DicomDt;
import oracle.ord.media.dicom.dt.DicomDtDef;
import oracle.ord.media.dicom.dt.DicomDtUI;
import oracle.ord.media.dicom.io.DicomDataStream;
import oracle.ord.media.dicom.io.DicomIOException;
import oracle.ord.media.dicom.mod.DicomMod;
import oracle.ord.media.dicom.mod.DicomModDef;
import oracle.ord.media.dicom.mod.DicomModFactory;
import oracle.ord.media.dicom.mod.DicomModVal;
import oracle.ord.media.io.SeekableInputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * 
 * A class to extract meta-data and images from a dicom file. 
 *
 */
public class DicomMetadataReader implements
                  DicomImageMetadataReader {

  /** a dicom data stream */
  DicomDataStream     is_;
  
  /** The number of samples per pixel */
  int                 samples_per_pixel_;
  
  /** The photometric interpretation of pixel data */
  int                 photometric_interpretation_;
  
  /** The number of rows of the image */
  int                 row_;

  /** The number of columns of the image */
  int                 column_;
  
  /** The number of bits allocated for each pixel sample. */
  int                 bits_allocated_;
  
  /** The number of bits stored for each pixel sample. */
  int                 bits_stored_;
  
  /** The most significant bit for each pixel sample. */
  int                 high_bit_;
  
  /** Data representation of the pixel sample */
  int                 pixel_representation_;
  
  /** The file pointer where the pixel data starts */
  long                pixel_data_;
  
  /** <code>true</code> if the image is uncompressed */ 
  boolean             uncompressed_byte_stream_;
  
  /** The compression codec used. */
  int                 compression_codec_;
  
  /** The planar configuration of the pixel data */ 
  int                 planar_configuration_;
  
  /** 
   * <code>has_voi_lut_</code> indicates the existence of window 
   * center and width values of the image.
   */
  int                 has_voi_lut_;
  
  /** The window center value of the image pixels */
  double              window_center_;
  
  /** The window width value of the image pixels */
  double              window_width_;
  
  /** 
   * <code>has_modality_lut_</code> indicates the existence of the values of
   * rescale intercept and slope of the image.
   */
  int                 has_modality_lut_;

  /** 
   * The variable meant to be a conversion 
   * between raw pixel values and the values in other measured units 
   */
  double              rescale_intercept_;

  /** 
   * The value for converting pixel values into other measured units, 
   * such as HU.
   */
  double              rescale_slope_;

  /** present indicates that both minimum and maximum values present */
  int                 min_max_val_; 
  
  /** The minimum of the real pixel value in the image  */
  int                 min_val_;

  /** The maximum of the real pixel value in the image  */
  int                 max_val_;
  
  /** 
   * The LUT descriptor of the red pixel values when pixel is represented
   * as an index into this 3*LUT.
   */
  int[]               red_color_LUD_;

  /** 
   * The LUT descriptor of the blue pixel values when pixel is represented
   * as an index into this 3*LUT. 
   */
  int[]               blue_color_LUD_;

  /** 
   * The LUT descriptor of the green pixel values when pixel is represented
   * as an index into this 3*LUT. 
   */
  int[]               green_color_LUD_;

  /** The LUT for red pixels if pixel is index into 3*LUT.  */
  int[]               red_color_LUT_;

  /** The LUT for blue pixels if pixel is index into 3*LUT.  */
  int[]               blue_color_LUT_;

  /** The LUT for green pixels if pixel is index into 3*LUT.  */
  int[]               green_color_LUT_;

  /**
   * Indexed by module ID, with each entry filled by handleAttribute.
   */
  DicomModVal []      mod_vals_;
  boolean             implicit_vr_;
  /**
   * Indicate all bits are 1 for unsigned int. If a variable length
   * <code>0xffffffff </code> is read in. 
   */
  final static long            VARIABLE_LENGTH_INDICATOR = 0xffffffffL ;

  /* pointer to the interested elements */
  long p_TSUID = -1;
  /**
   * Each holds the offset of its tag in the stream, or -1 until the tag is parsed.
   */
  long p_SamplePerPixel = -1;
  long p_PhotometicInterprelation = -1;
  long p_NumberOfFrames = -1;
  long p_Rows = -1;
  long p_Columns = -1;
  long p_BitsAllocated = -1;
  long p_BitsStored = -1;
  long p_HighBit = -1;
  long p_PixelRepresentation = -1;
  long p_PixelData = -1;
  
  /**
   * constructor
   * @param stream input stream
   */
  public
  DicomMetadataReader(SeekableInputStream stream)
  {
    is_ = new DicomDataStream(stream);
    samples_per_pixel_ = ATTRIBUTE_NOT_PRESENT;
    photometric_interpretation_ = ATTRIBUTE_NOT_PRESENT;  
    row_ = ATTRIBUTE_NOT_PRESENT;
    column_ = ATTRIBUTE_NOT_PRESENT;
    bits_allocated_ = ATTRIBUTE_NOT_PRESENT;
    bits_stored_ = ATTRIBUTE_NOT_PRESENT;  
    high_bit_ = ATTRIBUTE_NOT_PRESENT;  
    pixel_representation_ = ATTRIBUTE_NOT_PRESENT; 
    pixel_data_ = -1;

    // The stream counts as uncompressed until a compressed transfer syntax is seen, and
    // getCompressedImage returns null until then.
    uncompressed_byte_stream_ = true;
    compression_codec_ = PIXEL_COMPRESSION_NONE;

    planar_configuration_ = ATTRIBUTE_NOT_PRESENT;
    

    red_color_LUD_ = null;  
    blue_color_LUD_ = null;  
    green_color_LUD_ = null; 
  
    red_color_LUT_ = null;  
    blue_color_LUT_ = null;
    green_color_LUT_ = null;
     
    has_voi_lut_ = 0;  
    window_center_ = 0.0d;  
    window_width_ = 0.0d;
      
    rescale_intercept_ = 0.0d;
    rescale_slope_ = 0.0d;
    has_modality_lut_ = 0;

    min_max_val_ = 0;
    // These extremes are placeholders. They mean something only when hasMinMaxValue() is true.
    min_val_ = 100000;
    max_val_ = -100000;

    // Implicit VR is the default when no transfer syntax says otherwise.
    implicit_vr_ = true;

    mod_vals_ = new DicomModVal[DicomModDef.NUM_DICOM_MOD];

    for(int i=0; i< DicomModDef.NUM_DICOM_MOD; i++)
    {
      mod_vals_[i] = null;
    } 
  }


  /**
   * Parse the dicom object.
   * @throws DicomException
   */
  public void parseDicomObj() throws DicomException
  {
    // parse header
    readHeaderELE();
    // parse body
    if(implicit_vr_) 
    {
      readBodyILE();
    } 
    else 
    {
      readBodyELE();
    }
  }

  /**
   * dump the stream without compressed image.
   *
   */ 
  public void dumpStream(PrintWriter pw)
  {
    try{
      is_.seek(0);
      // modules and presence counters of an earlier parse start again
      for(int i=0; i< DicomModDef.NUM_DICOM_MOD; i++) mod_vals_[i] = null;
      has_voi_lut_ = 0; has_modality_lut_ = 0; min_max_val_ = 0;
      pw.println("------------- Begin content dump ---------");
      // The parse trace of this dump goes to pw. The writer is closed only when an exception
      // occurs.
      is_.setMessageStream(pw);
      readHeaderELE();
      if(implicit_vr_) readBodyILE();
      else readBodyELE();
      convertToXml().print(pw);
      pw.println("------------- end of dumping --------");
    }catch(DicomException e)
    {
      pw.println(e.getMessage());
      pw.close();
    }
    catch(Exception e)
    {
      e.printStackTrace(pw);
      pw.println(e.getMessage());
      pw.println("------------- Unexpected exception occurred --------");                
      pw.close();
    }
  }

  /**
   * Get the number of samples per pixel.
   * @return number of samples per pixel
   */
  public int getSamplesPerPixel()
  {
    return samples_per_pixel_;
  }

  /**
   * Get the photometric interpretation.
   * @return the photometric interpretation
   */
  public int getPhotometricInterpretation()
  {
    return photometric_interpretation_;
  }

  /**
   * Get the number of rows of the image.
   * @return number of rows
   */
  public int getRows()
  {
    return row_;
  }

  /**
   * Get the number of columns of the image.
   * @return number of columns.
   */
  public int getColumns()
  {
    return column_;
  }

  /**
   * Number of bits of each pixel.
   * @return number of bits
   */
  public int getBitsAllocated()
  {
    return bits_allocated_;
  }

  /**
   * Bits stored.
   * @return bits stored
   */
  public int getBitsStored()
  {
    return bits_stored_;
  }

  /**
   * High bit.
   * @return high bit
   */
  public int getHighBit()
  {
    return high_bit_;
  }

  /**
   * Get pixel representation.
   * @return pixel representation
   */
  public int getPixelRepresentation()
  {
    return pixel_representation_;
  }

  /**
   * Get the file pointer of the starting pixel data.
   * @return pixel data pointer
   */
  public long getPixelData()
  {
    return pixel_data_;
  }

  /**
   * Check if the image is uncompressed.
   * This is just a flag and false value does not give the 
   * the correct compression codec.
   * @return<code>true</code> if uncompressed
   */
  public boolean isUncompressedByteStream()
  {
    return uncompressed_byte_stream_;
  }

  /**
   * Get the planar configuration.
   * 
   * @return planar configuration.
   */
  public int getPlanarConfiguration()
  {
    return planar_configuration_;
  }

  /**
   * Check if the image exists mapping info.
   * @return if mapping info exists.
   */
  public boolean mapStoredValues()
  {
    // True only once both the intercept (2) and the slope (1) have been counted. Either one alone
    // gives 2 or 1.
    if(has_modality_lut_ >= 3) return true;
    else return false;
  }

  /**
   * In case <code>mapStoredValues()</code> return true, the slope is
   * used in relation with intercept, to convert the pixel values into 
   * other measurement.
   * @return mapping slope
   */
  public double getStoredValueMappingSlope()
  {
    return rescale_slope_;
  }

  /**
   * In case <code>mapStoredValues()</code> returns true, the intercept is 
   * used in relation with slope to convert the pixel values into 
   * other measurements.
   * @return mapping intercept 
   */
  public double getStoredValueMappingIntercept() 
  {
    return rescale_intercept_;
  } 

  /**
   * Check if the image needs windowing.
   * @return <code>true</code> if windowing information exists.
   */
  public boolean bracketPixelValues()
  {
    // True only once both the window center (2) and the window width (1) have been counted.
    if( has_voi_lut_ >= 3 ) return true;
    else return false;
  } 

  /**
   * Return windowing (brightness) information of the image.
   * in case <code>bracketPixelValues()</code> returns true.
   * @return windowing center 
   */ 
  public double getWindowCenter()
  {
    return window_center_;
  } 

  /**
   * Return windowing (contrast) information of the image.
   * in case <code>bracketPixelValues()</code> returns true.
   * @return windowing width
   */ 
  public double getWindowWidth()
  {
    return window_width_;
  }

  /**
   * Check if the image has minimum and maximum value.
   * @return <code>true</code> if the image have minimum and maximum 
   *          value information.
   */
  public boolean hasMinMaxValue()
  {
    // True only once both the minimum (2) and the maximum (1) have been stored.
    if(min_max_val_ >= 3) return true;
    else return false;
  }

  /**
   * return the minimum value of the pixels.
   * @return minimum pixel value
   */
  public int getPixelMinValue()
  {
    return min_val_;
  } 
  
  /**
   * return the maximum value of the pixels.
   * @return maximum pixel value
   */
  public int getPixelMaxValue()
  {
    return max_val_;
  }

  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * red pixel descriptor.
   * @return the red pixel descriptor.
   */
  public int[] getRedPaletteColorLookupTableDescriptor()
  {
    return red_color_LUD_;
  }

  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * red pixel value look-up table.
   * @return the red pixel value lookup table 
   */
  public int[] getRedPaletteColorLookupTableData()
  {
    return red_color_LUT_;
  } 
  
  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * blue pixel descriptor.
   * @return the blue pixel descriptor
   */
  public int[] getBluePaletteColorLookupTableDescriptor()
  {
    return blue_color_LUD_;
  }

  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * blue pixel value look-up table.
   * @return the blue pixel value lookup table 
   */
  public int[] getBluePaletteColorLookupTableData()
  {
    return blue_color_LUT_;
  }

  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * green pixel descriptor.
   * @return the green pixel descriptor
   */
  public int[] getGreenPaletteColorLookupTableDescriptor()
  {
    return green_color_LUD_;
  }

  /**
   * When <code>PhotometricInterpretation</code> is "PALETTE COLOR", get the
   * green pixel value look-up table.
   * @return the green pixel value lookup table 
   */
  public int[] getGreenPaletteColorLookupTableData()
  {
    return green_color_LUT_;
  }

  /**
   * Get the compression ordinal if the stream is compressed.
   * @return compression codec ordinal
   */
  public int getCompressionCodec()
  {
    return compression_codec_;
  }

  /**
   * Format the meta data to XML format.
   * @return XML document
   */ 
  public XMLDocument convertToXml() throws DicomException
  {
    XMLDocument doc = new XMLDocument();
    // create the root
    Element root = doc.createElement("DICOM_IMAGE");
    root.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/dicomImage");
    root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    doc.appendChild(root);
    // now convert to XML
    convertToXml(doc);
    doc.setEncoding("UTF-8");

    return doc;
  }

  /**
   * Format the meta data to XML format.
   * @param doc A DOM document, need to be created before calling this method.
   * @return XML document
   */ 
  public Document convertToXml(Document doc) throws DicomException
  {
    // now convert to XML
    NodeList rootList = doc.getElementsByTagName("DICOM_IMAGE");

    // The document must hold exactly one DICOM_IMAGE element, as convertToXml() creates.
    if(rootList.getLength() != 1)
    {
      throw new DicomException("Incorrect Dicom document");
    }

    Node root = rootList.item(0);

    addHeader(doc,root);

    // Modules are written in module-ID order, whatever order they appeared in the file.
    for(int i=0; i< DicomModDef.NUM_DICOM_MOD; i++)
    {
      DicomMod mod = DicomModDef.getModule(i);
      // A missing mandatory module fails only with conformance checking on. Otherwise it is left
      // out of the output.
      if( mod.isMandatory() &&
          mod_vals_[i] == null &&
          DicomEngine.isConformanceCheckingEnabled() == true )
      { 
        throw new DicomException("XML Schema validation error,"+ 
                                 "missing mandatory module "+
                                 mod.getModuleName()+".", DicomException.DICOM_EXCEPTION_NOT_DICOM);
      } 

      if(mod_vals_[i] != null)
      {
        mod_vals_[i].addToXmlDoc(doc, root);
      }
    }
    return doc;
  }
  
  private void addHeader(Document doc, Node root)
  {
    // The header values are fixed and do not depend on the parsed file.
    Element header = doc.createElement("ORD_DICOM_HEADER");
  
    Element version = doc.createElement("VERSION");
    Text verValue = doc.createTextNode("1.0");
    version.appendChild(verValue);
    header.appendChild(version);

    Element dicomVersion = 
          doc.createElement("DICOM_STANDARD_VERSION");
    Text dicomValue = doc.createTextNode("3");
    dicomVersion.appendChild(dicomValue);    
    header.appendChild(dicomVersion);

    Element dicomRelease = 
          doc.createElement("DICOM_STANDARD_RELEASE");
    Text releaseValue = doc.createTextNode("2003");
    dicomRelease.appendChild(releaseValue);    
    header.appendChild(dicomRelease);
    
    root.appendChild(header);
  }
          
  /**
   * Read header based on the explicit VR little edian format.
   * @throws DicomException
   */
  private void
  readHeaderELE() throws DicomException
  {
    // for now assume it is little edian explicit VR
    // read in the header
    long               attrOffset = -1;
    PrintWriter        pw         = is_.getMessageStream();
    int                groupNum, elemNum;
    DicomAttrValue     attrVal; 
    long               metaLength = 65536; 
    long               start = -1; 
    try{  
      is_.seek(0);  
      // search for magic number DICM
      if(! readPreamble() && 
          DicomEngine.isConformanceCheckingEnabled() == true )
      {
        throw new DicomException("Not a valid DICOM file, missing preamble.",
                                 DicomException.DICOM_EXCEPTION_NOT_DICOM);
      } 
      
      // parse header
      int GROUP_NUM = DicomDtDef.lookupDT("GROUP_NUM");
      int ELEM_NUM = DicomDtDef.lookupDT("ELEM_NUM"); 
      // The loop stops once metaLength bytes have been read past the (0002,0000) element. Until
      // that element is seen, start stays -1 and the 65536 default is never used.
      while(true)
      {
        attrOffset = is_.getFilePointer();
        DicomDt groupNum_t = is_.readDicomDtELE(GROUP_NUM, 2);
        DicomDt elemNum_t = is_.readDicomDtELE(ELEM_NUM, 2);
        pw.print("Attr: tag <"+groupNum_t.toXmlString() +
                 "," + elemNum_t.toXmlString()+ ">, ");
        groupNum = ((Integer)(groupNum_t.getValue()));
        elemNum = ((Integer)(elemNum_t.getValue()));
        setTagPoint(groupNum, elemNum);
        // A group above 2 means the meta header has ended without a group length. Without
        // checking, the stream is rewound to this tag so the body reader starts on it.
        if(groupNum > 2)
        {  
          pw.println("Parsing error, incorrect group number in header");
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("File meta header parse failed",
                                          DicomException.DICOM_EXCEPTION_WRONG_META_HEADER);   
          }
          else
          {
            is_.seek(attrOffset);
            break;
          }
        }
        DicomAttr attr = DicomAttrDef.getAttr(groupNum, elemNum);
        attrVal = attr.readAttrELE(is_);
        // The length limit is checked here too, so a header that ends on an unreadable attribute
        // still stops.
        if(attrVal == null) 
        {
          // fail to read attribute. 
          if((start>0) && ((is_.getFilePointer()-start) >= metaLength))
            break;
          continue;
        }
        
        handleAttribute(groupNum, elemNum, attrVal);
        
        if( groupNum==2 && elemNum==0 )
        {
          // The group length is read as a Long and narrowed. For example, a value of 196 stops the
          // loop once 196 bytes past this element have been read.
          metaLength = 
               ((Long)attrVal.getValue().getValue()).intValue();
          start = is_.getFilePointer();
        }
        if((start>0) && ((is_.getFilePointer()-start) >= metaLength))
          break;
      }
    }catch(IOException e)
    {
      pw.println("Parsing error in header");
      throw new DicomException("File meta header parse failed",e,
                               DicomException.DICOM_EXCEPTION_WRONG_META_HEADER);   
    }
    pw.println("----------------- end file metaheader --------");   
  }
  
  /**
   * return the file pointer to a file position for a tag
   * @return file pointer
   */
  public int getTagPoint(int Group, int Element) {
    long ptr = -1;
    
    if( Group==2 && Element==16 )
    {
      ptr = this.p_TSUID;
    }
    else if ( Group==0x0028 && Element==0x0002 )
    {
      ptr = this.p_SamplePerPixel;
    }    
    else if ( Group==0x0028 && Element==0x0004 )
    {
      ptr = this.p_PhotometicInterprelation;
    }
    else if ( Group==0x0028 && Element==0x0008 )
    {
      ptr = this.p_NumberOfFrames;
    }
    else if ( Group==0x0028 && Element==0x0010 )
    {
      ptr = this.p_Rows;
    }    
    else if ( Group==0x0028 && Element==0x0011 )
    {
      ptr = this.p_Columns;
    }
    else if ( Group==0x0028 && Element==0x0100 )
    {
      ptr = this.p_BitsAllocated;
    }    
    else if ( Group==0x0028 && Element==0x0101 )
    {
      ptr = this.p_BitsStored;
    }
    else if ( Group==0x0028 && Element==0x0102 )
    {
      ptr = this.p_HighBit;
    }
    else if ( Group==0x0028 && Element==0x0103 )
    {
      ptr = this.p_PixelRepresentation;
    }
    else if ( Group==0x7FE0 && Element==0x0010 )
    {
      ptr = this.p_PixelData;
    }  
    
    // Returns -1 for a tag that has not been parsed or is not in the list. The offset is narrowed
    // to int.
    return (int) ptr;  
  }
  
  /**
   * a private method to set the file pointer for tags
   * @param Group
   * @param Element
   */
  private void setTagPoint(int Group, int Element) throws IOException {
    if( Group==2 && Element==16 )
    {
      // The group and element numbers (4 bytes) have just been read, so subtracting 4 gives the
      // offset where the tag starts. A tag that appears again overwrites the earlier offset.
      this.p_TSUID = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0002 )
    {
      this.p_SamplePerPixel = this.is_.getFilePointer()-4;
    }    
    else if ( Group==0x0028 && Element==0x0004 )
    {
      this.p_PhotometicInterprelation = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0008 )
    {
      this.p_NumberOfFrames = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0010 )
    {
      this.p_Rows = this.is_.getFilePointer()-4;
    }    
    else if ( Group==0x0028 && Element==0x0011 )
    {
      this.p_Columns = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0100 )
    {
      this.p_BitsAllocated = this.is_.getFilePointer()-4;
    }    
    else if ( Group==0x0028 && Element==0x0101 )
    {
      this.p_BitsStored = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0102 )
    {
      this.p_HighBit = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x0028 && Element==0x0103 )
    {
      this.p_PixelRepresentation = this.is_.getFilePointer()-4;
    }
    else if ( Group==0x7FE0 && Element==0x0010 )
    {
      this.p_PixelData = this.is_.getFilePointer()-4;
    }  
  }


  /**
   * Return a byte array pointed to the file metadata field 
   */
  public byte[] getDicomHeader() throws IOException
  {
    // p_PixelData is the offset of the pixel data tag, so the header copy is every byte before
    // that tag. It stays -1 until a parse reaches pixel data, and then this throws.
    if(this.p_PixelData < 0 || this.p_PixelData > Integer.MAX_VALUE)
    {
      throw new IOException("Invalid pixel data offset <"+this.p_PixelData+">");
    }
    byte[] byteSeg = new byte[(int)this.p_PixelData];
    long savePosition=this.is_.getFilePointer();
    this.is_.seek(0);
    this.is_.readNBytes(byteSeg, 0, (int)this.p_PixelData);
    // Restores the caller's position, because the copy above moves the shared stream.
    is_.seek(savePosition);
    return byteSeg;
  }


  /**
   * A method to read the dicom image body based on explicit VR 
   * little edian format.
   * @throws DicomException.
   */
  private void
  readBodyELE() throws DicomException
  {
    PrintWriter        pw = is_.getMessageStream();
    pw.println("----------------- File body ---------");   
    pw.println("Explicit VR little edian body");
    int                groupNum, elemNum;
    DicomAttrValue     attrVal;
    try{
      int GROUP_NUM = DicomDtDef.lookupDT("GROUP_NUM");
      int ELEM_NUM = DicomDtDef.lookupDT("ELEM_NUM");
      // The loop has no normal exit. It ends only on end of file, whether that arrives directly,
      // wrapped in a DicomIOException, or inside a DicomException.
      while(true)
      { 
        DicomDt groupNum_t = is_.readDicomDtELE(GROUP_NUM, 2);
        DicomDt elemNum_t = is_.readDicomDtELE(ELEM_NUM, 2);
        pw.print("Attr: tag <"+groupNum_t.toXmlString() +
                 "," + elemNum_t.toXmlString()+ ">, ");
        groupNum = ((Integer)(groupNum_t.getValue()));
        // Groups 0 to 2 belong to the meta header. When checking is off, parsing goes on and the
        // attribute is still handled.
        if(groupNum < 3)
        {
          pw.println("Parsing error, incorrect group number in body");
          pw.flush();
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("Dicom file body parse failed",
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
          }
        }   
        elemNum = ((Integer)(elemNum_t.getValue()));
        setTagPoint(groupNum, elemNum);
        DicomAttr attr = DicomAttrDef.getAttr(groupNum, elemNum);
          
        if(groupNum == 0x7fe0 && elemNum == 0x0010)
        {
          // In explicit VR the tag is followed by the VR, 2 reserved bytes and a 4-byte length.
          // This is set before readAttrELE, because reading the attribute moves the pointer past
          // the value.
          pixel_data_ = (is_.getFilePointer() + 8); //skip the vr and length.
        }
        attrVal = attr.readAttrELE(is_);
        if(attrVal == null) continue;
          
        handleAttribute(groupNum, elemNum, attrVal);
      }   
    } catch (java.io.EOFException e)
    {
      pw.println("----------------- end file body --------");     
      return ;
    } catch (DicomIOException e)
    {
      if(e.getException() instanceof java.io.EOFException)
      {
        pw.println("----------------- end file body --------");
        return;
      }else
      {
        pw.println("IOException when parsing body");
        throw new DicomException("Dicom file body parse failed", e, 
                                 DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }
    } catch(IOException e) {  
      e.printStackTrace(); 
      pw.println(e.getMessage());
      pw.println("Exception occurred when parsing body.");
      throw new DicomException("Dicom file body parse failed", e, 
                               DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }catch(DicomException e) {  
      if(e.getException() instanceof java.io.EOFException)
      {
        pw.println("----------------- end file body --------");     
        return;
      }else
      {
        throw e;
      }
    }
  }


  /**
   * A method to read the dicom image body based on implicit VR 
   * little edian format.
   * @throws DicomException
   */
  private void
  readBodyILE() throws DicomException
  {
    PrintWriter        pw = is_.getMessageStream();
    pw.println("----------------- File body ---------");   
    pw.println("Implicit VR little edian body");

    int                groupNum, elemNum;
    DicomAttrValue     attrVal;
    try{
      int GROUP_NUM = DicomDtDef.lookupDT("GROUP_NUM");
      int ELEM_NUM = DicomDtDef.lookupDT("ELEM_NUM");
      while(true)
      {  
        DicomDt groupNum_t = is_.readDicomDtILE(GROUP_NUM, 2);
        DicomDt elemNum_t = is_.readDicomDtILE(ELEM_NUM, 2);
        pw.print("Attr: tag <"+groupNum_t.toXmlString() +
                 "," + elemNum_t.toXmlString()+ ">, ");
        groupNum = ((Integer)(groupNum_t.getValue()));
        if(groupNum < 3)
        {
          pw.println("Parsing error, incorrect group number in body");
          pw.flush();
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("Dicom file body parse failed",
                                     DicomException.DICOM_EXCEPTION_PARSE_ERR);
          }
        }   
        elemNum = ((Integer)(elemNum_t.getValue()));
        setTagPoint(groupNum, elemNum);
        DicomAttr attr = DicomAttrDef.getAttr(groupNum, elemNum);
        
        if(groupNum == 0x7fe0 && elemNum == 0x0010)
        {
          // In implicit VR only the 4-byte length follows the tag. The offset is taken before
          // readAttrILE advances past the value.
          pixel_data_ = (is_.getFilePointer() + 4); //skip the vl.
        }

        attrVal = attr.readAttrILE(is_);
        if(attrVal == null) continue;  
        handleAttribute(groupNum, elemNum, attrVal);
      }   
    }catch (java.io.EOFException e)
    {
      pw.println("----------------- end file body --------");     
      return ;
    }catch (DicomIOException e)
    {
      if(e.getException() instanceof java.io.EOFException)
      {
        pw.println("----------------- end file body --------");
        return;
      }else
      {
        pw.println("IOException when parsing body");
        throw new DicomException("Dicom file body parse failed", e, 
                                 DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }
    } catch(IOException e) {  
      e.printStackTrace(); 
      pw.println(e.getMessage());
      pw.println("Exception occurred when parsing body.");
      throw new DicomException("Dicom file body parse failed", e, 
                               DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }catch(DicomException e) {  
      if(e.getException() instanceof java.io.EOFException)
      {
        pw.println("----------------- end file body --------");     
        return;
      }else
      {
        throw e;
      }
    }
  }

  /**
   * Fetch DICOM attribute use this method.
   * @param groupNum group number of an attribute
   * @param elemNum elem number of an attribute
   * @throws DicomException
   */
  private void
  handleAttribute(int groupNum, int elemNum, DicomAttrValue attr ) throws DicomException
  {
    PrintWriter        pw = is_.getMessageStream();
    // find attribute
    if(attr == null)
    {
      pw.println("Got null value for Dicom attribute value <"+
                 groupNum + "," + elemNum+">");
      throw new DicomException("Assertion error, Dicom file body parse failed", 
                               DicomException.DICOM_EXCEPTION_PARSE_ERR);
    }
    // handle special case: anatomical region sequence
    if(groupNum == 0x0020 && elemNum == 0x9071)
    {
      DicomAttrValue aAttr = is_.getAnatomicalRegion();
      if(aAttr != null) 
         handleAttribute( 0x0020, 0x9072, aAttr );
      DicomAttrValue aCSQ = is_.getAnatomicalRegionCSQ();
      if(aCSQ != null)
         handleAttribute( 0x0008, 0x2218, aCSQ );
      // done
      return;
    }
    // find module
    String moduleName = attr.getParentModule();
		
    if(moduleName != null)
    {
      // has parent module
      int moduleID = DicomModDef.lookupModule(moduleName);
      if(moduleID >= 0)
      {
        // A module is created at its first attribute, and an entry left null means none of its
        // attributes were read.
        if(mod_vals_[moduleID] == null )
        {
          //create dicom module
          mod_vals_[moduleID] = DicomModFactory.createModule(moduleID);
        }
        // add value to module, user alway can query
        mod_vals_[moduleID].add(attr);
        // check if is a mendatory value
        DicomMod mod = DicomModDef.getModule(moduleID);
        int attrID = mod.getID(groupNum, elemNum);
        if(attrID < 0)
        {
          pw.println("assertion error, attribute has not been found in its parent module");
          throw new DicomException("assertion error, parent module-attribute");
        }
        if( mod.getAttrMandatory(attrID) == true )
        {
          if( attr.getValue() == null )
          {
            pw.println("Not a conformant DICOM image, missing mandatory attribute value for tag: ("
                       +groupNum+","+elemNum+")");
            pw.flush();
            if(DicomEngine.isConformanceCheckingEnabled() == true )
            {
              throw new DicomException(
                        "Not a conformant DICOM image, missing mandatory attribute value for tag: ("
                        +groupNum+","+elemNum+")",
                        DicomException.DICOM_EXCEPTION_NOT_DICOM); 
            }
          }
        }
      }
    }

    // Only groups 0002, 0008 and 0028 change the reader's fields. Every other attribute is only
    // collected into its module.
    if( groupNum != 2 && groupNum != 0x0028 && groupNum != 8 )
    { 
      return ;
    }
    // handle group 2 attribute
    if(groupNum == 2)
    {
      if(elemNum == 0x0002)
      {
        // get the sop class uid.
        DicomDtUI sopUid = (DicomDtUI)attr.getValue(); 
        // With checking off, a null SOP class UID returns early and skips the known-SOP and image
        // checks.
        if(sopUid == null)
        {
          pw.println("null value for DICOM SOP class UID");
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("Not a conformant DICOM image, missing value for (0002,0002)", 
                                       DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE);
          }
          return;
        }
        if(!sopUid.knownSop()) 
        {
          pw.println("SOP uid is not one of the 2003 standard");
          pw.flush();
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("Unknown SOP UID",
                                        DicomException.DICOM_EXCEPTION_UNKNOWN_SOP);
          }
        }
              
        if(!sopUid.isImage())  
        {
          pw.println("SOP uid indicates it is not a DICOM image");
          if(DicomEngine.isConformanceCheckingEnabled() == true )
          {
            throw new DicomException("Not a DICOM image", 
                                       DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE);
          }
        }      
      } //end SOP UID
        
      if(elemNum == 0x0010)
      {
        DicomDtUI tsUid = (DicomDtUI)attr.getValue();
              
        // An unsupported transfer syntax always throws, unlike most checks here, which are skipped
        // when conformance checking is off.
        if(!tsUid.supportsTS()) 
        { 
          pw.println("Transfer syntax is not supported");
          throw new DicomException("Unsupported transfer syntax", 
                                     DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN);
        }
        if(tsUid.isCompressed()) 
        { 
          pw.println("The image data is compressed");
          uncompressed_byte_stream_ = false;
        }
        
        // The codec is stored for every transfer syntax, not only the compressed ones.
        compression_codec_ = tsUid.getCompressionCodec();
        
        if(tsUid.isELE()) 
        { pw.println("Little endian explicit VR data stream");
          // The transfer syntax is read in the header, and parseDicomObj chooses the body reader
          // from this flag afterwards. If no transfer syntax is seen, the body is read as implicit
          // VR.
          implicit_vr_ = false; 
        }
        if(tsUid.isILE())
        { pw.println("Little endian implicit VR data stream");
          implicit_vr_ = true; 
        }
      }
    }//end of group 2.

    // handle group 0008, characterset
    if(groupNum == 8 && elemNum == 0x0005)
    {
      DicomDt dt = attr.getValue();
      if(dt != null)
      {
        String value = (String)dt.getValue();
        // The encoding is set on the shared stream, so only attributes read after (0008,0005) are
        // decoded with it.
        is_.setCharacterSetEncoding(value);
      }
    }
    // handle group other than 2
    if(groupNum == 0x28)
    {    
      DicomDt dt = attr.getValue();
      switch(elemNum)
      {
        case 0x0002: 
          if(dt == null) break;
          samples_per_pixel_ = ((Integer)(dt.getValue())).intValue();
          // A single-sample image is treated as interleaved by default. A later (0028,0006)
          // overrides this.
          if(samples_per_pixel_ == 1) planar_configuration_ = PLANAR_CONFIGURATION_INTERLEAVED;
        break;
        case 0x0004: 
          if(dt == null) break;
          photometric_interpretation_ = mapPhotoInterp((String)dt.getValue());
        break;
        case 0x0006:
          if(dt == null) break;	
          int planar = ((Integer)(dt.getValue())).intValue();
          if(planar == 0) planar_configuration_ = PLANAR_CONFIGURATION_INTERLEAVED;
          else if(planar == 1) planar_configuration_ = PLANAR_CONFIGURATION_PLANEATONCE;
          else planar_configuration_ = ATTRIBUTE_INVALID;
        break;
        case 0x0010: 
          if(dt == null) break;
          row_ = ((Integer)(dt.getValue())).intValue();
        break;
        case 0x0011: 
          if(dt == null) break;
          column_ = ((Integer)(dt.getValue())).intValue();
        break;
        case 0x0100: 
          if(dt == null) break;
          bits_allocated_ = ((Integer)(dt.getValue())).intValue();
        break;
        case 0x0101: 
          if(dt == null) break;
          bits_stored_ = ((Integer)(dt.getValue())).intValue();
        break;
        case 0x0102:
          if(dt == null) break;
          high_bit_ = ((Integer)(dt.getValue())).intValue();
        break;
        case 0x0103: 
          if(dt == null) break;
          int pixelRep = ((Integer)(dt.getValue())).intValue();
          if(pixelRep == 0) pixel_representation_ = PIXEL_REPRESENTATION_UNSIGNED;
          else if(pixelRep == 1) pixel_representation_ = PIXEL_REPRESENTATION_2SCOMP;
          else pixel_representation_ = ATTRIBUTE_INVALID;
        break;
        case 0x0106:
          // the minimum adds 2, the maximum adds 1: both present gives 3
          if(dt == null) break;
          min_max_val_ += 2;
          if(dt.getValue() instanceof Integer)
            min_val_ = ((Integer)(dt.getValue())).intValue();
          else if(dt.getValue() instanceof Short)
            min_val_ = ((Short)(dt.getValue())).shortValue();
          else
            min_max_val_ -= 2;
        break;
        case 0x0107:
          if(dt == null) break;
          min_max_val_ += 1;
          if(dt.getValue() instanceof Integer)
            max_val_ = ((Integer)(dt.getValue())).intValue();
          else if(dt.getValue() instanceof Short)
            max_val_ = ((Short)(dt.getValue())).shortValue();
          else
            min_max_val_ -= 1;
        break;
        case 0x1050:
          if(dt == null) break;
          // Center adds 2 and width adds 1, so bracketPixelValues needs both of them to reach 3.
          has_voi_lut_ += 2;
          window_center_ = ((Double)(dt.getValue())).doubleValue();
        break;
        case 0x1051:
          if(dt == null) break;
          has_voi_lut_ += 1;
          window_width_ = ((Double)(dt.getValue())).doubleValue();
        break;
        case 0x1052:
          if(dt == null) break;
          // Intercept adds 2 and slope adds 1, so mapStoredValues needs both of them to reach 3.
          has_modality_lut_ += 2;
          rescale_intercept_ = ((Double)(dt.getValue())).doubleValue();
        break;
        case 0x1053:
          if(dt == null) break;
          has_modality_lut_ += 1;
          rescale_slope_ = ((Double)(dt.getValue())).doubleValue();  
        break;
        case 0x1101:
          if(dt == null) break;
          red_color_LUD_ = (int[])(dt.getValue());
          // Each descriptor is handed to the stream here. Its element number is below the matching
          // data element (0028,120x).
          is_.setRedLUD(red_color_LUD_); 
        break;
        case 0x1102:
          if(dt == null) break;
          green_color_LUD_ = (int[])(dt.getValue());
          is_.setGreenLUD(green_color_LUD_);
        break;
        case 0x1103:
          if(dt == null) break;
          blue_color_LUD_ = (int[])(dt.getValue());
          is_.setBlueLUD(blue_color_LUD_);
        break;

        case 0x1201:
          if(dt == null) break;
          red_color_LUT_ = (int[])(dt.getValue());
        break;
        case 0x1202:
          if(dt == null) break;
          green_color_LUT_ = (int[])(dt.getValue());
        break;
        case 0x1203:
          if(dt == null) break;
          blue_color_LUT_ = (int[])(dt.getValue());
        break;
        
      }   
    }

  }

  private int
  mapPhotoInterp(String photoInterp)
  {
    // The match is exact and case-sensitive. Any other string maps to ATTRIBUTE_INVALID.
    if(photoInterp.equals("MONOCHROME1")) 
       return PHOTOMETRIC_INTERPRETATION_MONOCHROME1;
    if(photoInterp.equals("MONOCHROME2")) 
       return PHOTOMETRIC_INTERPRETATION_MONOCHROME2;
    if(photoInterp.equals("PALETTE COLOR")) 
       return PHOTOMETRIC_INTERPRETATION_PALETTECOLOR;
    if(photoInterp.equals("RGB")) 
       return PHOTOMETRIC_INTERPRETATION_RGB;
    if(photoInterp.equals("HSV")) 
       return PHOTOMETRIC_INTERPRETATION_HSV;
    if(photoInterp.equals("ARGB")) 
       return PHOTOMETRIC_INTERPRETATION_ARGB;
    if(photoInterp.equals("CMYK")) 
       return PHOTOMETRIC_INTERPRETATION_CMYK;
    if(photoInterp.equals("YBR_FULL")) 
       return PHOTOMETRIC_INTERPRETATION_YBR_FULL;
    if(photoInterp.equals("YBR_FULL_422")) 
       return PHOTOMETRIC_INTERPRETATION_YBR_FULL_422;
    if(photoInterp.equals("YBR_PARTIAL_422")) 
       return PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422;
    if(photoInterp.equals("YBR_ICT")) 
       return PHOTOMETRIC_INTERPRETATION_YBR_ICT;
    if(photoInterp.equals("YBR_RCT")) 
       return PHOTOMETRIC_INTERPRETATION_YBR_RCT;
    
    return ATTRIBUTE_INVALID;
  }
  
  /**
   * Locate the fragments of the compressed pixel data.
   * @return A long array of pairs: the file pointer where a fragment starts,
   * followed by the length of that fragment; <code>null</code> if the
   * stream is not compressed or the extraction failed.
   */
  public long[] getCompressedImage()
  {
    PrintWriter        pw = is_.getMessageStream(); 
    if(uncompressed_byte_stream_)
    { 
      pw.println("stream is not compressed");
      pw.flush();
      return null;
    }
    // Returns null, rather than throwing, when extraction fails. The exception is written to the
    // message stream.
    try{
      return extractImg();
      
    }catch(DicomException e)
    {
      pw.println("Exception occurs when extracting compressed images");
      e.printStackTrace(pw);
      return null;
    } 
  }

  private long[] extractImg()  throws DicomException
  {
    PrintWriter        pw = is_.getMessageStream(); 
    try{
      // back to the value length of the pixel data element
      is_.seek(pixel_data_ - 4);
      if( !is_.readTag(0xffff, 0xffff) )
      {
        pw.println("Missing variable length indicator for compressed images");
        if(DicomEngine.isConformanceCheckingEnabled() == true )
        {
          throw new DicomException("Missing variable length indicator for compressed images",
                                   DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }
      }
      if( !is_.readTag(0xfffe, 0xe000) )
      {
        pw.println("Missing basic offset table tag for compressed images");
        if(DicomEngine.isConformanceCheckingEnabled() == true )
        {
          throw new DicomException("Missing basic offset table for compressed images",
                                   DicomException.DICOM_EXCEPTION_PARSE_ERR);
        }
      }
      // This is the length of the basic offset table item. If it is at least 4, the first offset
      // is skipped and its 4 bytes are taken off. If the remainder is 0, every fragment up to the
      // sequence delimiter is collected.
      long length = is_.readUnsignedIntLE();
      if(length >= 4)
      {
        // skip the first offset
        is_.skip(4);
        length = length - 4;
      }
      // A copyImage argument of -1 means no length limit.
      if(length == 0) return copyImage(-1);
      // The second offset is the byte distance from the first fragment item to the second frame,
      // so it bounds the first frame. For example, a table length of 12 leaves 8 after the first
      // skip, this read takes 4 more, and 4 bytes of further offsets are skipped.
      long len = is_.readUnsignedIntLE();
      if( len == VARIABLE_LENGTH_INDICATOR &&
          DicomEngine.isConformanceCheckingEnabled() == true )
      {
        throw new DicomException("####ERROR#####: variable length value in offset table,", 
                                 DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }
      length = length- 4;
      // A negative remainder means the table held a nonzero length below 8. For example, a length
      // of 2 gives 2 - 4 = -2, and that throws even when conformance checking is off.
      if(length < 0) 
        throw new DicomException("Assertion error, incorrect basic offset table length", 
                               DicomException.DICOM_EXCEPTION_PARSE_ERR);
      if(length%4 != 0) pw.println("###WARNING#### incorrect "+
                               "basic offset length <"+length+">");
      is_.skip(length);
      // Only the fragments of the first frame are collected when the table holds a second offset.
      // copyImage stops once the counted bytes reach len.
      return copyImage(len);
    } catch(IOException e)
    {
      throw new DicomException("Parsing code sequence datatype failed with IOException.", e);
    }
  }

  /**
   * Collect the fragments of the encapsulated pixel data.
   * 
   * @param length number of bytes to collect, not limited if not positive
   * @return an array of long integers : starting pointer, blocklen, etc
   * @throws IOException
   * @throws DicomException
   */
  private long[] copyImage(long length) throws IOException,
       DicomException
  {
    PrintWriter        pw = is_.getMessageStream();
    long cur = 0;
    LinkedList offsetList = new LinkedList();
    while(true)
    {
      long point = is_.getFilePointer();
      // A non-positive length never triggers this check, so the loop then ends only at the
      // delimiter or by an exception.
      if(length > 0 && cur >= length) 
            return toLongArray(offsetList);
      // sequence delimitation item ends the fragments
      if((is_.readTag(0xfffe, 0xe0dd)) && (is_.readTag(0, 0)))
            return toLongArray(offsetList);
      // This rewinds past whatever the delimiter probe consumed. If the first readTag fails, the
      // second is not attempted, and either way the item tag is reread from point.
      is_.seek(point);
      
      if( !is_.readTag( 0xfffe, 0xe000) )
      {
        String err = " ####ERROR#####: copyImage(), cannot find item tag";
       
        pw.println(err);
        pw.flush();
        throw new DicomException(err, DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }

      long itemLen=is_.readUnsignedIntLE();
      // A fragment with undefined length cannot be skipped or measured, so it always throws,
      // whatever the conformance setting.
      if(itemLen == VARIABLE_LENGTH_INDICATOR)
      {
        String err = " ####ERROR#####: copyImage(), variable len fragment";
        pw.println(err);
        pw.flush();
        throw new DicomException(err, DicomException.DICOM_EXCEPTION_PARSE_ERR);
      }
            
      // Each fragment adds two entries, the value start followed by its length. Callers read the
      // array in pairs.
      offsetList.add(new Long(is_.getFilePointer()));
      offsetList.add(new Long(itemLen));
      is_.skip(itemLen);
      // Each item costs 8 header bytes (4 for the tag, 4 for the length) plus its value. With len
      // 1000, fragments of 500 and 484 give 508 + 492 = 1000, so the loop returns after the second
      // fragment.
      cur = cur + 8 + itemLen;
    }
  }

  /**
   * Returns the values in list order, keeping the start and length pairs together.
   */
  private static long[] toLongArray(LinkedList list)
  {
    long[] ret_list = new long[list.size()];
    Iterator iterator = list.iterator();
    for(int i=0; i < ret_list.length; i++)
    {
      ret_list[i] = ((Long)iterator.next()).longValue();
    }
    return ret_list;
  }

  /**
  *  Method to check for a DICM at starting of a file.
  */
  private boolean
  readPreamble() throws IOException 
  {
    boolean conform = true;
    PrintWriter        pw = is_.getMessageStream();
    long actual = -1;
    long fp = is_.getFilePointer(); 
    // The 128-byte preamble is skipped, then "DICM" must follow. On any failure the pointer goes
    // back to where it was, so the caller can parse from there.
    if((actual = is_.skip(128)) < 128) {
      pw.println("File too short <"+actual+">, not a DICOM file"); 
      is_.seek(fp);
      return false;
    }

    // Check Header first four bytes are "DICM"
    if( ( is_.readByte()!='D' ) || 
        ( is_.readByte()!='I' ) || 
        ( is_.readByte()!='C' ) || 
        ( is_.readByte()!='M' ) ) {
      pw.println("Invalid Magic number"); 
      is_.seek(fp);
      return false;
    }

    return conform;
  }

}
