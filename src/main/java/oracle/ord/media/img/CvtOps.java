/*
 * Builds chains of JAI operations that crop, rotate, flip, scale, sharpen and tone-adjust images,
 * and that convert them between gray, RGB, indexed (palette) and direct forms at a requested bit
 * depth and alpha mode. Every method is static and returns either its input or a new image node,
 * usually a deferred RenderedOp, rather than altering the source. The conversion helpers call one
 * another: enforceRGB and enforceGray settle the pixel interpretation and alpha mode first, then
 * steer the image through gray or RGB forcing, depth expansion or quantization, and finally
 * coerceAlpha. Per-image settings arrive as image properties: "im_tparams" is a bit field read
 * through getTParams and getTParamsField, while "im_quantize_method" and "im_quantize_argument"
 * choose how colours or grays are reduced. Palette images are mostly changed by rebuilding their
 * IndexColorModel; direct images are changed through lookup tables or band arithmetic.
 */
package oracle.ord.media.img;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.BorderExtender;
import javax.media.jai.ColorCube;
import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.OpImage;
import javax.media.jai.RasterFactory;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import oracle.ord.media.jai.ops.MedianCutQuantizer;

/**
 * Holds no state; the INTERP_* and ALPHA_* codes at the end are the shared vocabulary that the
 * public enforce and quantize methods take and pass down to the private helpers.
 */
public class CvtOps
{

    /**
     * An image that is already an OpImage is returned as is; any other RenderedImage is passed
     * through the registered "wrapnull" operation, so the caller ends up with a JAI node either
     * way.
     */
    public static RenderedImage wrapOpImage(RenderedImage image)
    {
        if(!(image instanceof OpImage))
            image = JAI.create("wrapnull", image);
        return image;
    }

    /**
     * The JAI "crop" operation takes its rectangle as four floats and keeps the source's
     * coordinates, so cropping at (10, 20) yields an image whose minX and minY are 10 and 20;
     * homeImage then translates it by (-10, -20) so the result starts at the origin.
     */
    public static RenderedImage crop(RenderedImage image, int x, int y, int width, int height)
    {
        ParameterBlock block = new ParameterBlock();
        block.addSource(image);
        block.add((float)x);
        block.add((float)y);
        block.add((float)width);
        block.add((float)height);
        return homeImage(JAI.create("crop", block));
    }

    /**
     * Reduces the angle to the range [0, 360) before choosing a path: -90 % 360 is -90, and one
     * pass of the loop adds 360 to give 270, while 450 becomes 90. An angle of 0 or 360 is not one
     * of the three right angles, so it takes the interpolated path with a zero angle.
     */
    public static RenderedImage rotate(RenderedImage image, float angle)
    {
        for(angle %= 360F; angle < 0.0F;)
        {
            angle += 360F;
        }

        if(angle != 90F && angle != 180F && angle != 270F)
        {
            // Palette and low-depth gray images are first expanded to direct samples, because
            // bilinear interpolation of palette indices would blend unrelated palette entries into
            // meaningless colours.
            image = enforceDirect(image);
            // Converts degrees to radians for the JAI "rotate" operation, for example 45 degrees
            // becomes about 0.785.
            angle = (float)((Math.PI * (double)angle) / 180D);
            ParameterBlock block = new ParameterBlock();
            block.addSource(image);
            // The rotation centre is the origin (0, 0), so the rotated bounds can extend to
            // negative coordinates; homeImage on the next lines moves them back to start at zero.
            block.add(0.0F).add(0.0F);
            block.add(angle);
            // Interpolation code 1 is JAI's bilinear interpolation.
            block.add(Interpolation.getInstance(1));
            return homeImage(JAI.create("rotate", block));
        } else
        {
            // Right angles are done losslessly by transposing
            TransposeType type = angle != 90F ? angle != 180F ? TransposeDescriptor.ROTATE_270 : TransposeDescriptor.ROTATE_180 : TransposeDescriptor.ROTATE_90;
            // Transposing moves whole pixels and needs no interpolation, so palette images keep
            // their colour model on this path and need no enforceDirect.
            return JAI.create("transpose", image, type);
        }
    }

    /**
     * The flip flag turns the image upside down and the mirror flag swaps left and right; both
     * together equal a half turn, so ROTATE_180 is used instead of two transposes. With neither
     * flag set the source is returned untouched.
     */
    public static RenderedImage flipAndMirror(RenderedImage image, boolean flip, boolean mirror)
    {
        if(flip || mirror)
        {
            TransposeType type;
            if(flip && mirror)
                type = TransposeDescriptor.ROTATE_180;
            else
            if(flip)
                type = TransposeDescriptor.FLIP_VERTICAL;
            else
                type = TransposeDescriptor.FLIP_HORIZONTAL;
            return JAI.create("transpose", image, type);
        } else
        {
            return image;
        }
    }

    /**
     * Applies a per-band power curve with exponent 1/gamma through a lookup table. A one-element
     * gammas array applies to every colour band; otherwise gammas[band] is used, so an RGB image
     * needs at least three values. Monochrome images are returned unchanged, and palette images
     * are handed to gammaCorrectLUT so only their palette is changed.
     */
    public static RenderedImage gammaCorrect(RenderedImage image, float gammas[])
    {
        if(ImgUtils.colorModelIsMonochrome(image.getColorModel()))
            return image;
        if(image.getColorModel() instanceof IndexColorModel)
            return gammaCorrectLUT(image, gammas);
        // The size of band 0 is taken to hold for every band and fixes the table length: 8-bit
        // samples give 256 entries and 16-bit samples give 65536.
        int sampleSize = image.getSampleModel().getSampleSize(0);
        int tableSize = 1 << sampleSize;
        short numBands = (short)image.getSampleModel().getNumBands();
        short colorBands = numBands;
        boolean hasAlphaBand = false;
        // Since && binds tighter than ||, a two-band image (gray plus alpha) always counts as
        // having alpha, while a four-band image counts only when its colour model reports alpha;
        // the alpha band is taken to be the last one and is left out of the colour bands.
        if(numBands == 2 || numBands == 4 && image.getColorModel().hasAlpha())
        {
            hasAlphaBand = true;
            colorBands--;
        }
        LookupTableJAI lookupTable = null;
        if(sampleSize == 8)
        {
            // A row is allocated for every band, alpha included, because JAI's lookup needs one
            // row per band or a single row for all; the colour rows are filled by initGammaMap and
            // the alpha row is filled below.
            byte table[][] = new byte[numBands][tableSize];
            for(int band = 0; band < colorBands; band++)
            {
                // With gammas {2.2} every band reads index 0; with {1.8, 2.2, 2.0} the green band
                // reads 2.2.
                int gammaIndex = gammas.length != 1 ? band : 0;
                // For gamma 2.0 the exponent is 0.5, so input 64 maps to 255 * sqrt(64 / 255) +
                // 0.5 = 128.25, stored as 128, brightening the midtones.
                initGammaMap(1.0F / gammas[gammaIndex], table[band]);
            }

            if(hasAlphaBand)
            {
                // Alpha band passes through unchanged
                for(int n = 0; n < tableSize; n++)
                    table[numBands - 1][n] = (byte)n;

            }
            // Byte tables start at offset 0, so sample value n reads entry n of its band's row.
            lookupTable = new LookupTableJAI(table);
        } else
        if(sampleSize == 16)
        {
            short table[][] = new short[numBands][tableSize];
            for(int band = 0; band < colorBands; band++)
            {
                int gammaIndex = gammas.length != 1 ? band : 0;
                initGammaMap(1.0F / gammas[gammaIndex], table[band]);
            }

            if(hasAlphaBand)
            {
                for(int n = 0; n < tableSize; n++)
                    table[numBands - 1][n] = (short)n;

            }
            // The second argument marks the short data as unsigned, so 16-bit samples from 0 to
            // 65535 index the table directly and entries above 32767 are read as large positive
            // values.
            lookupTable = new LookupTableJAI(table, true);
        } else
        {
            // Any sample size other than 8 or 16, such as 1, 4 or 32 bits, is rejected.
            throw new RuntimeImgException("Cannot gamma correct " + sampleSize + " bit samples", 716);
        }
        return JAI.create("lookup", image, lookupTable);
    }

    /**
     * Corrects the palette rather than the pixels: the red, green and blue palette entries are
     * passed through a 256-entry gamma map and the pixel indices stay the same, so the work is
     * proportional to the palette size, not the image size.
     */
    private static RenderedImage gammaCorrectLUT(RenderedImage image, float gammas[])
    {
        if(!(image.getColorModel() instanceof IndexColorModel))
            throw new RuntimeImgException(719);
        IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
        int mapSize = colorModel.getMapSize();
        // Rows 0, 1 and 2 hold reds, greens and blues; alpha is read separately, and only when the
        // palette carries a full alpha table, because it must not be gamma corrected.
        byte palette[][] = new byte[3][mapSize];
        colorModel.getReds(palette[0]);
        colorModel.getGreens(palette[1]);
        colorModel.getBlues(palette[2]);
        byte alphas[] = null;
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
        {
            alphas = new byte[mapSize];
            colorModel.getAlphas(alphas);
        }
        byte gammaMap[] = null;
        // A start value of -1 can never equal an accepted gamma, since gammas at or below zero are
        // rejected below, so the first band always builds the map.
        double gamma = -1D;
        for(int band = 0; band < palette.length; band++)
        {
            int gammaIndex = gammas.length != 1 ? band : 0;
            // Rebuild the map only when the gamma changes
            if(gamma != (double)gammas[gammaIndex])
            {
                gamma = gammas[gammaIndex];
                // A gamma of zero or less is rejected before 1.0 / gamma is taken, which for zero
                // would give an infinite exponent.
                if(gamma <= 0.0D)
                    throw new RuntimeImgException(555);
                // The previous map array is passed back in, so the 256-byte buffer is allocated
                // once and overwritten when a later band uses a different gamma.
                gammaMap = initGammaMap(1.0D / gamma, gammaMap);
            }
            for(int entry = 0; entry < palette[band].length; entry++)
                palette[band][entry] = gammaMap[palette[band][entry] & 0xff];

        }

        IndexColorModel newModel = null;
        // A palette with a full alpha table keeps its original alphas; otherwise the new model
        // carries over the transparent pixel index, which IndexColorModel reports as -1 when there
        // is none.
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
        {
            newModel = new IndexColorModel(colorModel.getPixelSize(), mapSize, palette[0], palette[1], palette[2], alphas);
        } else
        {
            int transparentPixel = colorModel.getTransparentPixel();
            newModel = new IndexColorModel(colorModel.getPixelSize(), mapSize, palette[0], palette[1], palette[2], transparentPixel);
        }
        // The image is paired with the rebuilt colour model through "setlayout", leaving the pixel
        // indices as they were.
        return JAI.create("setlayout", image, newModel);
    }

    /**
     * Fills map[i] with 255 * (i / 255)^exponent rounded to the nearest integer, allocating a
     * 256-entry array when none is given. An exponent of 1 gives the identity map, and every
     * exponent above 0 keeps 0 at 0 and 255 at 255. Only the first 256 entries are written, which
     * matches the table length that gammaCorrect uses for 8-bit samples.
     */
    private static byte[] initGammaMap(double exponent, byte map[])
    {
        if(map == null)
            map = new byte[256];
        for(int i = 0; i < 256; i++)
        {
            int value = (int)(255D * Math.pow((double)i / 255D, exponent) + 0.5D);
            // Clamps the rounded value so it never exceeds the largest byte sample value.
            if(value > 255)
                value = 255;
            // Values from 128 to 255 are stored as negative Java bytes; the & 0xff keeps the low
            // eight bits, which is how both the lookup tables and the palette code above read them
            // back as unsigned.
            map[i] = (byte)(value & 0xff);
        }

        return map;
    }

    /**
     * The 16-bit counterpart of the byte map: map[i] = 65535 * (i / 65535)^exponent, rounded, over
     * 65536 entries, allocating the array when none is given.
     */
    private static short[] initGammaMap(double exponent, short map[])
    {
        if(map == null)
            map = new short[0x10000];
        for(int i = 0; i < 0x10000; i++)
        {
            int value = (int)(65535D * Math.pow((double)i / 65535D, exponent) + 0.5D);
            if(value > 65535)
                value = 65535;
            // Values above 32767 wrap to negative shorts; gammaCorrect builds its table with the
            // unsigned flag, so they are read back as 32768 to 65535.
            map[i] = (short)(value & 0xffff);
        }

        return map;
    }

    /**
     * Stretches each colour band linearly so that samples between a low and a high limit fill the
     * whole range. One or three parameters are percentages to clip, split evenly between the dark
     * and the bright end; two parameters are a single low/high pair for all bands, and any other
     * count is read as a pair per band, six for RGB. Monochrome images are returned unchanged, and
     * palette images have only their palette changed by contrastEnhanceLUT.
     */
    public static RenderedImage contrastEnhance(RenderedImage image, float params[])
    {
        if(ImgUtils.colorModelIsMonochrome(image.getColorModel()))
            return image;
        if(image.getColorModel() instanceof IndexColorModel)
            return contrastEnhanceLUT(image, params);
        // One or three values are percentages; otherwise low/high pairs
        boolean percent = params.length == 1 || params.length == 3;
        int sampleSize = image.getSampleModel().getSampleSize(0);
        int tableSize = 1 << sampleSize;
        short numBands = (short)image.getSampleModel().getNumBands();
        short colorBands = numBands;
        boolean hasAlphaBand = false;
        if(numBands == 2 || numBands == 4 && image.getColorModel().hasAlpha())
        {
            hasAlphaBand = true;
            colorBands--;
        }
        LookupTableJAI lookupTable = null;
        if(sampleSize == 8)
        {
            byte table[][] = new byte[numBands][tableSize];
            for(int band = 0; band < colorBands; band++)
            {
                int low;
                int high;
                if(percent)
                {
                    // A percentage p clips p/2 percent at each end: for p = 10, low = (int)(255 *
                    // 0.05) = 12 and high = 255 - 12 = 243.
                    int paramIndex = params.length != 1 ? band : 0;
                    low = (int)(255F * (params[paramIndex] / 100F / 2.0F));
                    high = 255 - low;
                } else
                {
                    // Two parameters serve every band; otherwise band 2 reads params[4] and
                    // params[5] as its low and high limits.
                    int paramIndex = params.length != 2 ? band * 2 : 0;
                    low = (int)params[paramIndex];
                    high = (int)params[paramIndex + 1];
                }
                // Each colour band gets its own map even when the limits repeat; only the palette
                // variant reuses a map.
                initContrastMap(low, high, table[band]);
            }

            if(hasAlphaBand)
            {
                for(int n = 0; n < tableSize; n++)
                    table[numBands - 1][n] = (byte)n;

            }
            lookupTable = new LookupTableJAI(table);
        } else
        if(sampleSize == 16)
        {
            short table[][] = new short[numBands][tableSize];
            for(int band = 0; band < colorBands; band++)
            {
                int low;
                int high;
                if(percent)
                {
                    int paramIndex = params.length != 1 ? band : 0;
                    // On the 16-bit scale the same 10 percent gives low = (int)(65535 * 0.05) =
                    // 3276 and high = 62259.
                    low = (int)(65535F * (params[paramIndex] / 100F / 2.0F));
                    high = 65535 - low;
                } else
                {
                    int paramIndex = params.length != 2 ? band * 2 : 0;
                    low = (int)params[paramIndex];
                    // Explicit pairs are used as given, so on 16-bit images they must be stated on
                    // the 0 to 65535 scale.
                    high = (int)params[paramIndex + 1];
                }
                initContrastMap(low, high, table[band]);
            }

            if(hasAlphaBand)
            {
                for(int n = 0; n < tableSize; n++)
                    table[numBands - 1][n] = (short)n;

            }
            // Unsigned short data, as in gammaCorrect, so 16-bit samples above 32767 index the
            // upper half of the table.
            lookupTable = new LookupTableJAI(table, true);
        } else
        {
            throw new RuntimeImgException("Cannot contrast enhance " + sampleSize + " bit samples", 716);
        }
        return JAI.create("lookup", image, lookupTable);
    }

    /**
     * Applies the same low/high stretch to the red, green and blue palette entries instead of the
     * pixels. Palette entries are always 8-bit, so percentages are measured on the 0 to 255 scale
     * whatever the pixel depth.
     */
    private static RenderedImage contrastEnhanceLUT(RenderedImage image, float params[])
    {
        if(!(image.getColorModel() instanceof IndexColorModel))
            throw new RuntimeImgException(719);
        boolean percent = params.length == 1 || params.length == 3;
        IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
        int mapSize = colorModel.getMapSize();
        byte palette[][] = new byte[3][mapSize];
        colorModel.getReds(palette[0]);
        colorModel.getGreens(palette[1]);
        colorModel.getBlues(palette[2]);
        byte alphas[] = null;
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
        {
            alphas = new byte[mapSize];
            colorModel.getAlphas(alphas);
        }
        byte contrastMap[] = null;
        // The previous limits; they are compared with each band's limits to decide whether
        // contrastMap must be rebuilt.
        int lastLow = Integer.MIN_VALUE;
        int lastHigh = Integer.MAX_VALUE;
        for(int band = 0; band < palette.length; band++)
        {
            int low;
            int high;
            if(percent)
            {
                int paramIndex = params.length != 1 ? band : 0;
                low = (int)(255F * (params[paramIndex] / 100F / 2.0F));
                high = 255 - low;
            } else
            {
                int paramIndex = params.length != 2 ? band * 2 : 0;
                low = (int)params[paramIndex];
                high = (int)params[paramIndex + 1];
            }
            // Rebuild the map only when the limits change
            if(lastLow != low || lastHigh != high)
            {
                lastLow = low;
                lastHigh = high;
                // The existing map array is passed back in and overwritten, so the 256-byte buffer
                // is allocated once.
                contrastMap = initContrastMap(low, high, contrastMap);
            }
            for(int entry = 0; entry < palette[band].length; entry++)
                palette[band][entry] = contrastMap[palette[band][entry] & 0xff];

        }

        IndexColorModel newModel = null;
        // Alpha is preserved exactly as in gammaCorrectLUT: a full alpha table is copied,
        // otherwise the transparent pixel index is kept.
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
        {
            newModel = new IndexColorModel(colorModel.getPixelSize(), mapSize, palette[0], palette[1], palette[2], alphas);
        } else
        {
            int transparentPixel = colorModel.getTransparentPixel();
            newModel = new IndexColorModel(colorModel.getPixelSize(), mapSize, palette[0], palette[1], palette[2], transparentPixel);
        }
        return JAI.create("setlayout", image, newModel);
    }

    /**
     * Builds a 256-entry linear stretch in which low maps to 0 and high to 255. The slope is 255 /
     * (high - low), and the offset 255 - slope * high makes offset + high * slope exactly 255. For
     * low 12 and high 243 the slope is about 1.104 and the offset about -13.25, so input 128
     * becomes (int)128.05 = 128. Inputs at or below low give 0 and inputs at or above high give
     * 255.
     */
    private static byte[] initContrastMap(int low, int high, byte map[])
    {
        if(map == null)
            map = new byte[256];
        double slope = 255D / (double)(high - low);
        double offset = 255D - slope * (double)high;
        for(int i = 0; i < 256; i++)
        {
            int value;
            if(i <= low)
                value = 0;
            else
            if(i >= high)
                value = 255;
            else
                value = (int)(offset + (double)i * slope);
            // Results from 128 to 255 are kept as their low eight bits in a signed byte and read
            // back unsigned by the lookup.
            map[i] = (byte)(value & 0xff);
        }

        return map;
    }

    /**
     * The 16-bit counterpart: low maps to 0 and high to 65535 over a 65536-entry table, built from
     * the same slope and offset formulas.
     */
    private static short[] initContrastMap(int low, int high, short map[])
    {
        if(map == null)
            map = new short[0x10000];
        double slope = 65535D / (double)(high - low);
        double offset = 65535D - slope * (double)high;
        for(int i = 0; i < 0x10000; i++)
        {
            int value;
            if(i <= low)
                value = 0;
            else
            if(i >= high)
                value = 65535;
            else
                value = (int)(offset + (double)i * slope);
            // Values above 32767 wrap to negative shorts and are read back unsigned through the
            // table's unsigned flag.
            map[i] = (short)(value & 0xffff);
        }

        return map;
    }

    /**
     * Resizes to an exact width and height. The "im_tparams" property chooses the quality hints,
     * the interpolation and one of three strategies: repeated shrinking by at most one half, an
     * integer Gaussian-filtered subsample followed by a scale, or a single scale. Each strategy
     * ends with one scale that lands exactly on the target size, and the result is then moved to
     * the origin.
     */
    private static RenderedImage scaleXandY(RenderedImage image, int targetWidth, int targetHeight)
    {
        if(targetWidth <= 0 || targetHeight <= 0)
            throw new RuntimeImgException("invalid scale target size (" + targetWidth + "," + targetHeight + ")", 502);
        // Border extender code 1 is JAI's copy extender, which repeats edge pixels so that
        // interpolation and filter kernels near the border read real colours instead of zeros.
        RenderingHints hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(1));
        // The quality hints are added only when the sharp field of "im_tparams" is on; otherwise
        // only the border extender is set.
        if(getTParamsField(image, CvtCommand.TPARAMS_SCALE_SHARP_HINT) == CvtCommand.TPARAMS_SCALE_SHARP_ON)
        {
            hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        }
        Interpolation interpolation;
        // The interpolation field picks a JAI type: 0 is nearest neighbour, 2 is bicubic and 3 is
        // the second bicubic variant; any other value, including an image without "im_tparams",
        // falls back to 1, which is bilinear.
        switch(getTParamsField(image, CvtCommand.TPARAMS_SCALE_INTERP))
        {
        default:
            interpolation = Interpolation.getInstance(1);
            break;

        case CvtCommand.TPARAMS_SCALE_INTERP_NEAREST:
            interpolation = Interpolation.getInstance(0);
            break;

        case CvtCommand.TPARAMS_SCALE_INTERP_BICUBIC1:
            interpolation = Interpolation.getInstance(2);
            break;

        case CvtCommand.TPARAMS_SCALE_INTERP_BICUBIC2:
            interpolation = Interpolation.getInstance(3);
            break;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The overall factors, for example 1000 to 300 pixels gives 0.3, decide whether a
        // multi-step path is needed.
        float xScale = (float)targetWidth / (float)width;
        float yScale = (float)targetHeight / (float)height;
        // The iterative path is taken only when at least one axis shrinks below half. getTParams
        // compares the masked bits without shifting them down, unlike getTParamsField.
        if((xScale < 0.5F || yScale < 0.5F) && getTParams(image, CvtCommand.TPARAMS_SCALE_SPEED) == CvtCommand.TPARAMS_SCALE_SPEED_ITERATIVE)
        {
            // Shrink in steps of at most one half each
            ParameterBlock block = new ParameterBlock();
            // The block follows the JAI "scale" layout: source, x scale, y scale, x and y
            // translation, interpolation; the two scale values are replaced before each use.
            block.addSource(image);
            block.add(xScale);
            block.add(yScale);
            block.add(0.0F);
            block.add(0.0F);
            block.add(interpolation);
            float stepX = 1.0F;
            float stepY = 1.0F;
            // An axis that keeps its size uses factor 1. For 1000 to 300 the first step is 0.5,
            // giving 500, and the loop then applies 300 / 500 = 0.6 to reach 300; 800 to 240 runs
            // the same way through 400.
            if(width != targetWidth)
            {
                if((float)targetWidth / (float)width >= 0.5F)
                    stepX = (float)targetWidth / (float)width;
                else
                    stepX = 0.5F;
            }
            if(height != targetHeight)
            {
                if((float)targetHeight / (float)height >= 0.5F)
                    stepY = (float)targetHeight / (float)height;
                else
                    stepY = 0.5F;
            }
            block.setSource(image, 0);
            block.set(stepX, 0);
            block.set(stepY, 1);
            image = JAI.create("scale", block, hints);
            int currentWidth = image.getWidth();
            int currentHeight = image.getHeight();
            // Each pass chains a new scale onto the previous result and shrinks only the axes that
            // are still too large, by their exact remaining ratio or by one half, whichever is
            // larger.
            while(currentWidth > targetWidth || currentHeight > targetHeight) 
            {
                float nextX = 1.0F;
                float nextY = 1.0F;
                if(currentWidth > targetWidth)
                {
                    if((float)targetWidth / (float)currentWidth >= 0.5F)
                        nextX = (float)targetWidth / (float)currentWidth;
                    else
                        nextX = 0.5F;
                }
                if(currentHeight > targetHeight)
                {
                    if((float)targetHeight / (float)currentHeight >= 0.5F)
                        nextY = (float)targetHeight / (float)currentHeight;
                    else
                        nextY = 0.5F;
                }
                block.setSource(image, 0);
                block.set(nextX, 0);
                block.set(nextY, 1);
                image = JAI.create("scale", block, hints);
                // Stop when a step no longer shrinks the image
                if(image.getWidth() == currentWidth && image.getHeight() == currentHeight)
                    break;
                currentWidth = image.getWidth();
                currentHeight = image.getHeight();
            }
        } else
        if(getTParams(image, CvtCommand.TPARAMS_SCALE_SPEED) == CvtCommand.TPARAMS_SCALE_SPEED_FILTER)
        {
            // Integer subsample factors come from truncated division: 1000 to 300 gives 3, so the
            // filtered subsample reduces the width by about a third of its size in one step.
            int xFactor = width / targetWidth;
            int yFactor = height / targetHeight;
            // A target larger than the source gives a factor of 0; clamping it to 1 leaves that
            // axis unsampled and lets the final scale enlarge it.
            if(xFactor <= 0)
                xFactor = 1;
            if(yFactor <= 0)
                yFactor = 1;
            if(xFactor > 1 || yFactor > 1)
            {
                ParameterBlock subsampleBlock = new ParameterBlock();
                subsampleBlock.addSource(image);
                subsampleBlock.add(xFactor);
                subsampleBlock.add(yFactor);
                // The Gaussian half-kernel, sized from the larger factor, smooths the image before
                // samples are dropped so that detail finer than the new pixel spacing does not
                // alias; nearest interpolation is given for the subsample step.
                subsampleBlock.add(getSeparableGaussianKernel(xFactor, yFactor));
                subsampleBlock.add(Interpolation.getInstance(0));
                image = JAI.create("filteredsubsample", subsampleBlock, hints);
                xScale *= xFactor;
                yScale *= yFactor;
            }
        }
        // The size is read again because any of the steps above may have left it close to, but not
        // exactly at, the target; for example about 333 pixels after subsampling by 3 needs a
        // further scale of about 0.9 to reach 300.
        width = image.getWidth();
        height = image.getHeight();
        if(targetWidth != width || targetHeight != height)
        {
            xScale = (float)targetWidth / (float)width;
            yScale = (float)targetHeight / (float)height;
            ParameterBlock finalBlock = new ParameterBlock();
            finalBlock.addSource(image);
            finalBlock.add(xScale);
            finalBlock.add(yScale);
            finalBlock.add(0.0F);
            finalBlock.add(0.0F);
            finalBlock.add(interpolation);
            image = JAI.create("scale", finalBlock, hints);
        }
        // homeImage translates the result back to the origin only if its bounds do not already
        // start at (0, 0).
        return homeImage(image);
    }

    /**
     * Runs JAI's unsharp mask with a 3x3 kernel chosen by kernelType, 1 for the four-neighbour
     * kernel and 2 for the eight-neighbour kernel, and gain controls how strongly the difference
     * is added back. The hints ask for bicubic, high-quality rendering and repeat the edge pixels
     * at the border.
     */
    static RenderedImage sharpen(RenderedImage image, int kernelType, float gain)
    {
        RenderingHints hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(1));
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        // Both kernels sum to 1 (4 - 3 and 8 - 7), so a flat area passes through the kernel
        // unchanged and contributes no extra sharpening.
        float fourNeighbour[] = {
            0.0F, 1.0F, 0.0F, 1.0F, -3F, 1.0F, 0.0F, 1.0F, 0.0F
        };
        float eightNeighbour[] = {
            1.0F, 1.0F, 1.0F, 1.0F, -7F, 1.0F, 1.0F, 1.0F, 1.0F
        };
        KernelJAI kernel = null;
        switch(kernelType)
        {
        case 1:
            kernel = new KernelJAI(3, 3, fourNeighbour);
            break;

        case 2:
            kernel = new KernelJAI(3, 3, eightNeighbour);
            break;
        }
        ParameterBlock block = new ParameterBlock();
        block.addSource(image);
        block.add(kernel);
        // The gain is boxed as a Float, the parameter class the unsharp mask operation expects.
        block.add(new Float(gain));
        return JAI.create("unsharpmask", block, hints);
    }

    /**
     * Builds half of a symmetric Gaussian filter for JAI "filteredsubsample": element 0 is the
     * centre tap and element n is the tap at distance n on either side. The size is the larger
     * factor rounded up to odd, the radius is half of one less than that, and sigma is half the
     * radius. For factor 3 the radius is 1 and sigma 0.5, giving raw taps 0.798 and 0.108 that
     * normalize to about 0.787 and 0.1065, so 0.787 + 2 * 0.1065 is 1.
     */
    private static final float[] getSeparableGaussianKernel(int xFactor, int yFactor)
    {
        int size = xFactor <= yFactor ? yFactor : xFactor;
        if((size & 1) == 0)
            size++;
        int radius = (size - 1) / 2;
        float sigma = (float)radius / 2.0F;
        float variance = sigma * sigma;
        // sqrt(2 pi) * sigma is the usual Gaussian normalizer; it cancels out when the taps are
        // divided by their sum below.
        float norm = (float)Math.sqrt(6.2831853071795862D) * sigma;
        float kernel[] = new float[radius + 1];
        float sum = 0.0F;
        for(int n = 0; n <= radius; n++)
        {
            float value = (float)Math.exp((-1F * (float)(n * n)) / (2.0F * variance)) / norm;
            kernel[n] = value;
            // Off-centre taps appear on both sides
            sum += n != 0 ? 2.0F * value : value;
        }

        for(int n = 0; n <= radius; n++)
        {
            // Dividing by the two-sided sum makes the full filter add up to 1, so flat areas keep
            // their brightness after filtering.
            kernel[n] = kernel[n] / sum;
        }

        return kernel;
    }

    /**
     * Passes the exact target size straight to scaleXandY.
     */
    public static RenderedImage scaleFixed(RenderedImage image, int width, int height)
    {
        return scaleXandY(image, width, height);
    }

    /**
     * Scales each dimension and rounds, with an exact half rounding down: 0.5 * 101 = 50.5, minus
     * 0.5 is 50, so the width is 50; 0.333 * 300 = 99.9, minus 0.5 is 99.4, whose ceiling is 100.
     */
    public static RenderedImage scaleFactors(RenderedImage image, float xScale, float yScale)
    {
        int width = (int)Math.ceil((xScale * (float)image.getWidth() - 0.5F) + 0.0F);
        int height = (int)Math.ceil((yScale * (float)image.getHeight() - 0.5F) + 0.0F);
        return scaleXandY(image, width, height);
    }

    /**
     * Fits the image inside a maxWidth by maxHeight box while keeping its aspect ratio: whichever
     * of width and height is relatively larger is set to the box size and the other is scaled by
     * the same ratio and rounded down. For example 1600x900 into 800x800 has the aspect 1.78,
     * which is above 1, so the width becomes 800 and the height floor(900 * 0.5) = 450.
     */
    public static RenderedImage scaleMax(RenderedImage image, int maxWidth, int maxHeight)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        if((float)width / (float)height > (float)maxWidth / (float)maxHeight)
        {
            height = (int)Math.floor(((float)height * ((float)maxWidth / (float)width)) + 0.0F);
            width = maxWidth;
        } else
        {
            width = (int)Math.floor(((float)width * ((float)maxHeight / (float)height)) + 0.0F);
            height = maxHeight;
        }
        return scaleXandY(image, width, height);
    }

    /**
     * Reduces an image to one bit per pixel. It first forces gray, expands samples below 8 bits,
     * cuts 16-bit samples to bytes, turns non-ramp gray palettes into direct gray and drops alpha,
     * so the final step always sees a single band of 8-bit gray. The "im_quantize_method" property
     * then chooses threshold, ordered dither or, by default, Floyd-Steinberg error diffusion.
     */
    public static RenderedImage enforceMonochrome(RenderedImage image)
    {
        if(!ImgUtils.colorModelIsGray(image.getColorModel()))
            image = forceGray(image);
        // An image that is already monochrome after gray forcing is returned without quantizing.
        if(ImgUtils.colorModelIsMonochrome(image.getColorModel()))
            return image;
        int method = CvtCommand.QUANTIZE_ERROR_DIFFUSION;
        Object quantizeMethod = image.getProperty("im_quantize_method");
        if(null != quantizeMethod && Image.UndefinedProperty != quantizeMethod)
            if(quantizeMethod.equals("ordered_dither"))
                method = CvtCommand.QUANTIZE_ORDERED_DITHER;
            else
            if(quantizeMethod.equals("threshold"))
                method = CvtCommand.QUANTIZE_THRESHOLD;
        // Samples below 8 bits are stretched to the full 8-bit range first so that the dither and
        // threshold steps work on 0 to 255 values.
        if(image.getColorModel().getPixelSize() < 8)
            image = expandGraySamples(image, 8);
        image = reduceToByteSamples(image);
        // A gray ramp palette already stores gray n at index n, so its indices can be used as gray
        // values; any other gray palette is converted to direct gray first.
        if(image.getColorModel() instanceof IndexColorModel)
            if(!ImgUtils.colorModelIsGrayRamp(image.getColorModel()))
                image = lutGrayToDirect(image);
        // Alpha bands are removed because the one-band dither and threshold outputs cannot hold
        // them.
        image = coerceAlpha(image, ALPHA_NONE);
        if(method == CvtCommand.QUANTIZE_THRESHOLD)
            return binarize(image);
        else
            return monochromeDither(image, method);
    }

    /**
     * Requires the threshold in "im_quantize_argument" as an Integer and throws when the property
     * is missing. JAI's binarize sets a pixel to 1 when its value is at or above the threshold and
     * to 0 otherwise.
     */
    private static RenderedImage binarize(RenderedImage image)
    {
        Object threshold = image.getProperty("im_quantize_argument");
        if(null == threshold || Image.UndefinedProperty == threshold)
            throw new RuntimeImgException(719);
        else
            return JAI.create("binarize", image, new Double(((Integer)threshold).intValue()));
    }

    /**
     * Dithers 8-bit gray down to a two-level colour cube, using Floyd-Steinberg error diffusion or
     * JAI's 4x4 single-band ordered-dither mask. The cube's two levels are copied at the cube's
     * adjusted offset into a two-entry gray palette, which becomes the 1-bit IndexColorModel of
     * the result.
     */
    private static RenderedImage monochromeDither(RenderedImage image, int method)
    {
        boolean errorDiffusion = method == CvtCommand.QUANTIZE_ERROR_DIFFUSION;
        ParameterBlock block = new ParameterBlock();
        ColorCube cube = ColorCube.createColorCube(DataBuffer.TYPE_BYTE, new int[] {
            2
        });
        block.addSource(image).add(cube);
        if(errorDiffusion)
            block.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
        else
            block.add(KernelJAI.DITHER_MASK_441);
        byte levels[] = new byte[2];
        int offset = cube.getAdjustedOffset();
        int numEntries = cube.getNumEntries();
        System.arraycopy(cube.getByteData(0), 0, levels, offset, numEntries);
        IndexColorModel colorModel = new IndexColorModel(1, levels.length, levels, levels, levels);
        // The sample model stores one byte per pixel for the single band, alongside the 1-bit
        // colour model.
        SampleModel sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, image.getWidth(), image.getHeight(), 1);
        RenderedOp result;
        if(errorDiffusion)
            result = JAI.create("errordiffusion", block, layoutRHints(colorModel, sampleModel));
        else
            result = JAI.create("ordereddither", block, layoutRHints(colorModel, sampleModel));
        return result;
    }

    /**
     * Converts to gray with the requested depth, pixel interpretation and alpha mode.
     * INTERP_UNSPEC is resolved from the source, and the alpha mode is lowered where the depth or
     * the source cannot carry alpha. The image is then forced to gray, its alpha is coerced, its
     * depth is expanded or quantized, and it is finally switched between palette and direct form
     * so that it matches the interpretation.
     */
    public static RenderedImage enforceGray(RenderedImage image, int depth, int interpretation, int alphaMode)
    {
        // An unspecified interpretation follows the source: palette images stay palette-based
        // unless the "pixel_interpretation" property says "direct", and every other image is
        // treated as direct.
        if(interpretation == INTERP_UNSPEC)
        {
            if(image.getColorModel() instanceof IndexColorModel)
            {
                interpretation = INTERP_LUT;
                Object property = image.getProperty("pixel_interpretation");
                if(Image.UndefinedProperty != property && null != property && property.equals("direct"))
                    interpretation = INTERP_DIRECT;
            } else
            {
                interpretation = INTERP_DIRECT;
            }
        }
        // When alpha is requested but the source has none, alpha is dropped, and any depth above 8
        // is lowered to 8, so a request for 16 bits becomes 8.
        if(alphaMode != ALPHA_NONE && ImgUtils.getAlphaType(image) == ALPHA_NONE)
        {
            alphaMode = ALPHA_NONE;
            if(depth > 8)
                depth = 8;
        }
        // Below 8 bits, and at 8 bits in direct form, there is only room for the gray sample
        // itself, so alpha is dropped.
        if(depth < 8)
            alphaMode = ALPHA_NONE;
        else
        if(depth == 8 && interpretation == INTERP_DIRECT)
            alphaMode = ALPHA_NONE;
        // An 8-bit palette result that keeps alpha is built from a source with more than three
        // bands by median-cut quantization with alpha, after reducing any source deeper than 32
        // bits to 32-bit RGBA; forceGray below then turns that palette gray.
        if(interpretation == INTERP_LUT && depth == 8 && alphaMode != ALPHA_NONE && ImgUtils.getAlphaType(image) != ALPHA_NONE && image.getSampleModel().getNumBands() > 3)
        {
            if(ImgUtils.imBitDepth(image) > 32)
                image = enforceRGB(image, 32, INTERP_LUT, ALPHA_ALL);
            if(ImgUtils.imBitDepth(image) == 32)
                image = MedianCutQuantizer.rgb32to8(image);
            else
                image = MedianCutQuantizer.rgb24to8(image);
        }
        // Gray forcing comes before alpha coercion and the depth changes, so the depth steps work
        // on gray samples with the final alpha layout.
        image = coerceAlpha(forceGray(image), alphaMode);
        int bitDepth = ImgUtils.imBitDepth(image);
        // For a palette interpretation the palette is enlarged; otherwise the gray samples are
        // stretched.
        if(depth > bitDepth)
            if(INTERP_LUT == interpretation && (image.getColorModel() instanceof IndexColorModel))
                image = expandLUT(image, depth);
            else
                image = expandGraySamples(image, depth);
        // Depth reduction goes through quantizeGray, which can only take the 16-bit gray plus
        // alpha route when alphaMode still asks for alpha.
        if(depth < bitDepth)
            image = quantizeGray(image, depth, alphaMode);
        // The last step only changes the form: direct gray becomes a ramp palette for INTERP_LUT,
        // and a gray palette becomes direct samples for INTERP_DIRECT.
        if(INTERP_LUT == interpretation && !(image.getColorModel() instanceof IndexColorModel))
            image = directGrayToLUT(image);
        else
        if(INTERP_DIRECT == interpretation && (image.getColorModel() instanceof IndexColorModel))
            image = lutGrayToDirect(image);
        return image;
    }

    /**
     * Turns colour into gray by luma weighting. A palette image keeps its indices and gets a gray
     * palette, with alpha or the transparent pixel preserved; a direct image with three or more
     * bands is band-combined into 8-bit gray, plus a gray alpha band when it had a fourth band.
     * Images that are already gray are returned unchanged, and so are non-gray images with fewer
     * than three bands.
     */
    static RenderedImage forceGray(RenderedImage image)
    {
        if(ImgUtils.colorModelIsGray(image.getColorModel()))
            return image;
        int numBands = ImgUtils.getExpandedNumBands(image);
        if(image.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
            boolean hasAlpha = ImgUtils.getAlphaType(colorModel) == ALPHA_FULL;
            byte palette[][] = new byte[hasAlpha ? 4 : 3][colorModel.getMapSize()];
            colorModel.getReds(palette[0]);
            colorModel.getGreens(palette[1]);
            colorModel.getBlues(palette[2]);
            if(hasAlpha)
                colorModel.getAlphas(palette[3]);
            byte gray[] = new byte[colorModel.getMapSize()];
            // Luma weights per ITU-R BT.601
            for(int entry = 0; entry < gray.length; entry++)
                gray[entry] = (byte)(((palette[0][entry] & 0xff) * 299 + (palette[1][entry] & 0xff) * 587 + (palette[2][entry] & 0xff) * 114) / 1000);

            IndexColorModel grayModel = null;
            if(hasAlpha)
                grayModel = new IndexColorModel(colorModel.getPixelSize(), gray.length, gray, gray, gray, palette[3]);
            else
                grayModel = new IndexColorModel(colorModel.getPixelSize(), gray.length, gray, gray, gray, colorModel.getTransparentPixel());
            image = JAI.create("setlayout", image, grayModel);
        } else
        if(numBands >= 3)
        {
            // A band-combine matrix has one column per source band plus a constant column; for
            // RGBA it is 2x5, where row 0 weights R, G and B, and row 1 copies band 3 as alpha.
            int outBands = numBands <= 3 ? 1 : 2;
            double matrix[][] = new double[outBands][numBands + 1];
            matrix[0][0] = 0.299D;
            matrix[0][1] = 0.587D;
            matrix[0][2] = 0.114D;
            if(numBands > 3)
                matrix[1][3] = 1.0D;
            ParameterBlock block = new ParameterBlock();
            block.addSource(image).add(matrix);
            ColorModel colorModel = image.getColorModel();
            ColorModel grayModel = null;
            int bits[];
            if(outBands == 1)
                bits = (new int[] {
                    8
                });
            else
                bits = (new int[] {
                    8, 8
                });
            // The gray model copies the source's alpha, premultiplication and transparency
            // settings, so a translucent RGBA source stays translucent.
            grayModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), bits, colorModel.hasAlpha(), colorModel.isAlphaPremultiplied(), colorModel.getTransparency(), DataBuffer.TYPE_BYTE);
            RenderingHints hints = layoutRHints(grayModel, null);
            image = JAI.create("bandcombine", block, hints);
        }
        return image;
    }

    /**
     * Stretches gray samples to a wider bit depth with a lookup of n * (2^bits - 1) /
     * (2^sampleSize - 1): going from 4 to 8 bits maps 5 to 85 and 15 to 255. Palette images are
     * converted to direct gray first, and if that already gives enough bits no lookup is applied.
     */
    static RenderedImage expandGraySamples(RenderedImage image, int bits)
    {
        int sampleSize = ImgUtils.sampleSize(image);
        // Even without stretching, a palette image is still converted to direct gray, so callers
        // always receive direct samples.
        if(sampleSize >= bits)
        {
            if(image.getColorModel() instanceof IndexColorModel)
                image = lutGrayToDirect(image);
            return image;
        }
        if(image.getColorModel() instanceof IndexColorModel)
        {
            image = lutGrayToDirect(image);
            sampleSize = ImgUtils.sampleSize(image);
            if(sampleSize >= bits)
                return image;
        }
        LookupTableJAI lookupTable = null;
        int numBands = image.getSampleModel().getNumBands();
        int transferType;
        if(bits <= 8)
        {
            byte table[][] = new byte[numBands][256];
            // Only the first 2^sampleSize entries are filled; higher entries stay 0, since samples
            // of that size never reach them.
            for(int n = 0; n < 1 << sampleSize; n++)
                table[0][n] = (byte)((n * ((1 << bits) - 1)) / ((1 << sampleSize) - 1));

            // Every band, an alpha band included, gets the same stretch, so alpha is widened to
            // the same range as gray.
            for(int band = 1; band < numBands; band++)
                System.arraycopy(table[0], 0, table[band], 0, table[0].length);

            lookupTable = new LookupTableJAI(table);
            transferType = DataBuffer.TYPE_BYTE;
        } else
        if(bits == 16)
        {
            short table[][] = new short[numBands][0x10000];
            for(int n = 0; n < table[0].length; n++)
                table[0][n] = (short)((n * ((1 << bits) - 1)) / ((1 << sampleSize) - 1));

            for(int band = 1; band < numBands; band++)
                System.arraycopy(table[0], 0, table[band], 0, table[0].length);

            lookupTable = new LookupTableJAI(table, true);
            transferType = DataBuffer.TYPE_USHORT;
        } else
        {
            throw new RuntimeImgException("Cannot expand gray samples to " + bits + " bits", 716);
        }
        ColorModel colorModel = image.getColorModel();
        int componentBits[] = new int[numBands];
        for(int band = 0; band < componentBits.length; band++)
            componentBits[band] = bits;

        // The output model declares bits per band and keeps the source's alpha flags; 16-bit
        // results use unsigned short storage.
        ComponentColorModel grayModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), componentBits, colorModel.hasAlpha(), colorModel.isAlphaPremultiplied(), colorModel.getTransparency(), transferType);
        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(lookupTable);
        RenderingHints hints = layoutRHints(grayModel, null);
        RenderedOp result = JAI.create("lookup", block, hints);
        if(bits >= 8)
        {
            result = JAI.create("forcecomponent", result, hints);
        }
        return result;
    }

    /**
     * Reduces gray to at most depth bits and returns a palette image. Images at or below depth are
     * returned unchanged. A 16-bit image going to 8 bits with alpha takes a median-cut route
     * through RGB; otherwise the first band of direct gray is divided into 2^depth equal steps
     * that index an evenly spaced gray palette.
     */
    static RenderedImage quantizeGray(RenderedImage image, int depth, int alphaMode)
    {
        if(!ImgUtils.colorModelIsGray(image.getColorModel()))
            throw new RuntimeImgException(719);
        int bitDepth = ImgUtils.imBitDepth(image);
        if(bitDepth <= depth)
            return image;
        // This route copies gray into RGB, quantizes to an 8-bit palette with alpha, then makes
        // the palette gray again and applies the alpha mode.
        if(depth == 8 && alphaMode != ALPHA_NONE && ImgUtils.imBitDepth(image) == 16)
        {
            RenderedImage quantized = copyGrayToRGB(image);
            quantized = MedianCutQuantizer.rgb32to8(quantized);
            quantized = forceGray(quantized);
            quantized = coerceAlpha(quantized, alphaMode);
            return quantized;
        }
        RenderedImage direct = enforceDirect(image);
        // Only the gray band is quantized; an alpha band is dropped here.
        if(direct.getSampleModel().getNumBands() > 1)
            direct = JAI.create("bandselect", direct, new int[] {
                0
            });
        bitDepth = ImgUtils.imBitDepth(direct);
        int levels = 1 << depth;
        int inputSize = 1 << bitDepth;
        // Shift binds weaker than subtraction, so this is 1 << (bitDepth - depth): from 8 to 4
        // bits the step is 16 and there are 16 levels.
        int step = 1 << bitDepth - depth;
        byte indexTable[] = new byte[inputSize];
        // With a step of 16, input 200 falls into index 12.
        for(int n = 0; n < inputSize; n++)
            indexTable[n] = (byte)(n / step);

        LookupTableJAI lookupTable = new LookupTableJAI(indexTable);
        byte palette[] = new byte[levels];
        // Levels are spread over 0 to 255, so index 12 of 16 shows gray 12 * 255 / 15 = 204.
        for(int n = 0; n < levels; n++)
            palette[n] = (byte)((n * 255) / (levels - 1));

        IndexColorModel colorModel = new IndexColorModel(depth, levels, palette, palette, palette);
        ParameterBlock block = new ParameterBlock();
        block.addSource(direct).add(lookupTable);
        return JAI.create("lookup", block, layoutRHints(colorModel, null));
    }

    /**
     * Turns a gray palette image into direct gray samples. Non-palette images are returned as is,
     * and non-gray palettes are rejected. A 4-bit ramp palette, or an 8-bit ramp with no alpha,
     * needs only a new colour model; other palettes are mapped through a lookup from index to gray
     * value (the red entries), with an alpha band added from the palette's alpha table or its
     * transparent pixel.
     */
    static RenderedImage lutGrayToDirect(RenderedImage image)
    {
        RenderedImage result = null;
        ColorModel colorModel = image.getColorModel();
        if(!(colorModel instanceof IndexColorModel))
            return image;
        if(!ImgUtils.colorModelIsGray(colorModel))
            throw new RuntimeImgException(719);
        int bitDepth = ImgUtils.imBitDepth(image);
        IndexColorModel indexModel = (IndexColorModel)colorModel;
        // Packed sample layouts, such as 1, 2 or 4 bits per pixel packed into bytes, are converted
        // to one sample per element first so that the lookup can read the indices.
        if(!(image.getSampleModel() instanceof ComponentSampleModel))
            image = JAI.create("forcecomponent", image);
        if(bitDepth == 4)
        {
            RenderedImage opaque = coerceAlpha(image, ALPHA_NONE);
            ColorModel grayModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), (new int[] {
                4
            }), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            if(ImgUtils.colorModelIsGrayRamp(indexModel))
                return JAI.create("setlayout", opaque, grayModel);
            byte grays[] = new byte[256];
            indexModel.getReds(grays);
            // Palette grays from 0 to 255 are divided by 16 to fit 4-bit samples, so 255 becomes
            // 15 and 128 becomes 8.
            for(int n = 0; n < grays.length; n++)
                grays[n] = (byte)((grays[n] & 0xff) / 16);

            RenderedImage relabeled = JAI.create("setlayout", opaque, grayModel);
            RenderedImage mapped = JAI.create("lookup", relabeled, new LookupTableJAI(grays));
            result = JAI.create("setlayout", mapped, grayModel, new ComponentSampleModel(DataBuffer.TYPE_BYTE, mapped.getWidth(), mapped.getHeight(), 1, mapped.getWidth(), (new int[] {
                0
            })));
        } else
        {
            ColorModel grayModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), (new int[] {
                8
            }), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            // A ramp palette without alpha already has gray n at index n, so only the colour model
            // changes.
            if(ImgUtils.getAlphaType(indexModel) == ALPHA_NONE && ImgUtils.colorModelIsGrayRamp(indexModel))
                result = JAI.create("setlayout", image, grayModel);
            else
            {
                boolean hasAlpha = ImgUtils.getAlphaType(indexModel) != ALPHA_NONE;
                byte table[][] = new byte[hasAlpha ? 2 : 1][256];
                indexModel.getReds(table[0]);
                if(ImgUtils.getAlphaType(indexModel) == ALPHA_FULL)
                {
                    indexModel.getAlphas(table[1]);
                } else
                {
                    // A single transparent index becomes an alpha row that is 255 (stored as -1)
                    // for every entry and 0 for that one index.
                    if(indexModel.getTransparentPixel() != -1)
                    {
                        for(int n = 0; n < table[1].length; n++)
                            table[1][n] = -1;

                        table[1][indexModel.getTransparentPixel()] = 0;
                    }
                }
                RenderedImage relabeled = JAI.create("setlayout", image, grayModel);
                RenderedImage mapped = JAI.create("lookup", relabeled, new LookupTableJAI(table));
                ColorModel resultModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), hasAlpha ? new int[] {
                    8, 8
                } : new int[] {
                    8, 8
                }, hasAlpha, indexModel.isAlphaPremultiplied(), hasAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                // The pixel-interleaved layout uses a stride of width times the number of bands,
                // with offsets 0 and 1 when alpha is present.
                result = JAI.create("setlayout", mapped, resultModel, new ComponentSampleModel(DataBuffer.TYPE_BYTE, mapped.getWidth(), mapped.getHeight(), table.length, mapped.getWidth() * table.length, hasAlpha ? new int[] {
                    0, 1
                } : new int[] {
                    0
                }));
            }
        }
        return result;
    }

    /**
     * Wraps direct gray in an identity palette of 2^bitDepth entries where index n shows gray n,
     * so the pixel values stay the same and only the form changes. Extra bands such as alpha are
     * dropped first; palette images are returned unchanged and non-gray images are rejected.
     */
    static RenderedImage directGrayToLUT(RenderedImage image)
    {
        ColorModel colorModel = image.getColorModel();
        if(!ImgUtils.colorModelIsGray(colorModel))
            throw new RuntimeImgException(719);
        if(colorModel instanceof IndexColorModel)
            return image;
        if(image.getSampleModel().getNumBands() > 1)
        {
            image = JAI.create("bandselect", image, new int[] {
                0
            });
            colorModel = image.getColorModel();
        }
        int bitDepth = ImgUtils.imBitDepth(colorModel);
        byte ramp[] = new byte[1 << bitDepth];
        for(int n = 0; n < ramp.length; n++)
            ramp[n] = (byte)n;

        IndexColorModel indexModel = new IndexColorModel(bitDepth, ramp.length, ramp, ramp, ramp);
        return JAI.create("setlayout", image, indexModel);
    }

    /**
     * Copies the gray band into red, green and blue, and appends band 1 as alpha when the source
     * has full alpha. Each output band keeps the sample size of band 0 and the source's transfer
     * type. Palette sources are expanded through their palette instead.
     */
    static RenderedImage copyGrayToRGB(RenderedImage image)
    {
        if(image.getColorModel() instanceof IndexColorModel)
            return expandLUTtoDiscreteRGB(image);
        int bandIndices[] = null;
        int bits[] = null;
        int bandOffsets[] = null;
        if(ImgUtils.getAlphaType(image) == ALPHA_FULL)
        {
            bandIndices = new int[] {
                0, 0, 0, 1
            };
            bits = new int[4];
            bandOffsets = new int[4];
        } else
        {
            bandIndices = new int[] {
                0, 0, 0
            };
            bits = new int[3];
            bandOffsets = new int[3];
        }
        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(bandIndices);
        for(int n = 0; n < bits.length; n++)
        {
            bits[n] = image.getSampleModel().getSampleSize(0);
            bandOffsets[n] = n;
        }

        ColorModel colorModel = image.getColorModel();
        ComponentColorModel rgbModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), bits, colorModel.hasAlpha(), colorModel.isAlphaPremultiplied(), colorModel.getTransparency(), colorModel.getTransferType());
        image = JAI.create("copyband", block, layoutRHints(rgbModel, null));
        return image;
    }

    /**
     * Makes a direct image with at most three bands: a palette is first expanded into R, G, B (and
     * alpha), then anything beyond three bands, such as alpha, is dropped.
     */
    static RenderedImage selectThreeBands(RenderedImage image)
    {
        if(image.getColorModel() instanceof IndexColorModel)
            image = expandLUTtoDiscreteRGB(image);
        if(ImgUtils.getExpandedNumBands(image) > 3)
        {
            image = JAI.create("bandselect", image, new int[] {
                0, 1, 2
            });
        }
        return image;
    }

    /**
     * Cuts samples wider than 8 bits to 8 bits by keeping the top byte; images of 8 bits or less
     * are returned unchanged. The output model keeps the source's colour space and alpha flags and
     * has 8 bits per band.
     */
    static RenderedImage reduceToByteSamples(RenderedImage image)
    {
        int sampleSize = image.getSampleModel().getSampleSize(0);
        if(sampleSize <= 8)
            return image;
        int bits[] = new int[image.getSampleModel().getNumBands()];
        for(int band = 0; band < bits.length; band++)
            bits[band] = 8;

        ColorModel colorModel = image.getColorModel();
        ColorModel byteModel = new ComponentColorModel(colorModel.getColorSpace(), bits, colorModel.hasAlpha(), colorModel.isAlphaPremultiplied(), colorModel.getTransparency(), DataBuffer.TYPE_BYTE);
        // Keep the high byte of each 16-bit sample
        byte table[] = new byte[0x10000];
        // For example the 16-bit sample 0xABCD becomes 0xAB.
        for(int n = 0; n < table.length; n++)
            table[n] = (byte)(n >> 8 & 0xff);

        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(new LookupTableJAI(table));
        return JAI.create("lookup", block, layoutRHints(byteModel, null));
    }

    /**
     * Converts to RGB at a requested depth and alpha mode. Depths of 8 and below must be palette
     * images and deeper ones must be direct; an explicit interpretation that conflicts with the
     * depth is rejected. Gray and non-RGB sources are brought into RGB, then the depth is raised
     * or lowered and the palette or direct form is matched, recursing when a step leaves a
     * different depth. coerceAlpha runs last.
     */
    public static RenderedImage enforceRGB(RenderedImage image, int depth, int interpretation, int alphaMode)
    {
        int resolvedInterpretation = INTERP_LUT;
        if(depth <= 8)
        {
            if(INTERP_DIRECT == interpretation)
                throw new RuntimeImgException("Invalid depth & pixel interpretation", 719);
            resolvedInterpretation = INTERP_LUT;
        } else
        {
            if(INTERP_LUT == interpretation)
                throw new RuntimeImgException("Invalid depth & pixel interpretation", 719);
            resolvedInterpretation = INTERP_DIRECT;
        }
        // With no source alpha, a depth above 24 drops the alpha share: 32 bits becomes 32 * 3 / 4
        // = 24.
        if(alphaMode != ALPHA_NONE && ImgUtils.getAlphaType(image) == ALPHA_NONE)
        {
            alphaMode = ALPHA_NONE;
            if(depth > 24)
                depth = depth * 3 / 4;
        }
        // At 24 bits there is no room beyond three 8-bit colours, and below 8 bits there is no
        // alpha palette support here, so alpha is dropped.
        if(depth < 8)
            alphaMode = ALPHA_NONE;
        else
        if(depth == 24)
            alphaMode = ALPHA_NONE;
        int colorSpaceType = image.getColorModel().getColorSpace().getType();
        if(colorSpaceType == ColorSpace.TYPE_GRAY)
        {
            // Gray headed for a palette without alpha becomes an 8-bit ramp palette; gray that
            // must keep alpha, or is headed for direct form, is copied into RGB bands.
            if(resolvedInterpretation == INTERP_LUT && (ImgUtils.getAlphaType(image) == ALPHA_NONE || alphaMode == ALPHA_NONE))
                image = directGrayToLUT(reduceToByteSamples(image));
            else
                image = copyGrayToRGB(image);
        } else
        if(colorSpaceType != ColorSpace.TYPE_RGB)
        {
            // Other colour spaces such as CMYK are converted to opaque 8-bit sRGB.
            ColorModel rgbModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), (new int[] {
                8, 8, 8
            }), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            image = JAI.create("colorconvert", image, rgbModel);
        }
        int bitDepth = ImgUtils.imBitDepth(image);
        // A greater depth widens the palette for palette output; for direct output it expands a
        // palette or gray image to RGB, or trims an existing direct image to three bands.
        if(depth > bitDepth)
            if(INTERP_LUT == resolvedInterpretation)
                image = expandLUT(image, depth);
            else
            if(image.getColorModel() instanceof IndexColorModel)
                image = expandLUTtoDiscreteRGB(image);
            else
            if(ImgUtils.colorModelIsGray(image.getColorModel()))
                image = copyGrayToRGB(image);
            else
                image = selectThreeBands(image);
        else
        if(depth < bitDepth)
        {
            // bitDepth still holds the depth from before reduceToByteSamples, so a 48-bit source
            // is cut to 24-bit bytes and the recursive call measures it again.
            if(bitDepth > 32)
                image = reduceToByteSamples(image);
            if(bitDepth > 32)
                image = enforceRGB(image, depth, resolvedInterpretation, alphaMode);
            else
            if(depth < 16)
                image = quantizeRGB(image, depth, alphaMode);
            else
                image = selectThreeBands(image);
        } else
        if((resolvedInterpretation == INTERP_LUT) != (image.getColorModel() instanceof IndexColorModel))
            if(resolvedInterpretation == INTERP_LUT && ImgUtils.colorModelIsGray(image.getColorModel()))
            {
                image = directGrayToLUT(image);
            } else
            {
                image = selectThreeBands(image);
                if(depth != ImgUtils.imBitDepth(image))
                    image = enforceRGB(image, depth, resolvedInterpretation, alphaMode);
            }
        image = coerceAlpha(image, alphaMode);
        return image;
    }

    /**
     * Widens a palette to 2^depth entries without changing pixel values. getReds and the other
     * getters copy only the existing entries, so going from 4 to 8 bits keeps 16 colours and
     * leaves 240 black entries that no pixel uses. The full alpha table or the transparent pixel
     * is carried over.
     */
    static RenderedImage expandLUT(RenderedImage image, int depth)
    {
        int bitDepth = ImgUtils.imBitDepth(image);
        if(depth > bitDepth && (image.getColorModel() instanceof IndexColorModel))
        {
            IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
            // The pixels are converted to one sample per element before the wider palette is
            // attached, so a packed 4-bit layout does not stay tied to a 4-bit model.
            RenderedOp component = JAI.create("forcecomponent", image);
            int mapSize = 1 << depth;
            byte reds[] = new byte[mapSize];
            colorModel.getReds(reds);
            byte greens[] = new byte[mapSize];
            colorModel.getGreens(greens);
            byte blues[] = new byte[mapSize];
            colorModel.getBlues(blues);
            IndexColorModel newModel = null;
            if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
            {
                byte alphas[] = new byte[mapSize];
                colorModel.getAlphas(alphas);
                newModel = new IndexColorModel(depth, mapSize, reds, greens, blues, alphas);
            } else
            {
                int transparentPixel = colorModel.getTransparentPixel();
                newModel = new IndexColorModel(depth, mapSize, reds, greens, blues, transparentPixel);
            }
            return JAI.create("setlayout", component, newModel);
        } else
        {
            return image;
        }
    }

    /**
     * Replaces palette indices with their colours through a lookup, producing R, G, B and, when
     * the palette has alpha, an alpha band. Non-palette images and gray palettes with fewer than
     * three expanded bands are returned unchanged.
     */
    public static RenderedImage expandLUTtoDiscreteRGB(RenderedImage image)
    {
        if(!(image.getColorModel() instanceof IndexColorModel))
            return image;
        int numBands = ImgUtils.getExpandedNumBands(image);
        if(numBands < 3)
            return image;
        IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
        // A transparent pixel adds a fourth band so that transparency survives as alpha.
        if(colorModel.getTransparentPixel() != -1 && numBands == 3)
            numBands++;
        byte table[][] = new byte[numBands][colorModel.getMapSize()];
        colorModel.getReds(table[0]);
        colorModel.getGreens(table[1]);
        colorModel.getBlues(table[2]);
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
            colorModel.getAlphas(table[3]);
        else
        if(ImgUtils.getAlphaType(colorModel) == ALPHA_PIXEL)
        {
            // For a single transparent index the alpha row is opaque (255, stored as -1)
            // everywhere except that index.
            for(int n = 0; n < table[3].length; n++)
                table[3][n] = -1;

            table[3][colorModel.getTransparentPixel()] = 0;
        }
        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(new LookupTableJAI(table));
        RenderedOp result = JAI.create("lookup", block);
        return result;
    }

    /**
     * Adjusts alpha to the requested mode; ALPHA_ALL leaves any alpha as it is. Palette images are
     * converted between full alpha tables, a single transparent index and no alpha. Direct images
     * change only when ALPHA_NONE is requested, in which case four or more bands keep the first
     * three and two bands keep the first; otherwise direct images are returned unchanged.
     */
    static RenderedImage coerceAlpha(RenderedImage image, int alphaMode)
    {
        if(alphaMode == ALPHA_ALL)
            return image;
        RenderedImage result = image;
        if(image.getColorModel() instanceof IndexColorModel)
        {
            IndexColorModel colorModel = (IndexColorModel)image.getColorModel();
            // A palette without alpha is returned unchanged, even when alpha is requested.
            if(ImgUtils.getAlphaType(colorModel) == ALPHA_NONE)
                return image;
            if(alphaMode == ALPHA_FULL && ImgUtils.getAlphaType(colorModel) == ALPHA_PIXEL)
            {
                // Turn the transparent pixel into a full alpha table
                int transparentPixel = colorModel.getTransparentPixel();
                int mapSize = colorModel.getMapSize();
                byte reds[] = new byte[mapSize];
                colorModel.getReds(reds);
                byte greens[] = new byte[mapSize];
                colorModel.getGreens(greens);
                byte blues[] = new byte[mapSize];
                colorModel.getBlues(blues);
                byte alphas[] = new byte[mapSize];
                for(int n = 0; n < alphas.length; n++)
                    alphas[n] = -1;

                // The transparent index gets alpha 0 and every other entry 255.
                alphas[transparentPixel] = 0;
                IndexColorModel alphaModel = new IndexColorModel(colorModel.getPixelSize(), reds.length, reds, greens, blues, alphas);
                result = JAI.create("setlayout", result, alphaModel);
            } else
            if(alphaMode == ALPHA_PIXEL && ImgUtils.getAlphaType(colorModel) == ALPHA_FULL)
            {
                // Reduce the alpha table to a single transparent pixel
                int mapSize = colorModel.getMapSize();
                byte reds[] = new byte[mapSize];
                colorModel.getReds(reds);
                byte greens[] = new byte[mapSize];
                colorModel.getGreens(greens);
                byte blues[] = new byte[mapSize];
                colorModel.getBlues(blues);
                byte alphas[] = new byte[mapSize];
                colorModel.getAlphas(alphas);
                int firstTransparent = -1;
                byte remap[] = null;
                // Only fully transparent entries count: with alpha 0 at indices 3 and 7, index 3
                // is kept and remap[7] becomes 3. Partly transparent entries end up opaque under
                // the single-index model.
                for(int n = 0; n < alphas.length; n++)
                    if(alphas[n] == 0)
                    {
                        if(firstTransparent == -1)
                            firstTransparent = n;
                        else
                        {
                            if(null == remap)
                            {
                                remap = new byte[mapSize];
                                for(int m = 0; m < remap.length; m++)
                                    remap[m] = (byte)m;

                            }
                            remap[n] = (byte)firstTransparent;
                        }
                    }

                if(null != remap)
                {
                    int bits[] = {
                        result.getSampleModel().getSampleSize(0)
                    };
                    // The image is relabeled as plain gray so the lookup rewrites raw index values
                    // instead of palette colours.
                    result = JAI.create("setlayout", result, new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE));
                    result = JAI.create("lookup", result, new LookupTableJAI(remap));
                }
                // firstTransparent stays -1 when no entry is fully transparent, and the new model
                // then has no transparent pixel.
                IndexColorModel pixelModel = new IndexColorModel(colorModel.getPixelSize(), reds.length, reds, greens, blues, firstTransparent);
                result = JAI.create("setlayout", result, pixelModel);
            } else
            if(ImgUtils.getAlphaType(colorModel) != alphaMode)
            {
                byte reds[] = new byte[colorModel.getMapSize()];
                byte greens[] = new byte[colorModel.getMapSize()];
                byte blues[] = new byte[colorModel.getMapSize()];
                colorModel.getReds(reds);
                colorModel.getGreens(greens);
                colorModel.getBlues(blues);
                // The remaining case, a palette with alpha being asked for ALPHA_NONE, rebuilds
                // the palette without any alpha.
                IndexColorModel opaqueModel = new IndexColorModel(colorModel.getPixelSize(), reds.length, reds, greens, blues);
                result = JAI.create("setlayout", result, opaqueModel);
            }
        } else
        if(alphaMode == ALPHA_NONE)
        {
            int numBands = ImgUtils.getExpandedNumBands(image);
            if(numBands > 3)
                result = selectThreeBands(result);
            else
            if(numBands == 2)
                result = JAI.create("bandselect", result, new int[] {
                    0
                });
        }
        return result;
    }

    /**
     * Reduces RGB to a palette of at most 8 bits; a source already at the requested depth is
     * returned unchanged and depths above 8 are rejected. Sources deeper than 32 bits are first
     * converted to 32-bit direct RGB, palettes are expanded to direct colours, and depths of 5 to
     * 8 bits use the 8-bit quantizer while depths up to 4 use the 4-bit one.
     */
    public static RenderedImage quantizeRGB(RenderedImage image, int depth, int alphaMode)
    {
        ColorModel colorModel = image.getColorModel();
        if(ImgUtils.imBitDepth(image) == depth)
            return image;
        if(depth > 8)
            throw new RuntimeImgException(719);
        RenderedImage source = image;
        if(ImgUtils.imBitDepth(image) > 32)
            source = enforceRGB(image, 32, INTERP_DIRECT, alphaMode);
        RenderedImage result = expandLUTtoDiscreteRGB(source);
        if(depth > 4)
            result = rgb8Quantize(result, alphaMode);
        else
            result = rgb4Quantize(result);
        return result;
    }

    /**
     * Translates the image by (-minX, -minY) so that its bounds start at (0, 0); an image already
     * there is returned unchanged.
     */
    static RenderedImage homeImage(RenderedImage image)
    {
        int minX = image.getMinX();
        int minY = image.getMinY();
        if(0 == minX && 0 == minY)
            return image;
        ParameterBlock block = new ParameterBlock();
        block.addSource(image);
        block.add((float)(-minX)).add((float)(-minY));
        image = JAI.create("translate", block);
        return image;
    }

    /**
     * Produces direct samples: gray images are expanded to at least 8-bit direct gray, and other
     * palette images are expanded to RGB. Direct colour images are returned unchanged.
     */
    static RenderedImage enforceDirect(RenderedImage image)
    {
        if(ImgUtils.colorModelIsGray(image.getColorModel()))
            image = expandGraySamples(image, 8);
        else
        if(image.getColorModel() instanceof IndexColorModel)
            image = expandLUTtoDiscreteRGB(image);
        return image;
    }

    /**
     * Quantizes RGB to an 8-bit palette. For "median_cut" the alpha mode is applied first, and an
     * image with full alpha goes through the 32-bit quantizer while any other uses the 24-bit one
     * with a spatial flag from "im_tparams"; the argument defaults to 1. Otherwise alpha is
     * dropped and the image is dithered onto JAI's 4x9x6 byte colour cube, by Floyd-Steinberg
     * error diffusion or, for "ordered_dither", a three-band ordered mask.
     */
    private static RenderedImage rgb8Quantize(RenderedImage image, int alphaMode)
    {
        boolean errorDiffusion = true;
        Object quantizeMethod = image.getProperty("im_quantize_method");
        if(null != quantizeMethod && Image.UndefinedProperty != quantizeMethod)
        {
            // The quantize method must be a String; a property of another type throws a
            // ClassCastException here.
            String method = (String)quantizeMethod;
            if(method.equals("median_cut"))
            {
                int argument = 1;
                Object quantizeArgument = image.getProperty("im_quantize_argument");
                if(null != quantizeArgument && Image.UndefinedProperty != quantizeArgument)
                    argument = ((Integer)quantizeArgument).intValue();
                boolean spatial = getTParamsField(image, CvtCommand.TPARAMS_QUANTIZE_SPEED) == CvtCommand.TPARAMS_QUANTIZE_SPEED_ACCURATE;
                image = coerceAlpha(image, alphaMode);
                if(ImgUtils.getAlphaType(image) == ALPHA_FULL)
                {
                    return MedianCutQuantizer.rgb32to8(image, argument);
                } else
                {
                    return MedianCutQuantizer.rgb24to8(image, spatial, argument);
                }
            }
            if(method.equals("ordered_dither"))
                errorDiffusion = false;
        }
        image = coerceAlpha(image, ALPHA_NONE);
        ParameterBlock block = new ParameterBlock();
        ColorCube cube = ColorCube.BYTE_496;
        byte reds[] = new byte[256];
        byte greens[] = new byte[256];
        byte blues[] = new byte[256];
        block.addSource(image).add(cube);
        if(errorDiffusion)
            block.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
        else
            block.add(KernelJAI.DITHER_MASK_443);
        // The cube's 216 colours are copied into the 256-entry palette at the cube's adjusted
        // offset, and the entries outside that span stay black.
        int offset = cube.getAdjustedOffset();
        int numEntries = cube.getNumEntries();
        System.arraycopy(cube.getByteData(0), 0, reds, offset, numEntries);
        System.arraycopy(cube.getByteData(1), 0, greens, offset, numEntries);
        System.arraycopy(cube.getByteData(2), 0, blues, offset, numEntries);
        IndexColorModel colorModel = new IndexColorModel(8, reds.length, reds, greens, blues);
        SampleModel sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, image.getWidth(), image.getHeight(), 1);
        RenderedOp result;
        if(errorDiffusion)
            result = JAI.create("errordiffusion", block, layoutRHints(colorModel, sampleModel));
        else
            result = JAI.create("ordereddither", block, layoutRHints(colorModel, sampleModel));
        return result;
    }

    /**
     * Quantizes RGB to a 4-bit palette. "median_cut" drops alpha and uses the median-cut 4-bit
     * quantizer; every other method, "ordered_dither" included, drops alpha and applies
     * Floyd-Steinberg error diffusion onto a 2x3x2 colour cube.
     */
    private static RenderedImage rgb4Quantize(RenderedImage image)
    {
        Object quantizeMethod = image.getProperty("im_quantize_method");
        if(null != quantizeMethod && Image.UndefinedProperty != quantizeMethod)
        {
            String method = (String)quantizeMethod;
            if(method.equals("median_cut"))
            {
                int argument = 1;
                Object quantizeArgument = image.getProperty("im_quantize_argument");
                if(null != quantizeArgument && Image.UndefinedProperty != quantizeArgument)
                    argument = ((Integer)quantizeArgument).intValue();
                // The spatial flag defaults to true when the image has no "im_tparams" property;
                // when the property exists the quantize speed field decides.
                boolean spatial = true;
                Object tparams = image.getProperty("im_tparams");
                if(null != tparams && Image.UndefinedProperty != tparams)
                {
                    spatial = getTParamsField(image, CvtCommand.TPARAMS_QUANTIZE_SPEED) == CvtCommand.TPARAMS_QUANTIZE_SPEED_ACCURATE;
                }
                image = coerceAlpha(image, ALPHA_NONE);
                image = MedianCutQuantizer.rgb24to4(image, spatial, argument);
                return image;
            }
        }
        RenderedImage opaque = coerceAlpha(image, ALPHA_NONE);
        ParameterBlock block = new ParameterBlock();
        ColorCube cube = ColorCube.createColorCube(DataBuffer.TYPE_BYTE, new int[] {
            2, 3, 2
        });
        block.addSource(opaque).add(cube);
        block.add(KernelJAI.ERROR_FILTER_FLOYD_STEINBERG);
        // The cube's 12 colours fill part of a 16-entry palette placed at the cube's adjusted
        // offset; the other entries stay black.
        byte reds[] = new byte[16];
        byte greens[] = new byte[16];
        byte blues[] = new byte[16];
        int offset = cube.getAdjustedOffset();
        int numEntries = cube.getNumEntries();
        System.arraycopy(cube.getByteData(0), 0, reds, offset, numEntries);
        System.arraycopy(cube.getByteData(1), 0, greens, offset, numEntries);
        System.arraycopy(cube.getByteData(2), 0, blues, offset, numEntries);
        IndexColorModel colorModel = new IndexColorModel(4, reds.length, reds, greens, blues);
        RenderingHints hints = layoutRHints(colorModel, null);
        RenderedImage result = JAI.create("errordiffusion", block, hints);
        return result;
    }

    /**
     * Wraps an ImageLayout with whichever of the colour and sample models are non-null as the JAI
     * image-layout hint, so that an operation produces the given models instead of ones derived
     * from its source.
     */
    private static RenderingHints layoutRHints(ColorModel colorModel, SampleModel sampleModel)
    {
        ImageLayout layout = new ImageLayout();
        if(colorModel != null)
            layout.setColorModel(colorModel);
        if(sampleModel != null)
            layout.setSampleModel(sampleModel);
        return new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
    }

    /**
     * Returns the "im_tparams" bits under the mask without shifting them down, or 0 when the
     * property is absent. The property must be an Integer.
     */
    private static int getTParams(RenderedImage image, int mask)
    {
        int value = 0;
        Object tparams = image.getProperty("im_tparams");
        if(null != tparams && Image.UndefinedProperty != tparams)
            value = ((Integer)tparams).intValue() & mask;
        return value;
    }

    /**
     * Returns the masked "im_tparams" bits shifted down to bit 0, or 0 when the property is absent
     * or the bits are clear: for mask 0x30 and a property value of 0x20 the lowest mask bit is bit
     * 4, so the result is 2. Only mask bits below 24 are searched; a mask whose lowest bit is
     * higher yields 0.
     */
    private static int getTParamsField(RenderedImage image, int mask)
    {
        int value = 0;
        Object tparams = image.getProperty("im_tparams");
        if(null != tparams && Image.UndefinedProperty != tparams)
        {
            value = ((Integer)tparams).intValue() & mask;
            if(value == 0)
                return 0;
            // Shift the field down to its lowest mask bit
            int shift = 0;
            do
            {
                if(shift >= 24)
                    return 0;
                if((mask >>> shift & 1) == 1)
                {
                    value >>>= shift;
                    break;
                }
                shift++;
            } while(true);
        }
        return value;
    }

    /**
     * Convolves with the given kernel, repeating the edge pixels so that the border is filtered
     * against real image data.
     */
    static RenderedImage convolveOp(RenderedImage image, KernelJAI kernel)
    {
        RenderingHints hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(1));
        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(kernel);
        return JAI.create("convolve", block, hints);
    }

    /**
     * Runs JAI's unsharp mask with a caller-supplied kernel and gain, with a copy border; JAI
     * matches operation names without regard to case, so "unSharpMask" names the same operation
     * that sharpen uses.
     */
    static RenderedImage unsharpOp(RenderedImage image, KernelJAI kernel, float gain)
    {
        RenderingHints hints = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(1));
        ParameterBlock block = new ParameterBlock();
        block.addSource(image).add(kernel).add(gain);
        return JAI.create("unSharpMask", block, hints);
    }

    /**
     * Builds a separable Gaussian of 2 * radius + 1 taps with weights exp(-x^2 / radius^2),
     * normalized to sum 1, and uses the same taps horizontally and vertically with the key element
     * at the centre. For radius 1 the raw taps are 0.368, 1 and 0.368, which normalize to about
     * 0.212, 0.576 and 0.212.
     */
    static KernelJAI getGaussianKernel(int radius)
    {
        int size = 2 * radius + 1;
        float inverseVariance = 1.0F / (float)(radius * radius);
        float kernel[] = new float[size];
        float sum = 0.0F;
        for(int n = 0; n < size; n++)
        {
            float x = n - radius;
            float value = (float)Math.exp(-x * x * inverseVariance);
            sum += kernel[n] = value;
        }

        float scale = 1.0F / sum;
        for(int n = 0; n < size; n++)
            kernel[n] *= scale;

        return new KernelJAI(size, size, radius, radius, kernel, kernel);
    }

    /**
     * Band-combines four source bands (a, b, c, d) into (d - a, d - b, d - c), then
     * colour-converts the result to opaque 8-bit sRGB with a sample model made by that colour
     * model, so the output is a three-band byte image.
     */
    static RenderedImage convertYCCKtoRGB(RenderedImage image)
    {
        DebugPrinter.staticDebugPrint("Converting YCCK to RGB in convertYCCKtoRGB");
        double matrix[][] = {
            {
                -1D, 0.0D, 0.0D, 1.0D, 0.0D
            }, {
                0.0D, -1D, 0.0D, 1.0D, 0.0D
            }, {
                0.0D, 0.0D, -1D, 1.0D, 0.0D
            }
        };
        ParameterBlock block = new ParameterBlock();
        block.addSource(image);
        block.add(matrix);
        RenderedImage combined = JAI.create("bandcombine", block, null);
        ParameterBlock convertBlock = new ParameterBlock();
        ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        int bits[] = {
            8, 8, 8
        };
        ColorModel colorModel = new ComponentColorModel(colorSpace, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        convertBlock.addSource(combined);
        convertBlock.add(colorModel);
        RenderingHints hints = null;
        ImageLayout layout = new ImageLayout();
        SampleModel sampleModel = colorModel.createCompatibleSampleModel(combined.getWidth(), combined.getHeight());
        layout.setSampleModel(sampleModel);
        hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
        combined = JAI.create("colorconvert", convertBlock, hints);
        return combined;
    }

    /**
     * Pixel interpretation codes: INTERP_LUT for palette (indexed) pixels, INTERP_DIRECT for
     * samples that hold colour values, and INTERP_UNSPEC for letting enforceGray choose from the
     * source.
     */
    public static final int INTERP_LUT = 0;
    public static final int INTERP_DIRECT = 1;
    public static final int INTERP_UNSPEC = 2;
    /**
     * Alpha modes: ALPHA_FULL is an alpha value per palette entry or pixel, ALPHA_PIXEL is a
     * single transparent palette index, ALPHA_NONE is opaque, and ALPHA_ALL tells coerceAlpha to
     * keep whatever alpha the image has.
     */
    public static final int ALPHA_FULL = 0;
    public static final int ALPHA_PIXEL = 1;
    public static final int ALPHA_NONE = 2;
    public static final int ALPHA_ALL = 3;
}
