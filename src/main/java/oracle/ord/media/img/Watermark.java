package oracle.ord.media.img;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Hashtable;

import javax.media.jai.RenderedImageAdapter;

public class Watermark 
{
    /* properties */
    // font_name       string   font name [Arial]
    // font_style      string   font style [ITALIC,BOLD,...]
    // font_size       integer  font size (positive number) [30]
    // text_color      string   text color ['blue']
    // position_x      integer  text start position - x coordination (positive number or zero) [50]
    // position_y      integer  text start position - y coordination (positive number or zero) [50]
    // transparency    float    transparency (0 to 1) [0.5]
    // position        string   text positon [middlecenter]
    // width           integer  text block width [determined by text itself]
    // height          integer  text block height [determined by text itself]
    //
    //
    // limitations:
    //     color:
    //         1. set using names or RGB values; when RGB values are used, all three
    //            color components must be set.
    //         2. If the base image is monochrome or uses a color LUT,
    //            the color of watermark (e.g. text and image color) may not be the user set color.
    //     overflow:
    //         1. text is too long to display all the characters, only truncated text is displayed.
    //         2. forced change line
    //
    
    // the font properties
    private String m_added_text = null;
    private String m_font_name  = "Arial";    
    private int    m_font_style = Font.PLAIN;
    private int    m_font_size = 30;
    
    // the text color properties
    private Color  m_text_color = Color.blue;
    /**
     * These are used only when all three components are given. Together they override
     * m_text_color.
     */
    private int    m_text_color_red   = 0;
    private int    m_text_color_green = 0;
    private int    m_text_color_blue  = 0;
    /**
     * RED_CHANNEL, GREEN_CHANNEL and BLUE_CHANNEL bits record which components were set.
     */
    private int    m_text_color_mask  = 0;
    
    // the image adding properties
    private RenderedImage m_added_image = null;
   
    // the position properties
    private int m_position = MIDDLECENTER;

    private int m_position_x = 50;
    private int m_position_y = 50;
    /**
     * X_POSITION_MASK and Y_POSITION_MASK bits. A value of 0 means the position is computed from
     * the alignment.
     */
    private int m_position_mask = 0;
    
    private int m_width;
    private int m_height;
    /**
     * m_width and m_height are meaningful only when the matching flag is true.
     */
    private boolean m_has_width  = false;
    private boolean m_has_height = false;
    
    // the transparency properties
    private float m_transparency = 0.5f;
    
    // the watermarked image
    private RenderedImage m_watermarked_image = null;
    
    // for monochrome image
    private boolean m_is_content_changed = false;
    /**
     * Set only for 1-bit indexed base images; it selects the raw pixel copy instead of alpha
     * blending.
     */
    private boolean m_is_monochrome = false;
    private int m_pixel_size;
    
    /* the logger to record runtime messages */
    private String m_logger = ""; // logger buffer
    private static final int LOG_ERROR   = 1;
    private static final int LOG_WARNING = -1;
    
    //the watermark properties
    private static final int FONT_NAME           = 1; // string
    private static final int FONT_STYLE          = 2; // string
    private static final int FONT_SIZE           = 3; // integer
    
    private static final int TEXT_COLOR          = 4; // string
    private static final int TEXT_COLOR_RED      = 5; // integer
    private static final int TEXT_COLOR_GREEN    = 6; // integer
    private static final int TEXT_COLOR_BLUE     = 7; // integer
    
    private static final int POSITION_X          = 8; // integer
    private static final int POSITION_Y          = 9; // integer
    private static final int TRANSPARENCY        = 10; // float
    
    private static final int POSITION            = 11; // string
    private static final int WIDTH               = 12; // integer
    private static final int HEIGHT              = 13; // integer

    // use hash table for string matching 
    private static final Hashtable PROPERTY_LIST = new Hashtable(13, 1.0f);
    static
    {
        // The hashtable capacity of 13 with load factor 1.0 holds all 13 entries without
        // rehashing. The int constants are autoboxed to Integer.
        PROPERTY_LIST.put("font_name", FONT_NAME);
        PROPERTY_LIST.put("font_style", FONT_STYLE);
        PROPERTY_LIST.put("font_size", FONT_SIZE);
        PROPERTY_LIST.put("text_color", TEXT_COLOR);
        PROPERTY_LIST.put("text_color_red", TEXT_COLOR_RED);
        PROPERTY_LIST.put("text_color_green", TEXT_COLOR_GREEN);
        PROPERTY_LIST.put("text_color_blue", TEXT_COLOR_BLUE);
        PROPERTY_LIST.put("position_x", POSITION_X);
        PROPERTY_LIST.put("position_y", POSITION_Y);
        PROPERTY_LIST.put("transparency", TRANSPARENCY);
        PROPERTY_LIST.put("position", POSITION);
        PROPERTY_LIST.put("width", WIDTH);
        PROPERTY_LIST.put("height", HEIGHT);
    }

    // the text position
    private static final int TOPLEFT       = 1;
    private static final int TOPCENTER     = 2;
    private static final int TOPRIGHT      = 3;
    private static final int MIDDLELEFT    = 4;
    private static final int MIDDLECENTER  = 5;
    private static final int MIDDLERIGHT   = 6;
    private static final int BOTTOMLEFT    = 7;
    private static final int BOTTOMCENTER  = 8;
    private static final int BOTTOMRIGHT   = 9;

    // Use hash table for string matching 
    private static final Hashtable POSITION_LIST = new Hashtable(9, 1.0f);
    static
    {
        POSITION_LIST.put("topleft", TOPLEFT);
        POSITION_LIST.put("topcenter", TOPCENTER);
        POSITION_LIST.put("topright", TOPRIGHT);
        POSITION_LIST.put("middleleft", MIDDLELEFT);
        POSITION_LIST.put("middlecenter", MIDDLECENTER);
        POSITION_LIST.put("middleright", MIDDLERIGHT);
        POSITION_LIST.put("bottomleft", BOTTOMLEFT);
        POSITION_LIST.put("bottomcenter", BOTTOMCENTER);
        POSITION_LIST.put("bottomright", BOTTOMRIGHT);
    }
    

    private static final int RED_CHANNEL   = 0x1;
    private static final int GREEN_CHANNEL = 0x2;
    private static final int BLUE_CHANNEL  = 0x4;
    
    private static final int X_POSITION_MASK = 0x1;
    private static final int Y_POSITION_MASK = 0x2;
            
    /**
     * 
     * Constructor.
     * 
     * @param props The watermark properties.
     * @throws ImgException
     */
    Watermark(String[] props) throws ImgException
    {
        if (props != null)
        {
            try
            {
                // Property errors surface as RuntimeImgException. Here they are turned back into
                // the checked ImgException. A null props array keeps every default.
                parseProperties(props);
            }
            catch (RuntimeImgException e)
            {
                DebugPrinter.staticPrint(LOG_ERROR, e);
                // get the real original exception
                throw e.getImgException();
            }
        }
    }
    
    /**
     * Sets the watermark text.
     * @param text watermark text
     */
    void setAddedText(String text)
    {
        m_added_text = text;
    }
    
    /**
     * Sets the watermark image.
     * @param image watermark image
     */
    void setAddedImage(RenderedImage image)
    {
        m_added_image = image;
    }
    
    /**
     * Sets the watermarked image.
     * @param image 
     */
    void setImage(RenderedImage image)
    {
        m_watermarked_image = image;
    }
    
    /**
     * Gets the watermarked image.
     * @return RenderedImage 
     */
    RenderedImage getImage()
    {
        return m_watermarked_image;
    }
    
    /**
     * add text to the source image
     *
     */
    void addText()
    {
        if (m_added_text == null || m_added_text.length() < 1)
        {
            // handleError throws for LOG_ERROR with a positive code, so nothing below runs on this
            // path.
            handleError(LOG_ERROR, "the added text is null or empty.", 733);
        }

        if (m_watermarked_image == null)
        {
            handleError(LOG_ERROR, "the base image is null.", 730);
        }

        BufferedImage base_image = getAsBufferedImage(m_watermarked_image);
        Graphics2D g2d = base_image.createGraphics();
        // The value is used as the SRC_OVER alpha: 1 draws fully opaque and 0 draws nothing.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_transparency));
        g2d.setColor(m_text_color);            
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // select the font
        Font font = new Font(m_font_name, m_font_style, m_font_size);
        g2d.setFont(font);
        // Font falls back to another family when the name is unknown. The family actually chosen
        // is compared without regard to case, and a mismatch is only a warning.
        String validFontName = g2d.getFont().getFamily();
        if (!m_font_name.equalsIgnoreCase(validFontName))
        {
            String msg = "font "+m_font_name +" is not avaiable but font "+validFontName+" is used.";
            handleError(LOG_WARNING, msg, -1);
        }

        // With no explicit x/y, the start is derived from the text bounds and the position
        // alignment.
        if (m_position_mask == 0) // the position property is not set
        {
            // compute the text bounding box
            Rectangle2D rect = g2d.getFontMetrics().getStringBounds(m_added_text,g2d);                
            double width  = rect.getWidth();
            double height = rect.getHeight();
            if (!m_has_width) // without predefined width
            {
                width = rect.getWidth(); 
                height = rect.getHeight();
            }
            else if (!m_has_height) // with predefined width only
            {
                // With a width only, the block height stays one text line.
                width = m_width;
                height= rect.getHeight();
            }
            else // with predefined width and height
            {
                width = m_width;
                height = m_height;
            }
            
            // compute position 
            compute_position(width, height, rect.getMinX(), rect.getMinY());                
        }
        else // take defined positions as input
        {
            // Explicit coordinates are relative to the image origin. This changes the stored
            // fields, not a local copy.
            m_position_x += base_image.getMinX();
            m_position_y += base_image.getMinY();
        }
        
        if (!m_has_width) // without predefined width
        {
            // Text past the right edge is still drawn and clipped by the image bounds. Only a
            // warning is logged.
            if (m_position_x + g2d.getFontMetrics().stringWidth(m_added_text) > 
               (base_image.getWidth() + base_image.getMinX()))
            {
                handleError(LOG_WARNING, "text is too long and truncated.", -1);
            }
            // y is the text baseline, not the top of the text.
            g2d.drawString(m_added_text, m_position_x, m_position_y);
        }
        else // with predefined width 
        {
            // Wrapping applies only when a width is given. A height alone does not wrap.
            drawStringWrap(g2d, base_image);
        }
        
        g2d.dispose();
        
        // update the watermarked image
        m_watermarked_image = base_image;
    }
    
    
    /**
     * add image to the source image
     **/
    void addImage()
    {
        if (m_added_image == null)
        {
            handleError(LOG_ERROR, "the added image is null.", 733);
        }
        
        if (m_watermarked_image == null)
        {
            handleError(LOG_ERROR, "the base image is null.", 730);
        }
        
        // This must run before the BufferedImage conversion, because it may replace both
        // m_added_image and m_watermarked_image.
        verifyInputImage();
        
        BufferedImage base_image  = getAsBufferedImage(m_watermarked_image);
        BufferedImage added_image = getAsBufferedImage(m_added_image);
        
        if (m_position_mask == 0) // the position property is not set
        {
            // compute position 
            compute_position(added_image.getWidth(), added_image.getHeight(), 
                             added_image.getMinX(),  added_image.getMinY());                
        }
        else // take defined positions as input
        {
            m_position_x += base_image.getMinX();
            m_position_y += base_image.getMinY();
        }        
        
        // The monochrome path copies pixels straight into the base raster, so m_transparency has
        // no effect there.
        if (m_is_monochrome)
        {
            addMonochromeImage(base_image, added_image);
        }
        else
        {
            Graphics2D g2d = base_image.createGraphics();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_transparency));            
            g2d.drawImage(added_image, m_position_x, m_position_y, null);
            g2d.dispose();
        }
        
        // update the watermarked image
        m_watermarked_image = base_image;
        
        verifyOutputImage();
    }
    
    /**
     * Gets the runtime logging message.
     * @return runtime logging message
     */
    String getLogging()
    {
        return m_logger;
    }
    
    /**
     * draw text in multiple lines
     *
     */
    private void drawStringWrap(Graphics2D g2d, RenderedImage image)
    {
        int x = m_position_x;
        int y = m_position_y;
        FontMetrics fm = g2d.getFontMetrics();
        // One extra pixel of spacing is added between lines.
        int lineHeight = fm.getHeight() + 1;
        String str = m_added_text;
        int strLength = str.length();
        int ind = 0, old_ind = 0;
        String ch;
        String strRow = null;
        boolean linebreak = false;

        // Lines stop at the image bottom or at position_y + height, whichever is smaller.
        int maxY = image.getHeight() + image.getMinY();
        if (m_has_height && (m_position_y+m_height < maxY))
        {
            maxY = m_position_y+m_height;
        }
        
        // y is the baseline of the current line. Once it reaches maxY, the remaining characters
        // are not drawn.
        while (ind < strLength && y < maxY)
        {
            ch = str.substring(ind, ind + 1);
            // A break can happen only after one of these delimiters. A single word wider than
            // m_width is never split.
            if (ch.equals(" ") /* space */|| ch.equals(",") || ch.equals(".") || ch.equals("!") || ch.equals("?") || ch.equals(":"))
            {
                // break here when the row would pass the width with the next word
                int next = ind + 1;
                // Looks ahead to the end of the next word.
                while (next < strLength && " ,.!?:\n".indexOf(str.charAt(next)) < 0)
                    next++;
                // The row is measured through that word. For example, with m_width 100, "one two
                // three" measuring 130 is cut after the space following "two", giving "one two "
                // on the first row.
                if (fm.stringWidth(str.substring(old_ind, Math.min(next + 1, strLength))) > m_width)
                {
                    strRow = str.substring(old_ind, ind + 1);
                    old_ind = ind + 1;
                    linebreak = true;
                }
            } else if (ch.equals("\n")) /* control - j */
            {
                // The newline itself is left out of the drawn row.
                strRow = str.substring(old_ind, ind);
                old_ind = ind + 1;
                linebreak = true;
                
                // text is forced to change line
                handleError(LOG_WARNING, "text is forced to change line.", -1);
            }
            // only draw one line at a time
            if (linebreak)
            {
                g2d.drawString(strRow, x, y);
                // reset for next line
                linebreak = false;
                y += lineHeight;
            }
            else if(ind == (strLength-1)) // the last 
            {
                // The last character flushes whatever remains as the final row.
                strRow = str.substring(old_ind, ind+1);
                g2d.drawString(strRow, x, y);
            }            
            ind++;
        }
        
        // A leftover index means maxY was reached before the text ended.
        if (ind < strLength)
        {
            // text is too long and truncated.
            handleError(LOG_WARNING, "text is too long and truncated.", -1);
        }
    }
    
    /**
     * Computes the text start position according different alignment.
     *
     */
    private void compute_position(double width, double height, double min_x, double min_y)
    {
        // Overwrites m_position_x/m_position_y with a start point aligned by m_position. This runs
        // only when no explicit position_x/position_y pair was given.
        int image_width  = m_watermarked_image.getWidth();
        int image_height = m_watermarked_image.getHeight();
        
        int x_min = m_watermarked_image.getMinX();
        int y_min = m_watermarked_image.getMinY();
        
        switch (m_position)
        {
        // compute the new start position
        case Watermark.TOPLEFT:
            m_position_x = 0;
            m_position_y = 0; 
            break;
        case Watermark.TOPCENTER:
            m_position_x = (int)(image_width - width)/2;
            m_position_y = 0; 
            break;
        case Watermark.TOPRIGHT:
            m_position_x = (int)(image_width - width);
            m_position_y = 0; 
            break;
        case Watermark.MIDDLELEFT:
            m_position_x = 0;
            m_position_y = (int)(image_height - height)/2; 
            break;
        case Watermark.MIDDLECENTER:
            // The cast applies before the division, so the result is integer halving. For example,
            // image width 400 and text width 100.6 give (int)299.4 = 299, then 299 / 2 = 149.
            m_position_x = (int)(image_width - width)/2;
            m_position_y = (int)(image_height - height)/2; 
            break;
        case Watermark.MIDDLERIGHT:
            m_position_x = (int)(image_width - width);
            m_position_y = (int)(image_height - height)/2; 
            break;                
        case Watermark.BOTTOMLEFT:
            m_position_x = 0;
            m_position_y = (int)(image_height - height); 
            break;
        case Watermark.BOTTOMCENTER:
            m_position_x = (int)(image_width - width)/2;
            m_position_y = (int)(image_height - height); 
            break;
        case Watermark.BOTTOMRIGHT:
            m_position_x = (int)(image_width - width);
            m_position_y = (int)(image_height - height); 
            break;
        }
        
        // positions-minX
        m_position_x = (int)(m_position_x - min_x);
        // Text bounds from getStringBounds are relative to the baseline, so minY is negative
        // (minus the ascent). Subtracting it turns the top edge of the block into the baseline y
        // that drawString expects. For example, a top of 132 with minY -28 gives a baseline of
        // 160. For images, minX and minY are the added image's origin, normally 0.
        m_position_y = (int)(m_position_y - min_y); 
            
        // ensure not negative value
        m_position_x = m_position_x > 0 ? m_position_x : 0;
        // A block larger than the image would give a negative start, so it is pinned to the left
        // or top edge instead.
        m_position_y = m_position_y > 0 ? m_position_y : 0;
        
        // add offset
        m_position_x += x_min;
        // Alignment is computed in image-relative space, so the raster origin is added last.
        // Reordering these steps would clamp against the wrong origin.
        m_position_y += y_min;
    }
    
    /**
     * Adds a monochrome image, the added image and the base image are both monochrome
     * 
     * @param base_image 
     * @param added_image 
     */
    private void addMonochromeImage(BufferedImage base_image,BufferedImage added_image)
    {                    
        // Both casts rely on the base and added images having indexed palettes at this point.
        IndexColorModel icm = (IndexColorModel)base_image.getColorModel();
        IndexColorModel icm1 = (IndexColorModel)added_image.getColorModel();
        
        // fix the monochrome white and black inversed issue
        Raster raster = added_image.getData();
        // getData() returns a copy of the raster, so the inversion below changes only that copy
        // and never added_image. Inversion happens only when the two palettes disagree on whether
        // index 0 is black. Without it, black and white would swap in the watermark.
        if (ImgUtils.lutIsBlackIsZero(icm) != ImgUtils.lutIsBlackIsZero(icm1))
        {
            byte[] data = ((DataBufferByte)raster.getDataBuffer()).getData(); 
            for (int ii = 0; ii < data.length; ii++)
            {
                // With 1-bit packed pixels, a bitwise NOT flips every pixel stored in the byte.
                data[ii]= (byte)~data[ii];
                data[ii] &= 0xFF;
            }
        }
        // add monochrome added image
        base_image.getRaster().setRect(m_position_x, m_position_y, raster);
    }
    
    /**
     * Verify if the images can be used directly.
     * 
     */
    private void verifyInputImage()
    {
        /* If neither width nor height property is set, do nothing. */
        if (m_has_width || m_has_height)
        {
            int adding_image_width = m_added_image.getWidth(); 
            int adding_image_height = m_added_image.getHeight();
            
            // get if width or height property is set
            if (m_has_width) { adding_image_width = m_width; }
            if (m_has_height){ adding_image_height = m_height; }
            
            // apply scaling transformation if necessary
            if (adding_image_width != m_added_image.getWidth() || adding_image_height != m_added_image.getHeight())
            {
                // A missing width or height keeps the added image's own size on that axis.
                m_added_image = CvtOps.scaleFixed(m_added_image, adding_image_width, adding_image_height);
            }
        }

        // get the source color mode
        ColorModel cm = m_watermarked_image.getColorModel();
        // only one case the input image need to process, that is IndexColorModel
        if (!(cm instanceof IndexColorModel)) // DirectColorModel, ComponentColorModel etc
        {
            return;
        }        
        
        // The pixel size is stored so verifyOutputImage can restore the same depth later.
        m_pixel_size = cm.getPixelSize();
        
        if (m_pixel_size == 1) // monochrome 
        {
            m_is_monochrome = true;
            m_added_image = CvtOps.enforceMonochrome(m_added_image);
        }
        else // discrete LUT
        {
            // Blending with alpha needs real RGB values, so palette images are expanded here and
            // requantized afterwards.
            m_is_content_changed = true;
            m_watermarked_image = CvtOps.expandLUTtoDiscreteRGB(m_watermarked_image);
        }
    }

    /**
     * Makes sure the watermarked is attached with the original color model. 
     */
    private void verifyOutputImage()
    {
        // Only palette images expanded by verifyInputImage are converted back. Direct-color and
        // monochrome results stay as drawn.
        if (!m_is_content_changed)
        {
            return;
        }
        m_watermarked_image = ImgUtils.setProperty(m_watermarked_image, "im_quantize_method", "median_cut");
        m_watermarked_image = CvtOps.enforceRGB(m_watermarked_image, this.m_pixel_size, CvtOps.INTERP_LUT, CvtOps.ALPHA_NONE);
    }
        
    /**
     * If the image is BufferedImage, do casting directly 
     * otherwise, use RenderedImageAdapter to convert.
     * 
     * @param image  
     */
    private BufferedImage getAsBufferedImage(RenderedImage image)
    {
        BufferedImage result;

        if (image instanceof BufferedImage)
        {
            // No copy is made here, so drawing on the result alters the caller's image when it
            // already is a BufferedImage. Other image types are drawn on a new copy.
            result = (BufferedImage)image;
        } else
        {
            RenderedImageAdapter adapter = new RenderedImageAdapter(image);
            result = adapter.getAsBufferedImage();
        }

        return result;
    }    
    
   
    
    /*****************************************************************************
     * Parse the watermark properties
     * 
     * @param prop String[] input watermark properties
     */    
    private void parseProperties(String[] prop)
    {        
        for (int ii = 0; ii < prop.length; ii++)
        {
            // A value containing '=' splits into more than two parts, and "name=" yields a single
            // part; both are rejected below.
            String[] tmp = prop[ii].split("=");
            // for debug
            DebugPrinter.staticPrint(LOG_ERROR, prop[ii]);
            if (tmp.length != 2)
            {
                handlePropertyError("invalid properties setting:" + prop[ii]);
            }
            
            // Only the name is lower-cased. Values keep their case unless a case below changes it.
            tmp[0] = tmp[0].toLowerCase();
            
            if (PROPERTY_LIST.containsKey(tmp[0]) == false)
            {
                handlePropertyError("invalid property name:" + tmp[0]);
            }
            
            // get property value
            switch (((Integer)PROPERTY_LIST.get(tmp[0])).intValue())
            {
                case FONT_NAME:                    
                    m_font_name = tmp[1];
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "font_name=" + m_font_name);
                    break;
                case FONT_STYLE:
                    // The style is looked up by reflection on Font's static fields, so "bold" maps
                    // to Font.BOLD. Repeated font_style entries are OR-ed together, for example
                    // BOLD and ITALIC. PLAIN is 0 and adds nothing.
                    tmp[1] = tmp[1].toUpperCase();
                    try
                    {
                        // support multiple font style (e.g. bold and italic)
                        m_font_style |= Font.class.getField(tmp[1]).getInt(null);
                    }
                    catch (Exception e)
                    {
                        handlePropertyError("invalid value for font style:" + tmp[1], e);                        
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "font_style=" + m_font_style);
                    break;
               case FONT_SIZE:
                   try
                   {
                       m_font_size = Integer.parseInt(tmp[1]);
                   }
                   catch (NumberFormatException e)
                   {
                        handlePropertyError("invalid value for font size:" + tmp[1], e);
                   }
                   if (m_font_size < 0)
                   {
                       handlePropertyError("invalid value for font size:" + tmp[1]);
                   }
                   
                   // for debug
                   DebugPrinter.staticPrint(LOG_ERROR, "font_size=" + m_font_size);
                   break;
               case TEXT_COLOR:
                   try
                   {
                       // This looks up a static Color field by exact name. "blue" and "BLUE" both
                       // exist on Color, but mixed case like "Blue" fails.
                       m_text_color = (Color)Color.class.getField(tmp[1]).get(null);
                   }
                   catch (Exception e)
                   {
                       handlePropertyError("invalid value for text color:" + tmp[1], e);
                   }
                   
                   // for debug
                   DebugPrinter.staticPrint(LOG_ERROR, "text_color=" + m_text_color);
                   break;
                case TEXT_COLOR_RED:
                    try
                    {
                        m_text_color_red = Integer.parseInt(tmp[1]);
                    }
                    catch (NumberFormatException e)
                    {
                         handlePropertyError("invalid value for text color red component:" + tmp[1], e);
                    }
                    // The channel bit is recorded even before the range check. An out-of-range
                    // value still throws on the next lines.
                    m_text_color_mask |= RED_CHANNEL;
                    
                    if (m_text_color_red < 0 || m_text_color_red > 255)
                    {
                        handlePropertyError("invalid value for text color red component:" + tmp[1]);
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "text_color_red=" + m_text_color_red);
                    break;
                case TEXT_COLOR_GREEN:
                    try
                    {
                        m_text_color_green = Integer.parseInt(tmp[1]);
                    }
                    catch (NumberFormatException e)
                    {
                         handlePropertyError("invalid value for text color green component:" + tmp[1], e);
                    }
                    m_text_color_mask |= GREEN_CHANNEL;
                    
                    if (m_text_color_green < 0 || m_text_color_green > 255)
                    {
                        handlePropertyError("invalid value for text color green component:" + tmp[1]);
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "text_color_green=" + m_text_color_green);
                    break;
                case TEXT_COLOR_BLUE:
                    try
                    {
                        m_text_color_blue = Integer.parseInt(tmp[1]);
                    }
                    catch (NumberFormatException e)
                    {
                         handlePropertyError("invalid value for text color blue component:" + tmp[1], e);
                    }
                    m_text_color_mask |= BLUE_CHANNEL;
                    
                    if (m_text_color_blue < 0 || m_text_color_blue > 255)
                    {
                        handlePropertyError("invalid value for text color blue component:" + tmp[1]);
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "text_color_blue=" + m_text_color_blue);
                    break;
               case POSITION_X:
                   try
                   {
                       m_position_x = Integer.parseInt(tmp[1]);
                   }
                   catch (NumberFormatException e)
                   {
                        handlePropertyError("invalid value for position x:" + tmp[1], e);
                   }                   
                   m_position_mask |= X_POSITION_MASK;
                   
                   if (m_position_x < 0)
                   {
                       handlePropertyError("invalid value for position x:" + tmp[1]);
                   }
                   
                   // for debug
                   DebugPrinter.staticPrint(LOG_ERROR, "position_x=" + m_position_x);
                   break;
               case POSITION_Y:
                   try
                   {
                       m_position_y = Integer.parseInt(tmp[1]);
                   }
                   catch (NumberFormatException e)
                   {
                        handlePropertyError("invalid value for position y:" + tmp[1], e);
                   }
                   m_position_mask |= Y_POSITION_MASK;
                   
                   if (m_position_y < 0)
                   {
                      handlePropertyError("invalid value for position y:" + tmp[1]);
                   }
                   
                   // for debug
                   DebugPrinter.staticPrint(LOG_ERROR, "position_y=" + m_position_y);
                   break;
               case TRANSPARENCY:
                   try
                   {
                       m_transparency = Float.parseFloat(tmp[1]);
                   }
                   catch (NumberFormatException e)
                   {
                       handlePropertyError("invalid value for transparency:" + tmp[1], e);
                   }
                   
                   if (m_transparency < 0 || m_transparency > 1)
                   {
                       handlePropertyError("invalid value for transparency:" + tmp[1]);
                   }
                   
                   // for debug
                   DebugPrinter.staticPrint(LOG_ERROR, "transparency=" + m_transparency);
                   break;
                case POSITION:
                    tmp[1] = tmp[1].toLowerCase();
                    
                    if (POSITION_LIST.containsKey(tmp[1]) == false)
                    {
                        handlePropertyError("invalid value for position:" + tmp[1]);
                    }
                    // This replaces the alignment. It has no effect when position_x and position_y
                    // are both given.
                    m_position = ((Integer)POSITION_LIST.get(tmp[1])).intValue();
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "position=" + m_position);
                    break;                
                case WIDTH:
                    try
                    {
                        m_width = Integer.parseInt(tmp[1]);
                    }
                    catch (NumberFormatException e)
                    {
                         handlePropertyError("invalid value for width:" + tmp[1], e);
                    }
                    // The width is marked as set before validation, which is harmless because an
                    // invalid value throws.
                    m_has_width = true;
                    
                    if (m_width < 0)
                    {
                        handlePropertyError("invalid value for width:" + tmp[1]);
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "width=" + m_width);
                   break;
                case HEIGHT:
                    try
                    {
                        m_height = Integer.parseInt(tmp[1]);
                    }
                    catch (NumberFormatException e)
                    {
                         handlePropertyError("invalid value for height:" + tmp[1], e);
                    }
                    m_has_height = true;
                    
                    if (m_height < 0)
                    {
                        handlePropertyError("invalid value for height:" + tmp[1]);
                    }
                    
                    // for debug
                    DebugPrinter.staticPrint(LOG_ERROR, "height=" + m_height);
                   break;
            }
        }
        
        // get text color
        if (m_text_color_mask == (RED_CHANNEL | GREEN_CHANNEL | BLUE_CHANNEL))
        {
            // A complete RGB triple always replaces text_color, whatever order the properties came
            // in.
            m_text_color = new Color(m_text_color_red, m_text_color_green, m_text_color_blue);
        }
        else if (m_text_color_mask != 0)
        {
            handlePropertyError("RGB color components are incomplete.");
        }
        
        // validate the position
        if (m_position_mask != 0 && m_position_mask != (X_POSITION_MASK | Y_POSITION_MASK) )
        {
            // An explicit position needs both x and y. With only one, the other would stay at its
            // default of 50.
            handlePropertyError("Watermark position are incomplete.");
        }
    }

    
    /**
     * Update logger.
     * 
     * @param log_level 
     * @param str 
     */
    private void updateLog(int log_level,String str)
    {
        // add error code
        switch (log_level)
        {
        case LOG_WARNING:
            // Entries are appended with a leading space and never cleared, so the log accumulates
            // over the object's lifetime.
            m_logger += " WARNING: "+str;
            break;
        case LOG_ERROR:
            m_logger += " ERROR: "+str;
                break;   
        default:
                break;
        }
        // for debug
        DebugPrinter.staticPrint(LOG_ERROR, "logger: "+m_logger);                
    }        
    
    private void handleError(int log_level, String message, int code)
    {
        updateLog(log_level, message);
        
        // the parameter "code" is greater than 0, LOG_ERROR can throw exception,
        // otherwise just print message to logger.
        if (log_level == LOG_ERROR && code > 0)
        {
            // Only errors with a positive code throw. Warnings pass -1 and are just appended to
            // the log, so drawing continues.
            throw new RuntimeImgException(message, code);
        }
    }
    
    private void handleError(int log_level, String message, int code, Throwable t)
    {
        updateLog(log_level, message);
        
        // the parameter "code" is greater than 0, LOG_ERROR can throw exception,
        // otherwise just print message to logger.
        if (log_level == LOG_ERROR && code > 0)
        {
            throw new RuntimeImgException(message, code, t);
        }
    }
    
    /**
     * Handles invalid properties.
     * 
     */
    private void handlePropertyError(String message)
    {
        handleError(LOG_ERROR, message, 733);
    }
            
    /**
     * Handles invalid properties with exception.
     * 
     * @param message message
     * @param t exception
     */
    private void handlePropertyError(String message, Throwable t)
    {
        handleError(LOG_ERROR, message, 733, t);
    }    
    
    /**
     * for debug
     */
    private void printProperties(String[] prop)
    {
        if (prop != null)
        {
            for (int ii = 0; ii < prop.length; ii++)
            {
                DebugPrinter.staticPrint(LOG_ERROR, prop[ii]);
            }
        }
    }
    
    
    /**
     * for debug
     */
    private void showAllFonts()
    {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Font fonts[]=  ge.getAllFonts();
        for (int ii = 0; ii < fonts.length; ii++)
        {
            System.out.println("fonts["+ii+"]="+fonts[ii].getName());
        }
        
        String fontFamilyName[] = ge.getAvailableFontFamilyNames();
        
        for (int ii = 0; ii < fontFamilyName.length; ii++)
        {
            System.out.println("font_family["+ii+"]="+fontFamilyName[ii]);
        }        
    }
}
