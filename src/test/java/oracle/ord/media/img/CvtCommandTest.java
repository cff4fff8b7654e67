package oracle.ord.media.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Locale;
import org.junit.Test;

public class CvtCommandTest {
  @Test
  public void quotedNumbersInTheSessionLocale() throws Exception {
    Locale old = Locale.getDefault();
    try {
      Locale.setDefault(Locale.GERMANY);
      CvtCommand c = new CvtCommand("scale=\"0,5\" gamma=\"1.000,5\" (contrast=<20>)", "png", null);
      assertEquals(0.5f, c.xScale, 0);
      assertEquals(0.5f, c.yScale, 0);
      assertEquals(1000.5f, c.gammas[0], 0);
      assertEquals(20f, c.contrasts[0], 0);
      assertEquals(524, code("scale=\"0,5"));
    } finally {
      Locale.setDefault(old);
    }
  }

  static int code(String cmd) {
    return assertThrows(ImgException.class, () -> new CvtCommand(cmd, "png", null)).getErrorCode();
  }

  @Test
  public void verificationErrors() throws Exception {
    Object[][] cases = {{"scale=0", 502}, {"scale=1 2", 514}, {"cut=1 2 -3 4", 545}, {"gamma=0.5 0 1", 555}, {"gamma=1 2", 556},
      {"contrast=101", 557}, {"page=1", 560}, {"fileFormat=PCXF", 580}, {"fileFormat=GIFF compressionFormat=LZW", 583},
      {"compressionFormat=ZIP", 543}, {"contentFormat=32bitrgb", 541}, {"sharpen=1", 723},
      {"contentFormat=monochrome quantize=THRESHOLD", 578}};
    for (Object[] c : cases) assertEquals((String) c[0], c[1], (Object) code((String) c[0]));
  }

  @Test
  public void tParamsForms() throws Exception {
    String[][] cases = {{"tParams=0x1C", "28"}, {"tParams=b101", "5"}, {"tParams=12", "12"}, {"tParams=0 scale=2", "0"},
      {"sharpen=2 1.5", "140"}};
    for (String[] c : cases) assertEquals(c[0], Integer.parseInt(c[1]), new CvtCommand(c[0], "png", null).tParams);
  }
}
