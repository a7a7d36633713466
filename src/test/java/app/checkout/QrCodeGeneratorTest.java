/*
 * Round-trip tests for QrCodeGenerator.encode. Each bitmap it draws is decoded again with ZXing's
 * MultiFormatReader, and the text read back must equal the text that was given.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QrCodeGeneratorTest {

  /**
   * Copies the bitmap's ARGB pixels row by row into one array, using the width as the stride, so
   * ZXing can binarize them and detect whatever format they hold.
   */
  private static String read(Bitmap bitmap) throws Exception {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new MultiFormatReader()
        .decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
        .getText();
  }

  @Test
  public void qrCodeAndCode128ReadBackAsTheGivenText() throws Exception {
    QrCodeGenerator generator = new QrCodeGenerator();
    // The QR case includes non-ASCII characters, so the encoder's character handling is exercised.
    // The Code 128 case uses a wide, short size, as suits a linear barcode.
    assertEquals("ALY-20261216-0042 取貨", read(generator.encode("ALY-20261216-0042 取貨", BarcodeFormat.QR_CODE, 300, 300)));
    assertEquals("ALY20261216", read(generator.encode("ALY20261216", BarcodeFormat.CODE_128, 800, 150)));
  }

  @Test
  public void textTheFormatCannotHoldGivesNoBitmap() throws Exception {
    // Code 128 cannot hold these characters, so encode is expected to return null rather than a
    // bitmap.
    assertNull(new QrCodeGenerator().encode("取貨", BarcodeFormat.CODE_128, 800, 150));
  }
}
