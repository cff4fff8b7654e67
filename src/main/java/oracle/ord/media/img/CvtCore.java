package oracle.ord.media.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.OrdTiledImage;
import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.codec.TIFFImageEncoder;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;

/**
 * The process command: decodes the source, applies the command's
 * operations in a fixed order and encodes the result into the output
 * stream, which it closes. Errors come out as ImgException, mapped as
 * MetaCore maps them.
 */
class CvtCore {
  /** Maps a MIME form to the fileFormat that the process command takes. */
  private static final String[][] MIME_FORMATS = {
    {"image/jpeg", "JFIF"}, {"image/jpg", "JFIF"}, {"image/pjpeg", "JFIF"},
    {"image/gif", "GIFF"}, {"image/png", "PNGF"}, {"image/bmp", "BMPF"},
    {"image/x-ms-bmp", "BMPF"}, {"image/vnd.wap.wbmp", "WBMP"}, {"image/tiff", "TIFF"},
    {"image/x-portable-anymap", "PNMF"}, {"image/x-portable-bitmap", "PBMF"},
    {"image/x-portable-graymap", "PGMF"}, {"image/x-portable-pixmap", "PPMF"},
    {"image/jp2", "JP2"}, {"image/pict", "PICT"}, {"image/x-targa", "TGAF"},
    {"image/x-cmu-raster", "RASF"}, {"image/x-ora-rpix", "RPIX"}};

  /** The process command runs client side unless inside the database's JVM. */
  static boolean isClientSide() {
    // This property decides which operations registerOps installs.
    return System.getProperty("oracle.jserver.version") == null;
  }

  /** Registers the codecs and the operations, once. */
  private static void init() {
    Codecs.registerCodecs(false);
    Operations.registerOps(isClientSide());
  }

  /**
   * Processes the source image with the command destType. sourceType
   * describes a headerless source; it is null or empty for an image with a
   * header.
   */
  static void Convert(SeekableStream in, OutputStream out, String sourceType, String destType)
      throws ImgException {
    try {
      init();
      // A non-empty sourceType marks a headerless source. Its format is then taken as "rpix" and
      // the data is not probed.
      boolean headerless = sourceType != null && sourceType.length() > 0;
      String srcFormat = headerless ? "rpix" : ImgUtils.getImageFormat(in);
      CvtCommand cmd = new CvtCommand(destType, srcFormat, sourceType);
      if (cmd.isOnlyPageOrganizationCommand()) {
        organizePages(in, out, cmd);
      } else {
        convert(in, out, cmd, destType, sourceType, false);
      }
      // The output is closed only on success. On failure it is left open.
      out.close();
    } catch (Throwable e) {
      // Every throwable, OutOfMemoryError included, reaches the caller as an ImgException.
      throw mapError(e);
    }
  }

  /**
   * Like Convert, but the source is read through OrdTiledImage and never
   * decoded whole: subsampled for a reducing scale, else in strips.
   */
  static void largeImageConvert(SeekableStream in, OutputStream out, String sourceType,
                                String destType) throws ImgException {
    OrdTiledImage tiled = null;
    try {
      init();
      String srcFormat = ImgUtils.getImageFormat(in);
      CvtCommand cmd = new CvtCommand(destType, srcFormat, sourceType);
      tiled = new OrdTiledImage(in, srcFormat);
      int w = tiled.getWidth();
      int h = tiled.getHeight();
      float xr = 1.0f;
      float yr = 1.0f;
      if (cmd.hasXScale || cmd.hasYScale) {
        // as scaleFactors would size it, then as a fixed scale
        cmd.xSize = (int) Math.ceil(cmd.xScale * w - 0.5f);
        cmd.ySize = (int) Math.ceil(cmd.yScale * h - 0.5f);
        // Clearing the factors makes process scale once, through scaleFixed, instead of applying
        // the factors again.
        cmd.hasXScale = cmd.hasYScale = false;
        cmd.hasFixedScale = true;
      }
      if (cmd.hasFixedScale) {
        // These ratios only choose the read path. For example, 4000 pixels wide scaled to 1000
        // gives 0.25.
        xr = (float) cmd.xSize / w;
        yr = (float) cmd.ySize / h;
      } else if (cmd.hasMaxScale) {
        xr = yr = Math.min((float) cmd.xSize / w, (float) cmd.ySize / h);
      }
      RenderedImage image;
      // Subsampling is used only when both ratios are at most half and there is no cut. Cut
      // coordinates are source pixels and would not fit a subsampled image. Every other case reads
      // full-size strips.
      if (!cmd.hasCut && xr <= 0.5f && yr <= 0.5f) {
        tiled.setTileParam(xr, yr);
        image = tiled.getTile();
      } else {
        tiled.setTileParam();
        image = new StripImage(tiled);
      }
      if ("tiff".equals(srcFormat)) {
        // OrdTiledImage's names of the TIFF compressions, as the command names them
        image = ImgUtils.setProperty(image, "compression", tiled.getTIFFCompression()
            .replace("CCITT_G3_1D", "HUFFMAN3").replace("CCITT_G3_2D", "FAX3")
            .replace("CCITT_G4_2D", "FAX4"));
      }
      cmd.adjustCvtOptions(image);
      encode(process(image, cmd), out, cmd);
      out.close();
    } catch (Throwable e) {
      throw mapError(e);
    } finally {
      // The tiled reader is released on failure as well.
      if (tiled != null) {
        tiled.dispose();
      }
    }
  }

  /**
   * Converts the source for a wireless device: to the file format of the
   * MIME form, at most (fitToWindow) or exactly width by height. The format
   * found in the data is used, and sourceFormat when none is found.
   */
  static void convertForWireless(SeekableStream in, int width, int height, boolean fitToWindow,
                                 String mimeForm, String sourceFormat, OutputStream out)
      throws ImgException {
    try {
      init();
      String srcFormat;
      try {
        srcFormat = ImgUtils.getImageFormat(in);
      } catch (ImgException e) {
        // Only error 705 with a sourceFormat given falls back to the stated format. Every other
        // error is rethrown.
        if (e.getErrorCode() != 705 || sourceFormat == null) {
          throw e;
        }
        srcFormat = Codecs.fileFormatToCodecName(sourceFormat);
      }
      String mime = mimeForm.trim().toLowerCase(Locale.US);
      // The default is the MIME subtype in upper case, so "image/xyz" gives "XYZ". The table
      // replaces it for the forms it lists.
      String format = mime.substring(mime.indexOf('/') + 1).toUpperCase(Locale.US);
      for (String[] mf : MIME_FORMATS) {
        if (mf[0].equals(mime)) {
          format = mf[1];
        }
      }
      // For example, fitting into 120 by 80 as image/png gives "maxScale=120 80 fileFormat=PNGF".
      String command = (fitToWindow ? "maxScale=" : "fixedScale=") + width + " " + height
          + " fileFormat=" + format;
      convert(in, out, new CvtCommand(command, srcFormat, null), command, null, true);
      out.close();
    } catch (Throwable e) {
      throw mapError(e);
    }
  }

  /**
   * Adds a text watermark to the image and writes it in the image's format.
   * log[0] receives Watermark's logging.
   */
  static void addTextWatermark(SeekableStream in, String text, OutputStream out,
                               String[] props, String[] log) throws ImgException {
    watermark(in, text, null, out, props, log);
  }

  /**
   * Adds the image in added to the image in as a watermark, and writes the
   * result in the base image's format. log[0] receives Watermark's logging.
   */
  static void addImageWatermark(SeekableStream in, SeekableStream added, OutputStream out,
                                String[] props, String[] log) throws ImgException {
    watermark(in, null, added, out, props, log);
  }

  private static void watermark(SeekableStream in, String text, SeekableStream added,
                                OutputStream out, String[] props, String[] log)
      throws ImgException {
    Watermark mark = null;
    try {
      init();
      String format = ImgUtils.getImageFormat(in);
      RenderedImage base = ImgUtils.decodeImage(in, format);
      mark = new Watermark(props);
      mark.setImage(base);
      if (added == null) {
        mark.setAddedText(text);
        mark.addText();
      } else {
        mark.setAddedImage(ImgUtils.decodeImage(added, ImgUtils.getImageFormat(added)));
        mark.addImage();
      }
      // The result is written in the base image's own format.
      String command = "fileFormat=" + Codecs.codecNameToFileFormat(format);
      CvtCommand cmd = new CvtCommand(command, format, null);
      RenderedImage result = mark.getImage();
      cmd.adjustCvtOptions(result);
      encode(result, out, cmd);
      out.close();
    } catch (Throwable e) {
      ImgException ie = mapError(e);
      // When Watermark was never built, log[0] gets the error message. Otherwise the finally block
      // sets Watermark's logging, on failure too.
      if (mark == null) {
        log[0] = ie.getMessage();
      }
      throw ie;
    } finally {
      if (mark != null) {
        log[0] = mark.getLogging();
      }
    }
  }

  /**
   * Decodes the page or pages the command asks for, processes each and
   * encodes them: every page into one TIFF when the output is TIFF.
   */
  private static void convert(SeekableStream in, OutputStream out, CvtCommand cmd,
                              String destType, String sourceType, boolean wireless)
      throws ImgException, IOException {
    ImageDecoder decoder = ImageCodec.createImageDecoder(cmd.inputFormat, in, cmd.decParam);
    // Without a page number this starts at page 0. With ALL_PAGES and output other than TIFF, only
    // page 0 is taken.
    boolean allPages = cmd.hasPageNum && cmd.pageNum == CvtCommand.ALL_PAGES;
    int first = cmd.hasPageNum && !allPages ? cmd.pageNum : 0;
    // every page goes into a TIFF; another format takes the first
    int count = allPages && cmd.outputFormat.equals("tiff") ? decoder.getNumPages() : 1;
    RenderedImage[] pages = new RenderedImage[count];
    CvtCommand[] cmds = new CvtCommand[count];
    for (int i = 0; i < count; i++) {
      // each page gets its own command, as each has its own content
      cmds[i] = i == 0 ? cmd : new CvtCommand(destType, cmd.inputFormat, sourceType);
      RenderedImage page = decode(decoder, first + i, cmd.inputFormat);
      if (wireless) {
        cmds[i].adjustCvtOptsForWireless(page);
      } else {
        cmds[i].adjustCvtOptions(page);
      }
      pages[i] = process(page, cmds[i]);
    }
    if (count > 1) {
      encodePages(pages, cmds, out);
    } else {
      encode(pages[0], out, cmd);
    }
  }

  private static RenderedImage decode(ImageDecoder decoder, int page, String format)
      throws ImgException {
    RenderedImage image;
    try {
      image = decoder.decodeAsRenderedImage(page);
    } catch (IllegalArgumentException e) {
      // Codec failures map as follows: a bad argument to 702, a carried ImgException as it is,
      // anything else to 703.
      throw new ImgException(702, e);
    } catch (RuntimeImgException e) {
      throw e.getImgException();
    } catch (Exception e) {
      // any other failure of the codec is reported as a read error
      throw new ImgException(703, e);
    }
    image = ImgUtils.setProperty(image, "codec_name", format);
    ImgUtils.verifyImageFields(image);
    // YCCK becomes RGB before any operation sees the image.
    image = ImgUtils.isYCCK(image) ? CvtOps.convertYCCKtoRGB(image) : image;
    // a JPEG's packed pixels as bytes, which every encoder takes
    return JPEGHeadCodec.isJpegPacked(image) ? JPEGHeadCodec.packedIntToInterleavedByte(image) : image;
  }

  /**
   * Applies the command's operations: cut, scale, rotate, flip and mirror,
   * gamma, contrast, sharpen, then the content format.
   */
  private static RenderedImage process(RenderedImage image, CvtCommand cmd) {
    // The steps run in this order: cut, then scale, rotate, flip and mirror, gamma, contrast,
    // sharpen, and content last.
    image = ImgUtils.setProperty(image, "im_tparams", Integer.valueOf(cmd.tParams));
    if (cmd.hasQuantizeMethod) {
      String[] methods = {"error_diffusion", "ordered_dither", "threshold", "median_cut"};
      // quantizeMethod indexes this array, so it must lie in 0..3.
      image = ImgUtils.setProperty(image, "im_quantize_method", methods[cmd.quantizeMethod]);
    }
    if (cmd.hasQuantizeArgument) {
      image = ImgUtils.setProperty(image, "im_quantize_argument",
                                   Integer.valueOf(cmd.quantizeArgument));
    }
    if (cmd.hasCut) {
      // the cut rectangle is clipped to the image
      int x = Math.max(cmd.x, image.getMinX());
      int y = Math.max(cmd.y, image.getMinY());
      int w = Math.min(cmd.x + cmd.width, image.getMinX() + image.getWidth()) - x;
      int h = Math.min(cmd.y + cmd.height, image.getMinY() + image.getHeight()) - y;
      if (w <= 0 || h <= 0) {
        throw new RuntimeImgException("cut is outside the image", 505);
      }
      image = CvtOps.crop(image, x, y, w, h);
    }
    // At most one scale applies. Factors come before fixed, and fixed before max.
    if (cmd.hasXScale || cmd.hasYScale) {
      image = CvtOps.scaleFactors(image, cmd.xScale, cmd.yScale);
    } else if (cmd.hasFixedScale) {
      image = CvtOps.scaleFixed(image, cmd.xSize, cmd.ySize);
    } else if (cmd.hasMaxScale) {
      image = CvtOps.scaleMax(image, cmd.xSize, cmd.ySize);
    }
    if (cmd.hasRotation) {
      image = CvtOps.rotate(image, cmd.rotation);
    }
    if (cmd.hasFlip || cmd.hasMirror) {
      image = CvtOps.flipAndMirror(image, cmd.hasFlip, cmd.hasMirror);
    }
    if (cmd.hasGamma) {
      image = CvtOps.gammaCorrect(image, cmd.gammas);
    }
    if (cmd.hasContrast) {
      image = CvtOps.contrastEnhance(image, cmd.contrasts);
    }
    if (cmd.hasSharp) {
      image = CvtOps.sharpen(image, cmd.sharpKernel, cmd.sharpGain);
    }
    if (cmd.hasContent) {
      if (cmd.colorSpace == CvtCommand.COLORSPACE_MONO) {
        image = CvtOps.enforceMonochrome(image);
      } else if (cmd.colorSpace == CvtCommand.COLORSPACE_GRAY) {
        image = CvtOps.enforceGray(image, cmd.bitDepth, cmd.pixInterp, cmd.alphaSpec);
      } else if (cmd.colorSpace == CvtCommand.COLORSPACE_RGB) {
        image = CvtOps.enforceRGB(image, cmd.bitDepth, cmd.pixInterp, cmd.alphaSpec);
      }
    }
    return image;
  }

  /** Sets up the command's encode parameters and metadata and encodes the image. */
  private static void encode(RenderedImage image, OutputStream out, CvtCommand cmd)
      throws ImgException, IOException {
    cmd.setupEncodeParam();
    cmd.encodeMetadata(image);
    ImageEncoder encoder = ImageCodec.createImageEncoder(cmd.outputFormat, out, cmd.encParam);
    // A format with no encoder gives 705.
    if (encoder == null) {
      throw new ImgException(705);
    }
    encoder.encode(image);
  }

  /** Encodes the pages into one TIFF, each with the parameters of its own command. */
  private static void encodePages(RenderedImage[] pages, CvtCommand[] cmds, OutputStream out)
      throws ImgException, IOException {
    ImageEncodeParam[] params = new ImageEncodeParam[pages.length];
    for (int i = 0; i < pages.length; i++) {
      cmds[i].setupEncodeParam();
      cmds[i].encodeMetadata(pages[i]);
      params[i] = cmds[i].encParam;
    }
    // The first page's parameters are the default, and each page then gets its own.
    TIFFImageEncoder encoder = new TIFFImageEncoder(out, params[0]);
    encoder.setPageEncodeParams(params);
    encoder.encode(pages);
  }

  /**
   * addPages, deletePages or movePages on a multi-page TIFF. Each page
   * keeps its compression. addPages inserts the source's pages into the
   * TIFF that the destination already holds.
   */
  private static void organizePages(SeekableStream in, OutputStream out, CvtCommand cmd)
      throws ImgException, IOException, SQLException {
    // Page organization takes only a TIFF source. Any other source gives 560.
    if (!cmd.inputFormat.equals("tiff")) {
      throw new ImgException(560);
    }
    List<RenderedImage> pages = readPages(in);
    if (cmd.hasDeletePages) {
      boolean[] delete = new boolean[pages.size()];
      for (int p = 0; p < delete.length; p++) {
        if (cmd.deleteByTagValue) {
          // Page p is matched with directory p of the source. A page without the tag is kept.
          TIFFField f = new TIFFDirectory(in, p).getField(cmd.deleteTag);
          delete[p] = f != null && f.getAsLong(0) == cmd.deleteTagValue;
        } else {
          for (int r = 0; r < cmd.deleteFromPages.length; r++) {
            // The ranges are inclusive and zero-based. A page in several ranges is deleted once.
            delete[p] |= p >= cmd.deleteFromPages[r] && p <= cmd.deleteToPages[r];
          }
        }
      }
      // Removing from the end keeps the indices of the pages still to check valid.
      for (int p = delete.length - 1; p >= 0; p--) {
        if (delete[p]) {
          pages.remove(p);
        }
      }
    } else if (cmd.hasMovePages) {
      // each moved page takes its place; the others fill the rest in order
      RenderedImage[] moved = new RenderedImage[pages.size()];
      List<RenderedImage> rest = new ArrayList<RenderedImage>(pages);
      for (int m = 0; m < cmd.moveFromPages.length; m++) {
        RenderedImage page = pages.get(cmd.moveFromPages[m]);
        rest.remove(page);
        // A target past the end goes to the last place.
        moved[Math.min(cmd.moveToPages[m], moved.length - 1)] = page;
      }
      for (int p = 0; p < moved.length; p++) {
        // Empty places take the unmoved pages in order. For example, moving page 0 of A B C D to
        // place 2 gives B C A D.
        moved[p] = moved[p] == null ? rest.remove(0) : moved[p];
      }
      pages = Arrays.asList(moved);
    } else {
      // the destination's current content, read before it is overwritten
      List<RenderedImage> dest = new ArrayList<RenderedImage>();
      // addPages needs an ExtBlobOutputStream. Its blob is read whole into memory before encoding
      // overwrites it.
      Blob blob = ((ExtBlobOutputStream) out).getBlob();
      // With an empty destination, the source pages make up the whole output.
      if (blob.length() > 0) {
        BlobInputStream din = new BlobInputStream(blob);
        SeekableStream copy;
        try {
          copy = new ByteArraySeekableStream(din.readAllBytes());
        } finally {
          din.close();
        }
        if (!ImgUtils.getImageFormat(copy).equals("tiff")) {
          throw new ImgException(560);
        }
        dest = readPages(copy);
      }
      // A position past the end appends the pages.
      dest.addAll(Math.min(cmd.addPosition, dest.size()), pages);
      pages = dest;
    }
    RenderedImage[] images = pages.toArray(new RenderedImage[0]);
    CvtCommand[] cmds = new CvtCommand[images.length];
    for (int i = 0; i < images.length; i++) {
      // Each page gets its own TIFF command, so its options follow its own content.
      cmds[i] = new CvtCommand("fileFormat=TIFF", "tiff", null);
      cmds[i].adjustCvtOptions(images[i]);
    }
    encodePages(images, cmds, out);
  }

  private static List<RenderedImage> readPages(SeekableStream in) throws ImgException, IOException {
    ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", in, null);
    List<RenderedImage> pages = new ArrayList<RenderedImage>();
    for (int p = 0, n = decoder.getNumPages(); p < n; p++) {
      pages.add(decode(decoder, p, "tiff"));
    }
    return pages;
  }

  /** MetaCore's mapping: the ImgException as it is, out of memory 3, anything else 2. */
  private static ImgException mapError(Throwable e) {
    if (e instanceof ImgException) {
      return (ImgException) e;
    }
    if (e instanceof RuntimeImgException) {
      return ((RuntimeImgException) e).getImgException();
    }
    if (e instanceof OutOfMemoryError) {
      return new ImgException(3, e);
    }
    return new ImgException(2, e);
  }

  /** A large image whose tiles are OrdTiledImage's strips, read when asked for. */
  private static class StripImage extends SimpleRenderedImage {
    private final OrdTiledImage tiled;

    StripImage(OrdTiledImage tiled) {
      this.tiled = tiled;
      // The first strip gives the tile height and the sample and colour models used for every
      // strip.
      RenderedImage strip = tiled.getTile();
      width = tiled.getWidth();
      height = tiled.getHeight();
      tileWidth = width;
      tileHeight = strip.getHeight();
      sampleModel = strip.getSampleModel().createCompatibleSampleModel(tileWidth, tileHeight);
      colorModel = strip.getColorModel();
    }

    public synchronized Raster getTile(int tileX, int tileY) {
      try {
        // Strip tileY is moved to its rows in the whole image. For example, with 64-row strips,
        // strip 3 starts at y=192. The method is synchronized, so calls through the shared reader
        // run one at a time.
        return tiled.getTile(tileY).getData().createTranslatedChild(0, tileY * tileHeight);
      } catch (ImgException e) {
        // getTile cannot throw the checked ImgException, so it is wrapped. mapError unwraps it
        // again.
        throw new RuntimeImgException(e.getMessage(), e.getErrorCode(), e);
      }
    }
  }
}
