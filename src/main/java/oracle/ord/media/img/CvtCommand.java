/*
 * Parses an image-processing command string into flag-and-value fields, checks them against
 * per-format support tables, and turns them into codec encode and decode parameters. The
 * constructor normalizes the text with NLSReformatCommand, sends each keyword to a parse method
 * that sets a has-flag plus its value, then runs verifySourceVerbSupport and verifyOutputLegal.
 * adjustCvtOptions and adjustCvtOptsForWireless fill unset content and compression from the source
 * image. setupEncodeParam builds encParam, and encodeMetadata, which must follow it, casts and
 * extends that same encParam. parseForeignImageDescription is a separate entry point that turns a
 * foreign-image description into a ForeignDecodeParam.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.Color;
import java.awt.image.RenderedImage;
import java.io.PrintStream;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.ord.media.jai.codec.BMPEncodeParam;
import oracle.ord.media.jai.codec.ForeignDecodeParam;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JP2EncodeParam;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;
import oracle.ord.media.jai.codec.PICTEncodeParam;
import oracle.ord.media.jai.codec.PNGDecodeParam;
import oracle.ord.media.jai.codec.PNGEncodeParam;
import oracle.ord.media.jai.codec.PNMEncodeParam;
import oracle.ord.media.jai.codec.RASFEncodeParam;
import oracle.ord.media.jai.codec.RAWDecodeParam;
import oracle.ord.media.jai.codec.RPIXDecodeParam;
import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.TGAFEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;

/**
 * Instances are mutable: parse methods, adjust methods and even setupEncodeParam write these
 * fields directly, so one object carries parsed, derived and defaulted settings at once.
 */
public class CvtCommand
{
    /**************************************************************************
     * class variables
     *************************************************************************/
    private static DebugPrinter debugPrinter = new DebugPrinter(2);

    /**************************************************************************
     * class and instance variables
     *************************************************************************/
    String command = null;
    
    /**
     * Codec name of the source image as passed to the constructor; verifySourceVerbSupport
     * requires it to be one of supportFormats, and the adjust methods compare it with outputFormat
     * to decide whether the source compression is carried over.
     */
    String inputFormat = null;
    /**
     * Upper-cased format name exactly as given after fileformat, or null when the command named
     * none; the page-only tests treat a non-null value as a real conversion.
     */
    String parsedFormat = null;
    /**
     * Codec name to write; starts equal to inputFormat and is replaced through
     * Codecs.fileFormatToCodecName when fileformat appears, so every format-specific branch below
     * keys on this string.
     */
    String outputFormat= null;
    /**
     * scale sets both axis flags together while xscale and yscale set one each; any repeat or mix
     * after scale is rejected with 512.
     */
    boolean hasXScale = false;
    boolean hasYScale = false;
    float xScale = 1.0f;
    float yScale = 1.0f;
    /**
     * fixedscale and maxscale share xSize and ySize, so at most one of them may be present;
     * verifyOutputLegal enforces that and requires both sizes to be positive.
     */
    boolean hasFixedScale = false;
    boolean hasMaxScale = false;
    int xSize = 0;
    int ySize = 0;
    /**
     * Cut rectangle given as origin x, y plus width and height; verifyOutputLegal rejects a
     * negative member only when hasCut is set.
     */
    boolean hasCut = false;
    int x = 0, y = 0, width = 0, height = 0;
    /**
     * Set once a content format has been parsed, from the command or from the source image in the
     * adjust methods; the content fields are looked up in the support tables only while it is
     * true.
     */
    boolean hasContent = false;
    boolean keepContent = false;
    /**
     * Zero means no depth chosen; parseContent sets it, and the relaxation loops reset it to zero
     * when they give up on a content format.
     */
    int bitDepth = 0;
    /**
     * Defaults are the UNSPEC and NONE constants, so an unparsed content puts no layout,
     * interpretation, color-space or alpha constraint on the output.
     */
    int layout = 3;
    int pixInterp = 2;
    int colorSpace = 3;
    int alphaSpec = 2;
    /**
     * One of the COMPRESS_ constants; parseFileFormat may set it implicitly for some formats,
     * which is why hasCompression can be true without a compressionformat keyword.
     */
    boolean hasCompression = false;
    int compression = 0;
    boolean hasCompressionQuality = false;
    int compressionQuality = 0;
    /**
     * Holds the integer quality only when compressionQuality is QUALITY_NUMERIC_SPEC;
     * verifyOutputLegal limits it to 0..100, and the encoders divide it by 100 or, for jp2, by 4.
     */
    int compQualityNumericSpec = 0;
    boolean hasChannelOrder = false;
    int channelOrder = 0;
    boolean hasInputChannels = false;
    /**
     * One or three band numbers; parseInputChannels allows no other count, so consumers index
     * element 0 or elements 0 to 2 without checking the length further.
     */
    int inputChannels[] = null;
    boolean hasInterleave = false;
    int interleave = 0;
    boolean hasPixelOrder = false;
    int pixelOrder = 0;
    boolean hasScanlineOrder = false;
    int scanlineOrder = 0;
    boolean hasTiling = false;
    boolean hasRotation = false;
    float rotation = 0.0f;
    boolean hasFlip = false;
    boolean hasMirror = false;
    boolean hasPageNum = false;
    int pageNum = 0;
    boolean hasQuantizeMethod = false;
    int quantizeMethod = 0;
    boolean hasQuantizeArgument = false;
    /**
     * Minus one means no argument was read; parseQuantizeMethod fills it only for MEDIANCUT, where
     * it is optional, and THRESHOLD, where it is required.
     */
    int quantizeArgument = -1;
    boolean hasGamma = false;
    /**
     * One entry applies to all bands, three to red, green and blue; print shows each as a
     * reciprocal.
     */
    float gammas[] = null;
    boolean hasContrast = false;
    /**
     * One or three entries are percentages capped at 100 by verifyOutputLegal; two or six entries
     * are printed as pairs, overall or per channel, and have no upper cap.
     */
    float contrasts[] = null;
    // sharpen option
    boolean hasSharp = false;
    /**
     * Kernel and gain from the sharpen keyword; parseSharpen needs both values, so a successful
     * parse always overwrites the 2.0 default gain.
     */
    int sharpKernel = 0;
    float sharpGain = 2.0f;
    boolean hasDataOffset =false;
    /**
     * Byte offset of the raw data in a foreign image, parsed with an optional radix prefix by
     * parseDataOffset.
     */
    long dataOffset =0;
    boolean hasImageHeight = false;
    /**
     * Dimensions from the foreign description; both must be present before setupForeignDecodeParam
     * builds a parameter, and zero passes the parsers.
     */
    int imageHeight = 0;
    boolean hasImageWidth = false;
    int imageWidth = 0;
    boolean hasNumberOfBands = false;
    /**
     * Defaults to three bands; setupForeignDecodeParam checks every input channel against this
     * value, so the default matters when numberofbands is omitted.
     */
    int numberOfBands = 3;
    boolean hasUserString = false;
    /**
     * userString and mimeType are single tokens from the foreign description and are passed on
     * unchanged to ForeignDecodeParam.
     */
    String userString;
    boolean hasMimeType = false;
    String mimeType;
    boolean hasTParams = false;
    /**
     * Bit fields selected by the TPARAMS_ masks: bits 0-1 scale speed, bits 2-4 scale
     * interpolation, bits 5-6 quantize speed and bit 7 the sharpen hint.
     */
    int tParams = 0;
    /* page organization */
    public static final int     IMAGE_LAST_PAGE = Integer.MAX_VALUE;
    /**
     * The three page-organization verbs exclude one another: each parse method sets its own flag
     * and then throws 529 if another is already set.
     */
    public boolean              hasAddPages     = false;
    /**
     * Page index where added pages go; IMAGE_LAST_PAGE marks the end and is kept when addpages is
     * given END.
     */
    public int                  addPosition     = IMAGE_LAST_PAGE; // end of image
    public boolean              hasMovePages    = false;
    /**
     * Parallel arrays filled from a TreeMap, so entries are sorted by source page and
     * moveToPages[i] is the destination of moveFromPages[i].
     */
    public int[]                moveFromPages;
    public int[]                moveToPages;
    public boolean              hasDeletePages  = false;
    /**
     * True for the TAG form of deletepages, which fills deleteTag and deleteTagValue; false for
     * the LIST form, which fills the range map and arrays.
     */
    public boolean              deleteByTagValue = false;
    /**
     * Keyed by first page with the last page as value; IMAGE_LAST_PAGE marks a range that runs to
     * END.
     */
    public TreeMap<Integer, Integer> deletePageRanges;
    /**
     * Parallel arrays copied from deletePageRanges in ascending order of first page.
     */
    public int[]                deleteFromPages;
    public int[]                deleteToPages;
    public int                  deleteTag;
    public int                  deleteTagValue;
    /** 
    * iptc metadata 
    *
    *  keep iptc metadata by default
    */
    public boolean              m_keep_metadata = true;  
    /**
     * Set only by parseTransparencyFillingColor; the constructor hands it and the color to a
     * PNGDecodeParam, and verifySourceVerbSupport rejects it for sources other than PNG.
     */
    boolean     m_filling_transparency = false;
    Color       m_transparency_filling_color = Color.white;

    /**
     * decParam may come from the headerless description or be created for rpix channel selection
     * or PNG transparency; encParam is built by setupEncodeParam and then extended in place by the
     * metadata methods.
     */
    ImageDecodeParam decParam = null;
    ImageEncodeParam encParam = null;

    /**************************************************************************
     * class constants
     *************************************************************************/
    // layout
    static final int LAYOUT_BIP =   0;
    /**
     * Layout values double as column indexes into layoutSupport, in the order BIP, BIL, BSQ,
     * UNSPEC, and parseContent's pattern list uses the same order.
     */
    static final int LAYOUT_BIL =   1;
    static final int LAYOUT_BSQ =   2;
    static final int LAYOUT_UNSPEC =3;

    // pixel interpretation
    static final int PIXINTERP_LUT =   0;
    /**
     * These values are also the indexes returned by parseContent for its pattern list lut, drct
     * and empty.
     */
    static final int PIXINTERP_DIRECT =1;
    static final int PIXINTERP_UNSPEC =2;

    // color space
    static final int COLORSPACE_GRAY = 0;
    /**
     * verifyDestVerbSupport maps MONO, GRAY and RGB to the MONO_BITS, GRAY_BITS and RGB_BITS
     * columns of bitDepthSupport and rejects UNSPEC with 510 unless the content is LUT.
     */
    static final int COLORSPACE_RGB =  1;
    static final int COLORSPACE_MONO = 2;
    static final int COLORSPACE_UNSPEC=3;

    // alpha specification
    static final int ALPHA_FULL =    0;
    /**
     * alphaSpec values match parseContent's patterns a, t and empty; ALPHA_ALL is never parsed and
     * is only assigned by adjustCvtOptsForWireless.
     */
    static final int ALPHA_PIXEL =   1;
    static final int ALPHA_NONE =    2;
    static final int ALPHA_ALL =     3;

    // compression
    public static final int COMPRESS_NONE =          0;
    /**
     * Each COMPRESS_ value is the column index in compressionSupport, so the two must stay in
     * step; compressionMap and compressionInterlaceMap translate names to these values.
     */
    public static final int COMPRESS_JPEG =          1;
    public static final int COMPRESS_SUNRLE =        2;
    public static final int COMPRESS_BMPRLE =        3;
    public static final int COMPRESS_TARGARLE =      4;
    public static final int COMPRESS_LZW =           5;
    public static final int COMPRESS_LZWHDIFF =      6;
    public static final int COMPRESS_FAX3 =          7;
    public static final int COMPRESS_FAX4 =          8;
    public static final int COMPRESS_HUFFMAN =       9;
    public static final int COMPRESS_PACKBITS =      10;
    public static final int COMPRESS_GIFLZW =        11;
    public static final int COMPRESS_DEFLATE =       12;
    public static final int COMPRESS_ASCII =         13;
    public static final int COMPRESS_RAW =           14;
    public static final int COMPRESS_JPEG2000 =      15;

    // compression quality
    static final int QUALITY_MAX_INTEGRITY =0;
    /**
     * Named qualities are columns 0 to 4 of compQualitySupport; QUALITY_NUMERIC_SPEC is the column
     * for an integer quality and has no name in compQualMap.
     */
    static final int QUALITY_LOW_COMP =     1;
    static final int QUALITY_MED_COMP =      2;
    static final int QUALITY_HIGH_COMP =     3;
    static final int QUALITY_MAX_COMP_RATIO =4;
    static final int QUALITY_NUMERIC_SPEC =  5;


    // R-Pix channel order
    static final int ORDER_RGB =0;
    /**
     * Channel orders index channelOrderSupport; setupEncodeParam turns each into a setChannels
     * triple for rpix.
     */
    static final int ORDER_RBG =1;
    static final int ORDER_GRB =2;
    static final int ORDER_GBR =3;
    static final int ORDER_BRG =4;
    static final int ORDER_BGR =5;
    
    //foreign
    static final int INTERLEAVE_BIP  =0;
    /**
     * Interleave values equal the matching LAYOUT_ values, which lets verifyDestVerbSupport check
     * them against layoutSupport and setupEncodeParam switch on layout constants.
     */
    static final int INTERLEAVE_BIL  =1;
    static final int INTERLEAVE_BSQ  =2;
    static final int PIXEL_ORDER_NORMAL =0;
    /**
     * Order constants index pixelOrderSupport and scanlineOrderSupport; the encode and foreign
     * decode params use 1 and 2 for the same two choices.
     */
    static final int PIXEL_ORDER_REVERSE =1;
    static final int SCANLINE_ORDER_NORMAL =0;
    static final int SCANLINE_ORDER_INVERSE =1;

    // quantization method
    static final int QUANTIZE_ERROR_DIFFUSION = 0;
    /**
     * parseQuantizeMethod uses these values to decide whether an argument is optional (median
     * cut), required (threshold) or not allowed.
     */
    static final int QUANTIZE_ORDERED_DITHER = 1;
    static final int QUANTIZE_THRESHOLD = 2;
    static final int QUANTIZE_MEDIAN_CUT = 3;

    // Tuning params
    static final int TPARAMS_SCALE_SPEED = 0x00000003;
    /**
     * Field values are relative to the mask's lowest bit: with tParams 0x0C and mask 0x1C,
     * getTParamsField shifts 0x0C right by 2 and returns 3, TPARAMS_SCALE_INTERP_BICUBIC2.
     */
    static final int TPARAMS_SCALE_SPEED_ITERATIVE = 0;
    static final int TPARAMS_SCALE_SPEED_QUICK = 1;
    static final int TPARAMS_SCALE_SPEED_FILTER = 2;
    static final int TPARAMS_SCALE_INTERP = 0x0000001C;
    static final int TPARAMS_SCALE_INTERP_BILINEAR = 0;
    static final int TPARAMS_SCALE_INTERP_NEAREST = 1;
    static final int TPARAMS_SCALE_INTERP_BICUBIC1 = 2;
    static final int TPARAMS_SCALE_INTERP_BICUBIC2 = 3;
    /**
     * Quantize speed sits in bits 5 and 6, so the accurate value appears as 0x20 in tParams.
     */
    static final int TPARAMS_QUANTIZE_SPEED = 0x00000060;
    static final int TPARAMS_QUANTIZE_SPEED_QUICK = 0;
    static final int TPARAMS_QUANTIZE_SPEED_ACCURATE = 1;
    // sharpen hint
    static final int  TPARAMS_SCALE_SHARP_HINT  = 0x00000080;
    /**
     * The sharpen default of 140 set by parseSharpen is 0x8C, which sets this bit together with
     * interpolation field value 3, BICUBIC2.
     */
    static final int  TPARAMS_SCALE_SHARP_OFF  = 0;
    static final int  TPARAMS_SCALE_SHARP_ON  = 1;

    /**
     * Same value as IMAGE_LAST_PAGE; parsePageNum stores it for the word ALL, and
     * isOnlyPageCommand excludes it.
     */
    public static final int ALL_PAGES = Integer.MAX_VALUE;

    /**************************************************************************
     * constructors
     *************************************************************************/
    public CvtCommand(final String cmdStr,
                      final String srcFormat,
                      final String descStr)
        throws ImgException
    {
      // An empty or null command fails before any locale lookup, since NLSReformatCommand may need
      // the database for the NLS locale.
      if (null == cmdStr || cmdStr.length() == 0) {
          throw new ImgException(531);
      }
      // Parsing works on the reformatted text with brackets blanked and quoted numbers rewritten;
      // the stored command is this reformatted form, which print later echoes.
      String command = CvtCommand.NLSReformatCommand(cmdStr);
      this.command = command;

        // check for earliest end of argument list
        StringParser parser = new StringParser(command);
        // A command of only blanks is rejected with the same code as an empty one.
        if (!parser.skip().hasMoreTokens()) {
            throw new ImgException(531);
        }

        String arg;

        // Output defaults to the source format, so a command without fileformat stays in the same
        // codec and lets the adjust methods carry the source compression over.
        this.inputFormat = srcFormat;
        this.outputFormat = srcFormat;

        try {
        // Each pass skips separators, reads a keyword up to a blank, equals sign or comma,
        // lowercases it with a fixed locale so matching does not depend on the default locale,
        // then skips the separators before its value; the handler consumes the value and leaves
        // the parser at the next keyword.
        while (parser.skip(" ,").hasMoreTokens()) {
            arg = parser.nextToken(" =,").toLowerCase(Locale.US);
            parser.skip(" =,");

            // Keywords may repeat: most handlers overwrite their fields, while the scale handlers
            // and page verbs throw on conflicts. quantize and dither are synonyms, and flip,
            // mirror, tiled and nometadata take no value.
            if (arg.equals("fileformat")) parseFileFormat(parser);
            else if (arg.equals("cut")) parseCut(parser);
            else if (arg.equals("scale")) parseScale(parser);
            else if (arg.equals("xscale")) parseXScale(parser);
            else if (arg.equals("yscale")) parseYScale(parser);
            else if (arg.equals("fixedscale")) parseFixedScale(parser);
            else if (arg.equals("maxscale")) parseMaxScale(parser);
            else if (arg.equals("contentformat")) parseContent(parser);
            else if (arg.equals("compressionformat")) parseCompression(parser,false);
            else if (arg.equals("compressionquality")) parseCompressionQuality(parser);
            else if (arg.equals("channelorder")) parseChannelOrder(parser);
            else if (arg.equals("inputchannels")) parseInputChannels(parser);
            else if (arg.equals("interleave")) parseInterleave(parser);
            else if (arg.equals("pixelorder")) parsePixelOrder(parser);
            else if (arg.equals("scanlineorder")) parseScanlineOrder(parser);
            else if (arg.equals("quantize")) parseQuantizeMethod(parser);
            else if (arg.equals("dither")) parseQuantizeMethod(parser);
            else if (arg.equals("page")) parsePageNum(parser);
            else if (arg.equals("rotate")) parseRotation(parser);
            else if (arg.equals("flip")) hasFlip = true;
            else if (arg.equals("mirror")) hasMirror = true;
            else if (arg.equals("gamma")) parseGamma(parser);
            else if (arg.equals("contrast")) parseContrast(parser);
            else if (arg.equals("tiled")) hasTiling = true;
            else if (arg.equals("tparams")) parseTParams(parser);
            else if (arg.equals("sharpen")) parseSharpen(parser);
            else if (arg.equals("addpages")) parseAddPages(parser);
            else if (arg.equals("deletepages")) parseDeletePages(parser);
            else if (arg.equals("movepages")) parseMovePages(parser);
            else if (arg.equals("nometadata")) m_keep_metadata = false;
            else if (arg.equals("transparencyfillcolor"))
                                    parseTransparencyFillingColor(parser);
            else throw new ImgException("Couldn't parse '" + arg + "'", 523);
        }
        } catch (ImgException cex) { throw cex;
        } catch (Exception ex) { throw new ImgException(530, ex); }

        // The source check runs first on the raw inputFormat; verifyOutputLegal then checks
        // combinations and ranges and ends with the destination support tables.
        verifySourceVerbSupport();
        verifyOutputLegal();

        // the user may have some headerless stuff going on.
        if (null != descStr && descStr.length() > 0) {
            // A description string makes decParam a RAWDecodeParam; an ImgException passes through
            // unchanged, while any other failure, such as a bad hex offset, becomes 526.
            try { decParam = parseHeaderlessDesc(descStr); }
            catch (ImgException ex) { throw ex; }
            catch (Exception ex) {
                throw new ImgException(526, ex);
            }
        }

        // rpix channel selection is applied to an RPIXDecodeParam, created if none exists; a
        // decParam of any other class, for instance one built from the description string, is
        // rejected with 716.
        if (inputFormat.equals("rpix") && hasInputChannels) {
            if (decParam == null) decParam = new RPIXDecodeParam();
            if (!(decParam instanceof RPIXDecodeParam)) {
                throw new ImgException(716);
            }
            // parseInputChannels guarantees one or three values, so any length other than one
            // takes the RGB branch with three elements.
            if (inputChannels.length == 1) {
              ((RPIXDecodeParam)decParam).setGray(inputChannels[0]);
            } else {
              ((RPIXDecodeParam)decParam).setRGB(inputChannels[0],
                                                 inputChannels[1],
                                                 inputChannels[2]);
            }
        }
        
        // PNG transparency filling reaches the decoder only for PNG sources;
        // verifySourceVerbSupport has already rejected the flag for other sources.
        if(inputFormat.equals("png") && m_filling_transparency){
            if (decParam == null) decParam = new PNGDecodeParam();
            ((PNGDecodeParam)decParam).setFillingTransparency(m_filling_transparency);
            ((PNGDecodeParam)decParam).setTransparencyFillingColor(m_transparency_filling_color);
        }

    }

    /**
     * Default constructor (primarily used by client).
     * 
     */
    public CvtCommand() {}
    
    /**
     * Parses a foreign image description string and creates the decode
     * parameters from it.
     * @param descStr
     */
    public ForeignDecodeParam parseForeignImageDescription(
            final String descStr)
    throws ImgException {
        // Works on this instance's fields, so values left by any earlier parse carry into the
        // result; an object from the default constructor starts with the field defaults.
        if (null == descStr || descStr.length() == 0) {
            throw new ImgException(531);
        }
        String command = CvtCommand.NLSReformatCommand(descStr);
        this.command = command;

        // check for earliest end of argument list
        StringParser parser = new StringParser(command);
        if (!parser.skip().hasMoreTokens()) {
          throw new ImgException(531);
        }

        String arg;
        try {
            // Accepts its own keyword set; interleaving and defaultchannelselection reuse the
            // command parsers for interleave and inputchannels, and any other keyword fails with
            // 523.
            while (parser.skip(" ,").hasMoreTokens()) {
                arg = parser.nextToken(" =,").toLowerCase(Locale.US);
                parser.skip(" =,");
                if (arg.equals("compressionformat")) parseCompression(parser,false);
                else if (arg.equals("dataoffset")) parseDataOffset(parser);
                else if (arg.equals("defaultchannelselection")) parseInputChannels(parser);
                else if (arg.equals("height")) parseImageHeight(parser);
                else if (arg.equals("interleaving")) parseInterleave(parser);
                else if (arg.equals("numberofbands")) parseNumberOfBands(parser);
                else if (arg.equals("pixelorder")) parsePixelOrder(parser);
                else if (arg.equals("scanlineorder")) parseScanlineOrder(parser);
                else if (arg.equals("userstring")) parseUserString(parser);
                else if (arg.equals("width")) parseImageWidth(parser);
                else if (arg.equals("mimetype")) parseMimeType(parser);
                else throw new ImgException("Couldn't parse '" + arg + "'", 523);
            }
        } catch (ImgException cex) { throw cex;
        } catch (Exception ex) { throw new ImgException(530, ex); }
        
        // Validation of the foreign description happens only in setupForeignDecodeParam;
        // verifyOutputLegal is not run on this path.
        return setupForeignDecodeParam();
    }
    
    /**
     * Builds a ForeignDecodeParam from the parsed description.
     * @return a ForeignDecodeParam
     */
    private ForeignDecodeParam setupForeignDecodeParam()
                                            throws ImgException
    {
        // Both dimensions are required; zero passes here because the height and width parsers only
        // reject negatives.
        if(!hasImageHeight || !hasImageWidth)
        {
            throw new ImgException("height or width not exists", 517);
        }
        
        if (hasInputChannels){
            // Channel numbers are 1-based: each must lie in 1..numberOfBands, so with the default
            // of three bands, channels 1 2 3 pass and channel 4 fails with 516.
            for(int cnum = 0;cnum<inputChannels.length;cnum++)
            {
                if(inputChannels[cnum]>numberOfBands||
                                    inputChannels[cnum]<=0)
                {
                    throw new ImgException("input channel our of range", 516);
                }
            }
        }
        
        // Any band or ordering option alongside FAX3 or FAX4 compression fails with 519, so fax
        // data is described by its size and offset alone.
        if((hasInterleave||hasInputChannels||hasNumberOfBands||
                                        hasPixelOrder||hasScanlineOrder)
                && (compression == COMPRESS_FAX3 ||
                                            compression == COMPRESS_FAX4))
        {
            throw new ImgException("interleaving is set with compression", 519);
        }
        
        ForeignDecodeParam fdp = new ForeignDecodeParam();

        // raw compression
        if(hasCompression){
            // Only none and the two fax schemes map to raw codes 1, 2 and 3; any other compression
            // name from the description fails with 543.
            switch(compression){
            case COMPRESS_NONE:
                fdp.setRawCompression(1);break; // none
            case COMPRESS_FAX3:
                fdp.setRawCompression(2);break; // CCITT G3
            case COMPRESS_FAX4:
                fdp.setRawCompression(3);break; // CCITT G4
            default:
                throw new ImgException(543);
            }
        }
        
        // image height
        if(hasImageHeight){
            fdp.setImageHeight(imageHeight);
        }
        
        // image width
        if(hasImageWidth){
            fdp.setImageWidth(imageWidth);
        }
        
        // number of bands
        if(hasNumberOfBands){
            fdp.setRawNumBands(numberOfBands);
        }
        
        // channel selection
        if(hasInputChannels){
        // parseInputChannels limits the count to one or three, so these two branches cover every
        // case.
        if(inputChannels.length==1){
            fdp.setRawGray(inputChannels[0]);
        }else if(inputChannels.length==3){
            fdp.setRawRGB(inputChannels[0],
            inputChannels[1],
            inputChannels[2]);
            }
        }
        
        // raw interleave
        if(hasInterleave){
        // Internal constants start at 0 while the foreign parameter uses 1-based codes, so each
        // switch here shifts by one; BIL, for example, becomes 2.
        switch(interleave){
            case INTERLEAVE_BIP:
                fdp.setRawInterleave(1);break;
            case INTERLEAVE_BIL:
                fdp.setRawInterleave(2);break;
            case INTERLEAVE_BSQ:
                    fdp.setRawInterleave(3);break;
            }
        }
        
        // scanline order
        if(hasScanlineOrder){
        switch(scanlineOrder){
                case SCANLINE_ORDER_NORMAL:
                    fdp.setRawScanlineOrder(1);break;
                case SCANLINE_ORDER_INVERSE:
                    fdp.setRawScanlineOrder(2);break;
                }
        }
        
        // pixel order
        if(hasPixelOrder){
        switch(pixelOrder){
                case PIXEL_ORDER_NORMAL:
                    fdp.setRawPixelOrder(1);break;
                case PIXEL_ORDER_REVERSE:
                    fdp.setRawPixelOrder(2);break;
                }
        }
        
        // data offset
        if(hasDataOffset){
            // The offset is passed through as parsed; parseDataOffset accepts hex, binary, octal
            // and decimal spellings.
            fdp.setRawDataOffset(dataOffset);
        }
        
        // user string
        if(hasUserString){
            fdp.setUserString(userString);
        }
        
        // mime type
        if(hasMimeType){
            fdp.setMimeType(mimeType);
        }
        
        // Only options that were given are set; everything else keeps ForeignDecodeParam's own
        // defaults.
        return fdp;
    }
    
    /**
     * Verifies that the current command specifies legal behaviour.
     */
    void verifyOutputLegal() throws ImgException {
        // check invalid argument combinations

        if (((hasXScale || hasYScale) && (hasFixedScale || hasMaxScale)) ||
            (hasFixedScale && hasMaxScale)) {
            // Uniform or per-axis scale excludes fixedscale and maxscale, and those two exclude
            // each other, since each of them decides the output size.
            throw new ImgException(512);
        }

        // check ranges of arguments

        if ((hasXScale && xScale <= 0.0f) || (hasYScale && yScale <= 0.0f)) {
            // A zero or negative factor is rejected; the sizes for fixed and max scale are checked
            // further down with the same code.
            throw new ImgException(502);
        }

        // Every gamma must be strictly positive; zero fails just like a negative value.
        if (hasGamma) {
            for (int j = 0; j < gammas.length; j++) {
                if (gammas[j] <= 0.0f) {
                    throw new ImgException(555);
                }
            }
        }

        // With one or three contrast values each is a percentage in 0..100; with two or six only
        // negatives are rejected. For example, contrast 120 fails with 557 while contrast 10 240
        // passes.
        if (hasContrast) {
            for (int j = 0; j < contrasts.length; j++) {
                if (contrasts[j] < 0.0f) {
                    throw new ImgException(557);
                }
                if ((contrasts.length == 1 || contrasts.length == 3) && contrasts[j] > 100) {
                    throw new ImgException(557);
                }
            }
        }

        // Reached only when the combination check passed, so exactly one of fixed or max scale is
        // set when this test applies.
        if ((hasFixedScale || hasMaxScale) && (xSize <= 0 || ySize <= 0)) {
            throw new ImgException(502);
        }

        if (hasCut && (x<0 || y<0 || width<0 || height<0)) {
            throw new ImgException(545);
        }

        // Band numbers must lie in 1..255 here; the foreign path additionally bounds them by
        // numberOfBands.
        if (hasInputChannels) {
          for (int j = 0; j < inputChannels.length; j++) {
            if (inputChannels[j] <= 0 || inputChannels[j] > 255) {
              throw new ImgException(552);
            }
          }
        }

        // check legal but not very useful combinations

        if (hasInterleave && hasContent &&
            layout != LAYOUT_UNSPEC && layout != interleave) {
            // An interleave that contradicts an explicit content layout is rejected; an UNSPEC
            // layout lets any interleave through, and the comparison works because interleave and
            // layout share values.
            throw new ImgException(540);
        }

        // Checked only when both compression and content are known: BMP RLE needs 4 to 8 bits,
        // rpix compression needs monochrome, JPEG inside PICT or TIFF needs 8-bit gray or 24-bit
        // RGB, and TIFF fax or Huffman needs monochrome.
        if (hasCompression && hasContent) {
            if (outputFormat.equals("bmp") && compression == COMPRESS_BMPRLE &&
                (bitDepth < 4 || bitDepth > 8)) {
                throw new ImgException(583);
            }
            if (outputFormat.equals("rpix") && compression != COMPRESS_NONE &&
                colorSpace != COLORSPACE_MONO) {
                throw new ImgException(583);
            }
            if (outputFormat.equals("pict") && compression == COMPRESS_JPEG &&
                (!((bitDepth == 8 && colorSpace == COLORSPACE_GRAY) ||
                   (bitDepth == 24 && colorSpace == COLORSPACE_RGB)))) {
                throw new ImgException(583);
            }
            if (outputFormat.equals("tiff")) {
                if (compression == COMPRESS_JPEG &&
                    (!((bitDepth == 8 && colorSpace == COLORSPACE_GRAY) ||
                       (bitDepth == 24 && colorSpace == COLORSPACE_RGB)))) {
                  throw new ImgException(583);
                }
                if ((compression == COMPRESS_HUFFMAN ||
                     compression == COMPRESS_FAX3 ||
                     compression == COMPRESS_FAX4) &&
                    colorSpace != COLORSPACE_MONO) {
                    throw new ImgException(583);
                }
            }
        }

        // Quality only applies to JPEG and JPEG 2000 compression; the adjust methods repeat a
        // related check once compression defaults are known.
        if (hasCompression && hasCompressionQuality &&
            compression != COMPRESS_JPEG && compression != COMPRESS_JPEG2000) {
            throw new ImgException(584);
        }

        // Named qualities need no range check; only an integer quality is limited to 0..100.
        if (hasCompressionQuality &&
            compressionQuality == QUALITY_NUMERIC_SPEC) {
          if (compQualityNumericSpec < 0 || compQualityNumericSpec > 100) {
              throw new ImgException(544);
          }
        }

        // 32 bits requires full or all alpha, and full alpha requires 8, 16 or 32 bits; for
        // example 24BITRGBA fails the second test with 541.
        if (bitDepth == 32 && alphaSpec != ALPHA_FULL  && alphaSpec != ALPHA_ALL) {
            throw new ImgException(541);
        }

        if (alphaSpec == ALPHA_FULL && bitDepth != 8 && bitDepth != 16 && bitDepth != 32) {
            throw new ImgException(541);
        }

        // Page selection is accepted only for TIFF sources.
        if (hasPageNum && ! (inputFormat.equals("tiff") )) {
            throw new ImgException(560);
        }

        // Because the table checks come last, the relaxation loops in the adjust methods retry on
        // any failure here, range or support alike.
        verifyDestVerbSupport();
    }


    /**************************************************************************
     * miscellaneous instance methods
     *************************************************************************/
    /**
     * Fills in params for anything that was not set in the command.
     */
    void adjustCvtOptions(final RenderedImage imSrc)
        throws ImgException
    {
        // Read from the source image at most twice per call: once when no content was requested,
        // and again in the compression step if still null.
        String contentFormat = null;
        
        // Without a requested content the source's own content becomes the target; if that cannot
        // be written, constraints are dropped one at a time and the check repeated.
        if (! hasContent) {
            try {
                if (contentFormat == null) {
                    contentFormat = PropsCore.findContentFormat(imSrc);
                }
                if (contentFormat == null) {
                    throw new RuntimeImgException("can't get content format string from source", 705);
                }
                parseContent(new StringParser(contentFormat));
                // Five attempts: after successive failures layout becomes UNSPEC, alpha NONE,
                // interpretation UNSPEC and color space UNSPEC; after the fifth failure content is
                // cleared and the loop ends without another check. A 32BITRGBA source written as
                // JPEG, for example, fails every attempt and ends with no content.
                for (int j=0; j<5; j++) {
                    try {
                        verifyOutputLegal(); // throws if the settings are not legal
                        break;
                    }
                    catch (ImgException cex) {
                        switch (j) {
                            // remove constraints leaving bitDepth for last
                            case 0: layout      = LAYOUT_UNSPEC; break;
                            case 1: alphaSpec   = ALPHA_NONE; break;
                            case 2: pixInterp   = PIXINTERP_UNSPEC; break;
                            case 3: colorSpace  = COLORSPACE_UNSPEC; break;
                            case 4:
                                bitDepth = 0;
                                hasContent = false;
                                break;
                            default: break;
                        }
                    }
                }
            } catch (ImgException cex) {
                // no info from the image; allow default to be created
                hasContent = false;
            }
        }

        // The source compression is considered only when no compression was requested and the
        // codec stays the same; a format change relies on parseFileFormat's defaults instead.
        if (! hasCompression && inputFormat.equals(outputFormat)) {

            // Turned off when the requested content differs from the source's, so the source
            // compression is reused only for matching pixel data; a content copied unchanged from
            // the source in the step above always matches.
            boolean defensiveCompression = true;
            if (hasContent) {
                // initialize from current values
                int bitDepthLast    = this.bitDepth;
                int layoutLast      = this.layout;
                int pixInterpLast   = this.pixInterp;
                int colorSpaceLast  = this.colorSpace;
                int alphaSpecLast   = this.alphaSpec;
                try {
                    if (contentFormat == null) {
                        contentFormat = PropsCore.findContentFormat(imSrc);
                    }
                    parseContent(new StringParser(contentFormat));
                    if (this.bitDepth  != bitDepthLast  ||
                        this.layout    != layoutLast    ||
                        this.pixInterp != pixInterpLast ||
                        this.colorSpace!= colorSpaceLast||
                        this.alphaSpec != alphaSpecLast) {
                        defensiveCompression=false;
                    }
                } catch (ImgException cex) {
                    // no info from the image; allow default to be created
                    debugPrinter.print(cex);
                    defensiveCompression=false;
                }
                // reset to initial parameters
                this.bitDepth    = bitDepthLast;
                this.layout      = layoutLast;
                this.pixInterp   = pixInterpLast;
                this.colorSpace  = colorSpaceLast;
                this.alphaSpec   = alphaSpecLast;
            }

            // The source's compression name is parsed with the interlaced map, so names such as
            // jpeg-progressive or deflate-adam7 collapse to their base scheme; if the result fails
            // verifyOutputLegal, compression is dropped.
            if (defensiveCompression) {
                try {
                    String compressionString =
                        PropsCore.findCompressionFormat(imSrc);
                    parseCompression(new StringParser(compressionString),true);
                    verifyOutputLegal();
                }
                catch (ImgException cex) {
                    // no usable compression info from the image
                    debugPrinter.print("error getting compression: " + cex.getMessage());
                    debugPrinter.print(cex);
                    compression = COMPRESS_NONE;
                    hasCompression = false;
                }
            }
        }

        // COMPRESS_NONE is also the initial value, so a quality given with no compression at all
        // fails here, after all defaults are settled.
        if (compression == COMPRESS_NONE && hasCompressionQuality) {
            throw new ImgException(584);
        }
    }

    /**
     * Like adjustCvtOptions, but when content was requested it may move it toward the source:
     * alpha becomes ALL for alpha-capable outputs when the source has alpha, and a source
     * shallower than the requested depth pulls the content down toward the source's.
     */
    void adjustCvtOptsForWireless(final RenderedImage imSrc)
        throws ImgException
    {
      String contentFormat = null;
      try {
        // The content string is read up front for both branches; a failure here goes to the outer
        // catch, which clears hasContent even when the command gave one.
        contentFormat =  PropsCore.findContentFormat(imSrc);
        if (! hasContent) {
            // Start from the source content and relax constraints until
            // the output settings are legal.
            parseContent(new StringParser(contentFormat));
            // Same five-step relaxation as adjustCvtOptions, applied to the source content.
            for (int j = 0; j < 5; j++)
            {
              try
              {
                verifyOutputLegal(); // throws if the settings are not legal
                break;
              }
              catch (ImgException cex)
              {
                switch (j)
                {
                  // remove constraints leaving bitDepth for last
                  case 0:
                    layout = LAYOUT_UNSPEC;
                    break;
                  case 1:
                    alphaSpec = ALPHA_NONE;
                    break;
                  case 2:
                    pixInterp = PIXINTERP_UNSPEC;
                    break;
                  case 3:
                    colorSpace = COLORSPACE_UNSPEC;
                    break;
                  case 4:
                    bitDepth = 0;
                    hasContent = false;
                    break;
                  default:
                    break;
                }
              }
            }
        } else {
          // Only raises alpha: an output without alpha support keeps the requested alphaSpec.
          if (ImgUtils.getAlphaType(imSrc) != ALPHA_NONE) {
            if (hasAlphaSupport(outputFormat)) {
              alphaSpec = ALPHA_ALL;
            }
          }
          int depth = 0;
          // A monochrome source counts as one bit without asking the image for its depth.
          if(contentFormat.equalsIgnoreCase("MONOCHROME"))
          {
                depth = 1;
          }else
          {
              depth = ImgUtils.inputBitDepth(imSrc);
          }

          // Only a source shallower than the requested depth changes the content; otherwise the
          // requested content stands.
          if (depth < bitDepth) {
            int bitDepthLast = bitDepth;
            int layoutLast = layout;
            int pixInterpLast = pixInterp;
            int colorSpaceLast = colorSpace;
            int alphaSpecLast = alphaSpec;
            // Adopting the source content may change the color space; the test below keeps the
            // requested space when the source would widen it, from gray to RGB or from mono to
            // gray or RGB, so a gray request against a shallower RGB source stays gray.
            parseContent(new StringParser(contentFormat));
            
            if (colorSpaceLast == COLORSPACE_GRAY && colorSpace == COLORSPACE_RGB ||
                colorSpaceLast == COLORSPACE_MONO &&
                  (colorSpace == COLORSPACE_GRAY || colorSpace == COLORSPACE_RGB))
              colorSpace = colorSpaceLast;

            // Four attempts: set 2 bits to 4 or anything above 4 to 8, then restore 8 bits or drop
            // alpha, then force 8-bit direct for JPEG, and finally restore every requested value;
            // the loop ends after that last change without verifying it.
            for (int j = 0; j < 4; j++) {
              try {
                verifyOutputLegal(); // throws if the settings are not legal
                break;
              }
              catch (ImgException cex) {
                switch (j) {
                case 0:
                  if (bitDepth == 2) {
                    bitDepth = 4;
                  }
                  else if (bitDepth > 4) {
                    bitDepth = 8;
                  }
                  break;
                case 1:
                  // Alpha at 4 bits is raised back to 8 bits when the request was at least 8 bits,
                  // keeping the alpha; in every other case alpha is dropped.
                  if (alphaSpec < ALPHA_NONE &&
                      bitDepth==4 && bitDepthLast >= 8) {
                    bitDepth = 8;
                  }
                  else alphaSpec = ALPHA_NONE;
                  break;
                case 2:
                  // JPEG has empty mono and LUT columns in bitDepthSupport, so shallow content
                  // becomes 8-bit direct, with mono turned into gray.
                  if (outputFormat.equals("jpeg") && bitDepth <= 8) {
                    bitDepth = 8;
                    pixInterp = PIXINTERP_DIRECT;
                    if (colorSpace == COLORSPACE_MONO) {
                      colorSpace = COLORSPACE_GRAY;
                    }
                  }
                  break;
                case 3:
                  bitDepth = bitDepthLast;
                  layout = layoutLast;
                  pixInterp = pixInterpLast;
                  colorSpace = colorSpaceLast;
                  alphaSpec = alphaSpecLast;
                  break;
                default:
                  break;
                }
              }
            }
          }
        }
      } catch (ImgException cex) {
          // no info from the image; allow default to be created
          hasContent = false;
      }

      // Same source-compression carry-over as adjustCvtOptions, except that alphaSpec is saved and
      // restored but left out of the comparison, and failures are not logged.
      if (! hasCompression && inputFormat.equals(outputFormat)) {

          boolean defensiveCompression = true;
          if (hasContent) {
              // initialize from current values
              int bitDepthLast    = bitDepth;
              int layoutLast      = layout;
              int pixInterpLast   = pixInterp;
              int colorSpaceLast  = colorSpace;
              int alphaSpecLast   = alphaSpec;
              try {
                  if (contentFormat == null) {
                      contentFormat = PropsCore.findContentFormat(imSrc);
                  }
                  parseContent(new StringParser(contentFormat));
                  if (this.bitDepth  != bitDepthLast  ||
                      this.layout    != layoutLast    ||
                      this.pixInterp != pixInterpLast ||
                      this.colorSpace!= colorSpaceLast) {
                      defensiveCompression=false;
                  }
              } catch (ImgException cex) {
                  // no info from the image; allow default to be created
                  defensiveCompression=false;
              }
              // reset to initial parameters
              bitDepth    = bitDepthLast;
              layout      = layoutLast;
              pixInterp   = pixInterpLast;
              colorSpace  = colorSpaceLast;
              alphaSpec   = alphaSpecLast;
          }

          if (defensiveCompression) {
              try {
                  String compressionString =
                      PropsCore.findCompressionFormat(imSrc);
                  parseCompression(new StringParser(compressionString),true);
                  verifyOutputLegal();
              }
              catch (ImgException cex) {
                  // no usable compression info from the image
                  compression = COMPRESS_NONE;
                  hasCompression = false;
              }
          }
      }

      // Same final guard as adjustCvtOptions: a quality with no compression fails with 584.
      if (compression == COMPRESS_NONE && hasCompressionQuality) {
          throw new ImgException(584);
      }
    }


    /**
     * Sets up the codecs, with the correct encode parameters to produce
     * output that conforms to the directives provided in the command.
     */
    void setupEncodeParam() throws ImgException {

        // Each output format gets its own encode-parameter class, created only when an option
        // needs it; formats without a branch, such as gif, png or cals, leave encParam as it was.
        if (outputFormat.equals("bmp")) {
            // BMP RLE is written bottom-up only, so RLE with a normal scanline order is rejected
            // even though each option passes the tables on its own.
            if (hasCompression &&
                COMPRESS_BMPRLE == compression &&
                hasScanlineOrder &&
                SCANLINE_ORDER_NORMAL == scanlineOrder) {
                throw new ImgException(583);
            }

            BMPEncodeParam param = null;

            if (hasCompression) {
                if (param == null) param = new BMPEncodeParam();
                // Any compression other than BMPRLE writes uncompressed; compressionSupport allows
                // only NONE and BMPRLE for bmp.
                param.setCompressed(compression == COMPRESS_BMPRLE);
            }

            if (hasScanlineOrder) {
                if (param == null) param = new BMPEncodeParam();
                // Normal scanline order means top-down rows; inverse gives bottom-up.
                param.setTopDown(scanlineOrder == SCANLINE_ORDER_NORMAL);
            }


            encParam = param;
        }

        if (outputFormat.equals("tga")) {
          TGAFEncodeParam param = null;

          if (hasCompression) {
              if (param == null) param = new TGAFEncodeParam();
              // Only TARGARLE turns compression on; NONE is the only other value the tga row of
              // compressionSupport allows.
              param.setCompressed(compression == COMPRESS_TARGARLE);
          }

          encParam = param;
        }

        if (outputFormat.equals("ras")) {
          RASFEncodeParam param = null;

          if (hasCompression) {
              if (param == null) param = new RASFEncodeParam();
              // Only SUNRLE turns compression on; NONE is the only other value the ras row of
              // compressionSupport allows.
              param.setCompressed(compression == COMPRESS_SUNRLE);
          }

          encParam = param;
        }

        // All four netpbm variants share PNMEncodeParam.
        if (outputFormat.equals("pbm") ||
            outputFormat.equals("pgm") ||
            outputFormat.equals("ppm") ||
            outputFormat.equals("pnm")) {
            PNMEncodeParam param = null;

            if (hasCompression) {
                param = new PNMEncodeParam();
                // raw gives setRaw(true); ascii, the only other value compressionSupport allows
                // for these formats, gives false.
                param.setRaw(compression == COMPRESS_RAW);
            }

            encParam = param;
        }

        if (outputFormat.equals("pict")) {
            PICTEncodeParam param = null;

            if (hasCompression) {
                param = new PICTEncodeParam();
                switch (compression) {
                    case COMPRESS_JPEG:
                      param.setCompression(2); // JPEG
                      // When sharpening is requested without a quality, JPEG inside PICT is forced
                      // to maximum integrity, and the forced value is written back into the
                      // command fields.
                      if (hasSharp && !hasCompressionQuality) {
                        hasCompressionQuality = true;
                        compressionQuality =
                          CvtCommand.QUALITY_MAX_INTEGRITY;
                      }
                      break;
                    case COMPRESS_PACKBITS:
                      param.setCompression(1); // PackBits
                      break;
                    default:
                      break;
                }
            }
            if (hasCompressionQuality) {
                if (param == null) param = new PICTEncodeParam();
                // Only the five named qualities have PICT strings; an integer quality does not
                // reach here from a command because compQualitySupport rejects it for pict.
                switch (compressionQuality) {
                    case QUALITY_MAX_INTEGRITY:
                      param.setCompressionQuality("MAXINTEGRITY");
                      break;
                    case QUALITY_LOW_COMP:
                      param.setCompressionQuality("LOWCOMP");
                      break;
                    case QUALITY_MED_COMP:
                      param.setCompressionQuality("MEDCOMP");
                      break;
                    case QUALITY_HIGH_COMP:
                      param.setCompressionQuality("HIGHCOMP");
                      break;
                    case QUALITY_MAX_COMP_RATIO:
                      param.setCompressionQuality("MAXCOMPRATIO");
                      break;
                    default:
                      break;
                }
            }
            encParam = param;
        }


        if (outputFormat.equals("tiff")) {
          TIFFEncodeParam param = null;

          // TIFF compression codes follow the values noted beside each case; LZW with horizontal
          // differencing is LZW plus the predictor flag.
          if (hasCompression) {
            param = new TIFFEncodeParam();
            switch (compression) {
                case COMPRESS_NONE:
                  param.setCompression(1); // none
                  break;
                case COMPRESS_JPEG:
                  param.setCompression(7); // JPEG (TTN2)
                  // A sharpened TIFF JPEG without an explicit quality is forced to numeric quality
                  // 100, which maps to 1.0 below.
                  if (hasSharp && !hasCompressionQuality) {
                    hasCompressionQuality = true;
                    compressionQuality =
                      CvtCommand.QUALITY_NUMERIC_SPEC;
                    compQualityNumericSpec = 100;
                  }
                  break;
                case COMPRESS_LZW:
                  param.setCompression(5); // LZW
                  break;
                case COMPRESS_LZWHDIFF:
                  param.setCompression(5); // LZW
                  param.setHDiffPredictor(true);
                  break;
                case COMPRESS_FAX3:
                  param.setCompression(3); // group 3 2D
                  break;
                case COMPRESS_FAX4:
                  param.setCompression(4); // group 4
                  break;
                case COMPRESS_HUFFMAN:
                  param.setCompression(2); // group 3 1D
                  break;
                case COMPRESS_PACKBITS:
                  param.setCompression(32773); // PackBits
                  break;
                case COMPRESS_DEFLATE:
                  param.setCompression(32946); // Deflate
                  break;
                default:
                  break;
            }
          }

          // Tiling needs no compression; it creates a TIFF param on its own.
          if (hasTiling) {
              if (param == null) param = new TIFFEncodeParam();
              param.setWriteTiled(true);
          }

          // Named qualities map to fixed factors from 0.95 down to 0.15; an integer quality q
          // becomes q/100, so 75 gives 0.75.
          if (hasCompressionQuality) {
              if (param == null) param = new TIFFEncodeParam();
              switch (compressionQuality) {
                  case QUALITY_MAX_INTEGRITY:
                    param.setCompressionQuality(0.95f);
                    break;
                  case QUALITY_LOW_COMP:
                    param.setCompressionQuality(0.75f);
                    break;
                  case QUALITY_MED_COMP:
                    param.setCompressionQuality(0.5f);
                    break;
                  case QUALITY_HIGH_COMP:
                    param.setCompressionQuality(0.3f);
                    break;
                  case QUALITY_MAX_COMP_RATIO:
                    param.setCompressionQuality(0.15f);
                    break;
                  case QUALITY_NUMERIC_SPEC:
                    param.setCompressionQuality((float)compQualityNumericSpec / 100f);
                    break;
                  default:
                    break;
              }
          }

          encParam = param;
        }

        if (outputFormat.equals("jpeg")) {
          JPEGHeadEncodeParam param = null;
          // Sharpening forces numeric quality 100 before the switch, so a sharpened JPEG with no
          // quality is written at 1.0.
          if (hasSharp && !hasCompressionQuality) {
            hasCompressionQuality = true;
            compressionQuality = CvtCommand.QUALITY_NUMERIC_SPEC;
            compQualityNumericSpec = 100;
          }
          // A JPEG encode param exists only when a quality is known; otherwise encParam becomes
          // null here, and the metadata methods may create one later.
          if (hasCompressionQuality) {
            param = new JPEGHeadEncodeParam();
            switch (compressionQuality) {
                case QUALITY_MAX_INTEGRITY:
                  param.setQuality(0.95f);
                  break;
                case QUALITY_LOW_COMP:
                  param.setQuality(0.75f);
                  break;
                case QUALITY_MED_COMP:
                  param.setQuality(0.5f);
                  break;
                case QUALITY_HIGH_COMP:
                  param.setQuality(0.3f);
                  break;
                case QUALITY_MAX_COMP_RATIO:
                  param.setQuality(0.15f);
                  break;
                case QUALITY_NUMERIC_SPEC:
                  param.setQuality((float) compQualityNumericSpec / 100f);
                  break;
                default:
                  break;
            }
          }
          encParam = param;
        }

        if(outputFormat.equals("jp2")) {
            JP2EncodeParam param = null;
            // For JPEG 2000, sharpening without a quality picks maximum integrity, which maps to
            // an unlimited encoding rate.
            if (hasSharp && !hasCompressionQuality) {
                hasCompressionQuality = true;
                compressionQuality =
                      CvtCommand.QUALITY_MAX_INTEGRITY;
            }
            if (hasCompressionQuality) {
              param = new JP2EncodeParam();
              switch (compressionQuality) {
                  case QUALITY_MAX_INTEGRITY:
                    param.setEncodingRate(Double.MAX_VALUE);
                    break;
                  case QUALITY_LOW_COMP:
                    param.setEncodingRate(4);
                    break;
                  case QUALITY_MED_COMP:
                    param.setEncodingRate(2);
                    break;
                  case QUALITY_HIGH_COMP:
                    param.setEncodingRate(1);
                    break;
                  case QUALITY_MAX_COMP_RATIO:
                    param.setEncodingRate(0.25);
                    break;
                  case QUALITY_NUMERIC_SPEC:
                    // An integer quality q maps to rate q/4, so 40 gives 10.0; 0 or less uses the
                    // maximum-compression rate 0.25 and 100 or more the unlimited rate.
                    if (compQualityNumericSpec <= 0)
                        param.setEncodingRate(0.25); // MAX_COMP_RATIO
                    else if(compQualityNumericSpec >= 100)
                        param.setEncodingRate(Double.MAX_VALUE);// MAX_INTEGRITY
                    else
                        param.setEncodingRate((double) compQualityNumericSpec/4);
                    break;
                  default:
                    break;
              }
            }
            encParam = param;
        }

        // rpix combines compression, channel order, pixel order, scanline order and interleave in
        // one param, created by whichever option comes first.
        if (outputFormat.equals("rpix")) {
          RPIXEncodeParam param = null;
          boolean applyChannelReordering = false;

          // Only the fax schemes compress and mark the reordering check below; every other value
          // writes uncompressed.
          if (hasCompression) {
            if (param == null) param= new RPIXEncodeParam();
            switch (compression) {
              case COMPRESS_FAX3:
                  param.setCompression(2); // CCITT G3
                  applyChannelReordering = true;
                break;

               case COMPRESS_FAX4:
                  param.setCompression(3); // CCITT G4
                  applyChannelReordering = true;
                break;
                case COMPRESS_NONE:
              default:
                param.setCompression(1); // none
             break;
             }
         }

          if (hasChannelOrder) {
            if (param == null) param = new RPIXEncodeParam();
            // Each order maps to a triple of 1-based band numbers passed to setChannels; BGR, for
            // example, becomes 3, 2, 1.
            switch (channelOrder) {
              case      ORDER_RGB:
                param.setChannels(1,2,3);
                break;
              case      ORDER_RBG:
                param.setChannels(1,3,2);
                break;
              case      ORDER_GRB:
                param.setChannels(2,1,3);
                break;
              case      ORDER_GBR:
                param.setChannels(3,1,2);
                break;
              case      ORDER_BRG:
                param.setChannels(2,3,1);
                break;
              case      ORDER_BGR:
                param.setChannels(3,2,1);
                break;
              default:
                param.setChannels(1,2,3);
            }
          }

          if (hasPixelOrder) {
            if (param == null) param = new RPIXEncodeParam();
            switch (pixelOrder) {
              case     PIXEL_ORDER_REVERSE:
                param.setPixelOrder(2); // reverse
                break;
              case     PIXEL_ORDER_NORMAL:
              default:
                 param.setPixelOrder(1); // normal
            }
          }

          if (hasScanlineOrder) {
            if (param == null) param = new RPIXEncodeParam();
            switch (scanlineOrder) {
              case     SCANLINE_ORDER_INVERSE:
                param.setScanlineOrder(2); // inverse
                break;
              case     SCANLINE_ORDER_NORMAL:
              default:
                 param.setScanlineOrder(1); // normal
            }
          }

          // The content layout wins; the interleave option fills in only when the layout is
          // UNSPEC, and UNSPEC or BIP both write code 1.
          if (hasContent || hasInterleave) {
            if (param == null) param = new RPIXEncodeParam();
            int tmpInterleave = layout;
            if (hasInterleave & layout == LAYOUT_UNSPEC) {
                tmpInterleave = interleave;
            }

        switch (tmpInterleave){
               case     LAYOUT_BIL:
                    param.setInterleave(2);
               break;
               case     LAYOUT_BSQ:
                     param.setInterleave(3);
               break;
               case     LAYOUT_BIP:
               case     LAYOUT_UNSPEC:
               default:
                 param.setInterleave(1);
          }
         }

          // Fax-compressed rpix is refused together with band-interleaved or band-sequential data,
          // a channel order, reversed pixels or inverted scanlines; any of these fails with 583.
          if (applyChannelReordering && (hasContent &&
                (layout == LAYOUT_BIL || layout == LAYOUT_BSQ) ||
                (hasInterleave &&
                  (interleave==LAYOUT_BIL || interleave==LAYOUT_BSQ) ||
                  hasChannelOrder ||
                  (hasPixelOrder && pixelOrder == PIXEL_ORDER_REVERSE) ||
                  (hasScanlineOrder &&
                  scanlineOrder==SCANLINE_ORDER_INVERSE)
                 )
              )
          ){
              throw new ImgException(583);
           }
           encParam = param;
        }


        // With debug output enabled, the parsed command is dumped to standard output once the
        // encode params are settled.
        if (debugPrinter.willPrint()) {
            print(System.out);
        }
    }

    /**
     * Called after Encode Params are set up.  Reads metadata from the
     * image and copies applicable metadata to the Encode Params.
     * @param imSrc       the image from which to get the metadata
     */
    void encodeMetadata(final RenderedImage imSrc) {
      // Each step reuses the encParam left by the previous one and casts it to the class for the
      // current outputFormat, the same class setupEncodeParam builds for that format.
      encodeResolutionMetadata(imSrc);
      
      // nometadata suppresses only IPTC copying; resolution and PNG bit depth are still carried
      // over.
      if(m_keep_metadata) {
          encodeIPTCMetadata(imSrc);
      }

      encodeBitDepthMetadata(imSrc);
    }


    /**
     * Reads the resolution metadata available in the image and applies it to
     * the output encode params.
     * <p>
     * If some resolution metadata cannot be read, the output image is left
     * without resolution metadata.
     *
     * @param imSrc       the image from which to get the metadata
     */
    private final void encodeResolutionMetadata(final RenderedImage imSrc) {
        String unitName = null;
        float xres = -1f;
        // Missing or wrongly typed properties leave the -1 or null markers, and the check below
        // then skips resolution entirely.
        Object xresObj = imSrc.getProperty("x_pixels_per_unit");
        if (null != xresObj && xresObj instanceof Float) {
            xres = ((Float)xresObj).floatValue();
        }
        float yres = -1f;
        Object yresObj = imSrc.getProperty("y_pixels_per_unit");
        if (null != yresObj && yresObj instanceof Float) {
            yres = ((Float)yresObj).floatValue();
        }
        String strUnits = null;
        Object unitsObj = imSrc.getProperty("pixel_units");
        if (null != unitsObj && unitsObj instanceof String) {
            strUnits = (String)unitsObj;
        }
        // All three values are needed; a zero resolution still passes and is written.
        if (strUnits == null || xres<0f || yres<0f) {
            return;
        }
       
        // BMP is always converted with meter as the unit name, whatever unit the source reports.
        if (outputFormat.equals("bmp")) {
            BMPEncodeParam param = null;

            if (this.encParam != null) {
                param = (BMPEncodeParam)this.encParam;
            }
            else {
                param = new BMPEncodeParam();
            }

            try {
              // A conversion that throws IllegalArgumentException leaves the param without
              // resolution, but the param is still assigned to encParam below.
              param.setResolution(
                (int) ImgUtils.convertUnits(xres, "meter", strUnits),
                (int) ImgUtils.convertUnits(yres, "meter", strUnits));
            }
            catch (IllegalArgumentException ex) {
            }
            this.encParam = param;
        }
        else
        if (outputFormat.equals("jpeg")) {
            JPEGHeadEncodeParam param = null;

            if (this.encParam != null) {
                param = (JPEGHeadEncodeParam)this.encParam;
            }
            else {
                param = new JPEGHeadEncodeParam();
            }

            // JPEG density defaults to inches; centimeter and meter sources are both written per
            // centimeter, and abstract units keep only the aspect ratio.
            int units = 1; // dots per inch
            unitName = "inch";

            if (strUnits.equals("centimeter")) {
              units = 2; // dots per centimeter
              unitName = "centimeter";
            }
            else if (strUnits.equals("meter")) {
              units = 2; // dots per centimeter
              unitName = "centimeter";
            }
            else if (strUnits.equals("abstract")) {
              units = 0; // aspect ratio only
              unitName = "abstract";
            }
            try {
              param.setDensity(
                (int)ImgUtils.convertUnits(xres, unitName, strUnits),
                (int)ImgUtils.convertUnits(yres, unitName, strUnits));
              param.setDensityUnit(units);
            }
            catch (IllegalArgumentException ex) {
            }
            this.encParam = param;
        }
        else
        if (outputFormat.equals("png")) {
            PNGEncodeParam param = null;

            if (this.encParam != null) {
                param = (PNGEncodeParam)this.encParam;
            }
            else {
                // Without an earlier PNG param, a default one derived from the image is used, so
                // the bit-depth step can extend the same object.
                param = (PNGEncodeParam)
                  PNGEncodeParam.getDefaultEncodeParam(imSrc);
            }
            // Every non-abstract source unit is converted with meter as the unit name, and the
            // results are truncated to int.
            int units = 1; // meter
            unitName  = "meter";
            if (strUnits.equals("abstract")) {
              units = 0; // unknown unit
              unitName = "abstract";
            }
            try {
              param.setPhysicalDimension(
                (int)ImgUtils.convertUnits(xres, unitName,strUnits),
                (int)ImgUtils.convertUnits(yres, unitName,strUnits),
                units);
            }
            catch (IllegalArgumentException ex) {
            }
            this.encParam = param;
        }
        else
        if (outputFormat.equals("tiff")) {
            TIFFEncodeParam param = null;

            if (this.encParam != null) {
                param = (TIFFEncodeParam)this.encParam;
            }
            else {
                param = new TIFFEncodeParam();
            }
            // TIFF unit 2 is inch and 3 centimeter; meter sources are written per centimeter, and
            // the converted values are passed without the int cast used for BMP, JPEG and PNG.
            int units = 2; // inch
            unitName  = "inch";
            if (strUnits.equals("centimeter")) {
              units = 3; // centimeter
              unitName = "centimeter";
            }
            else if (strUnits.equals("meter")) {
              units = 3; // centimeter
              unitName = "centimeter";
            }
            else if (strUnits.equals("abstract")) {
              units = 1; // no absolute unit
              unitName = "abstract";
            }
            try {
              param.setResolution(
                ImgUtils.convertUnits(xres, unitName, strUnits),
                ImgUtils.convertUnits(yres, unitName, strUnits));
              param.setResolutionUnit(units);
            }
            catch (IllegalArgumentException ex) {
            }
            this.encParam = param;
        }
    }


    /**
     * Reads the IPTC metadata available in the image and applies it to the
     * output encode params.
     * <p>
     * If some metadate is not provided or not able to be copied it is
     * silently ignored.
     *
     * @param imSrc       the image from which to get the metadata
     */
    private final void encodeIPTCMetadata(final RenderedImage imSrc) {
        // Only JPEG output carries IPTC; for JPEG a param is created even when the source has no
        // IPTC property, so encParam is non-null afterwards.
        if (outputFormat.equals("jpeg")) {
            JPEGHeadEncodeParam param = null;

            if (this.encParam != null) {
                param = (JPEGHeadEncodeParam)this.encParam;
            }
            else {
                param = new JPEGHeadEncodeParam();
            }
            Object obj;
            obj = imSrc.getProperty("metadata_iptc");
            if (obj != null && obj instanceof IPTCMetadata)
                  param.setIPTC((IPTCMetadata)obj);

            this.encParam = param;
        }
    }


    /**
     * Reads PNG metadata available in the image and applies it to the output
     * encode params.
     * <p>
     * If no bit depth metadata is available or not able to be copied it is
     * silently ignored.
     *
     * @param imSrc       the image from which to get the metadata
     */
    private final void encodeBitDepthMetadata(final RenderedImage imSrc) {
        if (outputFormat.equals("png")) {
            PNGEncodeParam param = null;

            // Only a 4-bit source changes the PNG param, setting its bit depth to 4; other depths
            // leave encParam untouched.
            if (ImgUtils.imBitDepth(imSrc) == 4) {
                if (this.encParam != null) {
                    param = (PNGEncodeParam)this.encParam;
                }
                else {
                    param = (PNGEncodeParam)
                      PNGEncodeParam.getDefaultEncodeParam(imSrc);
                }

                param.setBitDepth(ImgUtils.imBitDepth(imSrc));

                this.encParam = param;
            }
        }
    }


    /**
     * True only for a command that selects one specific page and nothing else: every processing
     * flag is off, no fileformat was named, no page-organization verb is present, and the page is
     * not ALL. nometadata and transparencyfillcolor are not part of the test.
     */
    boolean isOnlyPageCommand() {
        return
          (  (! hasXScale)           &&  (! hasYScale)
          && (! hasFixedScale)       &&  (! hasMaxScale)
          && (! hasCut)              &&  (! hasContent)
          && (! hasCompression)      &&  (! hasCompressionQuality)
          && (! hasChannelOrder)     &&  (! hasInputChannels)
          && (! hasInterleave)       &&  (! hasPixelOrder)
          && (! hasScanlineOrder)    &&  (! hasTiling)
          && (! hasRotation)         &&  (! hasFlip)
          && (! hasMirror)           &&  (! hasQuantizeMethod)
          && (! hasQuantizeArgument) &&  (! hasGamma)
          &&  (! hasTParams)
          && (! hasSharp)
          && (! hasContrast)
          && (! hasMovePages) && (! hasDeletePages) && (!hasAddPages)
          && (parsedFormat == null) && hasPageNum
          && (pageNum != ALL_PAGES));
    }

    /**
     * This function is used to determine whether the command only contains
     * page organization commands.
     */
    boolean isOnlyPageOrganizationCommand() {
        // Same processing flags as isOnlyPageCommand, but requires no page selection and at least
        // one of the add, delete or move verbs, which the parsers already keep mutually exclusive.
        return
          (  (! hasXScale)           &&  (! hasYScale)
          && (! hasFixedScale)       &&  (! hasMaxScale)
          && (! hasCut)              &&  (! hasContent)
          && (! hasCompression)      &&  (! hasCompressionQuality)
          && (! hasChannelOrder)     &&  (! hasInputChannels)
          && (! hasInterleave)       &&  (! hasPixelOrder)
          && (! hasScanlineOrder)    &&  (! hasTiling)
          && (! hasRotation)         &&  (! hasFlip)
          && (! hasMirror)           &&  (! hasQuantizeMethod)
          && (! hasQuantizeArgument) &&  (! hasGamma)
          &&  (! hasTParams)
          && (! hasSharp)
          && (! hasContrast)
          && (! hasPageNum)
          && (parsedFormat == null)
          && (hasMovePages || hasDeletePages || hasAddPages));
    }
    
    /**
    * Check if the tParams option of a particular parameter is included
    * in the command
    *
    * @param opt the opt to be examined
    * @return true if the particular option is included in the command; false
    * otherwise.
    */
    boolean hasTParams(int opt) {
        // Any overlap between the option mask and the set bits counts; with the sharpen default
        // 0x8C, hasTParams(0x80) and hasTParams(0x1C) are both true.
        if(hasTParams) {
            return ((tParams & opt) != 0);
        }
        else {
            return false;
        }
    }
    
    /**
    * Get the value of tParams option
    *
    * @param bit mask to be applied
    * @return the tParams' particular bits after applying the bit mask
    */
    int getTParams(int opt) {
        // Returns the masked bits unshifted: with 0x8C and mask 0x1C the result is 0x0C, not the
        // field value 3.
        if(hasTParams) {
            return (tParams & opt);
        }
        else {
            return 0;
        }
    }
    
    /**
     * Shifts the masked bits down by the position of the mask's lowest set bit, found by scanning
     * bits 0 to 23; a zero field or absent tparams gives 0. With tParams 0x60 and mask 0x60 the
     * result is 3.
     */
    private int getTParamsField(RenderedImage imSrc, int mask) {
        if(hasTParams) {
            int val = tParams & mask;
            if (val == 0) return 0;
        
            for (int i=0; i < 24; i++) {
                if (((mask >>> i) & 1) == 1) {
                    return val >>> i;
                }
            }
        }
        return 0;
    }
    
    /**
     * Debug dump of the parsed state; the content line rebuilds a content string from the fields,
     * leaving out parts with no matching case, such as UNSPEC values or no alpha.
     */
    void print(final PrintStream item) {
        item.println("Command: " + command);
        item.println("_ parsed as:");
        if (parsedFormat != null) {
            item.println("_   format: " + parsedFormat + " (" + outputFormat + ")");
        }
        if (hasCut) {
            item.println("_      cut: " + x + ", " + y + "   " + width + ", " + height);
        }
        if (hasXScale || hasYScale) {
            item.println("_    scale: " + xScale + ", " + yScale);
        }
        if (hasFixedScale) {
            item.println("_    fixed: " + xSize + ", " + ySize);
        }
        if (hasMaxScale) {
            item.println("_      max: " + xSize + ", " + ySize);
        }
        if (hasContent) {
            if (COLORSPACE_MONO == colorSpace) {
              item.println("_  content: MONOCHROME");
            } else {
              // For example, 8 bits, BIP, LUT, RGB and pixel alpha print as 8BITBIPLUTRGBT.
              String cTypeStr = bitDepth + "BIT";
              switch (layout) {
                  case    LAYOUT_BIP:
                      cTypeStr += "BIP";
                      break;
                  case    LAYOUT_BIL:
                      cTypeStr += "BIL";
                      break;
                  case    LAYOUT_BSQ:
                    cTypeStr += "BSQ";
                      break;
              }
              switch (pixInterp) {
                  case    PIXINTERP_LUT:
                    cTypeStr += "LUT";
                    break;
                case    PIXINTERP_DIRECT:
                    cTypeStr += "DRCT";
                      break;
              }
              switch (colorSpace) {
                  case    COLORSPACE_GRAY:
                    cTypeStr += "GRAY";
                    break;
                  case    COLORSPACE_RGB:
                    cTypeStr += "RGB";
                      break;
              }
              switch (alphaSpec) {
                  case    ALPHA_FULL:
                    cTypeStr += "A";
                    break;
                  case    ALPHA_PIXEL:
                    cTypeStr += "T";
                    break;
              }
              item.println("_  content: " + cTypeStr);
            }
        }
        if (hasCompression) {
            item.println("_ compress: " + mapIntToString(compressionMap, compression));
        }
        if (hasCompressionQuality) {
            item.println("_  quality: " + mapIntToString(compQualMap, compressionQuality));
        }
        if (hasChannelOrder) {
            item.println("_    order: " + mapIntToString(channelOrderMap, channelOrder));
        }
        if (hasInputChannels) {
            // inputChannels holds one or three values, so the length test picks between one and
            // three printed channels.
            String chanStr = "" + inputChannels[0];
            if (inputChannels.length > 1) {
              chanStr += " " + inputChannels[1] + " " + inputChannels[2];
            }
            item.println("_ channels: " + chanStr);
        }
        if (hasInterleave) {
            item.println("interleave: " + mapIntToString(interleaveMap, interleave));
        }
        if (hasPixelOrder) {
            item.println("_ pixelOrd: " + mapIntToString(pixelOrderMap, pixelOrder));
        }
        if (hasScanlineOrder) {
            item.println("_scanlineO: " + mapIntToString(scanlineOrderMap, scanlineOrder));
        }
        if (hasQuantizeMethod) {
            item.print("_ quantize: " + mapIntToString(quantizeMethodMap, quantizeMethod));
            if (hasQuantizeArgument) {
              item.println(",  argument: " + quantizeArgument);
            }
            else {
              item.println();
            }
        }
        if (hasPageNum) {
            item.println("_   page #: " + pageNum);
        }
        if (hasRotation) {
            item.println("_ rotation: " + rotation);
        }
        if (hasGamma) {
            if (gammas.length == 1) {
              item.println("_    gamma: 1/" + gammas[0]);
            }
            else {
              item.println("_    gamma: 1/" + gammas[0] + ", 1/" + gammas[1] + ", 1/" + gammas[2]);
            }
        }
        if (hasContrast) {
            // The contrast line follows the four accepted counts; any other length prints as an
            // illegal setting.
            if (contrasts.length == 1) {
                item.println("_ contrast: " + contrasts[0] + "%");
            } else if (contrasts.length == 3) {
                item.println("_ contrast: " + "red " + contrasts[0] + "%, " +
                "green " + contrasts[1] + "%, "+"blue" + contrasts[2] + "%");
            } else if (contrasts.length == 2) {
                item.println("_ contrast: (" + contrasts[0] + ", "
                           + contrasts[1] + ")");
            } else if (contrasts.length == 6) {
                item.println("_ contrast: " + "red (" + contrasts[0] + ", "
                                           + contrasts[1] + "), " +
                "green (" + contrasts[2] + ", " + contrasts[3] + "), " +
                "blue (" + contrasts[4] + ", " + contrasts[5] + ")");
            } else {
                item.println("_ contrast: ILLEGAL SETTING");
            }
        }
        if (hasFlip) {
            item.println("flipped");
        }
        if (hasMirror) {
            item.println("mirrored");
        }
        if (hasTiling) {
            item.println("tiled");
        }
        if (hasTParams) {
            item.println("tuning params = " + tParams + " (0x" +
                                        Integer.toString(tParams, 16) + ")");
        }
    }


    /**************************************************************************
     * command parsing helper functions
     *************************************************************************/
    private void parseFileFormat(final StringParser parser) throws ImgException {
        // The name is upper-cased before the codec lookup, and the resulting codec name is what
        // every later format test compares.
        parsedFormat  = parser.nextToken(", ").toUpperCase(Locale.US);
        outputFormat = Codecs.fileFormatToCodecName(parsedFormat);

        // Formats listed here get a default scheme when no compression was given yet; a later
        // compressionformat still overrides it, since parseCompression simply assigns.
        if (! hasCompression) {
            if (outputFormat.equals("jpeg")) {
                hasCompression = true; compression = COMPRESS_JPEG;
            } 
            else if (outputFormat.equals("cals")) {
                hasCompression = true; compression = COMPRESS_FAX4;
            } 
            else if (outputFormat.equals("gif")) {
                hasCompression = true; compression = COMPRESS_GIFLZW;
            } 
            else if (outputFormat.equals("png")) {
                hasCompression = true; compression = COMPRESS_DEFLATE;
            }
            else if (outputFormat.equals("jp2")) {
                hasCompression = true; compression = COMPRESS_JPEG2000;
            }
        }
    }

    private void parsePageNum(final StringParser parser) throws ImgException {
        String sPgnum = parser.nextToken(", ").toUpperCase(Locale.US);

        // ALL selects every page; otherwise a non-negative integer is required, and zero is
        // accepted.
        if (sPgnum.equalsIgnoreCase("ALL")) {
            this.pageNum = ALL_PAGES;
        } else {
            try {
              this.pageNum = Integer.parseInt(sPgnum);
            } catch (NumberFormatException e) {
                throw new ImgException("Parse failure: no next integer", 546);
            }

            if (this.pageNum < 0) {
                throw new ImgException(546);
            }
        }
        this.hasPageNum = true;
    }

    private void parseTransparencyFillingColor(final StringParser parser)
                                        throws ImgException {
        String arg = parser.nextToken(", ").toUpperCase(Locale.US);
        // comps is filled only on the numeric path; a named color leaves it zero, which is why the
        // completion check returns before validating components.
        int[] comps = new int[3];
        
        // The upper-cased word is looked up as a public static field of java.awt.Color, so RED or
        // BLUE resolve; any failure of that lookup, including a number, falls back to reading
        // three integers.
        try{
            // a named color constant of java.awt.Color
            Color tmpColor = (Color)Color.class.getField(arg).get(null);
            m_transparency_filling_color = tmpColor;
            m_filling_transparency = true;
        }catch(Exception ex){
            int i;
            try
            {
                // The first component is the token already read; the next two come from the
                // parser, and a failure there only leaves i short so the count check reports it.
                // For example 255 128 0 gives new Color(255, 128, 0).
                comps[0] = Integer.parseInt(arg);
                i = 1;
            }
            catch (NumberFormatException e)
            {
                throw new ImgException("Parse failure: no next integer", 735);
            }

            try
            {
                while (i<comps.length) {
                    comps[i] = parser.skip(" ,").nextInteger();
                    i++;
                }
            }
            catch (ImgException e) {}

            if (i < 3) {
                throw new ImgException("Must specify 3 components for color", 735);
            }
        }

        // make sure it's not too long
        try {
            // Reading one more number must fail with 530 for the argument to be complete; a number
            // found raises 735, which the catch rethrows because it is not 530.
            float tmp = (float)parser.skip(" ,").nextFloat();
            throw new ImgException("extra value for color", 735);
        }
        catch (ImgException cex) {
            if (cex.getErrorCode() == 530) {
                if(m_filling_transparency) {
                    return;
                }
                // check each value
                for (int j=0; j < 3; j++) {
                    // Components must lie in 0..255 before the Color constructor sees them.
                    if (comps[j]<0 || comps[j]>255) {
                        throw new ImgException(
                          "color component is out of range of [0,255]", 735);
                    }
                }
                m_transparency_filling_color = new Color(
                                                    comps[0],
                                                    comps[1],
                                                    comps[2]);
                m_filling_transparency = true;
                return;
            }
            throw cex;
        }
    }

    private void parseRotation(final StringParser parser) throws ImgException {
        // A missing number is reported as 553 rather than the parser's 530; a second number fails
        // with 554, and the flag is set only after both checks pass.
        try {
            rotation = (float) parser.nextFloat();
        }catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(553);
            else throw cex;
        }

        try {
            // make sure there's only one value
            float tmp = (float) parser.skip(" ,").nextFloat();
            throw new ImgException(554);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasRotation = true;
            else throw cex;
        }
    }

    private void parseGamma(final StringParser parser) throws ImgException {
        float vals[] = new float[3];
        int i = 0;
        try {
            // Reads up to three numbers, stopping silently at the first that is not one; only
            // counts 1 and 3 survive the check below, so gamma 2.2 and gamma 1.8 2.0 2.2 pass
            // while two values fail.
            while (i < vals.length) {
                vals[i] = (float) parser.skip(" ,").nextFloat();
                i++;
            }
        } catch (ImgException e) {}

        if (i == 0 || i == 2) {
            throw new ImgException("Must specify 1 or 3 gamma values", 556);
        }

        // A fourth number makes the option too long; here the 530 from a failed read is the
        // success path.
        try {
            // make sure it's not too long
            float tmp = (float)parser.skip(" ,").nextFloat();
            throw new ImgException(556);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530) {
                gammas = new float[i];
                for (int j = 0; j < i; j++) {
                    gammas[j] = vals[j];
                }

                hasGamma = true;
            }
            else throw cex;
        }
    }


    private void parseContrast(final StringParser parser) throws ImgException {
        float vals[] = new float[6];
        int i = 0;
        try {
            // Up to six values; counts 1, 2, 3 and 6 are kept, so contrast 20 30 is a pair while
            // contrast 10 20 30 40 fails with 558.
            while (i<vals.length) {
                vals[i] = (float) parser.skip(" ,").nextFloat();
                i++;
            }
        } catch (ImgException e) {}

        if (i == 0 || i==4 || i==5) {
            throw new ImgException("Must specify 1, 2, 3 or 6 contrast values", 558);
        }

        try {
            // make sure it's not too long
            float tmp = (float) parser.skip(" ,").nextFloat();
            throw new ImgException(558);
        }
        catch (ImgException cex) {
            if (cex.getErrorCode() == 530) {
                contrasts = new float[i];
                for (int j = 0; j < i; j++) contrasts[j] = vals[j];

                hasContrast = true;
            }
            else throw cex;
        }
    }


    private void parseCut(final StringParser parser) throws ImgException {
        try {
            // All four integers are required in the order x, y, width, height; a short list
            // becomes 505 and a fifth integer 506.
            x = parser.nextInteger();
            y = parser.skip(" ,").nextInteger();
            width = parser.skip(" ,").nextInteger();
            height = parser.skip(" ,").nextInteger();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(505);
            else throw cex;
        }
        try {
            int tmpInt = parser.skip(" ,").nextInteger();
            throw new ImgException(506);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasCut = true;
            else throw cex;
        }
    }


    private void parseSharpen(final StringParser parser) throws ImgException {
        try {
            // Kernel and gain are both required; a missing one becomes 723 and a third number 724.
            sharpKernel = parser.nextInteger();
            sharpGain   = (float) parser.skip(" ,").nextFloat();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(723);
            else throw cex;
        }
        try {
            float tmpFloat = (float) parser.skip(" ,").nextFloat();
            throw new ImgException(724);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasSharp = true;
            else throw cex;
        }
        // The default tuning value is installed only when tparams has not been seen yet; a tparams
        // keyword after sharpen replaces it, since parseTParams assigns unconditionally.
        if ( !hasTParams ){
         hasTParams = true;
         // sharpen hint (0x80) plus interpolation bits 0x0C
         tParams = 140;
        }
    }

    private void parseScale(final StringParser parser) throws ImgException {
        // scale is refused once either axis has a factor, and afterwards xscale and yscale refuse
        // too because both flags are set. For example, scale 0.5 gives xScale and yScale 0.5.
        if (! hasXScale && ! hasYScale) {
            try {
                xScale = (float) parser.nextFloat();
                yScale = xScale;
            } catch (ImgException cex) {
                if (cex.getErrorCode() == 530)
                    throw new ImgException(502);
                else throw cex;
              }

            try {
                // make sure there's only one value
                float tmpFloat = (float) parser.skip(" ,").nextFloat();
                throw new ImgException(514);
            } catch (ImgException cex) {
                if (cex.getErrorCode() == 530) {
                    hasXScale = true;
                    hasYScale = true;
                }
                else throw cex;
            }
          }
        else throw new ImgException(512);
    }


    private void parseXScale(final StringParser parser) throws ImgException {
        // A second xscale, or xscale after scale, fails with 512; xscale together with yscale
        // gives independent factors.
        if (hasXScale) throw new ImgException(512);

        try {
            xScale = (float) parser.nextFloat();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(502);
            else throw cex;
          }

        try {
            // make sure there's only one value
            float tmpFloat = (float) parser.skip(" ,").nextFloat();
            throw new ImgException(514);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasXScale = true;
            else throw cex;
        }
    }


    private void parseYScale(final StringParser parser) throws ImgException {
        // Mirrors parseXScale for the vertical factor, with the same error codes.
        if (hasYScale) throw new ImgException(512);

        try {
            yScale = (float) parser.nextFloat();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(502);
            else throw cex;
          }

        try {
            // make sure there's only one value
            float tmpFloat = (float) parser.skip(" ,").nextFloat();
            throw new ImgException(514);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasYScale = true;
            else throw cex;
        }
    }


    private void parseFixedScale(final StringParser parser) throws ImgException {
        // Both dimensions are required: a missing first value is 502, a missing second 513 and a
        // third value 514; positivity is checked later in verifyOutputLegal.
        try {
            xSize = parser.nextInteger();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(502);
            else throw cex;
        }

        try {
            ySize = parser.skip(" ,").nextInteger();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(513);
           else throw cex;
        }

        try {
            // make sure there's only two values
            int tmpInt = parser.skip(" ,").nextInteger();
            throw new ImgException(514);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasFixedScale = true;
            else throw cex;
        }
        return;
    }


    private void parseMaxScale(final StringParser parser) throws ImgException {
        // Same three-step reading as parseFixedScale, writing the same xSize and ySize fields.
        try {
            xSize = parser.nextInteger();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(502);
            else throw cex;
        }

        try {
            ySize = parser.skip(" ,").nextInteger();
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                throw new ImgException(513);
            else throw cex;
        }

        try {
            // make sure there's only two values
            int tmpInt = parser.skip(" ,").nextInteger();
            throw new ImgException(514);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530)
                hasMaxScale = true;
            else throw cex;
        }
        return;
    }


    private void parseContent(final StringParser contentParser) throws ImgException {
        String tmpStr;

        // The content is one token up to a comma or blank, read by its own sub-parser so the
        // pattern matches cannot run into the next option.
        tmpStr = contentParser.nextToken(", ");
        StringParser parser = new StringParser(tmpStr);

        // check for monochrome and return appropriately
        if (parser.nextPattern(new String[] {"monochrome", ""}) == 0) {
              // A monochrome match returns at once with depth one, mono color space and
              // unspecified layout and interpretation; alphaSpec keeps its previous value.
              bitDepth = 1;
              colorSpace = COLORSPACE_MONO;

              pixInterp = PIXINTERP_UNSPEC;
              layout = LAYOUT_UNSPEC;

              hasContent = true;
              return;
        }

        try {
            // A depth and the word bit are required; layout and interpretation may be omitted, and
            // color space only after LUT. For example 24BITRGB gives depth 24, UNSPEC layout,
            // UNSPEC interpretation and RGB, while 8BITLUT leaves color space to default to RGB.
            bitDepth = parser.nextInteger();
            parser.nextPattern(new String[] {"bit"});

            layout = parser.nextPattern(new String[] {"bip", "bil", "bsq", ""});
            pixInterp = parser.nextPattern(new String[] {"lut", "drct", ""});
            if (PIXINTERP_LUT == pixInterp) {
              colorSpace = parser.nextPattern(new String[] {"gray", "rgb", "grey", ""});
            } else {
              colorSpace = parser.nextPattern(new String[] {"gray", "rgb", "grey"});
            }
            // "grey" maps to gray, the empty pattern to rgb
            if (COLORSPACE_MONO == colorSpace) { colorSpace = COLORSPACE_GRAY; }
            else if (colorSpace == 3) { colorSpace = 1; }
            if (COLORSPACE_GRAY == colorSpace) { parser.nextPattern(new String[] {"scale", ""}); }
        } catch (ImgException cex) {
            // Any failure in the required parts is reported as 541 whatever the parser's own code.
            throw new ImgException(541);
        }

        // a gives FULL, t gives PIXEL and no letter gives NONE, matching the ALPHA_ constants in
        // order.
        alphaSpec = parser.nextPattern(new String[] {"a", "t", ""});

        // Leftover text in the token means an unknown suffix, for example 24BITRGBX, and fails
        // with 542; a blank ends the content.
        if (parser.getCurrentPos() < parser.getData().length() &&
            parser.getData().charAt(parser.getCurrentPos()) != ' ') {
            throw new ImgException(542);
        }

        hasContent = true;
    }


    // Accepts command compression names or, with interlacedGIF set, the
    // codec compression names including progressive and interlaced variants.
    private void parseCompression(final StringParser parser, boolean interlacedGIF)
        throws ImgException
    {
        String tmpStr;
        tmpStr = parser.nextToken(", ");
        // For example jpeg-progressive maps to COMPRESS_JPEG through the source-side map, while
        // the command-side map instead accepts ccittg3 and ccittg4 as aliases for the fax schemes.
        if (interlacedGIF) {
          compression = mapStringToInt(compressionInterlaceMap, tmpStr);
        } else {
          compression = mapStringToInt(compressionMap, tmpStr);
        }
        // Lookup is case-insensitive; an unknown name fails with 543 and leaves hasCompression
        // unchanged.
        if (compression == -1) throw new ImgException(543);
        hasCompression = true;
    }


    private void parseCompressionQuality(final StringParser parser) throws ImgException {
        String tmpStr;
        tmpStr = parser.nextToken(", ");
        compressionQuality = mapStringToInt(compQualMap, tmpStr);

        // A name not in compQualMap is read as an integer, for example compressionquality 80, and
        // stored as QUALITY_NUMERIC_SPEC with the number kept separately; its 0..100 range is
        // checked in verifyOutputLegal.
        if (compressionQuality == -1) {
            StringParser tmpParser = new StringParser(tmpStr);
            try {
                compQualityNumericSpec = tmpParser.nextInteger(", ");
            } catch (ImgException cex) {
                throw new ImgException(544);
            }
            compressionQuality = QUALITY_NUMERIC_SPEC;
        }

        hasCompressionQuality = true;
    }


    private void parseChannelOrder(final StringParser parser) throws ImgException {
        String tmpStr;
        tmpStr = parser.nextToken(", ");

        // The six letter orders are matched case-insensitively; an unknown name fails with 547,
        // and support is checked later against channelOrderSupport.
        channelOrder = mapStringToInt(channelOrderMap, tmpStr);

        if (channelOrder == -1) {
            throw new ImgException(547);
        }

        hasChannelOrder = true;
    }


    private void parseInputChannels(final StringParser parser) throws ImgException {
        int vals[] = new int[3];

        int i = 0;
        try {
            // Reads one or three integers; two fails with 515, and a fourth is refused as too
            // many.
            while (i < vals.length) {
                vals[i] = parser.skip(" ,").nextInteger();
                i++;
            }
        } catch (ImgException e) {}

        if (i == 0 || i == 2) {
          throw new ImgException("Must specify 1 or 3 input channels", 515);
        }

        try {
            // make sure it's not too long
            int tmp = parser.skip(" ,").nextInteger();
            throw new ImgException("Too many input channel values", 515);
        } catch (ImgException cex) {
            if (cex.getErrorCode() == 530) {
                inputChannels = new int[i];
                for (int j = 0; j < i; j++) {
                  inputChannels[j] = vals[j];
                }

                hasInputChannels = true;
            }
            else throw cex;
        }
    }


    private void parseInterleave(final StringParser parser) throws ImgException {
        String tmpStr;
        tmpStr = parser.nextToken(", ");

        // BIP, BIL or BSQ; in the foreign description the same parser serves the interleaving
        // keyword.
        interleave = mapStringToInt(interleaveMap, tmpStr);

        if (interleave == -1) {
            throw new ImgException(548);
        }

        hasInterleave = true;
    }


    private void parsePixelOrder(final StringParser parser) throws ImgException {
        String tmpStr;
        tmpStr = parser.nextToken(", ");

        // NORMAL or REVERSE; whether reverse can be written is checked later against
        // pixelOrderSupport.
        pixelOrder = mapStringToInt(pixelOrderMap, tmpStr);

        if (pixelOrder == -1) {
            throw new ImgException(549);
        }

        hasPixelOrder = true;
    }


    private void parseScanlineOrder(final StringParser parser) throws ImgException {
        String tmpStr;
        tmpStr = parser.nextToken(", ");

        // NORMAL or INVERSE; bmp and rpix are the only outputs whose scanlineOrderSupport row
        // accepts INVERSE.
        scanlineOrder = mapStringToInt(scanlineOrderMap, tmpStr);

        if (scanlineOrder == -1) {
            throw new ImgException(550);
        }

        hasScanlineOrder = true;
    }


    private void parseQuantizeMethod(final StringParser parser) throws ImgException {
        String tmpStr = parser.nextToken(", ");

        quantizeMethod = mapStringToInt(quantizeMethodMap, tmpStr);

        if (quantizeMethod == -1) {
            throw new ImgException(551);
        }

        // Median cut may be followed by an integer and threshold must be; the other methods take
        // none, and a number after them fails as too many arguments.
        if (quantizeMethod == QUANTIZE_MEDIAN_CUT) {
            try {
                quantizeArgument = parser.skip(" ,").nextInteger();
                hasQuantizeArgument = true;
            } catch (ImgException cex) { }
        }
        else if (quantizeMethod == QUANTIZE_THRESHOLD) {
            try {
                quantizeArgument = parser.skip(" ,").nextInteger();
                hasQuantizeArgument = true;
            } catch (ImgException cex) {
                throw new ImgException("Missing quantize argument", 578);
            }
        }

        // A negative argument fails with 577 whichever method read it.
        if (hasQuantizeArgument && quantizeArgument < 0) {
            throw new ImgException("Invalid quantize argument", 577);
        }

        // Unlike the other parsers, any unexpected error from the trailing read is also reported
        // as too many arguments.
        try {
            int tmp = parser.skip(" ,").nextInteger();
            throw new ImgException("Too many quantize arguments", 579);
        } catch (ImgException cex) {

            // if parsing the value succeeds then it's an error
            // (too many arguments), otherwise it shouldn't
            // generate an exception.

            if (cex.getErrorCode() == 530) {
                hasQuantizeMethod = true;
            }
            else {
              throw new ImgException("Too many quantize arguments", 579);
            }
        }
    }

    private void parseUserString(final StringParser parser) throws ImgException {
      // The user string is a single token, so it ends at the first comma or blank.
      userString = parser.nextToken(", ");
      hasUserString = true;
    }

    private void parseMimeType(final StringParser parser) throws ImgException {
      mimeType = parser.nextToken(", ");
      hasMimeType = true;
    }

    private void parseDataOffset(final StringParser parser) throws ImgException {
        String tmpStr;
        long tmpLong = 0;
        // Leading zeros are stripped, but the lookahead keeps the last character, so 0x1F becomes
        // x1F and 0 stays 0; a prefix letter then selects the radix.
        tmpStr = parser.skip(" ").nextToken(", ").replaceFirst("^0+(?=.)", "");//to skip the leading 0x...., or 0 itself
        // x, b, o and d choose base 16, 2, 8 and 10, so 0x1F gives 31 and 0b101 gives 5; a bad
        // digit throws NumberFormatException, which parseForeignImageDescription turns into 530.
        if ((tmpStr.charAt(0) == 'x') || (tmpStr.charAt(0) == 'X'))
          tmpLong = Long.parseLong(tmpStr.substring(1), 16);
        else if ((tmpStr.charAt(0) == 'b') || (tmpStr.charAt(0) == 'B'))
          tmpLong = Long.parseLong(tmpStr.substring(1), 2);
        else if ((tmpStr.charAt(0) == 'o') || (tmpStr.charAt(0) == 'O'))
          tmpLong = Long.parseLong(tmpStr.substring(1), 8);
        else if ((tmpStr.charAt(0) == 'd') || (tmpStr.charAt(0) == 'D'))
          tmpLong = Long.parseLong(tmpStr.substring(1), 10);
        else
          tmpLong = Long.parseLong(tmpStr,10);

        hasDataOffset = true;
        dataOffset  = tmpLong;
    }

    private void parseImageHeight(final StringParser parser) throws ImgException {
        String sHeight = parser.nextToken(", ").toUpperCase(Locale.US);

        // Parsed with Integer.parseInt rather than the stream parser, so a non-numeric token is
        // reported as 518; zero is allowed, negatives are not.
        try {
          this.imageHeight = Integer.parseInt(sHeight);
        } catch (NumberFormatException e) {
            throw new ImgException("Parse failure: no next integer", 518);
        }

        if (this.imageHeight < 0) {
            throw new ImgException(518);
        }

        this.hasImageHeight = true;
    }

    private void parseImageWidth(final StringParser parser) throws ImgException {
        String sWidth = parser.nextToken(", ").toUpperCase(Locale.US);

        try {
          this.imageWidth = Integer.parseInt(sWidth);
        } catch (NumberFormatException e) {
            throw new ImgException("Parse failure: no next integer", 518);
        }

        if (this.imageWidth < 0) {
            throw new ImgException(518);
        }

        this.hasImageWidth = true;
    }

    private void parseNumberOfBands(final StringParser parser) throws ImgException {
        String sNumber = parser.nextToken(", ").toUpperCase(Locale.US);

        try {
          this.numberOfBands = Integer.parseInt(sNumber);
        } catch (NumberFormatException e) {
            throw new ImgException("Parse failure: no next integer", 520);
        }

        // Band counts from 0 to 255 pass; with zero, no input channel can satisfy the
        // 1..numberOfBands check in setupForeignDecodeParam.
        if (this.numberOfBands < 0 || this.numberOfBands>255) {
            throw new ImgException(520);
        }

        this.hasNumberOfBands = true;
    }

    private void parseTParams(final StringParser parser) throws ImgException {
        String tmpStr;
        int tmpInt = 0;

        tmpStr = parser.skip(" ").nextToken(", ").replaceFirst("^0+(?=.)", ""); // 0x..., or 0 itself
        // Same radix prefixes as parseDataOffset but read into an int, so tparams 0x8C and tparams
        // 140 set the same value.
        if ((tmpStr.charAt(0) == 'x') || (tmpStr.charAt(0) == 'X'))
            tmpInt = Integer.parseInt(tmpStr.substring(1), 16);
        else if ((tmpStr.charAt(0) == 'b') || (tmpStr.charAt(0) == 'B'))
            tmpInt = Integer.parseInt(tmpStr.substring(1), 2);
        else if ((tmpStr.charAt(0) == 'o') || (tmpStr.charAt(0) == 'O'))
            tmpInt = Integer.parseInt(tmpStr.substring(1), 8);
        else if ((tmpStr.charAt(0) == 'd') || (tmpStr.charAt(0) == 'D'))
            tmpInt = Integer.parseInt(tmpStr.substring(1), 10);
        else
            tmpInt = Integer.parseInt(tmpStr, 10);

        hasTParams = true;
        tParams    = tmpInt;
    }
    
    private void parseAddPages(StringParser parser) throws ImgException 
    {
        String addPos = parser.nextToken(", ").toUpperCase(Locale.US);
        
        // END keeps addPosition at IMAGE_LAST_PAGE; any other token must be a non-negative
        // integer, and a bad number is reported as 546.
        if (!"END".equals(addPos))
        {
            try
            {
                this.addPosition = Integer.parseInt(addPos, 10);
            }
            catch (NumberFormatException e)
            {
                throw new ImgException(546, e);
            }
    
            if (this.addPosition < 0)
            {
                throw new ImgException(546);
            }
        }
        // The flag is set before the exclusion test, so whichever of addpages, deletepages and
        // movepages comes second triggers 529.
        this.hasAddPages = true;
        if (hasMovePages || hasDeletePages) 
        {
            throw new ImgException(529);
        }
    }

    private void parseDeletePages(StringParser parser) throws ImgException 
    {
        String deletePages;
        String currDeleteRange;
        int tmpInt     = 0;
        // The mode word is read with a blank as its only delimiter and must be LIST or TAG;
        // anything else fails with 527.
        deletePages = parser.nextToken(" ").toUpperCase(Locale.US);
        
        if ("LIST".equals(deletePages)) 
        {
            this.deleteByTagValue = false;
            
            this.deletePageRanges = new TreeMap<Integer, Integer>();
            
            // Consumes tokens while they look like N, N-M or N-END, with END matched
            // case-insensitively; a parser failure also ends the list.
            for (;;)
            {
                try
                {
                    currDeleteRange = parser.skip(" ").nextToken();
                }
                catch (ImgException cex)
                {
                    break;
                }
                
                debugPrinter.print("currDeleteRange " + currDeleteRange);
                
                if (currDeleteRange == null) break;

                if (currDeleteRange.toUpperCase(Locale.US).matches("((\\d)+)|((\\d)+\\-(\\d)+)|((\\d)+\\-(END))"))
                {
                    if (currDeleteRange.indexOf("-") < 0)
                    {
                        try
                        {
                            tmpInt = Integer.parseInt(currDeleteRange, 10);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ImgException(546, e);
                        }
                        // A single page is stored as a one-page range; merging with max keeps the
                        // longer range when a first page repeats, so 5 and 5-9 together give 5-9.
                        this.deletePageRanges.merge(tmpInt, tmpInt, Math::max);
                    }
                    else
                    {
                        try
                        {
                            String pageFromTo[] = currDeleteRange.split("-");
                            if (pageFromTo.length != 2)
                            {
                                throw new ImgException(527);
                            }
                            int fromPage = Integer.parseInt(pageFromTo[0], 10);
                            int toPage;
                            if ("END".equals(pageFromTo[1].toUpperCase(Locale.US)))
                            {
                                toPage = IMAGE_LAST_PAGE;
                            }
                            else
                            {
                                toPage = Integer.parseInt(pageFromTo[1], 10);
                            }
                            // A reversed range such as 7-3 fails with 527; END ranges pass because
                            // IMAGE_LAST_PAGE is the largest int.
                            if (fromPage < 0 || toPage < fromPage)
                            {
                                throw new ImgException(527);
                            }
                            this.deletePageRanges.merge(fromPage, toPage, Math::max);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ImgException(527, e);
                        }
                    }
                }
                else
                {
                    // not a page range; leave it for the next option
                    parser.rewind(currDeleteRange.length());
                    break;
                }
            } // end for (;;)
            
            // The TreeMap gives the arrays ascending first pages; ranges that merely overlap, such
            // as 5-9 and 6-8, stay as separate entries. LIST with no valid range fails with 527.
            if (this.deletePageRanges.size() > 0)
            {
                this.deleteFromPages = new int[this.deletePageRanges.size()];
                this.deleteToPages = new int[this.deletePageRanges.size()];
                
                int i = 0;
                int currFromPage;
                int currToPage;
                for (Map.Entry<Integer, Integer> deleteRange : this.deletePageRanges.entrySet())
                {
                    currFromPage = deleteRange.getKey();
                    currToPage = deleteRange.getValue();
                    
                    this.deleteFromPages[i] = currFromPage;
                    this.deleteToPages[i] = currToPage;
                    i++;
                }
                if (debugPrinter.willPrint())
                {
                    for (int j = 0; j < this.deleteToPages.length; j++)
                    {
                        debugPrinter.print("delete from " + this.deleteFromPages[j] + " to " + this.deleteToPages[j]);
                    }
                }
            }
            else
            {
                throw new ImgException(527);
            }
        }
        else if ("TAG".equals(deletePages)) 
        {
            this.deleteByTagValue = true;
            try
            {
                // TAG reads two integers into deleteTag and deleteTagValue; either one missing
                // gives 527.
                this.deleteTag = parser.skip(" ").nextInteger();
                this.deleteTagValue = parser.skip(" ").nextInteger();
                debugPrinter.print("Delete pages having tag " + this.deleteTag + " with value " + this.deleteTagValue);
            }
            catch (ImgException cex)
            {
                throw new ImgException(527, cex);
            }
        }
        else
        {
            throw new ImgException(527);
        }
    
        this.hasDeletePages = true; 
        
        if (hasMovePages || hasAddPages) 
        {
            throw new ImgException(529);
        }
    }

    private void parseMovePages(StringParser parser) throws ImgException 
    {
        String currMoveCommand;
        
        // Maps each source page to its destination; the TreeMap keeps sources sorted for the
        // output arrays.
        TreeMap<Integer, Integer> movePageRanges = new TreeMap<Integer, Integer>();
        
        for (;;)
        {
            try
            {
                currMoveCommand = parser.skip(" ").nextToken();
            }
            catch (ImgException cex)
            {
                break;
            }
            
            debugPrinter.print("currMove " + currMoveCommand);
            
            if (currMoveCommand == null) break;

            // Accepted forms are N:M, N:END and N-M:P-Q, checked case-insensitively; a token of
            // any other shape ends the list.
            if (currMoveCommand.toUpperCase(Locale.US).matches("((\\d)+:(\\d)+)|((\\d)+:(END))|((\\d)+\\-(\\d)+:(\\d)+\\-(\\d)+)"))
            {
                int idx = currMoveCommand.indexOf(":");
                if (idx < 0)
                {
                    throw new ImgException(528);
                }
                else
                {
                    String srcPages = currMoveCommand.substring(0, idx);
                    String dstPages = currMoveCommand.substring(idx + 1, currMoveCommand.length());
                    if (srcPages.indexOf("-") < 0)
                    {
                        try
                        {
                            debugPrinter.print("fromPages: " + srcPages + " toPages " + dstPages);

                            int fromPage;
                            if ("END".equals(srcPages.toUpperCase(Locale.US)))
                            {
                                fromPage = IMAGE_LAST_PAGE;
                            }
                            else
                            {
                                fromPage = Integer.parseInt(srcPages, 10);
                            }
                            int toPage;
                            if ("END".equals(dstPages.toUpperCase(Locale.US)))
                            {
                                toPage = IMAGE_LAST_PAGE;
                            }
                            else
                            {
                                toPage = Integer.parseInt(dstPages, 10);
                            }
                            // Each source may move once and each destination may be taken once, so
                            // 2:4 followed by 3:4 fails with 528.
                            if ((!movePageRanges.containsKey(fromPage)) && (!movePageRanges.containsValue(toPage)))
                            {
                                movePageRanges.put(fromPage, toPage);
                            }
                            else
                            {
                                throw new ImgException(528);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ImgException(528);
                        }
                    }
                    else
                    {
                        int fromPage;
                        int toPage;
                        try
                        {
                            String pageRange[] = srcPages.split("-");
                            if (pageRange.length != 2)
                            {
                                throw new ImgException(528);
                            }
                            fromPage = Integer.parseInt(pageRange[0], 10);
                            toPage = Integer.parseInt(pageRange[1], 10);
                            if (fromPage < 0 || toPage < fromPage)
                            {
                                throw new ImgException(528);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ImgException(528, e);
                        }
                        // A range move expands to single-page moves: 1-3:5-7 gives 1 to 5, 2 to 6
                        // and 3 to 7, while 1-3:5-6 fails because the lengths differ.
                        int rangeSize = toPage - fromPage + 1;
                        
                        int insertFromPage;
                        int insertToPage;
                        try
                        {
                            String pageRange[] = dstPages.split("-");
                            if (pageRange.length != 2)
                            {
                                throw new ImgException(528);
                            }
                            insertFromPage = Integer.parseInt(pageRange[0], 10);
                            insertToPage = Integer.parseInt(pageRange[1], 10);
                            if (insertFromPage < 0 || insertToPage < insertFromPage)
                            {
                                throw new ImgException(528);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            throw new ImgException(528, e);
                        }
                        if (rangeSize != (insertToPage - insertFromPage + 1))
                        {
                            throw new ImgException(528);
                        }
                        
                        for (int i = 0; i < rangeSize; i++)
                        {
                            int currFromPage = fromPage + i;
                            int currToPage = insertFromPage + i;
                            if ((!movePageRanges.containsKey(currFromPage)) && (!movePageRanges.containsValue(currToPage)))
                            {
                                movePageRanges.put(currFromPage, currToPage);
                            }
                            else
                            {
                                throw new ImgException(528);
                            }
                        }
                    }
                }
            }
            else
            {
                // not a move specification; leave it for the next option
                parser.rewind(currMoveCommand.length());
                break;
            }
        } // end for (;;)
        
        // An empty move list fails with 528; otherwise the sorted map becomes the parallel arrays.
        if (movePageRanges.size() > 0)
        {
            this.moveFromPages = new int[movePageRanges.size()];
            this.moveToPages = new int[movePageRanges.size()];
            
            int i = 0;
            int currFromPage;
            int currToPage;
            for (Map.Entry<Integer, Integer> moveCommand : movePageRanges.entrySet())
            {
                currFromPage = moveCommand.getKey();
                currToPage = moveCommand.getValue();
                
                this.moveFromPages[i] = currFromPage;
                this.moveToPages[i] = currToPage;
                i++;
            }
            if (debugPrinter.willPrint())
            {
                for (int j = 0; j < this.moveToPages.length; j++)
                {
                    debugPrinter.print("move from " + this.moveFromPages[j] + " to " + this.moveToPages[j]);
                }
            }
        }
        else
        {
            throw new ImgException(528);
        }
    
        // As with the other page verbs, the flag is set first so the exclusion test catches a verb
        // given earlier.
        this.hasMovePages = true; 
        
        if (hasDeletePages || hasAddPages) 
        {
            throw new ImgException(529);
        }
    }
    
    /**************************************************************************
     * foreign helper functions
     *************************************************************************/
    /**
     * Reads headerless creation parameter string into
     * <code>RAWDecodeParam</code>.
     * @param descStr                   The description string
     * @return                          The headerless decode parameter
     */
    private RAWDecodeParam parseHeaderlessDesc(final String descStr)
        throws ImgException
    {
        RAWDecodeParam param = null;
        StringParser parser = new StringParser(descStr);

        // Fields are positional and all required: two integers, compression, a 0x-prefixed hex
        // offset, pixel order, scanline order, interleave, band count and three channel numbers.
        param = new RAWDecodeParam(parser.skip().nextInteger(),
                                   parser.skip(" ,").nextInteger());
        // Pattern indexes are made 1-based, so NONE, CCITTG3 and CCITTG4 become 1, 2 and 3, the
        // same codes setupForeignDecodeParam uses.
        param.setRawCompression(parser.skip(" ,")
                .nextPattern(new String[] {"NONE", "CCITTG3", "CCITTG4"}) + 1);

        // 0x
        parser.skip(" ,").nextPattern(new String[] {"0x", "0X"});
        // The digits after 0x are read as hex, so 0x400 gives 1024.
        param.setRawDataOffset(Long.parseLong(parser.skip(" ,").nextToken(), 16));

        param.setRawPixelOrder(
          parser.skip(" ,").nextPattern(new String[]{"NORM", "REV"}) + 1);
        param.setRawScanlineOrder(
          parser.skip(" ,").nextPattern(new String[]{"NORM", "INV"}) + 1);
        param.setRawInterleave(
          parser.skip(" ,").nextPattern(new String[]{"BIP", "BIL", "BSQ"}) + 1);
        param.setRawNumBands(parser.skip(" ,").nextInteger());

        int rRed    = parser.skip(" ,").nextInteger();
        int rGreen  = parser.skip(" ,").nextInteger();
        int rBlue   = parser.skip(" ,").nextInteger();

        // A zero green or blue channel means a single gray band taken from the first channel; for
        // example 1, 0, 0 selects gray band 1.
        if (rGreen == 0 || rBlue == 0) {
            param.setRawGray(rRed);
        }
        else {
            param.setRawRGB(rRed, rGreen, rBlue);
        }
 
        if (debugPrinter.willPrint()) {
            debugPrinter.print("Headerless Info:");
            debugPrinter.print("- Size: " + param.getRawHeight() + "x" +
                                           param.getRawWidth());
            debugPrinter.print("- Data offset: " + param.getRawDataOffset());
            debugPrinter.print("- Compression: " + param.getRawCompression());
            debugPrinter.print("- Pixel order: " +  param.getRawPixelOrder());
            debugPrinter.print("- Scanline order: " + param.getRawScanlineOrder());
            debugPrinter.print("- Interleave: " +  param.getRawInterleave());
            debugPrinter.print("- Num bands: " +  param.getRawNumBands());
            if (param.isRawGray()) {
                debugPrinter.print("- Gray band: " + param.getRawGrayBand());
            }
            else {
                debugPrinter.print("- Red band: "   + param.getRawRedBand());
                debugPrinter.print("- Green band: " + param.getRawGreenBand());
                debugPrinter.print("- Blue band: " + param.getRawBlueBand());
            }
        }

        return param;
    }

    /**************************************************************************
     * globalization helpers
     *************************************************************************/
    /**
     * Reformats a command: parentheses and angle brackets become blanks, and
     * double quoted numbers are parsed with the NLS locale and rewritten in
     * plain form.
     * <p>
     * A quoted string that cannot be converted to a number is copied
     * verbatim.
     *
     * @param command                   the command to reformat
     * @return                          the reformatted command
     * @throws ImgException             couldn't get the locale or terminate a quoted string
     */
    private static String NLSReformatCommand(final String command)
    throws ImgException {
        Locale locale;
        // Client-side use takes the JVM default locale; otherwise the locale comes from the
        // database NLS settings, and an SQLException becomes 525.
        if (CvtCore.isClientSide()) { locale = Locale.getDefault(); }
        else
        {
            try { locale = ImgDBUtils.GetLocaleFromNLS(); }
            catch (SQLException ex) {
                  throw new ImgException(525, ex); 
            }
        }

        //
        // Replace parentheses and angle brackets with blanks, keeping
        // positions intact.
        //
        String subs = new String("()<>");
        // Brackets become blanks one for one, so the text keeps its length and a value such as (1
        // 2) reads as plain separated numbers.
        StringBuffer localCommand = new StringBuffer(command);
        for (int i = 0; i < localCommand.length(); ++i) {
        if (subs.indexOf(localCommand.charAt(i)) > -1) {
            localCommand.setCharAt(i, ' ');
        }
        }

        String localeCommand = localCommand.toString();
        // Quoted text is parsed with the locale's number format, so in a locale with a decimal
        // comma "1,5" becomes 1.5, and in the US locale "1,500" becomes 1500; the numbers are
        // rewritten with Java's toString form.
        NumberFormat nf = NumberFormat.getInstance(locale);

        String rslt = "";
        StringParser parser = new StringParser(localeCommand);
        while (parser.hasMoreTokens()) {
            if (parser.currentChar() == '\"') {
                // The opening quote and any blanks after it are skipped before the value's start
                // is taken; a missing closing quote fails with 524.
                int startPos = parser.skip("\" ").getCurrentPos();
                int endPos = parser.skipTo("\"").getCurrentPos();
                String rawNum = parser.getData().substring(startPos, endPos);
                if (parser.currentChar() != '\"') { 
                    throw new ImgException(524); 
                }
                parser.skipChar();
                try {
                    // NumberFormat.parse reads a leading number and may stop early, so 12abc
                    // yields 12; only text with no leading number is copied as is, and each quoted
                    // value gets a trailing blank.
                    Number num = nf.parse(rawNum);
                    rslt += num.toString() + " ";
                } catch (Exception ex1) {
                    rslt += rawNum + " ";
                }
            } else {
                // Unquoted text is copied unchanged up to the next quote, blanks included.
                int startPos = parser.getCurrentPos();
                int endPos = parser.skipTo("\"").getCurrentPos();
                rslt += parser.getData().substring(startPos, endPos);
            }
        }
        return rslt;
    }


    /**************************************************************************
     * formatting helpers
     *************************************************************************/
    
    // The order of this must sync with the format map as well as the orders in
    // outputSupport, bitDepthSupport, layoutSupport, compressionSupport,
    // compQualitySupport, channelOrderSupport, pixelOrderSupport, and
    // scanlineOrderSupport.
    private static final String[] supportFormats = 
        { "awt",  "bmp",  "cals",  "fpix",  "gif",  "jpeg",  "pbm",
          "pcx",  "pgm",  "pict",  "png",  "pnm",  "ppm",  "ras",
          "rpix",  "tga",  "tiff",  "wbmp", "dicm", "jp2" };

    /**
     * Each FORMAT_ value is the index of its name in supportFormats and the row of every support
     * table; the verify methods find it by linear search.
     */
    static final int FORMAT_AWT = 0;
    static final int FORMAT_BMP = 1;
    static final int FORMAT_CALS = 2;
    static final int FORMAT_FPIX = 3;
    static final int FORMAT_GIF = 4;
    static final int FORMAT_JPEG = 5;
    static final int FORMAT_PBM = 6;
    static final int FORMAT_PCX = 7;
    static final int FORMAT_PGM = 8;
    static final int FORMAT_PICT = 9;
    static final int FORMAT_PNG = 10;
    static final int FORMAT_PNM = 11;
    static final int FORMAT_PPM = 12;
    static final int FORMAT_RAS = 13;
    static final int FORMAT_RPIX = 14;
    static final int FORMAT_TGA = 15;
    static final int FORMAT_TIFF = 16;
    static final int FORMAT_WBMP = 17;  
    static final int FORMAT_DICM = 18;
    static final int FORMAT_JP2  = 19;
    
    /**
     * Short aliases that keep the outputSupport row readable.
     */
    private static final boolean T = true;
    private static final boolean F = false;

    // Formats that can be written
    private static final boolean[] outputSupport = {
    //  awt  bmp  cals  fpix  gif  jpeg  pbm  pcx  pgm  pict  png  pnm  ppm
    //  ras  rpix  tga  tiff  wbmp  dicm jp2
        T,   T,   T,    F ,   T ,  T ,   T ,  F ,   T ,  T ,    T ,  T ,   T,
        T ,  T ,   T ,  T ,   T,   F, T
    };

    // Jump to the proper index based on ints defined in this class
    static final int GRAY_BITS = 0, RGB_BITS = 1, MONO_BITS = 2, LUT_BITS = 3,
                     UNSPEC_BITS = 4;
    /**
     * Indexed by format, then by GRAY_BITS, RGB_BITS, MONO_BITS or LUT_BITS; UNSPEC_BITS has no
     * column, and an empty list allows no depth, as for pcx and fpix.
     */
    private static final int[][][] bitDepthSupport = {
    //   gray      rgb        mono        lut
        { {4, 8},  {24, 32},  {1},        {4, 8} },               // awt
        { {4, 8},  {24},      {1},        {4, 8} },               // bmp
        { {},      {},        {1},        {}     },              // cals
        { {},      {},        {},         {}     },              // fpix
        { {4, 8},  {}  ,      {1},        {4, 8} },               // gif
        { {8},     {24},      {},         {}     },              // jpeg
        { {},      {},        {1},        {}     },              // pbm
        { {},      {},        {},         {}     },              // pcx
        { {8},     {},        {},         {}     },              // pgm
        { {8},     {24},      {1},        {8}    },              // pict
        { {4, 8, 16}, {24, 32}, {1},      {4, 8} },               // png
        { {8},     {24},      {1},        {}     },              // pnm
        { {},      {24},      {},         {}     },              // ppm
        { {8},     {24},      {1},        {8}    },              // ras
        { {8},     {24},      {1},        {}     },              // rpix
        { {8},     {24},      {},         {8}    },              // tga
        { {4, 8},  {24, 32},  {1},        {4, 8} },               // tiff
        { {},      {},        {1},        {}     },              // wbmp
        { {16},    {},        {1},        {}     },              // dicm
        { {16, 8}, {24},      {1},        {8}    },              // jp2
    };

    /**
     * Columns are BIP, BIL, BSQ and UNSPEC and also serve the interleave option; an empty row
     * makes compareSupport return false for every layout.
     */
    private static final boolean layoutSupport[][] = {
    //   BIP  BIL   BSQ  UNSPEC
        {},                                                         // awt
        { true, false, false, true },                               // bmp
        { true, false, false, true },                               // cals
        {},                                                         // fpix
        { true, false, false, true },                               // gif
        { true, false, false, true },                               // jpeg
        { true, false, false, true },                               // pbm
        {},                                                         // pcx
        { true, false, false, true },                               // pgm
        { true, false, false, true },                               // pict
        { true, false, false, true },                               // png
        { true, false, false, true },                               // pnm
        { true, false, false, true },                               // ppm
        { true, false, false, true },                               // ras
        { true, true,  true,  true },                               // rpix
        { true, false, false, true },                               // tga
        { true, false, false, true },                               // tiff
        { true, false, false, true },                               // wbmp
        { true, false, false, true },                               // dicm
        { true, false, false, true },                               // jp2
    };

    /**
     * Columns follow the COMPRESS_ values; rows stop after their last true entry, and
     * compareSupport treats a column past a row's end as unsupported, so bmp allows only NONE and
     * BMPRLE.
     */
    private static final boolean compressionSupport[][] = {
    // N Jp Sun Bmp Tga Lzw LzwD F3 F4 Huff Pack Gif Defl Ascii Raw Jpeg2000
       {},                                                   // awt
       { true, false, false, true },                         // bmp
       {false,false,false,false,false,false,false,false,true},     // cals
       {},                                                   // fpix
       {false,false,false,false,false,false,false,false,false,
       false,false,true},                                          //gif
       {false,true},                                         // jpeg
       {false,false,false,false,false,false,false,false,false,
        false,false,false,false,true,true},                  // pbm
       {},                                                   // pcx
       {false,false,false,false,false,false,false,false,false,
        false,false,false,false,true,true},                  // pgm
       {false,true,false,false,false,false,false,false,false,
        false,true},                                        // pict
       {false,false,false,false,false,false,false,false,false,
        false,false,false,true},                             // png
       {false,false,false,false,false,false,false,false,false,
        false,false,false,false,true,true},                  // pnm
       {false,false,false,false,false,false,false,false,false,
        false,false,false,false,true,true},                  // ppm
       { true, false, true },                                // ras
       { true, false, false, false, false, false, false, true, true }, // rpix
       { true, false, false, false, true },                  // tga
       { true, true, false, false, false, true, true, true, true,
         true, true, false, true },                          // tiff
       { true },                                             // wbmp
       {},                                                   // dicm
       { true, false,false,false,false,false,false,false,
        false,false,false,false,false,false,false,true},    // jp2
    };

    /**
     * Columns follow the QUALITY_ values, the last being an integer quality; a one-entry false row
     * rejects every quality.
     */
    private static final boolean compQualitySupport[][] = {
    // Max low  med high Max
    //  integ  comp comp comp compRatio  spec 
       {},                                                     // awt
       { false },                                             // bmp
       { false },                                             // cals
       {},                                                    // fpix
       { false },                                             // gif
       { true,   true,  true, true, true, true },             // jpeg
       { false },                                             // pbm
       {},                                                    // pcx
       { false },                                             // pgm
       { true,   true,  true, true, true, false },            // pict
       { false },                                             // png
       { false },                                             // pnm
       { false },                                             // ppm
       { false },                                             // ras
       { false },                                             // rpix
       { false },                                             // tga
       { true,   true,  true, true, true, true },             // tiff
       { false },                                             // wbmp
       { false },                                             // dicm
       { true,   true,  true, true, true, true },             // jp2
    };

    /**
     * Only rpix accepts every channel order; single-entry rows accept RGB alone, and empty rows
     * accept none.
     */
    private static final boolean channelOrderSupport[][] = {
    // RGB      RBG           GRB        GBR       BRG      BGR
       {},                                                   // awt
       { true },                                             // bmp
       {},                                                   // cals
       {},                                                   // fpix
       { true },                                             // gif
       { true },                                             // jpeg
       {},                                                   // pbm
       {},                                                   // pcx
       {},                                                   // pgm
       { true },                                             // pict
       { true },                                             // png
       { true },                                             // pnm
       { true },                                             // ppm
       { true },                                             // ras
       { true,   true, true,               true, true , true },     // rpix
       { true },                                             // tga
       { true },                                             // tiff
       {},                                                   // wbmp
       {},                                                   // dicm
       {},                                                   // jp2
    };

    /**
     * Reverse pixel order is writable only as rpix.
     */
    private static final boolean pixelOrderSupport[][] = {
    // normal   reverse
       {},                                                   // awt
       { true,  false },                                     // bmp
       { true,  false },                                     // cals
       {},                                                   // fpix
       { true,  false },                                     // gif
       { true,  false },                                     // jpeg
       { true,  false },                                     // pbm
       {},                                                   // pcx
       { true,  false },                                     // pgm
       { true,  false },                                     // pict
       { true,  false },                                     // png
       { true,  false },                                     // pnm
       { true,  false },                                     // ppm
       { true,  false },                                     // ras
       { true,  true },                                      // rpix
       { true,  false },                                     // tga
       { true,  false },                                     // tiff
       { true,  false },                                     // wbmp
       { true,  false },                                     // dicm
       { true,  false },                                     // jp2
    };

    /**
     * Inverse scanline order is writable only as bmp and rpix.
     */
    private static final boolean scanlineOrderSupport[][] = {
    // normal   inverse
       {},                                                   // awt
       { true,  true },                                      // bmp
       { true,  false },                                     // cals
       {},                                                   // fpix
       { true,  false },                                     // gif
       { true,  false },                                     // jpeg
       { true,  false },                                     // pbm
       {},                                                   // pcx
       { true,  false },                                     // pgm
       { true,  false },                                     // pict
       { true,  false },                                     // png
       { true,  false },                                     // pnm
       { true,  false },                                     // ppm
       { true,  false },                                     // ras
       { true,  true },                                      // rpix
       { true,  false },                                     // tga
       { true,  false },                                     // tiff
       { true,  false },                                     // wbmp
       { true,  false },                                     // dicm
       { true,  false},                                      // jp2
    };
    /**
     * Formats that accept alpha output are gif, png and tiff.
     */
    private static final boolean alphaSupport[] = {
    //  awt  bmp  cals  fpix  gif  jpeg  pbm  pcx  pgm  pict  png  pnm  ppm
    //  ras  rpix  tga  tiff  wbmp  dicm  jp2
        false,   false,   false,    false ,   true ,  false ,   false ,
        false ,  false ,   false ,  true ,    false ,  false,    false,
        false ,   false , true,   false, false, false
    };

    // These checks give specific diagnostics for the source and
    // destination formats of the command.
    private void verifySourceVerbSupport() throws ImgException {
        // Source
        int srcFormat = -1;
        // The source must be one of supportFormats even if that format cannot be written;
        // outputSupport is not consulted for the source.
        for (int i=0; i<supportFormats.length; i++) {
            if (supportFormats[i].equals(this.inputFormat)) { srcFormat = i; }
        }
        if (srcFormat < 0) { 
            throw new ImgException(705); 
        }
        // Channel selection and transparency filling are applied to the decoder by the
        // constructor, so they are checked against the source format here rather than the output.
        if (this.hasInputChannels && srcFormat != FORMAT_RPIX) {
            throw new ImgException(561);
        }

        if (this.m_filling_transparency && srcFormat != FORMAT_PNG) {
            // merely supports PNG currently
            throw new ImgException(716);
        }

    }

    private void verifyDestVerbSupport() throws ImgException {

        // Output
        int dstFormat = -1;
        for (int i=0; i<supportFormats.length; i++) {
            if (supportFormats[i].equals(this.outputFormat)) { dstFormat = i; }
        }
        if (dstFormat < 0) {
            throw new ImgException(713);
        }
        // fpix, pcx and dicm appear in the tables but cannot be written and fail with 580.
        if (! outputSupport[dstFormat]) {
            throw new ImgException(580);
        }
        if (hasContent) {
            boolean itWorks = false;
            int bitDepthIndex;

            // get subindexed column depending on pixInterp and colorSpace
            if (pixInterp == PIXINTERP_LUT) {
                bitDepthIndex = LUT_BITS;
            } else {
                if (colorSpace == COLORSPACE_MONO) {
                    bitDepthIndex = MONO_BITS;
                } else if (colorSpace == COLORSPACE_GRAY) {
                    bitDepthIndex = GRAY_BITS;
                } else if (colorSpace == COLORSPACE_RGB) {
                    bitDepthIndex = RGB_BITS;
                } else {
                    throw new ImgException("No color space specified", 510);
                }
             }
             int[] cbitDepthSupport = bitDepthSupport[dstFormat][bitDepthIndex];
             for (int i=0; i<cbitDepthSupport.length; i++) {
               if (cbitDepthSupport[i] == bitDepth) {
                 itWorks = true;
                break;
               }
            }
            if (! itWorks) {
                throw new ImgException(581);
            }
        }
        if (hasContent) {
            if (! compareSupport(dstFormat, layout, layoutSupport)) {
                throw new ImgException(582);
            }
            // Any alpha other than NONE, including ALL from the wireless path, needs an
            // alpha-capable output.
            if (alphaSpec != ALPHA_NONE) {
                if (! alphaSupport[dstFormat]) {
                    throw new ImgException(581);
                }
            }
        }

        // Each remaining option is looked up in its table by its constant value; interleave reuses
        // layoutSupport.
        if (hasCompression) {
            if (! compareSupport(dstFormat, compression, compressionSupport)) {
                throw new ImgException(583);
            }
        }

        if (hasCompressionQuality) {
            if (! compareSupport(
                    dstFormat, compressionQuality, compQualitySupport)) {
                throw new ImgException(584);
            }
        }

        if (hasChannelOrder) {
            if (! compareSupport(
                    dstFormat, channelOrder, channelOrderSupport)) {
                throw new ImgException(585);
            }
        }
        if (hasInterleave) {
            if (! compareSupport(dstFormat, interleave, layoutSupport)) {
                throw new ImgException(582);
            }
        }
        if (hasPixelOrder) {
            if (! compareSupport(dstFormat, pixelOrder, pixelOrderSupport)) {
                throw new ImgException(586);
            }
        }
        if (hasScanlineOrder) {
            if (! compareSupport(dstFormat, scanlineOrder, scanlineOrderSupport)) {
                throw new ImgException(587);
            }
        }
        return;
    }


    private boolean compareSupport(final int dstFormat,
                                   final int activeRule,
                                   final boolean[][] rules)
    throws ImgException {
        // A format index beyond a table fails with 599; an option index beyond a row is simply
        // unsupported.
        if (dstFormat >= rules.length) {
            throw new ImgException("Format not in support table", 599);
        }
        if (activeRule >= rules[dstFormat].length) { 
            return false;
        }
        return rules[dstFormat][activeRule];
    }

    // verify if alpha is supported by the format
    private boolean hasAlphaSupport(String format) throws ImgException {
        // Looks the name up in supportFormats; an unknown output name fails with 713, as in
        // verifyDestVerbSupport.
        int curFormat = -1;
        for (int i=0; i<supportFormats.length; i++) {
            if (supportFormats[i].equals(format)) { curFormat = i; }
        }
        if (curFormat < 0) { 
            throw new ImgException(713); 
        }
        return alphaSupport[curFormat];
    }


    /**
     * A format supports palettes when its LUT column of bitDepthSupport lists at least one depth.
     */
    private boolean hasLUTSupport(String format) throws ImgException {
        int curFormat = -1;
        for (int i=0; i<supportFormats.length; i++) {
            if (supportFormats[i].equals(format)) { curFormat = i; }
        }
        if (curFormat < 0) {
            throw new ImgException(713);
        }

        if (bitDepthSupport[curFormat][LUT_BITS].length == 0) {
            return false;
        }
        return true;
    }


    // compression names accepted in commands
    static Object compressionMap[][] = {
        {"none",        new int[] {COMPRESS_NONE}},
        {"jpeg",        new int[] {COMPRESS_JPEG}},
        {"sunrle",      new int[] {COMPRESS_SUNRLE}},
        {"bmprle",      new int[] {COMPRESS_BMPRLE}},
        {"targarle",    new int[] {COMPRESS_TARGARLE}},
        {"lzw",         new int[] {COMPRESS_LZW}},
        {"lzwhdiff",    new int[] {COMPRESS_LZWHDIFF}},
        {"fax3",        new int[] {COMPRESS_FAX3}},
        {"ccittg3",     new int[] {COMPRESS_FAX3}},
        {"fax4",        new int[] {COMPRESS_FAX4}},
        {"ccittg4",     new int[] {COMPRESS_FAX4}},
        {"huffman3",    new int[] {COMPRESS_HUFFMAN}},
        {"packbits",    new int[] {COMPRESS_PACKBITS}},
        {"giflzw",      new int[] {COMPRESS_GIFLZW}},
        {"deflate",     new int[] {COMPRESS_DEFLATE}},
        {"ascii",       new int[] {COMPRESS_ASCII}},
        {"raw",         new int[] {COMPRESS_RAW}},
        {"jpeg2000",    new int[] {COMPRESS_JPEG2000}},
    };

    // compression names as reported for source images, including
    // progressive and interlaced variants
    private static Object compressionInterlaceMap[][] = {
        {"none",        new int[] {COMPRESS_NONE}},
        {"jpeg",        new int[] {COMPRESS_JPEG}},
        {"jpeg-progressive",  new int[] {COMPRESS_JPEG}},
        {"sunrle",      new int[] {COMPRESS_SUNRLE}},
        {"bmprle",      new int[] {COMPRESS_BMPRLE}},
        {"targarle",    new int[] {COMPRESS_TARGARLE}},
        {"lzw",         new int[] {COMPRESS_LZW}},
        {"lzwhdiff",    new int[] {COMPRESS_LZWHDIFF}},
        {"fax3",        new int[] {COMPRESS_FAX3}},
        {"fax4",        new int[] {COMPRESS_FAX4}},
        {"huffman3",    new int[] {COMPRESS_HUFFMAN}},
        {"packbits",    new int[] {COMPRESS_PACKBITS}},
        {"giflzw",      new int[] {COMPRESS_GIFLZW}},
        {"giflzw-interlaced",new int[] {COMPRESS_GIFLZW}},
        {"deflate",     new int[] {COMPRESS_DEFLATE}},
        {"deflate-adam7",new int[] {COMPRESS_DEFLATE}},
        {"ascii",       new int[] {COMPRESS_ASCII}},
        {"raw",         new int[] {COMPRESS_RAW}},
        {"jpeg2000",    new int[] {COMPRESS_JPEG2000}},
    };

    /**
     * No entry exists for QUALITY_NUMERIC_SPEC, so an integer is what parseCompressionQuality
     * tries when the lookup returns -1.
     */
    private static Object compQualMap[][] = {
        {"MAXINTEGRITY",    new int[] {QUALITY_MAX_INTEGRITY}},
        {"LOWCOMP",         new int[] {QUALITY_LOW_COMP}},
        {"MEDCOMP",         new int[] {QUALITY_MED_COMP}},
        {"HIGHCOMP",        new int[] {QUALITY_HIGH_COMP}},
        {"MAXCOMPRATIO",    new int[] {QUALITY_MAX_COMP_RATIO}},
    };

    private static Object channelOrderMap[][] = {
        {"RGB", new int[] {ORDER_RGB}},
        {"RBG", new int[] {ORDER_RBG}},
        {"GRB", new int[] {ORDER_GRB}},
        {"GBR", new int[] {ORDER_GBR}},
        {"BRG", new int[] {ORDER_BRG}},
        {"BGR", new int[] {ORDER_BGR}},
    };

    private static Object interleaveMap[][] = {
        {"BIP", new int[] {INTERLEAVE_BIP}},
        {"BIL", new int[] {INTERLEAVE_BIL}},
        {"BSQ", new int[] {INTERLEAVE_BSQ}},
    };

    private static Object pixelOrderMap[][] = {
        {"NORMAL", new int[] {PIXEL_ORDER_NORMAL}},
        {"REVERSE", new int[]  {PIXEL_ORDER_REVERSE}},
    };

    private static Object scanlineOrderMap[][] = {
        {"NORMAL", new int[] {SCANLINE_ORDER_NORMAL}},
        {"INVERSE", new int[]  {SCANLINE_ORDER_INVERSE}},
    };

    private static Object quantizeMethodMap[][] = {
        {"ERRORDIFFUSION", new int[] {QUANTIZE_ERROR_DIFFUSION}},
        {"ORDEREDDITHER", new int[] {QUANTIZE_ORDERED_DITHER}},
        {"THRESHOLD", new int[] {QUANTIZE_THRESHOLD}},
        {"MEDIANCUT", new int[] {QUANTIZE_MEDIAN_CUT}},
    };

    /**
     * Case-insensitive, first match wins; -1 means unknown, which each caller turns into its own
     * error code. Values are wrapped in one-element int arrays, hence the cast and index.
     */
    static int mapStringToInt(Object[][] mapArray, String tmpStr) {
        for (int i=0; i<mapArray.length; i++) {
            if (((String) mapArray[i][0]).compareToIgnoreCase(tmpStr) == 0)
                return ((int[])mapArray[i][1])[0];
        }
        return -1;
    }


    /**
     * Reverse lookup used by print; with aliases the first name wins, so COMPRESS_FAX3 prints as
     * fax3, and a value without an entry gives null.
     */
    static String mapIntToString(Object[][] mapArray, int subValue) {
        for (int i=0; i<mapArray.length; i++) {
            if (((int[]) mapArray[i][1])[0] == subValue)
                return (String) mapArray[i][0];
        }
        return null;
    }

} // END CLASS CvtCommand
